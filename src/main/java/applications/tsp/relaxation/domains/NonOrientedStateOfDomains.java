/*
 * Undirected variant of the domain state. Each allowed pair {i,j} is stored once as an Edge, in
 * grounded_edges if mandatory or in possible_edges otherwise, and both endpoints list each other
 * in next. pred is not filled here. setToAllPossible clears everything, then adds every pair with
 * i<j as an optional edge.
 */
package applications.tsp.relaxation.domains;

import algo.spanningtree.Edge;

import applications.tsp.TSPInstance;

import java.util.LinkedList;

public class NonOrientedStateOfDomains extends StateOfDomains{

	
	/**
	 * Representation of the sets of domains on arcs
	 */
	public LinkedList<Edge> possible_edges;
	
	/**
	 * Representation of the sets of grounded arcs
	 */
	public LinkedList<Edge> grounded_edges = new LinkedList<Edge>();

	public NonOrientedStateOfDomains(TSPInstance data) {
		super(data);
		possible_edges=new LinkedList<Edge>();
	}
	
	@Override
	protected void addEdgeInRepresentation(int i,int j, boolean mandatory){
		next[i].add(j);
		next[j].add(i);
		// A mandatory edge keeps the i-to-j distance. An optional edge takes the cheaper
		// direction: for example, dist(2,5)=7 and dist(5,2)=4 give cost 4.
		Edge e=new Edge(i,j,mandatory?data.getDist(i, j):Math.min(data.getDist(i, j),data.getDist(j, i)));
		e.setOriginalCost(e.getCost());
		if(mandatory)
			grounded_edges.add(e);
		else
			possible_edges.add(e);
	}
	
	@Override
	public void resetNextPred(){
		for(int i=0;i<data.getNbCities();i++){
			next[i].clear();
		}
		possible_edges.clear();
		grounded_edges.clear();
	}
	
	@Override
	public void resetPartialState(){
		for(int i=0;i<data.getNbCities();i++){
			next[i].clear();
		}
		possible_edges.clear();
		grounded_edges.clear();
	}
	
	
	@Override
	public void setToAllPossible() {
		//reset the partial state of the solver
		resetPartialState();
		
		for(int i=0;i<data.getNbCities();i++){
			for(int j=i+1; j<data.getNbCities(); j++){
				// addArc skips a pair already in next[i], so each pair yields one Edge.
				addArc(i,j,false);
			}
		}
	}
}
