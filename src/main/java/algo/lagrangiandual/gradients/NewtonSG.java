/*
 * Polyak-style step rule: each iteration sets step = alpha * (feasbound + EPSILON - lb) / denom,
 * where denom sums squared gradients of constraints with a nonzero multiplier or that are
 * violated. alpha starts at iniAlpha and halves every iniCount iterations, never below minalpha.
 * The dual solver is interrupted when denom is zero or the step drops below 1e-5, and the step is
 * capped at feasbound * alpha.
 */
package algo.lagrangiandual.gradients;

import static java.lang.Math.max;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRSubProblem;
import algo.lagrangiandual.SubGradient;

public class NewtonSG extends SubGradient {
    public static int DEFAULT_INI_COUNT = 50;
    public static double DEFAULT_INI_ALPHA = 20;

    protected double step;
    protected double alpha;
    protected double iniAlpha;
    protected double minalpha = 0;
    protected int count;
    protected int iniCount;

    public NewtonSG(double iniAlpha, int iniCount, int platMax, int nbIterMax) {
        super(platMax, nbIterMax);
        this.iniAlpha = iniAlpha;
        this.iniCount = iniCount;
    }

    public void setMinAlpha(double mina) {
        minalpha = mina;
    }

    @Override
    public void initConvergence(LRSubProblem subpb, double UB) {
        super.initConvergence(subpb, UB);
        step = 0;
        alpha = iniAlpha;
        count = iniCount;
    }

    @Override
    public void updateState(LRSubProblem subpb, double lb) {
        super.updateState(subpb, lb);

        count--;
        // Example: iniCount 50 and alpha 20 give alpha 10 after 50 iterations and 5 after 100.
        if (count == 0) {
            count = iniCount;
            alpha = max(minalpha, alpha / 2);
        }
        double num;
        // gradient informations
        double denom = 0;
        for (DualizedCstr c : dualizedCts) {
            double grad = c.getGrad(subpb);
            // Optimization to speed up denominater computation: check if the contribution is not useless
            if (c.getLambda() != 0 || isViolated(c, grad)) {
                denom += grad * grad;
            }
        }
        if (denom == 0) {
            interrupt();
            return;
        }
        // Example: feasbound 100, lb 90, alpha 2, denom 4 give step 2 * (10 + EPSILON) / 4, about
        // 5, below the cap of 200.
        num = alpha * (feasbound + EPSILON - lb);
        step = num / denom;
        // min unit of this step size: 1e-5
        if (step < 1e-5) {
            // interrupt does not return, so the cap below still applies to this last step.
            interrupt();
        }
        if (step > feasbound * alpha) {
            step = feasbound * alpha;
        }
    }

    /**
     * Follows the gradient sign RHS - LHS: a GEQ constraint is violated when LHS < RHS (grad > 0),
     * a LEQ one when grad < 0.
     */
    protected final boolean isViolated(DualizedCstr c, double grad) {
        switch (c.getType()) {
            case EQ:
                return grad != 0;
            case GEQ:
                return grad > 0;
            case LEQ:
                return grad < 0;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public String getName() {
        return "*newt";
    }

    @Override
    public double getMuk() {
        return step;
    }


}
