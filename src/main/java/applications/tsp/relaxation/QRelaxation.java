package applications.tsp.relaxation;

import algo.spanningtree.KruskalSpanningTree;

import applications.tsp.TSPInstance;

import java.util.Arrays;
import java.util.Random;

/**
 * Abstract class for the q-relaxation. This class factorizes the initialization of the q-values as well as their 
 * heuristic orderings.
 */
public abstract class QRelaxation extends OrientedTSPRelaxation{


	/**
	 * All the cities have a q-value of 1.
	 */
	public static final int HEUR_NPATH = -1;

	/**
	 * Total sort of the variables based on the minimal outgoing arc of each city. The cities with the lowest 
	 * minimal outgoing arc weight have a q-value of 1.
	 */
	public static final int HEUR_ISOLATED = 0;
	/**
	 * Random order
	 */
	public static final int HEUR_RANDOM = 1;

	/**
	 * Total sort of the variables based on their depth in a spanning tree.
	 */
	public static final int HEUR_SPANNING_TREE = 3;

	/**
	 * list of the q-values (different heuristics)
	 */
	protected int[] q;

	/**
	 * Sum of the q-values, except the one of the first city
	 */
	protected int Q;

	/**
	 * Half of Double.MAX_VALUE, so adding two such values still gives a finite double.
	 */
	protected static double MAX = Double.MAX_VALUE/2;

	public QRelaxation(String name, TSPInstance data) {
		super(name,data);
	}


	/**
	 * Initialize the q-values with a copy of the given values and compute their sum Q.
	 * @param q
	 */
	public void init(int[] q){
		this.q=new int[q.length];
		System.arraycopy(q, 0, this.q, 0, this.q.length);
		Q=sum(q)-q[0];
	}

	@Override
	public boolean isIterative(){ return false;}

	@Override
	public boolean isTimeRelaxation(){ return false;}

	@Override
	public boolean isLagrangian(){ return false;}

	/**
	 * Pairs a city index with an integer key. Ordering uses the weight only, so cities with equal
	 * weights compare as equal.
	 */
	public class WeightedCity implements Comparable<WeightedCity>{
		private int idx;
		private int weight;

		public WeightedCity(int idx, int weight){
			this.idx=idx;
			this.weight=weight;
		}

		@Override
		public int compareTo(WeightedCity o) {
			return weight<o.weight?-1:weight==o.weight?0:1;
		}
	}

	/**
	 * Initialize the q values according to the HEUR_* fields.
	 * @return tab The tab of qvalue of size nbCities.
	 */
	protected int[] initWeightsHeuristic(int h){
		int[] qh=new int[data.getNbCities()];
		switch(h){
		case HEUR_NPATH:
			Arrays.fill(qh, 1);
			break;
		case HEUR_ISOLATED:
			sortCitiesUsingIsolated(qh);
			break;
		case HEUR_RANDOM:
			// The fixed seed gives the same values on every run. The values lie in [0, nbCities)
			// and may repeat or be 0.
			Random rand=new Random(0);
			for(int i=0;i<qh.length;i++){
				qh[i]=rand.nextInt(data.getNbCities());
			}
			break;
		case HEUR_SPANNING_TREE:
			sortCitiesUsingSpanningTree(qh);
			break;
		default:
			throw new Error("Heuristic unknown");
		}
		return qh;
	}


	/** Initialize the q-values using a heuristic based on the minimal isolation criteria: the cities are sorted 
	 * by the weight of their cheapest outgoing arc in the current domains.
	 * @param qh Initialized qvalue vector
	 */
	private void sortCitiesUsingIsolated(int[] qh){
		//compute minimal isolated arcs
		WeightedCity[] wi=new WeightedCity[data.getNbCities()];
		for(int i=0;i<data.getNbCities();i++){
			wi[i]=new WeightedCity(i, Integer.MAX_VALUE/2);
		}
		for(int i=0;i<data.getNbCities();i++){
			// Reads the domain's list up to and including index last.
			for(int jid=0; jid<=domains.next[i].last; jid++){
				int j=domains.next[i].list[jid];
				if(i!=j)
					if(data.getDist(i, j)<wi[i].weight){
						wi[i].weight=data.getDist(i, j);
					}
			}	
		}

		initInc_qvalues_bywi(wi,qh);
	}


	/**
	 * The weights come from distanceFromRoot(0) on a Kruskal tree, so cities closer to city 0 in
	 * the tree get smaller q-values.
	 */
	private void sortCitiesUsingSpanningTree(int[] qh){
		//compute the depth of each city in a spanning tree
		KruskalSpanningTree kst=new KruskalSpanningTree(data);
		kst.kruskalSolve();
		int[] dist=kst.distanceFromRoot(0);
		WeightedCity[] wi=new WeightedCity[data.getNbCities()];
		for(int i=0;i<data.getNbCities();i++){
			wi[i]=new WeightedCity(i,dist[i]);
		}
		initInc_qvalues_bywi(wi,qh);
	}


	/**
	 * Gives the lowest weight q = 1 and raises q by one at each strictly larger weight, so ties
	 * share a value. For example, weights {5,3,3,8} for cities 0..3 give q = {2,1,1,3}. An empty
	 * array throws on wi[0].
	 */
	private void initInc_qvalues_bywi(WeightedCity[] wi, int[] qh){
		Arrays.sort(wi);
		qh[wi[0].idx]=1;
		int cpt=1;
		for(int i=1; i< wi.length; i++){
			//Cities of same value must be of same q-value
			if(wi[i].weight>wi[i-1].weight){
				cpt++;
			}
			//Set an increasing value of q-value
			qh[wi[i].idx]=cpt;
		}
	}

	public static final int sum(int[] t){
		int qte=0;
		for(int i=0;i<t.length;i++){
			qte+=t[i];
		}
		return qte;
	}



}
