package applications.tsp.relaxation;

import static org.junit.Assert.assertTrue;

import applications.tsp.TSPInstance;
import applications.tsp.bench.BenchmarkTSP;
import applications.tsp.dp.TspPdynSolver;

import org.junit.Test;

public class RelaxationsTest {

	@Test
	public void everyRelaxationOfTheBenchmarkBoundsTheOptimum() {
		for (boolean symmetric : new boolean[] {true, false}) {
			TSPInstance data = new TSPInstance(9);
			data.genereateRandom(11, symmetric);
			TspPdynSolver dp = new TspPdynSolver(data);
			dp.progDynSolver();
			int opt = dp.extractOptValue();
			for (int r = 0; r <= 13; r++) {
				AbstractTSPRelaxation relax = BenchmarkTSP.makeRelaxation(r, data);
				relax.getStateDomains().setToAllPossible();
				relax.setBestUB(opt);
				relax.solveRelaxation();
				assertTrue(relax.getName() + " " + relax.getCostLB() + " > " + opt, relax.getCostLB() <= opt);
			}
		}
	}
}
