/*
 * Geometric step rule: getMuk returns coef * powerBase^nbIter, by default 1000 * 0.95^k, so
 * iteration 10 uses about 599. Constructors taking explicit parameters assert powerBase below 1,
 * which keeps the step decreasing for a positive base; plateau and iteration limits come from the
 * parent defaults unless given.
 */
package algo.lagrangiandual.gradients;

import static java.lang.Math.pow;

import algo.lagrangiandual.SubGradient;

/**
 * Geometric step-size rule: coef * powerBase^k
 */
public class PowSG extends SubGradient {
    protected double coef;
    protected double powerBase;

    public PowSG() {
        super(DEFAULT_ITER_PLATEAU, DEFAULT_ITER_MAX);
        coef = 1000;
        powerBase = 0.95;
    }

    public PowSG(int maxIterPlateau, int maxIter) {
        super(maxIterPlateau, maxIter);
        coef = 1000;
        powerBase = 0.95;
    }

    public PowSG(double coef, double powerBase) {
        super(DEFAULT_ITER_PLATEAU, DEFAULT_ITER_MAX);
        assert powerBase < 1;
        this.coef = coef;
        this.powerBase = powerBase;
    }

    public PowSG(double coef, double powerBase, int maxIterPlateau, int maxIter) {
        super(maxIterPlateau, maxIter);
        assert powerBase < 1;
        this.coef = coef;
        this.powerBase = powerBase;
    }

    @Override
    public String getName() {
        return "*geom";
    }

    @Override
    public double getMuk() {
        return coef * pow(powerBase, nbIter);
    }
}
