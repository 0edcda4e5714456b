package applications.tsp.lagr.hk.directed;

import algo.spanningtree.Edge;

/**
 * Class of arcs dedicated to the oriented HK, actually it is about edges with orientations, we keep the name "arc" for clarity
 *
 */
public class DirectedHKArc {

	protected int i;
	protected int j;
	
	/**
	 * General constructor, build an arc from two indices (possibly transformed)
	 * @param i, the index of the first extremity
	 * @param j, the index of the second extremity
	 */
	public DirectedHKArc(int i, int j)
	{
		this.i=i;
		this.j=j;
	}
	
	/**
	 * constructor given an edge of a oneTreeSolution, the larger extremity is the transformed index of the origin city
	 * and is shifted back by the number of original cities
	 * @param e
	 * @param nbOriginalCities
	 */
	public DirectedHKArc(Edge e, int nbOriginalCities)
	{
		// The copy of city i is numbered i+n, so the larger extremity is the copy and is shifted
		// back to i. For example, with n=5 the edge {7,3} gives i=2, j=3. The edge {i+n,i} gives
		// i==j.
		this.i = ((e.getExtremite1()>e.getExtremite2())?e.getExtremite1():e.getExtremite2()) - nbOriginalCities;
		this.j = (e.getExtremite1()>e.getExtremite2())?e.getExtremite2():e.getExtremite1();
	}
	
	/**
	 * checks if the edge is a potential -M element
	 * @return true iff i == j
	 */
	public boolean isMinusMArc()
	{
		return this.i == this.j;
	}
	
}
