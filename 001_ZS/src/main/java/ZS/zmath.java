package ZS;

/**
 * zmath .. small math helpers
 */
public class zmath {

   /** log2 of n, a power of two */
   public static int getpowerof2(int n) {
      return ZS.Grid.GridUtil.nextPowerOf2(n);
   }//getpowerof2()

   public static float log10(float x) {
      return (float)Math.log10(x);
   }//log10()

   /** eigenvalues of the symmetric [[a,b],[b,c]], largest first */
   public static void eigvalues22(float a, float b, float c, float[] ev) {
      double m = 0.5 * (a + c);
      double h = 0.5 * (a - c);
      double d = Math.sqrt(h*h + b*b);
      ev[0] = (float)(m + d);
      ev[1] = (float)(m - d);
   }//eigvalues22()

} //class
