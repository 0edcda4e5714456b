/*
 * Dualizes a linear constraint sum(coef * x) op RHS. updateCosts subtracts lambda times each
 * coefficient from the cost of its variable, and getGrad returns RHS minus the left-hand side
 * evaluated on the subproblem's current support.
 */
package algo.lagrangiandual.dualconstraints;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRSubPbSupport;
import algo.lagrangiandual.LRSubProblem;

import java.util.Arrays;

public class DualizedLinear extends DualizedCstr {

    protected double[] LHScoef;
    protected int[] LHSvarIdx;

    public DualizedLinear(int ctIdx, int[] LHSvarIdx, Type operator, int RHS) {
        // Unit coefficients make the left-hand side the plain sum of the listed variables.
        this(ctIdx, ones(LHSvarIdx.length), LHSvarIdx, operator, RHS);
    }

    public DualizedLinear(int ctIdx, double[] LHScoef, int[] LHSvarIdx, Type operator, double RHS) {
        super(ctIdx, operator, RHS);
        this.LHScoef = LHScoef;
        this.LHSvarIdx = LHSvarIdx;
    }

    public static double[] ones(int n) {
        double ones[] = new double[n];
        Arrays.fill(ones, 1.);
        return ones;
    }


    @Override
    public void updateCosts(double[] costFunction) {
        for (int i = 0; i < LHSvarIdx.length; i++) {
            costFunction[LHSvarIdx[i]] -= lambda * LHScoef[i];
        }
    }

    @Override
    public double getGrad(LRSubProblem spb) {
        // Example: RHS 5, coefficients 1 and 2, support values 1 and 1 give a gradient of 5 - 1 -
        // 2 = 2.
        double grad = RHS;
        LRSubPbSupport support = spb.getSupport();
        for (int i = 0; i < LHSvarIdx.length; i++) {
            grad -= support.getValue(LHSvarIdx[i]) * LHScoef[i];
        }
        return grad;
    }
}
