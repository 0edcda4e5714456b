/*
 * Value selector that gives a successor or predecessor variable the domain value whose city is
 * nearest to the variable's own city. The constructors map each variable to its city index; with
 * pred, both next[i] and pred[i] map to i. getDist treats index getNbCities() as a copy of city 0,
 * and a city as zero distance from itself.
 */
package applications.tsp.cp.heuristics;

import applications.tsp.TSPInstance;

import java.util.HashMap;

import org.chocosolver.solver.search.strategy.selectors.IntValueSelector;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.iterators.DisposableValueIterator;

public class PesantValueChoice implements IntValueSelector{

    private TSPInstance data;
    private HashMap<IntVar,Integer> cityMap;

    public PesantValueChoice(TSPInstance data, IntVar[] next) {
        this.data = data;
        this.cityMap = new HashMap<IntVar,Integer>();
        for(int i = 0 ; i < next.length ; i++){
            cityMap.put(next[i],i);
        }
    }

    public PesantValueChoice(TSPInstance data, IntVar[] next, IntVar[] pred) {
        this.data = data;
        this.cityMap = new HashMap<IntVar,Integer>();
        for(int i = 0 ; i < next.length ; i++){
            cityMap.put(next[i],i);
            cityMap.put(pred[i],i);
        }
    }

    @Override
    public int selectValue(IntVar x) {
        int city = cityMap.get(x);
        // Stays -1 only if the domain yields no value or every distance equals Integer.MAX_VALUE;
        // on ties the smallest value wins, because the scan is increasing and the comparison is
        // strict.
        int minValue = -1;
        int bestDist = Integer.MAX_VALUE;
        DisposableValueIterator iter = x.getValueIterator(true);
        while(iter.hasNext()){
            int v = iter.next();
            int dist = getDist(city,v);
            if(bestDist > dist){
                bestDist = dist;
                minValue = v;
            }
        }
        return minValue;
    }

    public int getDist(int i, int j){
        if(i==j) return 0;
        if(i == data.getNbCities())
            return data.getDist(0,j);
        else if(j == data.getNbCities()) return data.getDist(i,0);
        else return data.getDist(i,j);
    }



}
