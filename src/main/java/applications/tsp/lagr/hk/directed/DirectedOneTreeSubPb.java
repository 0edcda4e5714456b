package applications.tsp.lagr.hk.directed;

import algo.lagrangiandual.IStateOfDomains;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.spanningtree.Edge;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.lagr.hk.undirected.OneTreeSubPb;
import applications.tsp.relaxation.domains.NonOrientedStateOfDomains;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.LinkedList;

/**
 * class of the subproblem for the oriented 1-tree
 *
 */
public class DirectedOneTreeSubPb extends OneTreeSubPb {

	/**
	 * number of cities
	 */
	private int n;
	
	/**
	 * Instance of the centralized TSP (original)
	 */
	private TSPInstance originalData;

	/**
	 * state of the oriented domains, used to build the undirected domains of the 1-tree
	 */
	protected StateOfDomains domains;
	
	/**
	 * for some cities i, stores all the cities j that can't prec. it
	 */
	protected BipartiteSet[] forbiddenPosition;
	/**
	 * for some cities i, stores all the cities j that can't follow it, approximation of the AC discovered at cost bound
	 */
	protected BipartiteSet[] forbiddenNext;


	/**
	 * constructor on data, wraps the original constructor for 2-tree/1-tree that takes the data and the dualized constraints
	 * data for the subproblem is data.conversion() see inheritance
	 * @param originalData, the original data of the sub problem
	 * @param data, the tsp enriched for the computation of the one tree
	 * @param dualizedCstrs, the dualized degree constraints
	 */
	public DirectedOneTreeSubPb(TSPInstance originalData, TSPInstance data, DualizedDegreeHK[] dualizedCstrs)
	{
		// The super constructor calls the overridden build() while n and originalData are still
		// unset. Everything sized by n is therefore created in specificBuild, after n is assigned.
		super(data,dualizedCstrs);
		this.originalData = originalData;
		
		n = originalData.getNbCities();
		
		specificBuild();
	}

	@Override
	public void build() {
		// No tree_support is created here, because n is still 0; specificBuild creates it.
		undirected_domains = new NonOrientedStateOfDomains(data);
		this.filteredEdge = new LinkedList<Edge>();
		this.mandatoryEdge = new LinkedList<Edge>();
	}

	/**
	 * builds the data that has to be initialized for the subproblem
	 * @warning it is dependant to build to be called inside the constructor to avoid null pointer exception
	 */
	public void specificBuild()
	{
		this.tree_support =  new DirectedOneTreeSupport(n);
		
		domains = new StateOfDomains(originalData);
				
		forbiddenPosition = new BipartiteSet[n];
		forbiddenNext = new BipartiteSet[n];
		for(int i=0;i<n;++i)
		{
			forbiddenPosition[i] = new BipartiteSet(n);
			forbiddenNext[i] = new BipartiteSet(n);
		}
	}
	
	@Override
	public IStateOfDomains getDomain() {
		return domains;
	}

	@Override
	public void initializePartialState() {
		this.undirected_domains.resetNextPred(); //for the upper part of the domain, i.e. D_i with original indexing
		
		// A directed arc i->j becomes the undirected edge {i+n, j}. A successor that is the only
		// one left becomes a grounded edge.
		for(int i=0;i < n;++i)
		{
			if(domains.next[i].size() == 1)
			{
				//if there is only one element in the domain this means it is fixed in the domain
				int j = domains.next[i].list[0];
				
				this.undirected_domains.addArc(i+n,j,true);
				
			}else{
				for(int jidx=0; jidx <= domains.next[i].last;++jidx)
				{
					int j = domains.next[i].list[jidx];
					this.undirected_domains.addArc(i+n,j,false);
				}
			}
			// The edge between each city and its copy is forced into the tree in both directions,
			// so every city is paired with its copy.
			this.undirected_domains.addArc(i+n,i,true);	//this is -M
			this.undirected_domains.addArc(i, i+n,true);	//this is -M
		}
		
		// The parent loads the possible and grounded edges into the tree, so it must run after the
		// domain has been filled.
		super.initializePartialState();
	}
	
	
	@Override
	public void computeFixedPartOfLB()
	{
		super.computeFixedPartOfLB();

		//the value of the "-M" edges used for the tree to be feasible on desired degrees 2 and 1
		this.cste_bound += n * (-data.getDist(0, n));
	}

	@Override
	protected void removeEdge(Edge e)
	{
		this.filteredEdge.add(e);
		e.setFiltered(true);
		// The arc is read back in original indices, so forbiddenNext is indexed by the origin
		// city.
		DirectedHKArc a = new DirectedHKArc(e,n);
		if(!forbiddenNext[a.i].contain(a.j))
		{
			forbiddenNext[a.i].add(a.j);
		}
	}
	
	@Override
	protected void forceAsMandatory(Edge e)
	{
		this.mandatoryEdge.add(e);
		e.setMandatory(true);
		
		DirectedHKArc a = new DirectedHKArc(e,n);
		// A mandatory city-copy edge fixes nothing. Any other mandatory arc makes j the only
		// successor of i, so every other value in next[i] is forbidden.
		if(!a.isMinusMArc())
		{
			for(int jidx=0; jidx <= domains.next[a.i].last;++jidx)
			{
				int j2 = domains.next[a.i].list[jidx];
				if((a.j != j2) && (!forbiddenNext[a.i].contain(j2)))
					forbiddenNext[a.i].add(j2);
			}
		}
	}
	
	@Override
	public void resetFiltering()
	{
		super.resetFiltering();
		for(int i=0;i<n;++i)
		{
			forbiddenPosition[i].clear();
			forbiddenNext[i].clear();
		}
	}
	
	public BipartiteSet getForbiddenPositionFor(int i)
	{
		return forbiddenPosition[i];
	}
	public BipartiteSet getForbiddenNextFor(int i)
	{
		return forbiddenNext[i];
	}
}
