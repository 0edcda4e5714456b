package applications.tsp.relaxation;

import algo.tools.BipartiteSet;

/**
 * @brief Interface given by each relaxatn which is alaized on tsp instance
 */
public interface AbstractOrientedTSPRelaxation extends AbstractTSPRelaxation{
	
	/**
	 * @param i le point de départ
	 * @return forbidden position for a vertice i if b=forbiddenPosition(i) b[k]=true is node k cannot lead to a vaud satisfaction
	 */
	public BipartiteSet getForbiddenPositionFor(int i);
	
	/**
	 * @param i
	 * @return forbidden next value of j for each node i (i loop are stored as -i) when j is not compatible with the
	 * relaxation value (best ub)
	 */
	public BipartiteSet getForbiddenNextFor(int i);

	/**
	 * @param i the ith node
	 * @return the minimum number of arcs leading to the node i
	 */
	public int getMinTimeToReach(int i);
	
	/**
	 * @param i the ith node
	 * @return the maximum number of arcs leading to the node i
	 */
	public int getMaxTimeToReach(int i);

}
