package applications.tsp.ls;

import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;

import java.util.Arrays;

public class TSPHeuristic  { 
	// le nom de l'heuristic
	protected String name;
	// les données de l'instance
	protected TSPInstance data;
	// le temps limite utilisée
	protected  int timelimit = 5000;
	// le temps où l'heuridstique commence son execution (pour éviter de deépasser timelimit)
	protected long startTime=0;
	// le prochain de i, prev de i
	protected int next[], prev[];
	// le cout de la tournée
	protected int cost;
	
	/**
	 * Construit une Heuristic tsp;
	 * @param tdata
	 */
	public TSPHeuristic(TSPInstance tdata) {
		data = tdata;
		init();
		name="INS2OPT";
		cost = -1;
	}
	
	/**
	 * initialisation commune à tous
	 */
	public void init() {
		next = new int[data.getNbCities()];
		prev = new int[data.getNbCities()];
	}
	
	
	/**
	 * @return la meilleure tournée
	 */
	public int[] getTour() {
		return next;
	}
	
	/**
	 * @return le cout de la meilleure tournée
	 */
	public int getCost() {
		return cost;
	}

	/**
	 * @return the timelimit
	 */
	public int getTimelimit() {
		return timelimit;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param timelimit the timelimit to set
	 */
	public void setTimelimitInS(double timelimit) {
		// Seconds to milliseconds, e.g. 1.9 s gives 1900.
		this.timelimit = (int)(1000.0*timelimit);
	}
	
	private final boolean end() {
		// startTime is set only by insertionAnd2OPTHeuristic, so a later twoOpt call shares that
		// deadline.
		return (System.currentTimeMillis()-startTime>timelimit);
	}
	
	/**
	 * Construit la tournée 0 -> 1 -> ... -> n-1 -> 0
	 */
	public void  buildDefaultTour() {
		for (int i = 0; i < next.length-1; i++) {
			next[i] = i + 1;
			prev[i+1] = i;
		}
		// Closes the cycle n-1 -> 0; with one city this leaves 0 -> 0.
		prev[0] = next.length-1;
		next[next.length-1] = 0;
	}
	
	public void insertionAnd2OPTHeuristic() {
		startTime = System.currentTimeMillis();
		// recherche du meilleur arc pour insérer la ville
		int bestInsertion=Integer.MAX_VALUE;
		int bestCity=-1;
		int insertPred=-1;
		BipartiteSet cities = new BipartiteSet(data.getNbCities());
		// (i,next(i)) for cities in the tour. -1 if i is not yet in the tour
		Arrays.fill(next,-1);
		// The tour starts as the self-loop 0 -> 0, so each do-while below walks every city already
		// in the tour once and stops on coming back to 0.
		next[0]=0;
		while(!cities.isEmpty() && !end() ) {
			// recherche du meilleur arc où insèrer la meilleure ville 
			bestInsertion=Integer.MAX_VALUE;
			bestCity=-1;
			insertPred=-1;
			for(int i=0;i<cities.size() && !end() ;i++) {
				int ci=cities.list[i];
				int cpt=0;
				do {
					// (i,ci)+(next(i),ci)
					int insertionCost=data.getDist(cpt, ci)+data.getDist(ci, next[cpt]);
					if(insertionCost<bestInsertion) {
						bestInsertion=insertionCost;
						bestCity=ci;
						insertPred=cpt;
					}
					cpt=next[cpt];
				}while(cpt!=0);

			}
			// aucune ville examinée avant la fin du temps limite
			if(bestCity==-1) break;
			// insertion of bestCity between insert pred and its next
			int storen=next[insertPred];
			next[insertPred]=bestCity;
			next[bestCity]=storen;
			// la ville ayant été ajoutée on la supprime de la liste
			cities.remove(bestCity);
		}
		// If the limit is hit, next still holds -1 for cities not yet inserted, so the partial
		// tour is replaced by 0..n-1. This also happens when the last insertion ended just past
		// the limit.
		if(end()) {
			buildDefaultTour();
		}
		// Insertion maintains only next; prev must be rebuilt here before twoOpt reads it.
		evaluateCost();
		 
		twoOpt();
	}

	
	/**
	 * Calcule le cout de la tournée et met à jour prev
	 */
	public void evaluateCost() {
		cost = 0;
		for (int i = 0; i<next.length;i++) {
			prev[next[i]] = i;
			cost+=data.getDist(i, next[i]);
		}
	}

	// 2-OPT (improve solution)
	public void twoOpt() {
		int a, b, c, d;
		boolean change;
		do {
			change=false;
			a=0;
			do {
				b=next[a];
				for (c=0; c < data.getNbCities() && !change; c++) {
					d=prev[c];
					// At most one move per pass: once change is set, no c loop runs again until
					// the outer loop restarts from a=0.
					if (c!=b&&c!=a && d!=b&&d!=a &&
							data.getDist(a,b)+data.getDist(d,c)>data.getDist(d,a)+data.getDist(c,b)) {
						swap(a,b,c,d);
						change=true;
					}
				}
				a=next[a];
				// a doit parcourir toutes les villes ou jusqu'à temps limite
			}while(a!=0 && !end());
		} while(change&&!end());
		evaluateCost();
	}

	/**
	 * Replaces arcs (a,b) and (d,c) with (d,a) and (c,b) by reversing the path that runs from c
	 * along next up to a. Example: removing 10+10 and adding 4+5 lowers the cost by 11.
	 */
	public void swap(int a,int b, int c, int d) {
		int  current = c, nextcurrent=next[current];
		// renversement de c ... a
		while (current != a) {
			int tempcurrent = nextcurrent;
			int tempnextcurrent = next[nextcurrent];
			next[nextcurrent] = current;
			prev[current] = nextcurrent;
			current=tempcurrent;
			nextcurrent = tempnextcurrent;
		}
		next[d]=a; // connex the beggining of the first pair to the end of the second pair
		next[c]=b;
		prev[a]=d;
		prev[b]=c;
		cost-=data.getDist(a, b)+data.getDist(d, c);
		cost+=data.getDist(d, a)+data.getDist(c, b);
	}
		
	
	public static void main(String[] args) {
		TSPInstance tdata=new TSPInstance(1000);
		tdata.genereateRandom(0, true);
		long tps=System.currentTimeMillis();
		TSPHeuristic heuristic=new TSPHeuristic(tdata);
		heuristic.setTimelimitInS(1.9);
		heuristic.insertionAnd2OPTHeuristic();
		heuristic.twoOpt();
		System.out.print(" HEUR: "+heuristic.getCost()+" "+(System.currentTimeMillis()-tps));
	}
}
