/*
 * Sorts an int array in place into ascending order by insertion sort.
 */
package algo.tools;

public class StaticAlgoTools {
  public static void triInsertion(int tab[]) {
    int taille = tab.length;
    for (int i = 1; i < taille; i++) {
      int k = i;
      int val = tab[i];
      while (k>=1 && val < tab[k-1]) {
        tab[k] = tab[k - 1];
        k--;
      }
      tab[k] = val;
    }
  }
}
