package algo.assignment;

import java.util.Arrays;

/**
 * Minimum-cost perfect assignment of a square matrix by shortest augmenting paths with row and
 * column potentials, in O(n^3). Rows are added one at a time; each one grows a Dijkstra-like tree
 * over the columns until a free column is reached, then the path is flipped. Potentials and
 * slacks are long, so entries up to Integer.MAX_VALUE / 2 cannot overflow.
 * The matrix is only read in execute, so it may be filled after the constructor.
 */
public class HungarianAlgorithm {

    protected static final long INF = Long.MAX_VALUE / 4;

    protected int[][] cost;
    protected int n;

    // u[i] row potentials, v[j] column potentials; column n is the virtual root of the tree
    protected long[] u, v;
    // minv[j] smallest reduced cost reaching column j from the tree, way[j] the column before it
    protected long[] minv;
    protected int[] way;
    // rowOf[j] row matched to column j, -1 if free
    protected int[] rowOf;
    protected boolean[] used;

    public HungarianAlgorithm(int[][] cost) {
        this.cost = cost;
    }

    /**
     * @return a[i] the column given to row i in a minimum-cost perfect assignment
     */
    public int[] execute() {
        solve();
        return assignment();
    }

    /**
     * Adds every row by an augmenting path. Returns false if a row reaches no free column
     * through the arcs given by scanRow (never in the dense case).
     */
    protected boolean solve() {
        n = cost.length;
        if (u == null || u.length != n + 1) {
            u = new long[n + 1];
            v = new long[n + 1];
            minv = new long[n + 1];
            way = new int[n + 1];
            rowOf = new int[n + 1];
            used = new boolean[n + 1];
        }
        Arrays.fill(u, 0);
        Arrays.fill(v, 0);
        Arrays.fill(rowOf, -1);
        for (int i = 0; i < n; i++) {
            if (!augment(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grows the tree from row i until a free column is reached, then flips the path.
     */
    protected boolean augment(int i) {
        rowOf[n] = i;
        int j0 = n;
        Arrays.fill(minv, INF);
        Arrays.fill(used, false);
        do {
            used[j0] = true;
            int i0 = rowOf[j0];
            scanRow(i0, j0);
            long delta = INF;
            int j1 = -1;
            for (int j = 0; j < n; j++) {
                if (!used[j] && minv[j] < delta) {
                    delta = minv[j];
                    j1 = j;
                }
            }
            if (j1 < 0) {
                return false;
            }
            // shift the potentials so the arc to j1 becomes tight and tree arcs stay tight
            for (int j = 0; j <= n; j++) {
                if (used[j]) {
                    u[rowOf[j]] += delta;
                    v[j] -= delta;
                } else if (minv[j] < INF) {
                    minv[j] -= delta;
                }
            }
            j0 = j1;
        } while (rowOf[j0] >= 0);
        // flip the path back to the virtual column
        do {
            int j1 = way[j0];
            rowOf[j0] = rowOf[j1];
            j0 = j1;
        } while (j0 != n);
        return true;
    }

    /**
     * Updates minv and way with the arcs of row i0, reached through column j0.
     */
    protected void scanRow(int i0, int j0) {
        for (int j = 0; j < n; j++) {
            reach(i0, j0, j);
        }
    }

    /**
     * Updates minv[j] and way[j] with the arc (i0, j) if column j is not in the tree.
     */
    protected final void reach(int i0, int j0, int j) {
        if (!used[j]) {
            long cur = cost[i0][j] - u[i0] - v[j];
            if (cur < minv[j]) {
                minv[j] = cur;
                way[j] = j0;
            }
        }
    }

    /**
     * @return a new array, a[i] the column matched to row i
     */
    protected int[] assignment() {
        int[] a = new int[n];
        for (int j = 0; j < n; j++) {
            a[rowOf[j]] = j;
        }
        return a;
    }
}
