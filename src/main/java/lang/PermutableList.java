/*
 * Snapshots the elements at enablePermutation(), then each nextPermutation() rebuilds the list
 * from an index ordering taken in lexicographic order, so n elements give n! orderings, with equal
 * elements counted as distinct.
 */
package lang;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that can be reordered through all permutations of the
 * elements it held when enablePermutation() was called.
 */
public class PermutableList extends ArrayList implements Permutable
{
	/** the original elements, in their original order */
	private Object[] original = null;
	/** current ordering, as indices into original; null before the first ordering */
	private int[] order = null;
	/**
	 * Starts true, so nothing permutes until enablePermutation() is called.
	 */
	private boolean exhausted = true;

	public PermutableList()
		{super();}

	public PermutableList(Collection c)
		{super(c);}

	public void enablePermutation()
	{
		original = toArray();
		order = null;
		exhausted = false;
	}

	public boolean hasNextPermutation()
	{
		if (exhausted)
			return false;
		// No ordering handed out yet, so the original order is still to come, even for an empty
		// list.
		if (null == order)
			return true;
		// a next ordering exists unless the indices are fully descending
		for (int i = order.length - 1; i > 0; i--)
			if (order[i - 1] < order[i])
				return true;
		return false;
	}

	public boolean nextPermutation()
	{
		if (false == hasNextPermutation()) {
			exhausted = true;
			return false;
		}
		if (null == order) {
			order = new int[original.length];
			for (int i = 0; i < order.length; i++)
				order[i] = i;
		} else {
			// next lexicographic ordering of the indices
			int i = order.length - 1;
			// Example: order 0,2,1 gives i = 1; j = 2 since 1 > 0; swapping gives 1,2,0 and
			// reversing from i gives 1,0,2.
			while (order[i - 1] >= order[i])
				i--;
			int j = order.length - 1;
			while (order[j] <= order[i - 1])
				j--;
			swap(i - 1, j);
			for (int k = order.length - 1; i < k; i++, k--)
				swap(i, k);
		}
		// Elements added since enablePermutation() are dropped here, because the list is rebuilt
		// from the snapshot.
		clear();
		for (int i = 0; i < order.length; i++)
			super.add(original[order[i]]);
		return true;
	}

	private void swap(int a, int b)
	{
		int t = order[a];
		order[a] = order[b];
		order[b] = t;
	}
}
