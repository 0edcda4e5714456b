/*
 * Value selector for successor variables that prefers an edge of the current one-tree. The
 * constructor maps each next variable to its index, which selectValue uses as the edge's source
 * city. selectValue scans the domain in increasing order and returns the first value whose edge
 * (source, value) is in the tree; if none is, it returns the domain's lower bound.
 */
package applications.tsp.cp.heuristics;

import algo.spanningtree.KruskalOneTree;

import applications.tsp.TSPInstance;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;

import prinovan.wcircuit.WeightedCircuit;

import java.util.HashMap;

import org.chocosolver.solver.search.strategy.selectors.IntValueSelector;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.iterators.DisposableValueIterator;

public class EdgeSelector implements IntValueSelector {

    protected TSPInstance data;

    protected HashMap<IntVar,Integer> varmap;

    protected WeightedCircuit tspct;

    public EdgeSelector(TSPInstance data, WeightedCircuit ltsp, IntVar[] next) {
        this.data = data;
        this.varmap = new HashMap<IntVar,Integer>();
        this.tspct = ltsp;
        for(int i = 0 ; i < next.length ; i++){
            varmap.put(next[i],i);
        }
    }

    @Override
    public int selectValue(IntVar x) {
        // The cast requires the circuit's Lagrangian solver to be a HeldAndKarp; its current
        // one-tree guides the value choice.
        KruskalOneTree tree = ((HeldAndKarp)tspct.getSolverLR()).getOneTree();
        // Unboxing throws NullPointerException for a variable that was not in the next array given
        // to the constructor.
        int source = varmap.get(x).intValue();
        DisposableValueIterator domainit = x.getValueIterator(true);
        while(domainit.hasNext()){
            int dest = domainit.next();
            if(tree.isInTree(source,dest))
                return dest;
        }
        domainit.dispose();
        return x.getLB();
    }
}
