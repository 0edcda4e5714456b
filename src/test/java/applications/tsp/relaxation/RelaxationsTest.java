/*
 * Checks that the relaxations give valid lower bounds by comparing them with the dynamic program's
 * optimum. Each solve needs its domains set first: setToAllPossible opens every arc, and fixTour
 * then narrows them to one tour. The tests cover the fourteen relaxations of the benchmark, a tour
 * fixed in the domains for AssignmentFloyd, and a second IterativeQPath solve on reopened domains.
 */
package applications.tsp.relaxation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applications.tsp.TSPInstance;
import applications.tsp.bench.BenchmarkTSP;
import applications.tsp.dp.TspPdynSolver;
import applications.tsp.relaxation.domains.StateOfDomains;

import org.junit.Test;

public class RelaxationsTest {

	@Test
	public void everyRelaxationOfTheBenchmarkBoundsTheOptimum() {
		// Seed 11 on 9 cities, once symmetric and once asymmetric.
		for (boolean symmetric : new boolean[] {true, false}) {
			TSPInstance data = new TSPInstance(9);
			data.genereateRandom(11, symmetric);
			TspPdynSolver dp = new TspPdynSolver(data);
			dp.progDynSolver();
			int opt = dp.extractOptValue();
			// Indices 0 to 13 inclusive give the fourteen relaxations of
			// BenchmarkTSP.makeRelaxation.
			for (int r = 0; r <= 13; r++) {
				AbstractTSPRelaxation relax = BenchmarkTSP.makeRelaxation(r, data);
				relax.getStateDomains().setToAllPossible();
				// The optimum is passed as upper bound, so each relaxation runs with the tightest
				// value available.
				relax.setBestUB(opt);
				relax.solveRelaxation();
				assertTrue(relax.getName() + " " + relax.getCostLB() + " > " + opt, relax.getCostLB() <= opt);
			}
		}
	}

	/** the domains fix the tour 0 -> 1 -> ... -> n-1 -> 0 */
	private static int fixTour(StateOfDomains dom, TSPInstance data) {
		int n = data.getNbCities(), cost = 0;
		dom.resetNextPred();
		for (int i = 0; i < n; i++) {
			// For n = 7 the arcs are 0->1 up to 5->6 and 6->0, and the returned cost adds up those
			// seven distances.
			dom.addArc(i, (i + 1) % n, true);
			cost += data.getDist(i, (i + 1) % n);
		}
		return cost;
	}

	@Test
	public void aTourFixedByTheDomainsIsFeasibleForAssignmentFloyd() {
		TSPInstance data = new TSPInstance(7);
		data.genereateRandom(4, false);
		AssignmentFloyd relax = new AssignmentFloyd(data);
		relax.getStateDomains().setToAllPossible();
		int cost = fixTour(relax.getStateDomains(), data);
		relax.solveRelaxation();
		assertTrue(relax.isFeas());
		// With every successor fixed, the bound equals the exact cost of that tour.
		assertEquals(cost, relax.getCostLB());
	}

	/** a second solve, on wider domains, must not keep the bound of the first */
	@Test
	public void iterativeQPathSolvedAgainBoundsTheOptimum() {
		TSPInstance data = new TSPInstance(9);
		data.genereateRandom(11, true);
		TspPdynSolver dp = new TspPdynSolver(data);
		dp.progDynSolver();
		int opt = dp.extractOptValue();
		IterativeQPath relax = new IterativeQPath(data);
		relax.getStateDomains().setToAllPossible();
		// The first solve runs on a tour costing more than the optimum, so its bound may exceed
		// opt.
		assertTrue(fixTour(relax.getStateDomains(), data) > opt);
		relax.solveRelaxation();
		relax.getStateDomains().setToAllPossible();
		relax.solveRelaxation();
		assertTrue(relax.getCostLB() + " > " + opt, relax.getCostLB() <= opt);
	}
}
