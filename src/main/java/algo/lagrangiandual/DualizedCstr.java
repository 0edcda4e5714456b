/*
 * Holds one dualized constraint's type, right-hand side and Lagrange multiplier; subclasses supply
 * how the multiplier changes node costs and how the subgradient is computed.
 */
package algo.lagrangiandual;

public abstract class DualizedCstr {

    public static double MIN_CHANGE = 0.001;
    public static double MAX = 1.7976931348623158E307;
    public static double MIN = -MAX;

    public enum Type {

        LEQ, GEQ, EQ
    }
    protected int ctIdx;
    protected double lambda;
    protected Type type;
    protected double RHS;

    public DualizedCstr(int ctIdx, Type type, double RHS) {
        this.type = type;
        this.RHS = RHS;
        this.ctIdx = ctIdx;
        clearLambda();
    }

    public final Type getType() {
        return type;
    }

    public final double getLambda() {
        return lambda;
    }

    public void clearLambda() {
        this.lambda = 0;
    }

    public void initLambdaTo(double value) {
        this.lambda = value;
    }

    /**
     * Adds v, clamps the result to [MIN, MAX] and then to the sign the type allows; a change
     * smaller than MIN_CHANGE is undone. For example, a GEQ lambda of 0 with v = -2 clamps back to
     * 0, so the call returns false.
     */
    public final boolean addLambda(double v) {
        double prev = lambda;
        lambda += v;
        lambda = Math.min(MAX, lambda);
        lambda = Math.max(MIN, lambda);
        if (type == Type.GEQ) {
            lambda = Math.max(0, lambda);
        } else if (type == Type.LEQ) {
            lambda = Math.min(0, lambda);
        }
        if (Math.abs(lambda - prev) < MIN_CHANGE) {
            lambda = prev;
            return false; // did not change
        } else {
            return true;
        }
    }

    /**
     * The constant term the multiplier adds to the Lagrangian: RHS times lambda.
     */
    public final double getCst() {
        return RHS * lambda;
    }

    public abstract void updateCosts(double[] nodeReducedCost);

    public abstract double getGrad(LRSubProblem subpb);
}
