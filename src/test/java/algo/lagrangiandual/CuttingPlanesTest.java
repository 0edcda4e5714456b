package algo.lagrangiandual;

import static org.junit.Assert.assertEquals;

import algo.lagrangiandual.dualconstraints.DualizedLinear;

import java.util.Arrays;

import org.junit.Test;

/**
 * Kelley's method on a caller's own subproblem: choose k of n items of costs c, the constraint
 * "exactly k items" being dualized. Its Lagrangian dual equals the sum of the k smallest costs.
 */
public class CuttingPlanesTest {

	static final int K = 2;

	static class Items extends LRSubPbSupport implements LRSubProblem {
		final DualizedLinear ct;
		final double[] C;
		double[] x;

		Items(DualizedLinear ct, double[] costs) {
			this.ct = ct;
			C = costs;
			x = new double[C.length];
		}

		public double getValue(int varIdx) {
			return x[varIdx];
		}

		public LRSubPbSupport copySolution() {
			Items copy = new Items(ct, C);
			copy.x = x.clone();
			return copy;
		}

		public boolean isCompatibleWithDomain(IStateOfDomains domain) {
			return true;
		}

		public String pretty() {
			return Arrays.toString(x);
		}

		public void reset() {
		}

		/** takes every item whose cost, less the multiplier, is negative */
		public boolean run() {
			double[] costs = C.clone();
			ct.updateCosts(costs);
			for (int i = 0; i < C.length; i++)
				x[i] = costs[i] < 0 ? 1 : 0;
			return true;
		}

		public double getBound() {
			return getCsteInCurrentSol() + getCoefInCurrentSol(0) * ct.getLambda();
		}

		public void initializePartialState() {
		}

		public boolean feasibleSolFound() {
			return false;
		}

		public LRSubPbSupport getSupport() {
			return this;
		}

		public int getLHS(int ctIdx) {
			return (int) (K - ct.getGrad(this));
		}

		public double getCsteInCurrentSol() {
			double c = 0;
			for (int i = 0; i < C.length; i++)
				c += C[i] * x[i];
			return c;
		}

		public double getCoefInCurrentSol(int varIdx) {
			return ct.getGrad(this);
		}

		public IStateOfDomains getDomain() {
			return null;
		}
	}

	/** a negative dual value must not be clipped at zero by the LP nor by the best bound */
	@Test
	public void kelleyReachesTheDualOptimum() {
		double[][] costs = {{5, 2, 8, 3}, {-5, -2, -8, -3}};
		double[] duals = {5, -13};
		for (int k = 0; k < costs.length; k++) {
			CuttingPlanes kelley = new CuttingPlanes(100, 100);
			LRSolver solver = new LRSolver(kelley) {
				public void gatherFilteringFromSubProblem() {
				}
			};
			DualizedLinear ct = new DualizedLinear(0, new int[] {0, 1, 2, 3}, DualizedCstr.Type.EQ, K);
			solver.dualizedCstrs = new DualizedCstr[] {ct};
			solver.subpb = new Items(ct, costs[k]);
			kelley.setDualizedCts(solver.dualizedCstrs, 100);
			solver.run();
			assertEquals(duals[k], solver.getBound(), 1e-3);
			assertEquals(0, ((Items) solver.getSupport()).getCoefInCurrentSol(0), 0);
		}
	}
}
