package algo.tools;

/**
 * Set of the values 0..n-1 kept in the first part of an array: the members are list[0..last] and
 * position[v] is the index of v in list, so membership, insertion and removal are in O(1).
 * A new set is full.
 */
public class BipartiteSet {

	/**
	 * list[0..last] are the members, list[last+1..n-1] the other values
	 */
	public int[] list;

	/**
	 * index of the last member, -1 when the set is empty
	 */
	public int last;

	/**
	 * position[v] is the index of v in list
	 */
	protected int[] position;

	public BipartiteSet(int n) {
		list = new int[n];
		position = new int[n];
		for (int i = 0; i < n; i++) {
			list[i] = i;
			position[i] = i;
		}
		last = n - 1;
	}

	public int size() {
		return last + 1;
	}

	public boolean isEmpty() {
		return last < 0;
	}

	public boolean contain(int v) {
		return position[v] <= last;
	}

	public int get(int i) {
		return list[i];
	}

	public void add(int v) {
		if (!contain(v)) {
			swap(position[v], ++last);
		}
	}

	public void remove(int v) {
		if (contain(v)) {
			swap(position[v], last--);
		}
	}

	public void clear() {
		last = -1;
	}

	public void full() {
		last = list.length - 1;
	}

	public void addAll(BipartiteSet other) {
		for (int k = 0; k <= other.last; k++) {
			add(other.list[k]);
		}
	}

	private void swap(int i, int j) {
		int vi = list[i];
		int vj = list[j];
		list[i] = vj;
		position[vj] = i;
		list[j] = vi;
		position[vi] = j;
	}
}
