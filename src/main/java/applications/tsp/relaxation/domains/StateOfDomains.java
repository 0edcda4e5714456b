package applications.tsp.relaxation.domains;

import algo.lagrangiandual.IStateOfDomains;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;

/**
 * Data structure to represent the common state of domains (successors, positions and precedences) shared 
 * between the constraints and the relaxations.
 */
public class StateOfDomains implements IStateOfDomains{
	
	/**
	 * TSP instance
	 */
	protected TSPInstance data;
	
	/**
	 * next[i] contains j iff j can be the successor of i
	 */
	public BipartiteSet[] next;
	/**
	 * pred[i] contains j iff j can be the predecessor of i
	 */
	public BipartiteSet[] pred;
	
	/**
	 * positions[k] contains i if city {@code i} can be of position {@code k}
	 */
	public BipartiteSet[] positions;
	
	/**
	 * isBefore[j] contains i if i can be visited before j
	 */
	public BipartiteSet[] isBefore;
	/**
	 * isAfter[i] contains j if j can be visited after i
	 */
	public BipartiteSet[] isAfter;

	
	public StateOfDomains(TSPInstance data){
		this.data=data;
		
		//initialize next/pred arrays
		next=new BipartiteSet[data.getNbCities()];
		pred=new BipartiteSet[data.getNbCities()];
		for(int i=0;i<data.getNbCities();i++) {
			next[i]=new BipartiteSet(data.getNbCities());
			pred[i]=new BipartiteSet(data.getNbCities());
		}
		
		positions=new BipartiteSet[data.getNbCities()];
		for(int i=0;i<data.getNbCities();i++) {
			positions[i]=new BipartiteSet(data.getNbCities());
		}
		// City 0 is fixed at position 0. Every reset below keeps this.
		positions[0].clear();
		positions[0].add(0);
		
		isBefore=new BipartiteSet[data.getNbCities()];
		isAfter=new BipartiteSet[data.getNbCities()];
		for(int i=0;i<data.getNbCities();i++) {
			isBefore[i]=new BipartiteSet(data.getNbCities());
			isAfter[i]=new BipartiteSet(data.getNbCities());
		}
		
	}
	
	/**
	 * Add the arc (i,j) if it is not already in the domains.
	 */
	public void addArc(int i,int j, boolean mandatory){
		if (!next[i].contain(j)){
			addEdgeInRepresentation(i,j,mandatory);
		}
	}
	
	protected void addEdgeInRepresentation(int i,int j, boolean mandatory){
		next[i].add(j);
		pred[j].add(i);
	}	
	
	public void addValueInPosition(int i, int val){
		positions[val].add(i);
	}
	
	public void addIisBeforeJ(int i, int j){
		isAfter[i].add(j);
		isBefore[j].add(i);
	}
	
	
	public void resetNextPred(){
		for(int i=0;i<data.getNbCities();i++){
			next[i].clear();
			pred[i].clear();
		}
	}
	
	public void resetPosition(){
		// Starts at 1 so that position 0 keeps city 0.
		for(int i=1;i<data.getNbCities();i++){
			positions[i].clear();
		}
	}
	
	/**
	 * Index 0 of positions, isAfter and isBefore is not cleared here.
	 */
	public void resetPartialState(){
		resetNextPred();
		for(int i=1;i<data.getNbCities();i++){
			positions[i].clear();
			isAfter[i].clear();
			isBefore[i].clear();
		}
	}
	
	public void setToAllPossible() {
		//reset the partial state of the solver
		resetPartialState();
		
		for(int i=0;i<data.getNbCities();i++){
			for(int j=0; j<data.getNbCities(); j++){
				if(i!=j) {
					addArc(i,j,false);
				}
			}
		}
		
		for(int i=1;i<data.getNbCities();i++){
			// Every position except 0 may hold any city but city 0.
			positions[i].full();
			positions[i].remove(0);
		}
		
		positions[0].clear();
		positions[0].add(0);
	}
}
