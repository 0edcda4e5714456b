package applications.tsp.dp;

/**
 * Iterates over the k-element subsets of {0..m-1}, each given once as a bit mask, by increasing
 * value of the mask.
 */
public class CombinationsIterator {

	/**
	 * 2^m, the first mask out of range
	 */
	protected long limit;

	/**
	 * next mask to return
	 */
	protected long current;

	public CombinationsIterator(int m, int k) {
		limit = 1L << m;
		current = (k > m) ? limit : (1L << k) - 1;
	}

	public boolean hasNext() {
		return current < limit;
	}

	public long nextSet() {
		long set = current;
		if (set == 0) {
			// the empty set is the only subset of size 0
			current = limit;
		} else {
			// next mask with the same number of bits: the lowest block of ones moves one bit up
			// and the rest of the block goes back to the lowest bits
			long lowest = set & -set;
			long ripple = set + lowest;
			current = (((ripple ^ set) >>> 2) / lowest) | ripple;
		}
		return set;
	}
}
