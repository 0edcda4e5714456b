package algo.assignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Minimum-cost assignment by the Hungarian method, run on a private copy of the cost matrix. Rows
 * are resources and columns are tasks; every row is assumed to be as long as row 0.
 */
public class Hongrois {

    protected int rowNb, colNb;
    protected int[][] costs;
    protected int[] affectation;
    protected int cost;
    protected ArrayList<Integer> permutation;

    /**
     * Input row i is stored at row permutation[i], and the shuffle is fixed by seed so runs
     * repeat. Only this constructor fills permutation, which getAffectedTask reads.
     */
    public Hongrois(final int[][] costs, int seed) {
        this.rowNb = costs.length;
        // Needs at least one row; an empty matrix throws here.
        this.colNb = costs[0].length;
        this.costs = new int[rowNb][colNb];
        permutation = new ArrayList<Integer>();
        for (int i = 0; i < costs.length; i++) {
            permutation.add(i);
        }
        Collections.shuffle(permutation, new Random(seed));
        for (int i = 0; i < costs.length; i++) {
            int pi = permutation.get(i);
            System.arraycopy(costs[i], 0, this.costs[pi], 0, costs[i].length);
        }
        affectation = new int[rowNb];
    }

    public Hongrois(final int[][] costs) {
        this.rowNb = costs.length;
        this.colNb = costs[0].length;
        this.costs = new int[rowNb][colNb];
        for (int i = 0; i < costs.length; i++) {
            System.arraycopy(costs[i], 0, this.costs[i], 0, costs[i].length);
        }
        affectation = new int[rowNb];
    }

    /**
     * Prints the working matrix: permuted rows, and reduced values once solve has run.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < costs.length; i++) {
            int[] cost = costs[i];
            for (int j = 0; j < cost.length; j++) {
                buf.append(cost[j] + " \t\t");
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    public void solve() {
        int[] colMate = new int[rowNb];
        int[] unchosenRow = new int[rowNb];
        int[] rowDec = new int[rowNb];
        int[] slackRow = new int[rowNb];

        int[] rowMate = new int[colNb];
        int[] parentRow = new int[colNb];
        int[] colInc = new int[colNb];
        int[] slackCol = new int[colNb];


        int row, col;
        // t: number of rows in the candidate list
        int t = 0;
        int s = 0;

        int unmatched;
        int j = 0;
         // cost is reset on every call but costs is not restored, so a second solve starts from
         // the reduced matrix.
         cost = 0;
        // initialized result affectations
        for (row = 0; row < rowNb; row++) {
            affectation[row] = -1;
        }

//Phase 1: Row Reduction:
        // procedure
        for (row = 0; row < rowNb; row++) {
            /* find the smallest element in the row */
            s = costs[row][0];
            for (col = 1; col < colNb; col++) {
                if (costs[row][col] < s) {
                    s = costs[row][col];
                }
            }
            // Each row minimum is a lower bound that any assignment must pay, so it starts cost.
            cost += s;
            if (s != 0) {
                /* subtract the smallest element from each element of the row */
                for (col = 0; col < colNb; col++) {
                    costs[row][col] -= s;
                }
            }
        }

// 2 column reduction
        for (col = 0; col < colNb; col++) {
            /* find the smallest element in the column */
            s = costs[0][col];
            for (row = 1; row < rowNb; row++) {
                if (costs[row][col] < s) {
                    s = costs[row][col];
                }
            }
            // Column minima add to the bound. In main the row minima give 75+35+90+45 = 245 and
            // column 3 adds 5, so cost is 250 before the search.
            cost += s;
            if (s != 0) {
                /* subtract the smallest element from each element of the column */
                for (row = 0; row < rowNb; row++) {
                    costs[row][col] -= s;
                }
            }
        }
/* Phase 2
 initialization */
        for (col = 0; col < colNb; col++) {
            rowMate[col] = -1;
            parentRow[col] = -1;
            colInc[col] = 0;
            slackCol[col] = Integer.MAX_VALUE;
        }
        /* build automatom from unstarred zeros */
        for (row = 0; row < rowNb; row++) {
            /* find the smallest element in the row */
            s = costs[row][0];
            for (col = 1; col < colNb; col++) {
                if (costs[row][col] < s) {
                    s = costs[row][col];
                }
            }
            // After both reductions every row still holds a zero, so s is 0 here and rowDec starts
            // at 0.
            rowDec[row] = s;
            /* find an unstarred zero in the row */
            for (col = 0; col < colNb; col++) {
                // Greedy start: take the first zero whose column is free. In main, rows 0, 1 and 2
                // take columns 1, 0 and 2, and row 3 finds column 0 taken, so t is 1.
                if (s == costs[row][col] && rowMate[col] < 0) {
                    /* star the zero */
                    colMate[row] = col;
                    /* mark this column as starred */
                    rowMate[col] = row;
                    break;
                }
            }
            /* if there are no unstarred zeros in the row */
            if (col >= colNb) {
                colMate[row] = -1;
                /* add the row to the candidate list */
                unchosenRow[t++] = row;
            }
        }

        if (t != 0) {
		/* some rows are unmatched: search and transform */
            unmatched = t;

		/*
			     * Search and transform loop.
			     *
			     * rowDec[i] is the amount by which row i was reduced,
			     * colInc[j] the amount by which column j was augmented.
			     * slackCol[j] is the smallest reduced cost found so far in
			     * column j among the candidate rows, slackRow[j] the row
			     * giving it; parentRow[j] is the row that reached column j
			     * with a zero reduced cost.
			     *
			     * Each candidate row is scanned; when a zero is found in a
			     * column without a mate, the alternating path ending there is
			     * augmented. Otherwise the smallest slack is used to reduce
			     * the candidate rows and augment the marked columns, which
			     * creates new zeros, and the search goes on.
			     */

            int minimum;

            Outer:
            while (true) {
                int iRow = 0;
                int nextRow;
                int nextCol;
                Search:
                while (true) {
                    if (iRow < t) {
                        /** update the slack of each unmarked column with a candidate row
                         */
                        nextRow = unchosenRow[iRow];
                        int dec = rowDec[nextRow];

                        for (nextCol = 0; nextCol < colNb; nextCol++) {
                            if (slackCol[nextCol] != 0) {
                                // Reduced cost under the current duals. Columns with slack 0 are
                                // already in the tree and are skipped.
                                int redCost = costs[nextRow][nextCol] - dec + colInc[nextCol];

                                if (redCost < slackCol[nextCol]) {
                                    if (redCost == 0) {
                                        if (rowMate[nextCol] < 0) {
                                            // A tight edge to a free column ends the search, and
                                            // nextRow and nextCol mark the end of the path.
                                            break Search;
                                        }
                                        slackCol[nextCol] = 0;
                                        parentRow[nextCol] = nextRow;
                                        // The column joins the tree and its mate becomes a
                                        // candidate row to scan.
                                        unchosenRow[t++] = rowMate[nextCol];
                                    } else {
                                        slackCol[nextCol] = redCost;
                                        slackRow[nextCol] = nextRow;
                                    }
                                }
                            }
                        }
                        iRow++;
                        continue;
                    }

                    // find smallest entry in slack-matrix
                    minimum = Integer.MAX_VALUE;
                    for (nextCol = 0; nextCol < colNb; nextCol++) {
                        if (slackCol[nextCol] != 0 && slackCol[nextCol] < minimum) {
                            minimum = slackCol[nextCol];
                        }
                    }
                    // reduce and augment
                    for (iRow = 0; iRow < t; iRow++) {
                        rowDec[unchosenRow[iRow]] += minimum;
                    }
                    for (nextCol = 0; nextCol < colNb; nextCol++) {
                        if (slackCol[nextCol] != 0) {
                            slackCol[nextCol] -= minimum;
                            if (slackCol[nextCol] == 0) {
							/*
							 * form new alternating tree
							 */
                                nextRow = slackRow[nextCol];
                                if (rowMate[nextCol] < 0) {
                                    // Breaking here skips the remaining columns, so tree columns
                                    // after nextCol get their colInc now to keep their edges
                                    // tight.
                                    for (int nextCol2 = nextCol + 1; nextCol2 < colNb; nextCol2++) {
                                        if (slackCol[nextCol2] == 0) {
                                            colInc[nextCol2] += minimum;
                                        }
                                    }

                                    break Search;
                                }
                                parentRow[nextCol] = nextRow;
                                unchosenRow[t++] = rowMate[nextCol];
                            }
                        } else {
                            // Tree columns rise by the same amount their rows were reduced, so
                            // their zero reduced costs stay zero.
                            colInc[nextCol] += minimum;
                        }
                    }
                }

                // Walk the alternating path back to its root, flipping each edge on it.
                while (true) {
                    /*
					 * swap 'colMate[nextRow]' and 'nextCol':
					 * set nextRow as the mate of nextCol,
					 * set nextRow's old mate (if any) as
					 * the new nextCol.
					 */
                    j = colMate[nextRow];
                    colMate[nextRow] = nextCol;
                    rowMate[nextCol] = nextRow;

				/*
						 * if there was no old mate, the path is augmented
						 */
                    if (j < 0) {
                        // rowDec and colInc carry over to the next search. Only slack, parents and
                        // the candidate list restart.
                        if (--unmatched == 0) {
                            break Outer;   // =>  done everything!!
                        }
                        /*
						 * Otherwise start a new search:
						 * - re-initialize slack[*] and parent[*];
						 * - fill the list of unmatched rows
						 */
                        t = 0;
                        for (nextCol = 0; nextCol < colNb; nextCol++) {
                            parentRow[nextCol] = -1;
                            slackCol[nextCol] = Integer.MAX_VALUE;
                        }
                        for (nextRow = 0; nextRow < rowNb; nextRow++) {
                            if (colMate[nextRow] < 0) {
                                unchosenRow[t++] = nextRow;
                            }
                        }
                        break;
                    }
                    /*
					 * continue along the path with the row
					 * that reached the old mate column.
					 */
                    nextRow = parentRow[j];
                    nextCol = j;
                }
            }
        }

        /* transform the reduced matrix */
        for (row = 0; row < rowNb; row++) {
            for (col = 0; col < colNb; col++) {
                // costs now holds the final reduced costs, zero on each chosen cell.
                costs[row][col] += colInc[col] - rowDec[row];
            }
        }

        /* transfer result (fill affectations) */
        for (row = 0; row < rowNb; row++) {
            affectation[row] = colMate[row];
        }


        /* compute the general cost */

        for (row = 0; row < rowNb; row++) {
            // Final cost is the reduction total plus the sum of rowDec minus the sum of colInc. In
            // main, 250 plus 25 gives the optimum 275.
            cost += rowDec[row];
        }

        for (col = 0; col < colNb; col++) {
            cost -= colInc[col];
        }
    }

    public int getAffectedTask(final int resource) {
        // Translates an input row through permutation, so this applies only after the seeded
        // constructor. Use getSimpleAffectedTask otherwise.
        return affectation[permutation.get(resource)];
    }

    public int getSimpleAffectedTask(final int resource) {
        // The index is the stored row, which is the input row only for the unseeded constructor.
        return affectation[resource];
    }

    public int getCost() {
        return cost;
    }

    public static void main(String[] argv) {

        int[][] couts = {
            {90, 75, 75, 80},
            {35, 85, 55, 65},
            {125, 95, 90, 105},
            {45, 110, 95, 115}};

        int cost = 0;
        Hongrois monHongrois = new Hongrois(couts);
        monHongrois.solve();
        for (int task = 0; task < 4; task++) {
            // The unseeded constructor keeps input order, so the task index is the input row.
            System.out.println("Tache " + task + " associe : " + monHongrois.getSimpleAffectedTask(task) + " (" + couts[task][monHongrois.getSimpleAffectedTask(task)] + ")");
            cost += couts[task][monHongrois.getSimpleAffectedTask(task)];
        }
        System.out.println("Cout global = " + cost);
    }
}
