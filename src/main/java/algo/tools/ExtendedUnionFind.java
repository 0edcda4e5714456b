package algo.tools;

import java.util.Arrays;

/**
 * The ExtendedUnionFind data structure extends UnionFind to be able to perform faster access to sets
 * It uses BipartiteSet to store sets and maintain efficient complexities for all operations.
 * Indeed, neither find nor union operations are enough to perform
 * complex works on union find structure if we need some informations about the sets.
 */
public class ExtendedUnionFind extends UnionFind {

  /**
   * Set of all indexes that represent a set
   */
  protected BipartiteSet listGroups;
  /**
   * Set of the elements in the group g in the column g
   */
  protected BipartiteSet[] groups;
  // temporary use of simple tab for elementAtIndex
  protected int[] idxToElts;
  // inverse array of idxToElts ...
  protected int[] eltsToIdx;

  /**
   * Constructor for the extended union find.
   * It initializes what it is needed to perform set backup.
   */
  public ExtendedUnionFind(int nbGroups) {
    this(nbGroups,nbGroups);
  }
  /**
   * Indexes run over [0, nbGroups) and element values over [0, maxElt); reinit maps each index i
   * to element i, so maxElt must be at least nbGroups.
   */
  public ExtendedUnionFind(int nbGroups, int maxElt) {
    n = nbGroups;
    p = new int[n];
    rank = new int[n];
    listGroups = new BipartiteSet(n);
    groups = new BipartiteSet[n];
    for(int i=0; i<p.length; i++) {
      groups[i] = new BipartiteSet(maxElt);
    }
    idxToElts = new int[nbGroups];
    eltsToIdx = new int[maxElt];
    reinit();
  }

  /**
   * Change bijection between indexes in union find and elements in sets
   * @param elt in the set
   * @param idx in the union find
   */
  public final void setElementAtIndex(int elt, int idx) {
    // Both arrays are written together so that eltsToIdx stays the inverse of idxToElts for this
    // pair.
    idxToElts[idx] = elt;
    eltsToIdx[elt] = idx;
  }

  /**
   * @param c
   * @return the set of the group defined with index c
   */
  public BipartiteSet getComponent(int c) {
    return groups[c];
  }

  /**
   * Return data (leafs and sets) to a non-fusion state
   */
  @Override
  public void reinit() {
    for(int i=0; i<n; i++) {
      // Restores the identity mapping and discards any mapping set earlier with setElementAtIndex.
      setElementAtIndex(i,i);
      p[i]=i;
      groups[i].clear();
      groups[i].add(idxToElts[i]);
    }
    Arrays.fill(rank, 0);
    listGroups=new BipartiteSet(n);
  }

  /**
   * This method could be use only after FIRST set the values in idxToElts with setElementAtIndex
   * ... if not all values are initialized... garbage will be done !
   */
  public void reinitFromElts() {
    // Only the singleton sets are rebuilt; parents, ranks and listGroups are left as they are, so
    // call it before any union.
    for(int i=0; i<n; i++) {
      groups[i].clear();
      groups[i].add(idxToElts[i]);
    }
  }

  /**
   * Union of the sets containing the elements x and y;
   * elements are mapped to their indexes through eltsToIdx
   */
  @Override
  public void union(int x, int y) {
    int xx = eltsToIdx[x];
    int yy = eltsToIdx[y];
    int oldgx = findSet(xx);
    int oldgy = findSet(yy);
    if(oldgx!=oldgy) {
      link(oldgx, oldgy);
      // link may hang either root under the other; if x's root changed, oldgx is no longer a root,
      // so its group is merged into y's.
      if(findSet(xx)!=oldgx) { // x in y
        listGroups.remove(oldgx);
        groups[findSet(yy)].addAll(groups[oldgx]);
      } else { // y in x
        listGroups.remove(oldgy);
        groups[findSet(xx)].addAll(groups[oldgy]);
      }
    }
  }

  /**
   * find redefined for this extended structure need to access to eltsToIdx array
   */
  public int findSetExtendeUF(int x) {
    // Takes an element, not an index; the inherited findSet still works on indexes.
    return super.findSet(eltsToIdx[x]);
  }

  /**
   * @return the number of groups
   */
  public int getNbGroups() {
    return listGroups.size();
  }

  /**
   * @return the list of the indices of the groups
   */
  public BipartiteSet getListGroups() {
    return listGroups;
  }

  /**
   * Show groups
   */
  @Override
  public void showGroups() {
    for(int g=0; g<listGroups.size(); g++) {
      int i = listGroups.get(g);
      BipartiteSet gi = getComponent(i);
      System.out.print("[ ");
      for(int j=0; j<gi.size(); j++) {
        System.out.print(gi.get(j)+" ");
      }
      System.out.println(" ]");
    }
    System.out.println("----------");
  }

  /**** Test ****/

  public static void main(String[] args) {
    int n=10;
    // Elements 1..10 sit at indexes 0..9, so maxElt 11 is needed to hold element 10.
    ExtendedUnionFind uf = new ExtendedUnionFind(n,11);
    for(int i=0; i<10; i++) {
      uf.setElementAtIndex(i+1, i);
    }
    uf.reinitFromElts();
    uf.showGroups();
    uf.union(5,10);
    uf.showGroups();
    uf.union(4,7);
    uf.union(1,6);
    uf.union(3,6);
    uf.union(9,3);
    uf.showGroups();
    uf.union(4,3);
    uf.showGroups(); 
    // A second union of the same pair finds one root and changes nothing.
    uf.union(4,3);
    uf.showGroups(); 
    uf.reinit();
    uf.showGroups();
  }
}
