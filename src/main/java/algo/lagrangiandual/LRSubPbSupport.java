/*
 * Abstract solution of the subproblem: gives a value per variable index, copies itself, and checks
 * whether it fits given domains.
 */
package algo.lagrangiandual;

public abstract class LRSubPbSupport {

    public abstract double getValue(int varIdx);

    public abstract LRSubPbSupport copySolution();

    public abstract boolean isCompatibleWithDomain(IStateOfDomains domain);

    // For DEBUG
    public abstract String pretty();

}
