/*
 * Checks the two derived instances of TSPInstance on one small asymmetric matrix. convTwoHomes
 * must add a depot copy that closes the tour and keep the header fields. conversion must give a
 * symmetric instance whose pairing weight -M outweighs the upper bound.
 */
package applications.tsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TSPInstanceTest {

	/**
	 * Asymmetric (0 -> 1 costs 1 and 1 -> 0 costs 3), so the matrix constructor labels it ATSP.
	 * The row maxima sum to getUb = 2 + 4 + 6 = 12.
	 */
	private static final int[][] ARCS = {{0, 1, 2}, {3, 0, 4}, {5, 6, 0}};

	@Test
	public void twoHomesAddsACopyOfTheDepotThatClosesTheTour() {
		TSPInstance data = new TSPInstance(ARCS);
		data.setBestKnownSol(9);
		TSPInstance two = data.convTwoHomes();
		assertEquals(4, two.getNbCities());
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				assertEquals(data.getDist(i, j), two.getDist(i, j));
			// The depot is skipped here, and its arcs to the copy are checked as 0 below.
			if (i > 0) {
				assertEquals(data.getDist(i, 0), two.getDist(i, 3));
				assertEquals(data.getDist(0, i), two.getDist(3, i));
			}
		}
		assertEquals(0, two.getDist(0, 3));
		assertEquals(0, two.getDist(3, 0));
		assertEquals(9, two.getBestKnownSol());
		assertEquals(data.getName(), two.getName());
	}

	@Test
	public void conversionGivesTheSymmetricInstanceOfTheDirectedHeldAndKarp() {
		TSPInstance data = new TSPInstance(ARCS);
		TSPInstance conv = data.conversion();
		int n = 3;
		// The pairing weight is read off city 0 and its copy 3. Here M = 12 + 1 = 13, so this is
		// -13.
		int minusM = conv.getDist(0, n);
		assertTrue(conv.isSymmetric());
		// -M outweighs any tour, so every city is paired with its copy
		assertTrue(-minusM > data.getUb());
		for (int i = 0; i < n; i++) {
			assertEquals(minusM, conv.getDist(i, i + n));
			for (int j = 0; j < n; j++) {
				if (i != j) {
					assertEquals(data.getDist(i, j), conv.getDist(i + n, j));
					assertTrue(conv.getDist(i, j) > data.getUb());
					assertTrue(conv.getDist(i + n, j + n) > data.getUb());
				}
			}
		}
	}
}
