/*
 * Harmonic step rule: the step is 1 divided by the iteration counter, so iteration 4 uses 0.25 and
 * steps keep shrinking.
 */
package algo.lagrangiandual.gradients;

import algo.lagrangiandual.SubGradient;

public class HarmonicSG extends SubGradient {
    public HarmonicSG() {
        super(DEFAULT_ITER_PLATEAU, DEFAULT_ITER_MAX);
    }

    public HarmonicSG(int maxIterPlateau, int maxIter) {
        super(maxIterPlateau, maxIter);
    }

    @Override
    public String getName() {
        return "harm";
    }

    @Override
    public double getMuk() {
        return 1. / nbIter;
    }

}
