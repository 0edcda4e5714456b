package applications.tsp.lagr.hk.directed;

import algo.lagrangiandual.IStateOfDomains;
import algo.spanningtree.Edge;
import algo.spanningtree.KruskalOneTree;

import applications.tsp.lagr.hk.undirected.OneTreeSupport;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Iterator;

/**
 * support of a solution for the relaxation of the oriented tsp
 * we still use the support of a oneTree for the subgradient method, and not the support of the shift problem, then
 * oriented and non oriented tsp uses the same solver, and it is only up to the subproblem to advertise how to construct
 * the oneTree support from the tree structure
 * 
 */
public class DirectedOneTreeSupport extends OneTreeSupport{


	/**
	 * number of cities
	 */
	private int n;
	
	public DirectedOneTreeSupport(int n) {
		this.n=n;
	}
	
	/**
	 * clone constructor
	 * @param instance
	 * @param n
	 */
	public DirectedOneTreeSupport(OneTreeSupport instance, int n)
	{
		super(instance);
		this.n=n;
	}
	
	/**
	 * Only real arcs are stored, as (origin, successor) pairs in original indices. City-copy edges
	 * are skipped.
	 */
	@Override
	protected void storeSupport(KruskalOneTree tree)
	{
		this.sol.clear();
		for(Edge e : tree.getSolution())
		{
			DirectedHKArc a = new DirectedHKArc(e,n);
			if(!a.isMinusMArc())
			{
				sol.add(a.i);
				sol.add(a.j);
			}
		}
	}
	
	@Override
	public boolean isCompatibleWithDomain(IStateOfDomains domain) {
		StateOfDomains dom = (StateOfDomains) domain;
		
		Iterator<Integer> soliter = sol.iterator();
		while(soliter.hasNext()){
			int origin = soliter.next();
			int end = soliter.next();
			// Pairs are read as origin->end and checked in that direction only, unlike the
			// undirected parent.
			if(!dom.next[origin].contain(end)){
				return false;
			}
		}
		return true;
	}
	
}
