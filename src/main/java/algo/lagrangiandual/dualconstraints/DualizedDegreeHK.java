package algo.lagrangiandual.dualconstraints;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRSubProblem;

/**
 * Used to start the Held and Karp scheme.
 * Yet, it does not manage the contribution of the variables inside the objective function.
 * Thus, optimization problems are not eligible to be solved with this scheme.
 */
public class DualizedDegreeHK extends DualizedCstr {

    public DualizedDegreeHK(int ctIdx, Type type, double RHS) {
        super(ctIdx, type, RHS);
    }

    @Override
    public void updateCosts(double[] costFunction) {
        // Always throws, so this constraint can only be used where updateCosts is never called.
        throw new Error("no managment of the objective coefficients yet in the HK step-size rule");
    }

    @Override
    public double getGrad(LRSubProblem spb) {
        // For example, RHS 2 and a subproblem LHS of 3 give a gradient of -1.
        return RHS - spb.getLHS(ctIdx);
    }

}
