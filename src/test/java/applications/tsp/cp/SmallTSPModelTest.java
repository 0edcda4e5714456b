/*
 * Checks that constraint programming models find the same optimum as the dynamic program
 * TspPdynSolver on small random instances. The first and third tests go through TSPDebug, whose
 * checks do the comparing; the others build a model or a solver directly and compare its best
 * value with optimum. The last test plugs CitySelector and EdgeSelector into a custom search that
 * reads the state of a Held and Karp weighted circuit propagator.
 */
package applications.tsp.cp;

import static org.junit.Assert.assertEquals;

import applications.tsp.TSPInstance;
import applications.tsp.bench.TSPDebug;
import applications.tsp.cp.heuristics.CitySelector;
import applications.tsp.cp.heuristics.EdgeSelector;
import applications.tsp.dp.TspPdynSolver;
import applications.tsp.relaxation.AssignmentFloyd;

import prinovan.WeightedCircuitFactory;
import prinovan.wcircuit.WeightedCircuit;

import org.chocosolver.solver.ResolutionPolicy;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.search.strategy.ISF;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.VF;
import org.junit.Test;

/**
 * TSPDebug's checks throw an Error when a CP optimum differs from the dynamic program's.
 */
public class SmallTSPModelTest {

	/**
	 * The reference value: the dynamic program solves the instance exactly.
	 */
	private static int optimum(TSPInstance data) {
		TspPdynSolver dp = new TspPdynSolver(data);
		dp.progDynSolver();
		return dp.extractOptValue();
	}

	@Test
	public void dedicatedModelReachesTheOptimumWithEachRelaxation() {
		// Every call uses the same trailing arguments; the first flag is false here and true in
		// the factory test below.
		TSPDebug.testCPwithHK(false, false, 10, 3, false);
		TSPDebug.testCPwithAPJ(false, true, 10, 3, false);
		TSPDebug.testCPwithAPF(false, false, 10, 3, false);
		TSPDebug.testCPwithLNP(false, false, 10, 3, false);
		TSPDebug.testCPwithALL(false, true, 10, 3, false);
	}

	@Test
	public void dedicatedModelUsesTheDirectedHeldAndKarpOnAsymmetricInstances() {
		TSPInstance data = new TSPInstance(10);
		data.genereateRandom(4);
		SmallTSPModel model = new SmallTSPModel(data);
		model.setHKLowerBound(true);
		// The relaxation is built on the instance returned by convTwoHomes, while the model and
		// the reference optimum use data itself.
		model.setTSPRelaxations(new AssignmentFloyd(data.convTwoHomes()));
		model.buildModel();
		model.solve(false, -1);
		assertEquals(optimum(data), model.getBestValue());
	}

	@Test
	public void userModelReachesTheOptimumThroughTheFactory() {
		TSPDebug.testCPwithALL(true, false, 9, 3, false);
		TSPDebug.testCPwithAPF(true, true, 9, 3, false);
	}

	@Test
	public void citySelectorAndEdgeSelectorFollowTheOneTree() {
		TSPInstance data = new TSPInstance(9);
		data.genereateRandom(7, true);
		int n = data.getNbCities();
		Solver solver = new Solver();
		// The objective starts from 0 up to the instance's upper bound.
		IntVar cost = VF.bounded("OBJ", 0, data.getUb(), solver);
		IntVar[] next = VF.integerArray("succ_", n, 0, n - 1, solver);
		// The plain weighted circuit is posted first; the second constraint adds the Held and Karp
		// bound, and its first propagator is kept so EdgeSelector can read it.
		WeightedCircuitFactory.weightedCircuit(next, cost, data);
		WeightedCircuit hk = (WeightedCircuit) WeightedCircuitFactory
				.addWeightedCircuitHeldAndKarpLB(next, cost, data).getPropagator(0);
		// CitySelector picks the successor variable to branch on and EdgeSelector picks its value.
		solver.set(ISF.custom(new CitySelector(data, next), new EdgeSelector(data, hk, next), next));
		solver.findOptimalSolution(ResolutionPolicy.MINIMIZE, cost);
		assertEquals(optimum(data), solver.getObjectiveManager().getBestSolutionValue().intValue());
	}
}
