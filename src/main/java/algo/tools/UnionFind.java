package algo.tools;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Implementation of the Union Find structure.
 * A union find store only leafs representing existing element in p table.
 * No specification is done for the set structure that is only represented by a
 * tree of leafs: the roots your the sets representatives.
 *
 * In addition, the union find structure maintains rank and does not perform
 * any operations that is not self, hence it does NOT extend HashSet or any
 * other data structure from java.util
 *
 * Those operations are in O(alpha(n)), nearly constant.
 * Using the ExtendedUnionFind instead, we can have access to the sets.
 *
 */
public class UnionFind {

  protected int n; // the number of elements
  protected int[] p; // the parents table
  protected int[] rank; // the associated rank table

  /****  Constructors ****/

  public UnionFind() {}

  public UnionFind(int nbGroups) {
    n = nbGroups;
    p = new int[n];
    rank = new int[n];
    reinit();
  }


  /**
   * Return data (leafs and sets) to a non-fusion state
   * This operation is in O(n)
   */
  public void reinit() {
    for(int i=0; i<n; i++) {
      p[i] = i;
    }
    Arrays.fill(rank, 0);
  }

  /**
   * Performs the union operation between (x,y)
   */
  public void union(int x, int y) {
    int oldgx = findSet(x);
    int oldgy = findSet(y);
    // Both are already in the same set, so nothing changes.
    if(oldgx!=oldgy) {
      link(oldgx, oldgy);
    }
  }

  /**
   * Runs on set's roots
   */
  protected void link(int x, int y) {
    // Union by rank: the shallower tree goes under the deeper one; rank grows only on a tie, when
    // x is put under y.
    if(rank[x] > rank[y]) {
      p[y] = x;
    } else {
      p[x] = y;
      if(rank[x] == rank[y]) {
        rank[y]++;
      }
    }
  }

  /**
   * @param x: the index of an element, that is a root or a leaf.
   * @return the set's root of the element (index value)
   */
  public int findSet(int x) {
    if(x != p[x]) {
      // Path compression points every node on the path straight at the root; the recursion depth
      // is the tree height.
      p[x] = findSet(p[x]);
    }
    return p[x];
  }

  /**
   * Useful to have an idea of what happen in the partitions
   */
  public void showGroups() {
    BitSet groupShown = new BitSet();

    for(int i=0; i<p.length; i++) {
      // Calling findSet on every index compresses all paths, which the i==p[j] test below relies
      // on to list each member under its root.
      groupShown.set(findSet(i));
    }
    for(int i = groupShown.nextSetBit(0); i >= 0; i = groupShown.nextSetBit(i+1)) {
      System.out.print("[ ");
      for(int j=0; j<p.length; j++) {
        if(i==p[j]) System.out.print(j+" ");
      }
      System.out.println(" ]");
    }
    System.out.println("----------------");
  }

  /**** Test ****/

  public static void main(String[] args) {
    int n=10;
    UnionFind uf = new UnionFind(n);
    uf.showGroups();
    uf.union(4,9);
    uf.showGroups();
    uf.union(3,6);
    uf.union(0,5);
    uf.union(2,5);
    uf.union(8,2);
    uf.showGroups();
    uf.union(3,2);
    uf.showGroups();
    uf.union(3,2);
    uf.showGroups();
    uf.reinit();
    uf.showGroups();
  } 
}
