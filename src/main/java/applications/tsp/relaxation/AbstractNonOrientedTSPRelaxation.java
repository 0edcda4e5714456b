package applications.tsp.relaxation;

import algo.spanningtree.Edge;

import java.util.LinkedList;

/**
 * @brief Interface given by each relaxatn which is alaized on tsp instance
 */
public interface AbstractNonOrientedTSPRelaxation extends AbstractTSPRelaxation{
	
	/*
	 * collect edge that ust be forbidden for admit a tour of value lesser or equal than ub
	 */
	LinkedList<Edge> getFilteredEdges();

	/**
	 * 
	 * @return edges i,j|realbestLB+ nbVertices*arcIJLB(i,j) > bestUB 
	 */
	LinkedList<Edge> getMandatoryEdges();

}
