package algo.lagrangiandual.dualconstraints;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRSubProblem;
import algo.tools.BipartiteSet;

import org.chocosolver.solver.variables.IntVar;

/**
 * Linear constraint over boolean variables. Cost updates cover only the LHS positions kept in
 * notFixedTo0LHS.
 */
public class DualBooleanLinear extends DualizedLinear {

    protected BipartiteSet notFixedTo0LHS;

    public DualBooleanLinear(int ctIdx, int[] LHSvarIdx, DualizedCstr.Type operator, int RHS) {
        super(ctIdx, LHSvarIdx, operator, RHS);
        // The set holds LHS positions 0..n-1, not variable indices.
        createFastDomainAccess(LHScoef.length);
    }

    public DualBooleanLinear(int ctIdx, double[] LHScoef, int[] LHSvarIdx, DualizedCstr.Type operator, double RHS) {
        super(ctIdx, LHScoef, LHSvarIdx, operator, RHS);
        createFastDomainAccess(LHScoef.length);
    }

    private void createFastDomainAccess(int n) {
        notFixedTo0LHS = new BipartiteSet(n);
    }

    /**
     * Clear the "fast access to bool vars domains" and keep the LHS positions
     * whose variable index is still in the domain of lhsVar.
     */
    public void initFastDomainAccess(IntVar lhsVar) {
        // updateCosts reads only the positions added here, so call this again whenever lhsVar's
        // domain changes.
        notFixedTo0LHS.clear();
        for(int i = 0; i < LHScoef.length ; i++){
            if( lhsVar.contains(LHSvarIdx[i])){
                notFixedTo0LHS.add(i);
            }
        }
    }

    /**
     * Takes into account lambda in the cost function.
     */
    @Override
    public void updateCosts(double[] costFunction) {
        // last is an inclusive index into list.
        for (int i = 0; i <= notFixedTo0LHS.last; i++) {
            int val = notFixedTo0LHS.list[i];
            // Notice that the bool var is always on the left hand side
            costFunction[LHSvarIdx[val]] -= lambda * LHScoef[val];
        }
    }

    @Override
    public double getGrad(LRSubProblem subpb) {
        // The gradient comes from the subproblem's LHS for ctIdx, not from a sum over the support
        // values.
        return RHS - subpb.getLHS(ctIdx);
    }
}
