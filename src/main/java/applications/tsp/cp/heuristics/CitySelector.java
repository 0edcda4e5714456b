/*
 * Variable selector that ignores the candidates passed in and returns the first uninstantiated
 * variable of the next array, scanning in index order, or null when every one of them is
 * instantiated.
 */
package applications.tsp.cp.heuristics;

import applications.tsp.TSPInstance;

import org.chocosolver.solver.search.strategy.selectors.VariableSelector;
import org.chocosolver.solver.variables.IntVar;

public class CitySelector  implements VariableSelector<IntVar>  {

    protected TSPInstance data;
    protected IntVar[] next;

    public CitySelector(TSPInstance data, IntVar[] next) {
        this.data = data;
        this.next = next;
    }

    @Override
    public IntVar getVariable(IntVar[] variables) {
        int cpt = 0;
        while( cpt != next.length && next[cpt].isInstantiated()) cpt++;
        if(cpt < next.length){
            return next[cpt];
        }
        return null;
    }
}
