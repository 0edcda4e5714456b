/*
 * Updates the Lagrange multipliers by subgradient steps. After updateState, the gradient of each
 * dualized constraint is taken, optionally blended with the previous one, scaled by the subclass
 * step getMuk, and added to its lambda. Iteration is interrupted when every gradient is zero or
 * when no addLambda call returned true.
 */
package algo.lagrangiandual;

public abstract class SubGradient extends LRDualSolver {
    public static enum Type {
        NEWTON, HARMON, POW
    }

    // Gradient deflection technique
    private boolean useDeflection = false;
    private double deflectParam = 0.4;
    private double[] prevGradient;

    public void setUseDeflection(double deflectP) {
        useDeflection = true;
        deflectParam = deflectP;
    }

    @Override
    public void setDualizedCts(DualizedCstr[] cstrs, double feasibleUB) {
        super.setDualizedCts(cstrs, feasibleUB);
        // prevGradient is allocated only here, so setUseDeflection must be called before
        // setDualizedCts or deflection will read a null array.
        if (useDeflection) prevGradient = new double[dualizedCts.length];
    }

    public SubGradient(int iter_plateau, int nb_max_iter) {
        super(iter_plateau, nb_max_iter);
    }

    @Override
    public void nextStep(LRSubProblem subpb, double lb) {
        updateState(subpb, lb);
        boolean valid = true;
        boolean change = false;
        for (int i = 0; i < dualizedCts.length; i++) {
            double grad = dualizedCts[i].getGrad(subpb);
            if (useDeflection) {
                // Example: with parameter 0.4, a previous gradient of 2 and a new gradient of -1,
                // the gradient used is 0.8 - 0.6 = 0.2.
                grad = (deflectParam * prevGradient[i] + (1 - deflectParam) * grad);
            }
            if (grad != 0) {
                change |= dualizedCts[i].addLambda(getMuk() * grad);
                valid = false;
            }
            if (useDeflection) {
                prevGradient[i] = grad;
            }
        }
        // All zero gradients leave nothing to move, and no change means the multipliers are stuck,
        // so further iterations would repeat the same subproblem.
        if (valid || !change) {
            interrupt();
        }
    }

    public abstract double getMuk();
}
