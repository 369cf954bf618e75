/*
 * Callers call enablePermutation() once, then loop on nextPermutation() until it returns false,
 * reading the list each time.
 */
package lang;

/**
 * A list whose elements can be walked through all their orderings. After
 * enablePermutation() the first nextPermutation() keeps the original order,
 * each later one gives the next ordering; it returns false once every
 * ordering was given.
 */
public interface Permutable
{
	public void enablePermutation();

	public boolean hasNextPermutation();

	public boolean nextPermutation();
}
