/*
 * Holds one object or two; secondSet tells whether the two-argument constructor supplied the
 * second.
 */
package format;

/** simple holder of one or two objects */
final class Pair
{
  public Object first = null;
  public Object second = null;
  /**
   * This flag is needed because second can be null even when it was set.
   */
  public boolean secondSet = false;
  public Pair (Object first) { this.first = first; }
  public Pair (Object first, Object second)
  { this(first); this.second = second; this.secondSet = true; }
  public final Object getFirst () { return first; }
  public final Object getSecond () { return second; }
  public final boolean isSecondSet () { return secondSet; }
}
