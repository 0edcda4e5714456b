/*
 * Checks the dynamic program against brute force on six random 8-city instances, symmetric for
 * even seeds and asymmetric for odd ones. The same instance is also given to the insertion and
 * 2-opt heuristic, whose tour cost must not fall below the exact optimum.
 */
package applications.tsp.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applications.tsp.TSPInstance;
import applications.tsp.bruteforce.TSPBruteForce;
import applications.tsp.ls.TSPHeuristic;

import org.junit.Test;

public class TspPdynSolverTest {

	@Test
	public void dynamicProgramMatchesBruteForceAndBoundsTheHeuristic() {
		for (int seed = 0; seed < 6; seed++) {
			TSPInstance tdata = new TSPInstance(8);
			tdata.genereateRandom(seed, seed % 2 == 0);
			TspPdynSolver dp = new TspPdynSolver(tdata);
			dp.progDynSolver();
			TSPBruteForce brute = new TSPBruteForce(tdata);
			brute.tspSolve();
			assertEquals(brute.extractOptValue(), dp.extractOptValue());
			TSPHeuristic heuristic = new TSPHeuristic(tdata);
			// A 0.1 second limit keeps the loop short; any tour, however poor, still costs at
			// least the optimum.
			heuristic.setTimelimitInS(0.1);
			heuristic.insertionAnd2OPTHeuristic();
			assertTrue(heuristic.getCost() >= dp.extractOptValue());
		}
	}
}
