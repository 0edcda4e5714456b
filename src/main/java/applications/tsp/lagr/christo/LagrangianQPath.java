/*
 * Lagrangian relaxation of the TSP built on a QPath relaxation. Each city's degree constraint is
 * dualized as an equality with right-hand side 2. A QPathSubPb solves the penalized subproblem,
 * while a subgradient dual solver, using a Newton or power step rule, updates the multipliers. The
 * class also serves as an oriented TSP relaxation: it reports the bound, the best support's path,
 * degrees, reach times, and the forbidden positions and successors found by the subproblem.
 * feasbound, the best known tour cost, drives filtering; when it is unset, a short insertion and
 * 2-opt heuristic supplies it before the relaxation starts. Static helpers build tuned step rules
 * and run tests against the dynamic programming solver.
 */
package applications.tsp.lagr.christo;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.LRSolver;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.lagrangiandual.gradients.NewtonSG;
import algo.lagrangiandual.gradients.PowSG;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;
import applications.tsp.cp.SmallTSPModel;
import applications.tsp.dp.TspPdynSolver;
import applications.tsp.ls.TSPHeuristic;
import applications.tsp.relaxation.AbstractOrientedTSPRelaxation;
import applications.tsp.relaxation.NPath;
import applications.tsp.relaxation.NPathNOC;
import applications.tsp.relaxation.QPath;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.LinkedList;

public class LagrangianQPath extends LRSolver implements AbstractOrientedTSPRelaxation {

    protected TSPInstance data;
    protected TSPHeuristic heuristic;


    public LagrangianQPath(TSPInstance data, boolean LRFilter, LRDualSolver dualalgo, QPath relax) {
        super(dualalgo);
        this.data = data;
        super.filter = LRFilter;
        build(data.getNbCities(),relax);
    }

    public LagrangianQPath(TSPInstance data) {
        // Defaults: filtering on, the Newton step rule, and an NPathNOC subproblem relaxation.
        this(data,true,getNewtonHKGradient(data),new NPathNOC(data));
    }

    public LagrangianQPath(TSPInstance data, QPath qpath) {
        this(data,true,getNewtonHKGradient(data),qpath);
    }

    public void build(int n, QPath relax){
        //build the custom lagrangian problem
        dualizedCstrs = new DualizedDegreeHK[n];
        for (int i = 0; i < n; i++) {
            // There is one dualized equality per city, with right-hand side 2, the degree of a
            // city in a tour.
            dualizedCstrs[i] = new DualizedDegreeHK(i, DualizedCstr.Type.EQ,2);
        }
        subpb = new QPathSubPb(data,(DualizedDegreeHK[])dualizedCstrs,relax);
        dualsolver.setDualizedCts(dualizedCstrs,data.getUb());
        // The same 400-city threshold also switches the last argument of the step-rule factories
        // below.
        heavy_sbpb = data.getNbCities() > 400;
        initBoundValue = 0;
    }

    public void solveWithHeuristic(){
        heuristic = new TSPHeuristic(data);
        // A 0.1 second limit keeps this bound cheap; its cost becomes feasbound, the reference
        // value for filtering.
        heuristic.setTimelimitInS(0.1);
        heuristic.insertionAnd2OPTHeuristic();
        feasbound = heuristic.getCost();
    }

    public QPath getQpathRelax(){
        return ((QPathSubPb)subpb).qpathRelax;
    }

    @Override
    public void initRelaxation() {
        // Integer.MAX_VALUE means no feasible cost has been given yet, so the heuristic runs
        // before the base initialisation; the subproblem's filtering state is cleared afterwards.
        if(feasbound == Integer.MAX_VALUE) solveWithHeuristic();
        super.initRelaxation();
        ((QPathSubPb)subpb).resetFiltering();
    }


    @Override
    public void gatherFilteringFromSubProblem() {
        ((QPathSubPb)subpb).collectForbiddenValues(feasbound);
    }

    @Override
    public boolean doWeFilter(double bestbound, boolean improvementDuringIteration){
        // Filtering can only remove values while the bound is below the best tour cost; it then
        // runs after an improving iteration, or otherwise every 100th iteration (0, 100, 200,
        // ...).
        return bestbound < feasbound && (improvementDuringIteration || dualsolver.getIter() % 100 == 0);
    }

    //just filter in the end
    @Override
    public void filterAtTheEnd(){
        // Reinstalls the multipliers given by getOptLambda and re-solves the subproblem once with
        // them, so current_bound and the collected forbidden values correspond to those
        // multipliers.
        for(int i = 0 ; i < getNbMultipliers() ; i++)
            setLambda(i, getOptLambda(i));
        subpb.reset();
        subpb.run();
        current_bound = subpb.getBound();
        gatherFilteringFromSubProblem();
    }

    /**
     * return a NewtonSG gradient adapted for a Christofides/HK relaxation
     * @return a NewtonSG gradient adapted for a Christofides/HK relaxation
     */
    public static NewtonSG getNewtonHKGradient(TSPInstance data){
        int size = data.getNbCities();
        // Size-dependent limits: the third argument is max(100, 3n), e.g. 156 for 52 cities; the
        // last argument drops from 10000 to 100 above 400 cities.
        NewtonSG grad = new NewtonSG(2,5,Math.max(100,3*size),size > 400 ? 100 : 10000);
        grad.setMinAlpha(0.15);
        grad.setUseDeflection(0.4);
        grad.setIntImproveOverBestRule();
        return grad;
    }

    /**
     * return a PowSG gradient adapted for a Christofides/HK relaxation
     * @return a PowSG gradient adapted for a Christofides/HK relaxation
     */
    public static PowSG getPowHKGradient(TSPInstance data){
        int size = data.getNbCities();
        //compute 1st initial gradient scaled by the scale factor of the objective function
        PowSG grad = new PowSG(100*data.getScaleFactor(),0.99,Math.max(1000,data.getNbCities()*5),size > 400 ? 100 : 10000);
        grad.setUseDeflection(0.4);
        grad.setIntImproveOverBestRule();
        return grad;
    }

    /**
     * return a PowSG gradient adapted for a Christofides/HK relaxation
     * @return a PowSG gradient adapted for a Christofides/HK relaxation
     */
    public static PowSG getPowHKGradient(TSPInstance data,double R0, double L0){
        int size = data.getNbCities();
        // Same as above, but the first two arguments come from the caller; they are passed in the
        // order L0, R0, the reverse of the method's parameters.
        PowSG grad = new PowSG(L0,R0,Math.max(1000,data.getNbCities()*5),size > 400 ? 100 : 10000);
        grad.setUseDeflection(0.4);
        grad.setIntImproveOverBestRule();
        return grad;
    }


    @Override
    public StateOfDomains getStateDomains() {
        return (StateOfDomains)subpb.getDomain();
    }

    @Override
    public void solveRelaxation(){
        run();
    }

    @Override
    public int getNbIter(){
        return dualsolver.getIter();
    }


    @Override
    public int getCostLB(){
        // Rounded up: with integer distances a fractional lower bound such as 1234.2 proves 1235.
        return (int) Math.ceil(current_bound);
    }

    @Override
    public double getRealCostLB(){
        return current_bound;
    }

    @Override
    public LinkedList<Integer> getRelaxationSolution(){
        return ((QPathSupport)bestSupport).getSol();
    }

    @Override
    public void setBestUB(int bestUB) {
        setFeasibleBound(bestUB);
    }




    @Override
    public int getDegree(int i){
        return subpb.getLHS(i);
    }

    @Override
    public void collectForbiddenValues(double cste, int ub){
        // Filtering in this solver goes through gatherFilteringFromSubProblem with feasbound
        // instead of a constant offset.
        throw new Error("collection of forbidden values with a constant should not be called in a lagrangian solver");
    }


    @Override
    public TSPInstance getData() {
        return data;
    }

    @Override
    public String getName(){
        return "L"+((QPathSubPb)subpb).qpathRelax.getName();
    }

    @Override
    public boolean isPathSolution(){
        return true;
    }

    @Override
    public boolean isOriented(){
        return true;
    }

    @Override
    public boolean nArcsSolution(){
        return true;
    }

    @Override
    public int getSpeed(){
        return SLOW;
    }

    @Override
    public boolean isIterative(){
        return true;
    }

    @Override
    public boolean isTimeRelaxation(){
        return ((QPathSubPb)subpb).qpathRelax.isTimeRelaxation();
    }

    @Override
    public boolean isLagrangian() {
        return true;
    }

    @Override
    public BipartiteSet getForbiddenPositionFor(int i) {
        return ((QPathSubPb)subpb).getForbiddenPositionFor(i);
    }

    @Override
    public BipartiteSet getForbiddenNextFor(int i) {
        return ((QPathSubPb)subpb).getForbiddenNextFor(i);
    }

    @Override
    public int getMinTimeToReach(int i) {
        return ((QPathSubPb)subpb).getMinTimeToReach(i);
    }

    @Override
    public int getMaxTimeToReach(int i) {
        return ((QPathSubPb)subpb).getMaxTimeToReach(i);
    }


    public static void main(String[] args){
        ParseurTSP p = new ParseurTSP("./data/Tsp/berlin52.tsp");
        TSPInstance tdata = p.parse();
        // Parses a TSPLIB file and solves its relaxation with debug output.
        solveWithLR(tdata,true,"AFG");
    }

    public static void miniTest(){
        // Five cities where city 1 is 10 from every other city and the rest are 1 apart.
        int[][] mat = new int[][]{{0,10,1,1,1},{10,0,10,10,10},{1,10,0,1,1},{1,10,1,0,1},{1,10,1,1,0}};
        TSPInstance data = new TSPInstance(mat);
        solveWithLR(data,true,"");
    }

    public static void randomTest(int n){
        int nbTests = 100;
        for(int seed = 1 ; seed < nbTests ; seed++) {
            TSPInstance tdata = new TSPInstance(n);
            tdata.genereateRandom(seed);
            long tps = System.currentTimeMillis();
            // The exact optimum comes from dynamic programming, so only small n is practical.
            int opt = solveExactly(tdata, false);
            double t1 = (System.currentTimeMillis() - tps) / 1000.0;
            tps = System.currentTimeMillis();
            int optlb = solveWithLR(tdata, false, "");
            double t2 = (System.currentTimeMillis() - tps) / 1000.0;
            System.out.println("[" + seed + "][OPT:" + opt + "|" + t1 + "][LB:" + optlb + "|" + t2 + "]");
            // A lower bound above the optimum means the relaxation is invalid, so the run stops.
            if (optlb > opt) throw new Error("Stop LR on seed " + seed + " with " + optlb + " > " + opt);
        }
    }

    public static int solveWithLR(TSPInstance tdata, boolean debug, String bench){
        LagrangianQPath solverLR = new LagrangianQPath(tdata,true,getPowHKGradient(tdata),new NPath(tdata));
        // debugLag is static and read while solving, so this setting applies to every solver, the one
        // just created included.
        debugLag = debug;
        solverLR.solveRelaxation();
        System.out.println("Iter: " + solverLR.getNbIter() + " OptLB: " + solverLR.getCostLB() +" CPU: "+ solverLR.getTimeInS());
        return solverLR.getCostLB();
    }

    public static int solveExactly(TSPInstance tdata,boolean debug){
        TspPdynSolver tspdyn = new TspPdynSolver(tdata);
        tspdyn.progDynSolver();
        if(debug) {
            SmallTSPModel cpmodel = new SmallTSPModel(tdata);
            cpmodel.setSolVerbose(false);
            cpmodel.buildModel();
            cpmodel.solve(false, 10);
            cpmodel.printSol();
            System.out.println("CP: " + cpmodel.getBestValue());
        }
        // The CP model only prints for comparison; the returned value is the dynamic programming
        // optimum.
        return tspdyn.extractOptValue();
    }

    public static void debugTest(){
        TSPInstance tdata = new TSPInstance(5);
        tdata.genereateRandom(5);
        tdata.print();
        int opt = solveExactly(tdata,true);
        int optlb = solveWithLR(tdata,true,"");
        System.out.println("[5][OPT:"+opt+"]["+"LB:"+optlb+"]");
    }
}
