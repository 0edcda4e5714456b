package algo.spanningtree;

/**
 * An edge joins extremite1 and extremite2. It is undecided until it is marked filtered or
 * mandatory.
 */
public class Edge {

	public static final int home = -1;

	protected int extremite1; 
	protected int extremite2;
	protected double cost;
	protected double originalCost;

	protected double replacementCost;

	protected double maxCycleCost;
	protected boolean filtered, mandatory;

	/**
	 * The cost is taken as an int and widened to double. originalCost is not set here and stays
	 * 0.0 until setOriginalCost is called.
	 */
	public Edge(int s, int d, int c) {
		extremite1 = s;
		extremite2 = d;
		cost = c;
		filtered = false;
		mandatory = false;
	}

	/**
	 * @return the extremite1
	 */
	public final int getExtremite1() {
		return extremite1;
	}

	/**
	 * @return the extremite2
	 */
	public final int getExtremite2() {
		return extremite2;
	}

	/**
	 * @return the cost
	 */
	public final double getCost() {
		return cost;
	}

	/**
	 * @param extremite1 the extremite1 to set
	 */
	public final void setExtremite1(int extremite1) {
		this.extremite1 = extremite1;
	}
	/**
	 * @param extremite2 the extremite2 to set
	 */
	public final void setExtremite2(int extremite2) {
		this.extremite2 = extremite2;
	}
	/**
	 * @param cost the cost to set
	 */
	public final void setCost(double cost) {
		this.cost = cost;
	}

	public final void setOriginalCost(double cost){
		this.originalCost = cost;
	}

	/**
	 * @return the cost of the cheapest edge that could substitute that edge
	 * 		  in the tree
	 */
	public double getReplacementCost() {
		return replacementCost;
	}

	/**
	 * @param replacementCost the replacement cost of that edge
	 */
	public void setReplacementCost(double replacementCost) {
		this.replacementCost = replacementCost;
	}

	/**
	 * Only the two extremities are printed, e.g. "[(2,5)]"; the cost is not shown.
	 */
	public String toString(){
		return "["+"("+extremite1+","+extremite2+")"+"]"; 
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;

	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean cannot) {
		this.mandatory = cannot;
	}

	public double getMaxCycleCost() {
		return maxCycleCost;
	}

	/**
	 * @param inclusionCost An edge cost measured as the maximum weight between
	 * 			the two extremities of that edge in the current solution
	 */
	public void setMaxCycleCost(double inclusionCost) {
		this.maxCycleCost = inclusionCost;
	}

	/**
	 * @return the originalCost
	 */
	public final double getOriginalCost() {
		return originalCost;
	}


	/**
	 * True while the edge is neither filtered nor mandatory.
	 */
	public boolean isEdgeUndecided() {
		return !filtered && !mandatory;
	}


}
