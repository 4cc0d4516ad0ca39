/*
 * Shuffles the first size entries of int, float or Object arrays in place by random swaps.
 */
package ZS;

// permutations

public class Permute {

   public static void permute(int tab[], int size) {
      // After the decrement, i runs up to the original size minus 2, and j comes from rnd.rndin(i,
      // original size minus 1); a size below 2 swaps nothing.
      size -= 2;
      for (int i = 0; i <= size; i++) {
	 int j = rnd.rndin(i,size+1);
	 int x1 = tab[i];
	 tab[i] = tab[j];
	 tab[j] = x1;
      }
   }

   public static void permute(float tab[], int size) {
      size -= 2;
      for (int i = 0; i <= size; i++) {
	 int j = rnd.rndin(i,size+1);
	 float x1 = tab[i];
	 tab[i] = tab[j];
	 tab[j] = x1;
      }
   }

   public static void permute(Object tab[], int size) {
      size -= 2;
      for (int i = 0; i <= size; i++) {
	 int j = rnd.rndin(i,size+1);
	 Object x1 = tab[i];
	 tab[i] = tab[j];
	 tab[j] = x1;
      }
   }

}
