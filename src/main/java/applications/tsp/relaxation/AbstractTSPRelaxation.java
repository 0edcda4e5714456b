package applications.tsp.relaxation;

import applications.tsp.TSPInstance;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.LinkedList;

/**
 * @brief Interface given by each relaxatn which is alaized on tsp instance
 */
public interface AbstractTSPRelaxation {
	/* fast relaxation (i.e. AP MST)*/
	public static int FAST = 1;
	/* medium speed relaxations (i.e. one tree Held and Karp LB == O(nlog(n)))*/
	public static int MEDIUM = 2;
	/* slow relaxations (i.e. new tree Held and Karp LB)*/
	public static int SLOW = 3;

	/**
	 * solve the relaxation given in the constructor
	 */
	public void solveRelaxation();
	
	/**
	 * @return the name of the method
	 */
	public String getName();

	/**
	 * @return the data of the relaxation
	 */
	public TSPInstance getData();

	/**
	 * @return the domains of the variables
	 */
	public StateOfDomains getStateDomains();
	
	/**
	 * @return true if the relaxation is oriented
	 */
	public boolean isOriented();

	/**
	 * @return is the associated relaxation is Fast Medium or Slow
	 */
	public int getSpeed();

	/**
	 * @return true if the method is iterative
	 */
	public boolean isIterative();
	
	/**
	 * @return true if the relaxation is a time relaxation
	 */
	public boolean isTimeRelaxation();

	/**
	 * @return true is the method use as input lagrangian multipliers
	 */
	public boolean isLagrangian();

	/**
	 * @return the number of iterations done by the iqerative solver
	 */
	public int getNbIter();

	/**
	 * @return the time in second to solve the relaxation
	 */
	public double getTimeInS();
	
	/**
	 * @return the time limit in second to solve the relaxation
	 */
	public int getTimeLimitInS();
	
	/**
	 * @param timeInS the time limit in second to solve the relaxation
	 */
	public void setTimeLimitInS(int timeInS);

	/**
	 * @return the value of max of obj function value (closest integer)
	 */
	public int getCostLB();

	/**
	 * @return the value of max of obj function value (real value)
	 */
	public double getRealCostLB();

	
	/**
	 * @param i the ith node
	 * @return the degree of the  ndde i in the relaxation
	 */
	public int getDegree(int i);

	/**
	 * @return true if the solution of the relaxation has n arcs
	 */
	public boolean nArcsSolution();

	/**
	 * @return true if the solution of the relaxation is a path
	 */
	public boolean isPathSolution();

	/**
	 * @return the solution of the relaxation
	 */
	public LinkedList<Integer> getRelaxationSolution();

	/**
	 * @param ub the feasible solution currently known
	 */
	public void setBestUB(int ub);

	/**
	 * @param longZero a zero with some uncertainty
	 * @param ub the feasible solution currently known
	 * The role of the relaxation is to collect forbidden elements. For example
	 * - i->j so that the cost of the relaxation is better than current ub
	 * - i->^j  so that the cost of the relaxation is better lagrangian dual when forcing i->j is better than ub
	 * - p[i] != pos so that the cost of the relaxation is better than current ub
	 */
	public void collectForbiddenValues(double longZero, int ub);


}
