package ZS;

import GR.gr;

import zlib.zliberror;

/**
 * filter a gr plane in the frequency domain.
 * A frequency response is a real res x res table (float[y][x], res a power
 * of two) with the DC term at (res/2, res/2): entry [res/2+fy][res/2+fx]
 * scales frequency (fx,fy), in cycles per res pixels.
 */
public final class fft2
{
   public static boolean verbose = false;

   /**
    * filter g in place by the frequency response fkernel.
    * g is padded to the kernel's size, repeating its edge pixels;
    * the result is clipped to 0..gr.DTMAX when clip.
    */
   public static void filter(gr g, float[][] fkernel, boolean clip)
   {
      int res = fkernel.length;
      int xres = g.xres();
      int yres = g.yres();
      zliberror.assert_(fkernel[0].length == res);
      zliberror.assert_((1 << zmath.getpowerof2(res)) == res);
      zliberror.assert_(xres <= res && yres <= res);
      if (verbose)
         System.out.println("fft2.filter " + g.name() + " " + xres + "x" + yres + " on " + res + "x" + res);

      // complex data, rows of (re,im) pairs
      double[] data = new double[2 * res * res];
      short[] row = new short[xres];
      for (int y = 0; y < res; y++) {
         int gy = (y < yres) ? y : yres - 1;
         g.rdblk(0, gy, xres - 1, gy, row);
         int off = 2 * y * res;
         for (int x = 0; x < res; x++) {
            int gx = (x < xres) ? x : xres - 1;
            data[off + 2 * x] = row[gx];
         }
      }

      int[] nn = { res, res };
      F2D.fourn(data, nn, 2, -1);

      // frequency index i sits at kernel index (i + res/2) mod res
      int reso2 = res / 2;
      for (int y = 0; y < res; y++) {
         float[] krow = fkernel[(y + reso2) & (res - 1)];
         int off = 2 * y * res;
         for (int x = 0; x < res; x++) {
            float k = krow[(x + reso2) & (res - 1)];
            data[off + 2 * x] *= k;
            data[off + 2 * x + 1] *= k;
         }
      }

      F2D.fourn(data, nn, 2, 1);

      double scale = 1.0 / ((double)res * (double)res);
      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      for (int y = 0; y < yres; y++) {
         int off = 2 * y * res;
         for (int x = 0; x < xres; x++) {
            double v = scale * data[off + 2 * x];
            if (v < min) min = v;
            if (v > max) max = v;
            if (clip) {
               if (v < 0) v = 0;
               if (v > gr.DTMAX) v = gr.DTMAX;
            }
            row[x] = (short)Math.round(v);
         }
         g.wrblk(0, y, xres - 1, y, row);
      }
      if (verbose)
         System.out.println("fft2.filter result range " + min + " .. " + max);
   }//filter()

   /**
    * filter g in place by the response filt.call(fx,fy), fx,fy in cycles
    * per transform size.  k: the transform size is k times the power of two
    * that holds g (k a power of two; 1, fftfilter's value, pads g just to
    * that power of two).
    */
   public static void grfilter(gr g, func2 filt, int k, boolean clip)
   {
      zliberror.assert_(k >= 1 && (1 << zmath.getpowerof2(k)) == k);
      int res = Math.max(g.xres(), g.yres());
      res = k * (1 << zmath.getpowerof2(res));
      int reso2 = res / 2;
      float[][] fkernel = new float[res][res];
      for (int y = 0; y < res; y++) {
         for (int x = 0; x < res; x++) {
            fkernel[y][x] = filt.call((float)(x - reso2), (float)(y - reso2));
         }
      }
      filter(g, fkernel, clip);
   }//grfilter()

}
