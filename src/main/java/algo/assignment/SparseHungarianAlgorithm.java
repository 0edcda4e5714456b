package algo.assignment;

import applications.tsp.relaxation.domains.StateOfDomains;

/**
 * Hungarian algorithm that scans, for row i, only the columns of dom.next[i]; the other entries
 * of the row are expected to be big. If those arcs admit no perfect assignment, or the result is
 * not optimal for the whole matrix, the dense algorithm is run on the full matrix.
 */
public class SparseHungarianAlgorithm extends HungarianAlgorithm {

    protected StateOfDomains dom;
    protected boolean sparse;

    public SparseHungarianAlgorithm(int[][] cost) {
        super(cost);
    }

    public void setDom(StateOfDomains dom) {
        this.dom = dom;
    }

    /**
     * The next execute solves this matrix.
     */
    public void reinitFrom(int[][] cost) {
        this.cost = cost;
    }

    public int[] execute() {
        sparse = dom != null;
        if (!sparse || !solve() || !isDualFeasible()) {
            sparse = false;
            solve();
        }
        return assignment();
    }

    protected void scanRow(int i0, int j0) {
        if (!sparse) {
            super.scanRow(i0, j0);
            return;
        }
        for (int k = 0; k <= dom.next[i0].last; k++) {
            reach(i0, j0, dom.next[i0].list[k]);
        }
    }

    /**
     * True if no entry of the matrix has a negative reduced cost, so the assignment found on the
     * domain arcs is optimal for the whole matrix.
     */
    protected boolean isDualFeasible() {
        for (int i = 0; i < n; i++) {
            int[] row = cost[i];
            for (int j = 0; j < n; j++) {
                if (row[j] - u[i] - v[j] < 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
