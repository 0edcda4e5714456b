package applications.tsp.bruteforce;

/**
 * Gives every permutation of 0..n-1 once, in lexicographic order.
 */
public class PermutationGenerator {

	/**
	 * next permutation to return
	 */
	protected int[] perm;

	/**
	 * array returned by getNext, overwritten at each call
	 */
	protected int[] result;

	protected boolean more = true;

	public PermutationGenerator(int n) {
		perm = new int[n];
		result = new int[n];
		for (int i = 0; i < n; i++)
			perm[i] = i;
	}

	public boolean hasMore() {
		return more;
	}

	public int[] getNext() {
		System.arraycopy(perm, 0, result, 0, perm.length);
		// the longest decreasing suffix starts after i
		int i = perm.length - 2;
		while (i >= 0 && perm[i] > perm[i + 1])
			i--;
		if (i < 0) {
			more = false;
		} else {
			// swap perm[i] with the smallest larger value of the suffix, then reverse the suffix
			int j = perm.length - 1;
			while (perm[j] < perm[i])
				j--;
			swap(i, j);
			for (int a = i + 1, b = perm.length - 1; a < b; a++, b--)
				swap(a, b);
		}
		return result;
	}

	private void swap(int a, int b) {
		int t = perm[a];
		perm[a] = perm[b];
		perm[b] = t;
	}
}
