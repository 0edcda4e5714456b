package applications.tsp.cp.heuristics;

import applications.tsp.TSPInstance;

import java.util.ArrayList;
import java.util.Arrays;

import org.chocosolver.solver.search.strategy.selectors.VariableSelector;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.iterators.DisposableValueIterator;

/**
 * Implementing D%, a Pesant based heuristics devoted to the choice of the first undecided variable.
 */
public class PesantVarChoice implements VariableSelector<IntVar> {

    protected TSPInstance data;

    protected IntVar[] all;

    protected int[] occValues;

    protected int[] scoreVariables;

    public PesantVarChoice(TSPInstance data, IntVar[] next) {
        this.data = data;
        all = new IntVar[next.length];
        System.arraycopy(next, 0, all, 0, next.length);
        // Domain values index occValues directly, so they must lie in 0..nbCities.
        occValues = new int[data.getNbCities()+1];
        scoreVariables = new int[next.length];
    }

    public PesantVarChoice(TSPInstance data, IntVar[] next,IntVar[] pred) {
        this.data = data;
        all = new IntVar[next.length+pred.length];
        System.arraycopy(next, 0, all, 0, next.length);
        System.arraycopy(pred, 0, all, next.length, pred.length);
        occValues = new int[data.getNbCities()+1];
        scoreVariables = new int[next.length+pred.length];
    }

    /**
     * Pesant's D% heuristics: we choose the first minimum domain variable with the highest sum of value occurrences.
     * @return the variable to filter with the highest score
     */
    @Override
    public IntVar getVariable(IntVar[] vars_to_choose_from) {
        // Candidates are all uninstantiated variables of minimum domain size; the argument array
        // is not consulted.
        ArrayList<IntVar> vs = getAllMinVars(all);
        Arrays.fill(occValues,0);
        for(IntVar v : vs){
            DisposableValueIterator iter = v.getValueIterator(true);
            while(iter.hasNext()){
                // Counts how many candidates still hold each value.
                occValues[iter.next()]++;
            }
        }
        //compute the score of each variable
        scoreVariables = new int[vs.size()];
        for(int i = 0 ; i < vs.size() ; i++){
            IntVar v = vs.get(i);
            DisposableValueIterator iter = v.getValueIterator(true);
            while(iter.hasNext()){
                // Score is the sum of the occurrence counts of its values: with A={1,2} and
                // B={2,3}, counts are 1,2,1 and both score 3.
                scoreVariables[i] += occValues[iter.next()];
            }
        }
        //select a maximum score
        int max = 0;
        int bestv = -1;
        // Strict comparison keeps the earliest of tied candidates, so A wins above. Any candidate
        // scores at least its domain size, so bestv stays -1 only when no candidate exists.
        for(int i = 0 ; i < scoreVariables.length ; i++) if(max < scoreVariables[i]){
            bestv = i;
            max = scoreVariables[i];
        }
        if(bestv == -1) return null;
        return vs.get(bestv);
    }

    /**
     * Return all variables with a minimum domain size using an ArrayList as data structure
     * @param vars the variables to scan, instantiated ones are skipped
     * @return the list of all variables of vars with a minimum domain size... if list is of size 1, it is obviously
     * the only minimum variable. Return an empty list if all variables are instantiated
     */
    private ArrayList<IntVar> getAllMinVars(IntVar[] vars) {
        ArrayList<IntVar> res = new ArrayList<>();
        int minValue = Integer.MAX_VALUE;
        for (IntVar v : vars) {
            if(!v.isInstantiated()) {
                int val = v.getDomainSize();
                // A smaller domain restarts the list; equal sizes are appended in array order.
                if (val < minValue) {
                    res.clear();
                    res.add(v);
                    minValue = val;
                }else if(val == minValue){
                    res.add(v);
                }
            }
        }
        return res;
    }
}
