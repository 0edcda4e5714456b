/*
 * Builds and solves a Choco constraint model of the TSP in which city 0 is the origin and an extra
 * node n stands for the return to it, so each tour runs 0 -> ... -> n and next[n] closes it back
 * to 0. buildModel creates the solver, the successor, predecessor, position and arc-cost
 * variables, and posts channeling, circuit and cost constraints plus any configured Lagrangian
 * relaxations, so the relaxation and Held-Karp setters must be called before it. solve then bounds
 * the cost with a heuristic tour or an enforced value, sets the time limit and search strategy,
 * propagates the root to record a lower bound and, unless only the root bound is wanted, minimises
 * cost.
 */
package applications.tsp.cp;

import algo.lagrangiandual.LRSolver;
import algo.lagrangiandual.SubGradient;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;
import applications.tsp.cp.heuristics.PesantValueChoice;
import applications.tsp.cp.heuristics.PesantVarChoice;
import applications.tsp.lagr.hk.directed.DirectedHeldAndKarp;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.ls.TSPHeuristic;
import applications.tsp.relaxation.AbstractTSPRelaxation;
import applications.tsp.relaxation.AssignmentJohnson;

import prinovan.WeightedCircuitFactory;
import prinovan.wcircuit.WeightedCircuit;

import org.chocosolver.solver.ResolutionPolicy;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.Constraint;
import org.chocosolver.solver.constraints.ICF;
import org.chocosolver.solver.constraints.nary.circuit.CircuitConf;
import org.chocosolver.solver.exception.ContradictionException;
import org.chocosolver.solver.search.loop.monitors.SMF;
import org.chocosolver.solver.search.strategy.ISF;
import org.chocosolver.solver.trace.Chatterbox;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.VF;
import org.chocosolver.util.ESat;
import org.chocosolver.util.tools.ArrayUtils;

public class SmallTSPModel {

	// Data
	protected TSPInstance data;
	protected TSPHeuristic heuristic;
	
	// Stats
	protected long starttime;
	/**
	 * Elapsed milliseconds from construction to the end of solve.
	 */
	protected int cputime;
	/**
	 * Counted from construction (starttime), so model building time uses up part of this limit.
	 */
	protected int timeLimitInMs = 1000*60*60; // default is 1 hour
	protected int nbArcs = 0;
	protected int nbPos = 0;
	protected int nbPrec = 0;
	/**
	 * Lower bound of cost right after root propagation in solve.
	 */
	protected int rootNodeLowerBound;
	public void setRootLBOnly(boolean rootLBOnly) {
		this.rootLBOnly = rootLBOnly;
	}
	/**
	 * When true, solve stops after root propagation and never searches.
	 */
	protected boolean rootLBOnly = false;
	
	protected boolean useHeldAndKarp = false;
	protected AbstractTSPRelaxation[] tsp_relaxations;
	protected SubGradient.Type subgradient = SubGradient.Type.NEWTON;
	protected boolean LRFiltering = true;
	protected boolean dominanceOnTour = false;
	
	protected boolean closeWithDP = false;
	public void setFilteringInLR(boolean filteringInLR) {
		this.LRFiltering = filteringInLR;
	}
	public void setSubGradient(SubGradient.Type subg) {
		this.subgradient = subg;
	}
	public void setDominanceOnTour(boolean domOnTour) {
		this.dominanceOnTour = domOnTour;
	}
	public void setTSPRelaxations(AbstractTSPRelaxation... relaxation_solver) {
		this.tsp_relaxations = relaxation_solver;
	}
	public void setHKLowerBound(boolean extraHK) {
		this.useHeldAndKarp = extraHK;
	}
	public void setCloseWithDP (boolean closeWithDP) {
		this.closeWithDP = closeWithDP;
	}
	public boolean isCloseWithDP() {
		return closeWithDP;
	}
	// Variables
	protected Solver solver;
	protected IntVar[] next; // next[i] is the node that follows i in the tour (0 if the origin is unused)
	protected IntVar[] tcost; // tcost[i] is the cost of going from i to next[i] (or to 0 if i is unused)
	
	protected IntVar[] pred; // pred[i] is the node that precedes i in the tour
	protected IntVar[] pcost; // pcost[i] is the cost of going from pred[i] to i

	
	public IntVar[] position;
	protected IntVar cost;
	
	// The main global constraint;
	protected WeightedCircuit ltspc;
	

	public SmallTSPModel(TSPInstance data) {
		starttime = System.currentTimeMillis();
		this.data = data;
	}

	/**
	 * Returns the best solution value once the solver has found one, else the heuristic tour cost;
	 * heuristic is only created in presolveWithHeuristic, so solve must have run.
	 */
	public int getBestValue() {
		if (solver.isFeasible()  != ESat.UNDEFINED && solver.isFeasible() == ESat.TRUE)
			return solver.getObjectiveManager().getBestSolutionValue().intValue();
		
		return heuristic.getCost();
	}
	
	public int getHeuristicValue() {
		return heuristic.getCost();
	}
	
	public Solver getSolver() {
		return solver;
	}
	
	public String getName() {
		String relaxNames = "";
		if (tsp_relaxations != null) 
			for(int r = 0; r <tsp_relaxations.length; r++)
				relaxNames += "_" + tsp_relaxations[r].getName() ;
		return "CP" + (useHeldAndKarp?"_HK":"")+ relaxNames;
	}
	
	public double getCpuTime() {
		return cputime / 1000.0;
	}

	public void setTimelimitInS(int tlim) {
		this.timeLimitInMs = tlim * 1000;
	}
	
	public double getTimelimitInS() {
		return this.timeLimitInMs / 1000.0;
	}
	public int getNbArcs() {
		return nbArcs;
	}
	
	public int getNbPositions() {return nbPos;}
	public int getNbPrecs() {return nbPrec;}
	public TSPHeuristic getHeuristicSolver() {return heuristic;}
	public IntVar[] getNextVars() {return next;}
	public IntVar getNext(int i) {return next[i];}
	public IntVar getPred(int i) {return pred[i];}
	
	//return true if an optimal solution is found, false otherwise
	public boolean isSolvedOptimally() {
		return solver.getMeasures().isObjectiveOptimal();
	}
	
	
	public int getRootNodeLowerBound() {
		return rootNodeLowerBound;
	}
	
	public TSPInstance getData() {
		return data;
	}

	//generate TSP model without post constraint
	public void createSolver() {
		solver = new Solver();
	}
	
	public void buildVariables() {
		// A new Solver is created here too, so any solver from createSolver is replaced.
		solver = new Solver();
		cost = VF.bounded("OBJ", 0, data.getUb(), this.solver);
		// next[i] is the node that follows i in the tour (n if not used)
		next = VF.integerArray("succ_", data.getNbCities() +1, 0, data.getNbCities(), solver);
		pred = VF.integerArray("pred_", data.getNbCities() +1, 0, data.getNbCities(), solver);
		tcost = VF.boundedArray("tcost", data.getNbCities() +1, 0, data.getUb(), solver);	
		pcost = VF.boundedArray("pcost", data.getNbCities() +1, 0, data.getUb(), solver);
		// Position 0 is fixed to 0 and position n to n; the cities in between take 1..n-1, e.g.
		// 1..4 when n=5.
		position = new IntVar[data.getNbCities() +1];
		
		position[0] = solver.ZERO();
		position[data.getNbCities()] = VF.fixed(data.getNbCities(), solver);
		for (int i=1; i<data.getNbCities(); i++) 
			position[i] = VF.integer("Pos " + i, 1, data.getNbCities()-1,  this.solver);
	}
	
	public void buildModel() {
		buildVariables();
		// Use a channeling inverse constraint between next and previous vectors
		solver.post(ICF.inverse_channeling(next, pred, 0, 0));

		// Avoid self loops
		forbidSelfLoopOnNext();
		addChannelingPositionNext();
		linkObjective();

		// Use an alldifferent constraint to ensure each city is visited once.
		solver.post(ICF.alldifferent(next, "BC"));

		// Ensure that the next and prev variable form a single salesman tour
		solver.post(ICF.circuit(next, 0, CircuitConf.LIGHT));
		
		// A symmetric tour and its reverse cost the same, so ordering cities 1 and 2 keeps only
		// one direction of each tour.
		if (data.isSymmetric())
			solver.post(ICF.arithm(position[1], "<", position[2]));
		
		if (this.tsp_relaxations != null)
			addWeightedCircuit();
		
		if (useHeldAndKarp)
			addHeldAndKarpWeightedCircuit();
	}

	
	
	public void forbidSelfLoopOnNext() {
		// No real city may lead back to 0; only the virtual node n may, so the path must end at n.
		for (int i=0; i<data.getNbCities(); i++) {
			solver.post(ICF.arithm(next[i], "!=", i));
			solver.post(ICF.arithm(next[i], "!=", 0));
		}
		// Virtual city is visited and next[N] = 0 (or it leads to a sub-tour).
		solver.post(ICF.arithm(next[data.getNbCities()], "=", 0));
		solver.post(ICF.arithm(pred[data.getNbCities()], "!=", 0));
		// Forbids going straight from the origin to the virtual node, which would skip every other
		// city.
		solver.post(ICF.arithm(next[0], "!=", data.getNbCities()));
	}
	
	
	/**
	 * Ties position[i] to position[pred[i]] + 1, giving each city its rank along the tour; for
	 * 0->3->1->n, pred[3]=0 gives position[3]=1 and pred[1]=3 gives position[1]=2.
	 */
	public void addChannelingPositionNext() {
		// each position variable is different
		solver.post(ICF.alldifferent(position, "BC")); 
		// add channeling between next and position
		for (int i=1; i<=data.getNbCities(); i++) {
			// pospred holds the position of i's predecessor, read from position by an element
			// constraint indexed by pred[i].
			IntVar pospred = VF.integer("PosPred" + i, 0, data.getNbCities(), this.solver);
			solver.post(ICF.element(pospred, position, pred[i], 0));
			solver.post(ICF.scalar(new IntVar[]{position[i], pospred}, new int[]{1, -1}, "=", solver.ONE()));
		}
	}

	/**
	 * Each arc cost is looked up twice, as tcost[i] from next[i] and as pcost[i] from pred[i];
	 * both sums equal cost, so the objective gets bounds from successors and from predecessors.
	 */
	public void linkObjective() {
	
		// Set up costs
		for (int i=0; i<=data.getNbCities(); i++) {
			int[] cost = new int[data.getNbCities()+1];
			for (int j=0; j<=data.getNbCities(); j++) 
				cost[j] = this.getDist(i,j);
			// tcost[i] = t_im[next[i]]
			solver.post(ICF.element(this.tcost[i], cost, this.next[i]));
		}
		
		// Row i here holds the costs of arcs entering i, so pcost[i] is the cost from pred[i] to
		// i.
		for (int i=0; i<=data.getNbCities(); i++) {
			int[] cost = new int[data.getNbCities()+1];
			for (int j=0; j<=data.getNbCities(); j++) 
				cost[j] = this.getDist(j,i);
			// pcost[i] = t_im[Prev[i]]
			solver.post(ICF.element(this.pcost[i], cost, this.pred[i]));
		}
		
		// add the cost constraint
		solver.post(ICF.sum(this.tcost, "=", this.cost)); 
		solver.post(ICF.sum(this.pcost, "=", this.cost)); 
	}
	
	/**
	 * Maps the virtual node n onto city 0; with n=5, getDist(5,2) is data.getDist(0,2) and
	 * getDist(3,5) is data.getDist(3,0).
	 */
	public int getDist(int i , int j) {
		if (i==j) return 0;
		// From virtual node to any other node;
		else if (i == data.getNbCities()) return data.getDist(0,j);
		// From any node to the virtual node
		else if (j == data.getNbCities()) return data.getDist(i, 0);
		// From any node to any node
		else return data.getDist(i,j);
	}


	public void addWeightedCircuit() {		
		// Posts one weighted circuit constraint on next, position and cost for each configured
		// relaxation.
		for (int i=0; i<tsp_relaxations.length; i++) {
			WeightedCircuitFactory.addWeightedPathCircuit(next, position, cost, data, tsp_relaxations[i]);
		}
	}

	
	public void addHeldAndKarpWeightedCircuit() {
		AbstractTSPRelaxation hksolver = null;
		// Symmetric instances use the undirected Held-Karp bound, others the directed one; the
		// first propagator of the posted constraint is kept in ltspc.
		if (data.isSymmetric())
			hksolver = new HeldAndKarp(data.convTwoHomes(),LRFiltering,subgradient);
		else 
			hksolver = new DirectedHeldAndKarp(data.convTwoHomes(),LRFiltering,subgradient);
		Constraint ct = WeightedCircuitFactory.addWeightedPathCircuit(next, position, cost, data, hksolver);
		ltspc = (WeightedCircuit) ct.getPropagator(0);
	}
	
	
	protected boolean printSol = false;
	protected int enforceUB = -1;
	
	public void setEnforceUB(int enforceUB) {
		this.enforceUB = enforceUB;
	}
	
	/** the bound presolveWithHeuristic posted on the cost: enforceUB, else the heuristic tour's cost */
	public int getUBCost() {
		return enforceUB != -1 ? enforceUB : heuristic.getCost();
	}
	
	public void setSolVerbose(boolean verb) {printSol = verb;}

	/**
	 * Without enforceUB, runs an insertion and 2-opt heuristic and bounds cost and every single
	 * arc cost by the tour it finds, since with costs of at least 0 no one arc can cost more than
	 * a whole better tour; with enforceUB, only cost is bounded by that value.
	 */
	public void presolveWithHeuristic() {
		heuristic = new TSPHeuristic(data);
		if (this.enforceUB == -1) {
			heuristic.insertionAnd2OPTHeuristic();
			solver.post(ICF.arithm(this.cost, "<=", heuristic.getCost()));
			for (int i=0; i<next.length; i++) {
				solver.post(ICF.arithm(this.pcost[i], "<=", heuristic.getCost()));
				solver.post(ICF.arithm(this.tcost[i], "<=", heuristic.getCost()));
			}
		}
		if (this.enforceUB != -1) {
			solver.post(ICF.arithm(this.cost, "<=", enforceUB));
		}
	}
	
	/**
	 * A seed of -1 selects the custom variable and value choices over next and pred; any other
	 * seed gives random search over next, pred and position.
	 */
	public void setSearchHeuristic(int seed) {
		if (seed != -1)
			solver.set(ISF.random(ArrayUtils.append(next,pred,position),seed));
		else   
			solver.set(ISF.custom(
				new PesantVarChoice(this.data, this.next, this.pred),
				new PesantValueChoice(this.data, this.next, this.pred),
			new IntVar[]{})); 	
	}
	
	public void solve(boolean traceSearch, int seed) {
		presolveWithHeuristic();
		
		if (traceSearch)  
			Chatterbox.showStatisticsDuringResolution(solver, 5000);
		
		// Passes the time still left since construction; for example a 120 s limit with 5 s
		// already spent gives 115000 ms.
		SMF.limitTime(solver, timeLimitInMs  - (int) (System.currentTimeMillis() - starttime)); 
		
		setSearchHeuristic(seed);

		ESat isFeas = null;
		try {
			// Root propagation happens before search so rootNodeLowerBound and the domain counts
			// reflect the pruning from the heuristic bound and the relaxations.
			solver.propagate();
		    setNbArcs();			
			rootNodeLowerBound = cost.getLB();
			if (traceSearch)System.out.println("LB root: " + rootNodeLowerBound);
		
			if (!rootLBOnly) {
				solver.findOptimalSolution(ResolutionPolicy.MINIMIZE, cost);			
				isFeas = solver.isFeasible();
			}
			
			
		}catch (ContradictionException e) {
			if (traceSearch)
				System.out.println("Infeasible due to " + e);
			isFeas = ESat.FALSE;
		}

		cputime = (int)( System.currentTimeMillis() - starttime);
		
		if (printSol)
		{
			if (isFeas != null && isFeas == ESat.TRUE) 
				this.printSol();
			else System.out.println("IsFeas: " + isFeas);
			
			System.out.println("NbNodes: " + solver.getMeasures().getNodeCount());
			System.out.println("NbBackt: " + solver.getMeasures().getBackTrackCount());
			System.out.println("NbIterations: " + WeightedCircuit.sumIterations);
			System.out.println("Time: " + getCpuTime());
			Chatterbox.printStatistics(solver);
		}
	}

	
	/**
	 * Sums the domain sizes of next and position over cities 0..n-1 after propagation, measuring
	 * how many arcs and positions remain.
	 */
	public void setNbArcs() {
		nbArcs = 0 ;
		nbPos = 0;
		nbPrec = 0;
		for (int i=0; i<data.getNbCities(); i++) {
			nbArcs += next[i].getDomainSize();
			nbPos += position[i].getDomainSize();
		}
	}
	
	/**
	 * Prints next, position and pred per city plus the cost; solve calls it only when the solver
	 * reports a feasible result.
	 */
	public void printSol() {
		System.out.println("Next: ");
		for (int i=0; i<data.getNbCities(); i++) {
			System.out.print(String.format("%2s ", i));}
		System.out.println();
		for (int i=0; i<data.getNbCities(); i++) {
			System.out.print(String.format("%2s ", next[i].getValue()));}
		System.out.println();
	
		System.out.println("Position: ");
		for (int i=0; i<data.getNbCities(); i++) {
			System.out.print(String.format("%2s ", position[i].getValue()));}
		System.out.println();
		
		System.out.println("Pred: ");
		for (int i=0; i<data.getNbCities(); i++) {
			System.out.print(String.format("%2s ", i));}
		System.out.println();
		for (int i=0; i<data.getNbCities(); i++) {
			System.out.print(String.format("%2s ", pred[i].getValue()));}
		System.out.println();
		
		System.out.println("Traveling Cost: " + cost.getValue());

		
	}
	
	public static void main(String[] args) {
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		smallDedicatedTest(p.parse());
		
	}
	
	
	/**
	 * Held-Karp and the assignment relaxation are set before buildModel because buildModel reads
	 * them when posting constraints.
	 */
	public static void smallDedicatedTest(TSPInstance tdata) {
		SmallTSPModel cpmodel = new SmallTSPModel(tdata);		
		cpmodel.setHKLowerBound(true);
		cpmodel.setTSPRelaxations(new AssignmentJohnson(tdata.convTwoHomes()));

		LRSolver.debugLag = false;
		WeightedCircuit.lazyBounds = true;
		
		cpmodel.buildModel();	
		cpmodel.setSolVerbose(true);
		cpmodel.setTimelimitInS(120);
		
		cpmodel.solve(true, -1);
		
		
	}
	
}
