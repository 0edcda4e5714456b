package algo.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import applications.tsp.TSPInstance;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Random;

import org.junit.Test;

public class HungarianAlgorithmTest {

	/** arcs outside the domains of AssignmentJohnson and AssignmentFloyd */
	private static final int MAX = 1073741822;

	private static long cost(int[][] m, int[] a) {
		long c = 0;
		boolean[] used = new boolean[m.length];
		for (int i = 0; i < m.length; i++) {
			assertFalse(used[a[i]]);
			used[a[i]] = true;
			c += m[i][a[i]];
		}
		return c;
	}

	/** the domain of row i holds the columns that are not at MAX */
	private static long sparse(int[][] m) {
		StateOfDomains dom = new StateOfDomains(new TSPInstance(m.length));
		dom.resetNextPred();
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < m.length; j++)
				if (m[i][j] != MAX)
					dom.addArc(i, j, false);
		SparseHungarianAlgorithm h = new SparseHungarianAlgorithm(new int[m.length][m.length]);
		h.setDom(dom);
		h.reinitFrom(m);
		return cost(m, h.execute());
	}

	private static int[][] random(int n, int seed, double maxRatio) {
		Random rand = new Random(seed);
		int[][] m = new int[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				m[i][j] = rand.nextDouble() < maxRatio ? MAX : rand.nextInt(1000);
		return m;
	}

	private static long hongrois(int[][] m) {
		Hongrois h = new Hongrois(m);
		h.solve();
		return h.getCost();
	}

	@Test
	public void bothSolversMatchHongrois() {
		int[][] m = random(60, 1, 0);
		assertEquals(hongrois(m), cost(m, new HungarianAlgorithm(m).execute()));
		assertEquals(hongrois(m), sparse(m));
		// a third of the arcs are out of the domains, the others still hold a perfect assignment
		m = random(60, 2, 0.3);
		assertEquals(hongrois(m), cost(m, new HungarianAlgorithm(m).execute()));
		assertEquals(hongrois(m), sparse(m));
	}

	@Test
	public void withoutAnAssignmentInTheDomainsMaxArcsAreUsed() {
		int[][] m = random(30, 3, 0);
		// rows 0 and 1 only reach column 0
		for (int j = 1; j < 30; j++)
			m[0][j] = m[1][j] = MAX;
		long dense = cost(m, new HungarianAlgorithm(m).execute());
		assertEquals(1, dense / MAX);
		assertEquals(dense, sparse(m));
	}
}
