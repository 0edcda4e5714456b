package prinovan;

import applications.tsp.TSPInstance;
import applications.tsp.lagr.christo.LagrangianQPath;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.relaxation.AbstractTSPRelaxation;

import prinovan.wcircuit.WeightedCircuit;

import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.Constraint;
import org.chocosolver.solver.constraints.ICF;
import org.chocosolver.solver.constraints.Propagator;
import org.chocosolver.solver.constraints.nary.circuit.CircuitConf;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.VF;
import org.chocosolver.util.tools.ArrayUtils;

public final class WeightedCircuitFactory {


 //** METHODS TO VERIFY VALIDITY OF THE API FOR NEXT AND POSITION VARIABLES**/
 private WeightedCircuitFactory(){}
 
 /** Verify the domains of the variables**/
 
 private static void checkDomains(IntVar[] next){
	 int n=next.length;
	 for(int i=0; i< next.length;i++){
		 if(next[i].getLB()<0 || next[i].getUB()>n-1){
			 throw new Error("Domains of the next are inaccurate and must be in [0,"+(n-1)+"] ("+next[i]);
		 }
	 }
 }
 
 
 
 /** Verify the validity of an API with only the positions variables**/
 
 private static void checkPosition(IntVar[] position,int n){
	 if (position.length!=n){
		 throw new Error("The position vector of variable does not have the expected length "+n);
	 }
	 checkDomains(position);
}
 
 
 /** Verify the validity of an API for the next network**/
 
 private static void checkAPIWeightedCircuit(IntVar[] next, TSPInstance data){
	 int n= next.length;
	 if (data.getNbCities()!=n){
		 throw new Error("The number of cities "+data.getNbCities()+" in the data does not match "+ n);
	 }
	 checkDomains(next);
 }
 
 /** Verify the validity of an API for the complementary network**/
  private static void checkAPIWeightedCircuit(IntVar[] next,IntVar[] position, TSPInstance data){
	 int n= next.length;
	 if (data.getNbCities()!=n){
		 throw new Error("The number of cities "+data.getNbCities()+"in the data does not match "+ n);
	 }
	 checkDomains(next);
	 checkPosition(position,n);
 }
 
 
 
 
 /** Test if a weighted circuit is already there**/
 public static boolean isWeightedCircuitAlreadyIn(Solver solver){
	 for(Constraint ct:solver.getCstrs()){
		 Propagator p=ct.getPropagator(0);
		 if(p instanceof WeightedCircuit){
			 return true;
		 }
	 }
	 return false;
 }

  
 /**** METHODS TO POST THE MODEL ******/
  
  
 /*** CONCERNING NEXT NETWORK ****/
  
 private static void stateNextNetwork(IntVar[] next, IntVar cost, Solver solver, TSPInstance data){
	 /**
	  * Consider next as a second network
	  */
	//dist
	IntVar[] dist=VF.boundedArray("dist", next.length, 0, VF.MAX_INT_BOUND,solver);
	 
 	//Cost network
	for(int i=0; i<data.getNbCities(); i++){
		//no loop on a single var
		solver.post(ICF.arithm(next[i],"!=",i));
		// The array has one extra entry beyond the last city. It is never written, so it stays 0.
		int[] costvect=new int[data.getNbCities()+1];
		for(int j=0; j<data.getNbCities(); j++){
			costvect[j]=data.getDist(i, j);
		}
		//dist[i]=costvect[next[i]]
		solver.post(ICF.element(dist[i], costvect, next[i]));
	}	
		
	//cost=sum(dist[i])
	solver.post(ICF.sum(dist, "=", cost));
	
	//AllDiff
	solver.post(ICF.alldifferent(next,"BC"));
		
	//Complete circuit
	solver.post(ICF.circuit(next,0,CircuitConf.LIGHT));	 
 }
 
 /*** CONCERNING POSITION NETWORK ****/
 
 private static void statePositionNetwork(IntVar[] next,IntVar[] position, Solver solver){
	 //fake position (enable to have a fully defined position vector)
	 IntVar fake_end_position=VF.fixed("fake_end_position",next.length,solver);
	 
	 //alldiff position
	 solver.post(ICF.alldifferent(position, "BC"));
	 
	 //constraint first position 
	 solver.post(ICF.arithm(position[0], "=", 0));
	 
	 // A copy of position with slot 0 replaced by n. The arc returning to city 0 then requires the
	 // last city to sit at position n-1. For example, with n = 4 and tour 0->2->1->3->0, the
	 // positions are 0,2,1,3 and next[3] = 0 reads 4 = 3+1.
	 IntVar[] fakePosition=new IntVar[position.length];
	 fakePosition[0]=fake_end_position;
	 System.arraycopy(position, 1, fakePosition, 1, position.length-1);
	 
	//constraints between positions and next: position[next[i]]=position[i]+1, the return to city 0 uses the fake end position
	 for(int i=0; i<next.length; i++){
		// The domain reaches n so it can take the fake end position.
		IntVar pos_next=VF.integer("PosPred"+i, 0, next.length, solver);
		solver.post(ICF.element(pos_next, fakePosition, next[i], 0));
		// pos_next - position[i] = 1.
		solver.post(ICF.scalar(new IntVar[]{pos_next,position[i]}, new int[]{1,-1}, "=", solver.ONE()));
	 }	 
 }
 

 /**
  * POST THE WEIGHTED CIRCUIT WITH THE CLASSICAL BOUND BASED ON SUBTOUR ELIMINATION
  */
 
 ///****************** METHODS WITH ONLY NEXT NETWORK *************///

 
 /**
  * Create a weighted circuit (next,cost) on a complete graph, where distances are between pair of cities
  * @param next the successors 
  * @param cost total cost of visiting all the city next
  * @param distances distances between all the cities
  */ 
 public static void weightedCircuit(IntVar[] next, IntVar cost, int [][] distances){
	//create the data
	TSPInstance data=new TSPInstance(distances);
	weightedCircuit(next,cost,data);
	
 }
 
 
 /**
  * Create a weighted circuit (next,cost) on a graph
  * @param next the successors 
  * @param cost total cost of visiting all the city next
  * @param data instance giving the distances between all the cities
  */ 
 public static void weightedCircuit(IntVar[] next, IntVar cost, TSPInstance data){
	//Check if the API is corrects (number of city and valid domains)
	checkAPIWeightedCircuit(next,data);
	
 	// Takes the solver from next[0], so an empty next array throws.
 	Solver solver= next[0].getSolver();
 	stateNextNetwork(next,cost,solver,data);
	
 	//Dedicated global constraint
	WeightedCircuit wct=new WeightedCircuit(
			ArrayUtils.append(new IntVar[][]{next,{cost}}),
			data,new HeldAndKarp(data,true,HeldAndKarp.getNewtonHKGradient(data)));
	Constraint cons_wct=new Constraint("Weighted Circuit",wct);
	solver.post(cons_wct);
 }
 
 
 ///****************** METHODS WITH POSITION VARIABLE *************///

 
 /**
  * Create a weighted circuit (next,cost) on a graph given by the distances matrix
  * 
  * @param next successor
  * @param position position variables
  * @param cost objective function (cost of visiting all the nodes)
  */
 public static void weightedCircuit(IntVar[] next,IntVar[] position, IntVar cost, int[][] distances){
	 //create the data
	TSPInstance data=new TSPInstance(distances);
	weightedCircuit(next,position,cost,data);

 }	
 
 /**
  * Create a weighted circuit (next,cost) on a graph given by the instance
  * 
  * @param next successor
  * @param position position variables
  * @param cost objective function (cost of visiting all the nodes)
  */
 public static void weightedCircuit(IntVar[] next,IntVar[] position, IntVar cost, TSPInstance data){
	//Check if the API is corrects (number of city and valid domains)
	checkAPIWeightedCircuit(next,position,data);
     
	Solver solver= next[0].getSolver();
 	stateNextNetwork(next,cost,solver,data);
	// Must follow the next network: the element constraints index fakePosition by next[i].
	statePositionNetwork(next,position,solver);
	// The variable order is next, then position, then cost.
	WeightedCircuit wct=new WeightedCircuit(
			ArrayUtils.append(new IntVar[][]{next,position,{cost}}),
			data,new HeldAndKarp(data,true,HeldAndKarp.getNewtonHKGradient(data)));
	
	Constraint cons_wct=new Constraint("Weighted Circuit",wct);
	solver.post(cons_wct);

 }


 ///****************** post a redundant weighted circuit  *************///

 /**
  * Redundant weightedCircuit for the next network
  * @param next
  * @param cost
  * @param data
  */
 public static Constraint addWeightedCircuitHeldAndKarpLB(IntVar[] next, IntVar cost, TSPInstance data) {
	Solver solver= next[0].getSolver();
	//Check if the API is corrects (number of city and valid domains)
	checkAPIWeightedCircuit(next,data);
	//check if the main weightedCircuit is already in the model
	if (!WeightedCircuitFactory.isWeightedCircuitAlreadyIn(solver)){
     System.out.println("Warning:weighted circuit must be called before an extra lower bound is added");
   }

	IntVar[] allvars=ArrayUtils.append(new IntVar[][]{next,{cost}});

   //Held and Karp relaxation
	WeightedCircuit wct=new WeightedCircuit(allvars,	data,new HeldAndKarp(data,true,HeldAndKarp.getNewtonHKGradient(data)));

	Constraint cons_wct=new Constraint("Weighted Circuit Redundant",wct);
	solver.post(cons_wct);
	return cons_wct;
 }
 
 /**
  * Redundant weightedCircuit For the complementary network
  * @param next
  * @param position
  * @param cost
  * @param data
  */
 public static Constraint addWeightedCircuitLB(IntVar[] next, IntVar[] position, IntVar cost, TSPInstance data, AbstractTSPRelaxation relaxsolver){
   Solver solver= next[0].getSolver();
  //Check if the API is corrects (number of city and valid domains)
   checkAPIWeightedCircuit(next,position,data);
   //check if the main weightedCircuit is already in the model
   if (!WeightedCircuitFactory.isWeightedCircuitAlreadyIn(solver)){
     System.out.println("Warning:weighted circuit must be called before an extra lower bound is added");
   }

   IntVar[] allvars=ArrayUtils.append(new IntVar[][]{next,position,{cost}});

	WeightedCircuit wct=new WeightedCircuit(allvars,	data,relaxsolver );
	Constraint cons_wct=new Constraint("Weighted Circuit Redundant",wct);
	solver.post(cons_wct);
	return cons_wct;

 }

 /**
  * WeightedCircuit of the dedicated model (SmallTSPModel): n+1 next and position variables where
  * node n is a copy of the depot closing the tour, filtered by a relaxation built on
  * data.convTwoHomes()
  * @return the posted constraint
  */
 public static Constraint addWeightedPathCircuit(IntVar[] next, IntVar[] position, IntVar cost, TSPInstance data, AbstractTSPRelaxation relaxsolver){
	 Solver solver= next[0].getSolver();
	 TSPInstance twoHomes=relaxsolver.getData();
	 checkAPIWeightedCircuit(next,position,twoHomes);

	 IntVar[] allvars=ArrayUtils.append(new IntVar[][]{next,position,{cost}});

	 WeightedCircuit wct=new WeightedCircuit(allvars, twoHomes, relaxsolver);
	 Constraint cons_wct=new Constraint("Weighted Path Circuit",wct);
	 solver.post(cons_wct);
	 return cons_wct;
 }

 /**
  * Redundant weightedCircuit for the next network with the given relaxation
  *
  */
 public static Constraint addWeightedCircuitLB(IntVar[] next, IntVar cost,TSPInstance data, AbstractTSPRelaxation relaxsolver){
	 Solver solver= next[0].getSolver();
	 //check if the main weightedCircuit is already in the model
	 if (!WeightedCircuitFactory.isWeightedCircuitAlreadyIn(solver)){
		 throw new Error("weighted circuit must be called before an extra lower bound is added");
	 }
	 // This relaxation needs position variables, which this variant does not pass to the
	 // constraint.
	 if (relaxsolver instanceof LagrangianQPath){
       	throw new Error("position variables must be included with n-path relaxation");
	 }
	 // check params
	 checkAPIWeightedCircuit(next,data);

	 IntVar[] allvars=ArrayUtils.append(new IntVar[][]{next,{cost}});

	 WeightedCircuit wct=new WeightedCircuit(allvars, data,relaxsolver	);
	 Constraint cons_wct=new Constraint("Weighted Circuit Redundant",wct);
	 solver.post(cons_wct);
	 return cons_wct;
 }
 
}
