/*
 * Keeps the solution of the last QPath solve as an ordered list of cities, plus a flag telling
 * whether that path forms a tour. Copies get their own list, so a later storeSupport on the
 * original does not change them. Domain compatibility is checked by walking the list and testing
 * each city's position and each consecutive arc.
 */
package applications.tsp.lagr.christo;

import algo.lagrangiandual.IStateOfDomains;
import algo.lagrangiandual.LRSubPbSupport;

import applications.tsp.relaxation.QPath;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Iterator;
import java.util.LinkedList;

public class QPathSupport extends LRSubPbSupport {
	protected boolean aTourHasBeenFound;
	protected LinkedList<Integer> sol;

	public QPathSupport() {
		sol = new LinkedList<>();
	}

	/**
	 * Copies the elements into a fresh list, so the two supports never share a list.
	 */
	public QPathSupport(QPathSupport instance) {
		sol = new LinkedList<>();
		sol.addAll(instance.sol);
		aTourHasBeenFound = instance.aTourHasBeenFound;
	}

	protected void storeSupport(QPath qpath) {
		sol.clear();
		sol.addAll(qpath.sol);
		aTourHasBeenFound = qpath.isATour();
	}

	public void reset() {
		sol.clear();
		aTourHasBeenFound = false;
	}

	@Override
	public double getValue(int varIdx) {
		throw new Error("no projection of the tree on the domains");
	}

	@Override
	public LRSubPbSupport copySolution() {
		return new QPathSupport(this);
	}

	@Override
	public boolean isCompatibleWithDomain(IStateOfDomains domain) {
		// The list must be non-empty; otherwise the first call to next throws
		// NoSuchElementException.
		assert (!sol.isEmpty());
		StateOfDomains dom = (StateOfDomains) domain;
		Iterator<Integer> soliter = sol.iterator();
		int current = soliter.next();
		int pos = 0;
		if (!dom.positions[current].contain(pos))
			return false;
		// Example: with sol 0,3,1 it checks 0 at position 0, then arc 0→3 with 3 at position 1,
		// then arc 3→1 with 1 at position 2.
		while (pos < dom.positions.length && soliter.hasNext()) {
			int next = soliter.next();
			pos++;
			if (!dom.next[current].contain(next)
					|| !dom.positions[next].contain(pos))
				return false;
			current = next;
		}
		return true;
	}

	@Override
	public String pretty() {
		Iterator<Integer> soliter = sol.iterator();
		// Like isCompatibleWithDomain, this needs a non-empty list. Output looks like "0 -> 3  ->
		// 1 ".
		int city = soliter.next();
		String s = "" + city;
		while (soliter.hasNext()) {
			int nextcity = soliter.next();
			s += String.format(" -> %s ", nextcity);
		}
		return s;
	}

	public LinkedList<Integer> getSol() {
		return sol;
	}
}
