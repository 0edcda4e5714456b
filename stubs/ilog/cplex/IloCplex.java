/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.cplex;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloObjectiveSense;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.PivotSelectionRule;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * A linear program: bounded continuous variables, linear constraints and one objective. solve()
 * hands it to the simplex of Apache Commons Math. Any change to the model discards the last
 * solution.
 */
public class IloCplex {

    /** Outcome of the last solve; Unknown before any solve and after a change to the model. */
    public enum Status {
        Unknown,
        Optimal,
        Infeasible,
        Unbounded
    }

    /** Accepted by setParam and ignored: the simplex runs on one thread. */
    public enum IntParam {
        ParallelMode,
        Threads
    }

    /** Accepted by setParam and ignored: an LP solve is always run to optimality. */
    public enum DoubleParam {
        EpAGap,
        EpGap
    }

    private final List<Var> vars = new ArrayList<Var>();
    private final Set<Constraint> constraints = new LinkedHashSet<Constraint>();
    private IloObjectiveSense sense = IloObjectiveSense.Minimize;
    private LinearExpr objective = new LinearExpr(0);
    private Status status = Status.Unknown;
    private double[] values;
    private double objValue;

    public IloCplex() throws IloException {
    }

    /** Bounds of Double.MAX_VALUE or -Double.MAX_VALUE (or infinite ones) mean no bound. */
    public IloNumVar numVar(double lb, double ub, String name) throws IloException {
        Var var = new Var(vars.size(), lb, ub, name);
        vars.add(var);
        discardSolution();
        return var;
    }

    public IloLinearNumExpr linearNumExpr(double constant) throws IloException {
        return new LinearExpr(constant);
    }

    public IloNumExpr sum(IloNumExpr... exprs) throws IloException {
        LinearExpr sum = new LinearExpr(0);
        for (IloNumExpr expr : exprs) {
            sum.add(linear(expr), 1);
        }
        return sum;
    }

    public IloNumExpr sum(double constant, IloNumExpr expr) throws IloException {
        LinearExpr sum = new LinearExpr(constant);
        sum.add(linear(expr), 1);
        return sum;
    }

    public IloLinearNumExpr scalProd(double[] coefs, IloNumVar[] vars) throws IloException {
        LinearExpr expr = new LinearExpr(0);
        for (int i = 0; i < vars.length; i++) {
            expr.addTerm(vars[i], coefs[i]);
        }
        return expr;
    }

    public IloLinearNumExpr scalProd(IloNumVar[] vars, double[] coefs) throws IloException {
        return scalProd(coefs, vars);
    }

    public IloConstraint eq(IloNumExpr expr, double rhs) throws IloException {
        return constraint(expr, Relationship.EQ, new LinearExpr(rhs));
    }

    public IloConstraint le(IloNumExpr expr, double rhs) throws IloException {
        return constraint(expr, Relationship.LEQ, new LinearExpr(rhs));
    }

    public IloConstraint le(IloNumExpr lhs, IloNumExpr rhs) throws IloException {
        return constraint(lhs, Relationship.LEQ, rhs);
    }

    /** Adding a constraint that is already in the model changes nothing. */
    public IloConstraint add(IloConstraint constraint) throws IloException {
        constraints.add((Constraint) constraint);
        discardSolution();
        return constraint;
    }

    /** Removing a constraint that is not in the model changes nothing. */
    public IloConstraint remove(IloConstraint constraint) throws IloException {
        constraints.remove(constraint);
        discardSolution();
        return constraint;
    }

    public void addMinimize(IloNumExpr expr) throws IloException {
        addObjective(IloObjectiveSense.Minimize, expr);
    }

    public void addMaximize(IloNumExpr expr) throws IloException {
        addObjective(IloObjectiveSense.Maximize, expr);
    }

    /** The model has one objective: this one replaces any earlier one. */
    public void addObjective(IloObjectiveSense sense, IloNumExpr expr) throws IloException {
        LinearExpr copy = new LinearExpr(0);
        copy.add(linear(expr), 1);
        this.sense = sense;
        this.objective = copy;
        discardSolution();
    }

    /**
     * Solves the LP with Commons Math's simplex. Variables are unrestricted there and each finite
     * bound becomes a constraint. Returns true if an optimum was found.
     */
    public boolean solve() throws IloException {
        List<LinearConstraint> rows = new ArrayList<LinearConstraint>();
        for (Constraint ct : constraints) {
            rows.add(new LinearConstraint(coefficients(ct.body), ct.relationship,
                    -ct.body.constant));
        }
        for (Var var : vars) {
            boolean hasLb = var.lb > -Double.MAX_VALUE;
            boolean hasUb = var.ub < Double.MAX_VALUE;
            if (hasLb && hasUb && var.lb == var.ub) {
                rows.add(bound(var, Relationship.EQ, var.lb));
            } else {
                if (hasLb) {
                    rows.add(bound(var, Relationship.GEQ, var.lb));
                }
                if (hasUb) {
                    rows.add(bound(var, Relationship.LEQ, var.ub));
                }
            }
        }
        LinearObjectiveFunction f =
                new LinearObjectiveFunction(coefficients(objective), objective.constant);
        GoalType goal =
                sense == IloObjectiveSense.Maximize ? GoalType.MAXIMIZE : GoalType.MINIMIZE;
        discardSolution();
        try {
            // Bland's rule cannot cycle, which matters on degenerate LPs such as Kelley's.
            PointValuePair optimum = new SimplexSolver().optimize(f, new LinearConstraintSet(rows),
                    goal, new NonNegativeConstraint(false), PivotSelectionRule.BLAND);
            values = optimum.getPoint();
            objValue = optimum.getValue();
            status = Status.Optimal;
        } catch (NoFeasibleSolutionException e) {
            status = Status.Infeasible;
        } catch (UnboundedSolutionException e) {
            status = Status.Unbounded;
        }
        return status == Status.Optimal;
    }

    public Status getStatus() throws IloException {
        return status;
    }

    /** Objective value of the last optimum, constant included. */
    public double getObjValue() throws IloException {
        checkSolution();
        return objValue;
    }

    public double getValue(IloNumVar var) throws IloException {
        checkSolution();
        return values[((Var) var).index];
    }

    /** Accepted and ignored: the stand-in writes no log. */
    public void setOut(OutputStream out) {
    }

    /** Accepted and ignored: the stand-in writes no warnings. */
    public void setWarning(OutputStream warning) {
    }

    public void setParam(IntParam param, int value) throws IloException {
    }

    public void setParam(DoubleParam param, double value) throws IloException {
    }

    /** Empties the model. */
    public void end() {
        vars.clear();
        constraints.clear();
        sense = IloObjectiveSense.Minimize;
        objective = new LinearExpr(0);
        discardSolution();
    }

    private void discardSolution() {
        status = Status.Unknown;
        values = null;
    }

    private void checkSolution() throws IloException {
        if (values == null) {
            throw new IloException("no solution available, status " + status);
        }
    }

    /** Builds lhs - rhs (relationship) 0, keeping the text of the constraint as written. */
    private Constraint constraint(IloNumExpr lhs, Relationship relationship, IloNumExpr rhs)
            throws IloException {
        LinearExpr body = new LinearExpr(0);
        body.add(linear(lhs), 1);
        body.add(linear(rhs), -1);
        return new Constraint(body, relationship, lhs + " " + relationship + " " + rhs);
    }

    private LinearExpr linear(IloNumExpr expr) {
        if (expr instanceof LinearExpr) {
            return (LinearExpr) expr;
        }
        LinearExpr single = new LinearExpr(0);
        single.put((Var) expr, 1);
        return single;
    }

    private double[] coefficients(LinearExpr expr) {
        double[] coefs = new double[vars.size()];
        for (Map.Entry<Var, Double> term : expr.terms.entrySet()) {
            coefs[term.getKey().index] += term.getValue();
        }
        return coefs;
    }

    private LinearConstraint bound(Var var, Relationship relationship, double value) {
        double[] coefs = new double[vars.size()];
        coefs[var.index] = 1;
        return new LinearConstraint(coefs, relationship, value);
    }

    private static final class Var implements IloNumVar {

        final int index;
        final double lb;
        final double ub;
        final String name;

        Var(int index, double lb, double ub, String name) {
            this.index = index;
            this.lb = lb;
            this.ub = ub;
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** constant + sum of coef * var, one entry per variable, in order of first use. */
    private static final class LinearExpr implements IloLinearNumExpr {

        double constant;
        final Map<Var, Double> terms = new LinkedHashMap<Var, Double>();

        LinearExpr(double constant) {
            this.constant = constant;
        }

        public void addTerm(IloNumVar var, double coef) throws IloException {
            put((Var) var, coef);
        }

        void put(Var var, double coef) {
            double sum = coef + (terms.containsKey(var) ? terms.get(var) : 0);
            if (sum == 0) {
                terms.remove(var);
            } else {
                terms.put(var, sum);
            }
        }

        void add(LinearExpr expr, double factor) {
            constant += factor * expr.constant;
            for (Map.Entry<Var, Double> term : expr.terms.entrySet()) {
                put(term.getKey(), factor * term.getValue());
            }
        }

        /** For example "3.0 + 2.0*l_0 - 1.0*l_1"; a zero constant is left out unless alone. */
        public String toString() {
            StringBuilder s = new StringBuilder();
            if (constant != 0 || terms.isEmpty()) {
                s.append(constant);
            }
            for (Map.Entry<Var, Double> term : terms.entrySet()) {
                double coef = term.getValue();
                if (s.length() == 0) {
                    s.append(coef < 0 ? "-" : "");
                } else {
                    s.append(coef < 0 ? " - " : " + ");
                }
                s.append(Math.abs(coef)).append('*').append(term.getKey());
            }
            return s.toString();
        }
    }

    private static final class Constraint implements IloConstraint {

        /** lhs - rhs, compared with 0. */
        final LinearExpr body;
        final Relationship relationship;
        final String text;

        Constraint(LinearExpr body, Relationship relationship, String text) {
            this.body = body;
            this.relationship = relationship;
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }
}
