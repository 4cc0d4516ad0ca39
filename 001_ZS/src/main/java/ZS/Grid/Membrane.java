package ZS.Grid;

import GR.gr;
import GR.grFloat;
import GR.grUtil;
import GR.grf;
import GR.grfUtil;

import gnu.Args;

import java.io.IOException;

import zlib.zliberror;

public class Membrane implements ScatterInterpDense2 {
   float _L, _w;

   public void interp(grf gdata, grf ginterp, float nullvalue) {
      sorMembrane(gdata, ginterp, _L, _w, nullvalue);
   }

   public final void residual(grf gd, grf gu, grf resid, float nullvalue) {
      zliberror.assert_(false); // not implemented
   }

   // one SOR sweep of the membrane equation over u, row by row,
   // using the rows above and below the current one
   public static final void sorMembrane(grf gd, grf gu, float L, float w, float nullvalue) {
      float L2 = L*L;
      float op4l2 = 1.f + 4.f*L2;

      int yres = gd.yres();
      int xres = gd.xres();
      int xresm1 = xres-1;

      float[] d = gd.allocrow();
      // previous, current and next rows of u
      float[] up = gu.allocrow();
      float[] uc = gu.allocrow();
      float[] un = gu.allocrow();

      for (int iy = 0; iy < yres; iy++) {
         // At the top and bottom rows the missing neighbour is the row itself.
         int iyp = (iy>0     ? iy-1 : iy);
         int iyn = (iy<yres-1? iy+1 : iy);

         // The previous row was written back before this read, so up already holds this sweep's
         // values.
         gu.rdblk(0,iyp,xresm1,iyp, up);
         gu.rdblk(0,iy, xresm1,iy,  uc);
         gu.rdblk(0,iyn,xresm1,iyn, un);
         gd.rdblk(0,iy, xresm1,iy,  d);
         for (int ix = 0; ix < xres; ix++) {
            // uc is overwritten in place, so the next cell's left neighbour is already updated.
            uc[ix] = sorMembrane1(ix, xres, d, up, uc, un, L2, w, op4l2, nullvalue);
         }
         gu.wrblk(0,iy, xresm1,iy, uc);
      }
   }

   // calc uc[ix], using encompassing values from up, uc, un, and
   // for boundaries, also uc.
   private final static float sorMembrane1(
      int ix,
      int xres,
      float[] d,
      float[] up,
      float[] uc,
      float[] un,
      float L2,
      float w,
      float op4l2,
      float nullvalue)
   {
      // correction delta
      float udelta = 0;

      // get capped-at-edged values
      float l = (ix>0      ? uc[ix-1] : uc[ix]); // at left edge, use center
      // Using the centre at an edge makes that neighbour's difference term zero.
      float r = (ix<xres-1 ? uc[ix+1] : uc[ix]); // at right edge, use center

      // An exact comparison, so a data value equal to nullvalue counts as missing.
      if (d[ix] != nullvalue) {
         float smoothterm = up[ix] + l + un[ix] + r;
         float dataterm = op4l2*uc[ix] - d[ix];
         // Residual of (1+4L2)u = d + L2*(sum of neighbours), divided by op4l2. With L=1, w=1,
         // d=10 and all u zero: op4l2=5, udelta=-2, so u becomes 2.
         udelta = w*(dataterm - L2*smoothterm)/op4l2;
      // no data at this point: smoothness term only
      } else {
         float smoothterm = 4.f*uc[ix] - (up[ix] + l + un[ix] + r);
         // With w=1 this sets u to the mean of its four neighbours.
         udelta = w*smoothterm/4.f;
      }
      return uc[ix] - udelta;
   }

   public static void sorRelaxPic(String path, String outpath, int niter, float L)
      throws IOException
   {
      // load and prep data
      gr[] grs = grUtil.loadByExt(path);
      gr g = grs[0];
      grs = null; // permit garbage collection
      grf d = new grFloat(g, 0);
      grf u = new grFloat("u", d.xres(), d.yres(), 0);

      // Input pixels equal to 0 are treated as holes to fill.
      final float nullvalue = 0;
      DenseUtil.initialGuessRbf(d, u, nullvalue);

      final float wor = 1.7f; // over-relaxation factor
      Membrane interp = new Membrane(L, wor);

      for (int i = 0; i < niter; i++) {
         // Reported before the sweep, so iteration 0 shows the initial guess.
         if (i%100==0) {
            System.out.println("iteration "+i);
            DenseUtil.maxError("interpolation ", d, u, nullvalue);
         }
         interp.interp(d, u, nullvalue);
      }

      // show final error
      DenseUtil.maxError("final ", d, u, nullvalue);

      // print stats for comparison
      grfUtil.stats("d min/max for comparison", d, null);
      grfUtil.stats("u min/max for comparison", u, null);

      // save
      grfUtil.save(u, outpath+".flt");

      // copy back into the loaded image and save.
      grfUtil.copy(u, g);
      grUtil.ppmsv(g, outpath);
   }

   public static void main(String[] cmdline) {
      try {
         Args args = new Args(cmdline);
         args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:+:flt:smoothing lambda:");

         String inpath = args.getRequiredString(0);
         String outpath = args.getRequiredString(1);
         int niter = args.getRequiredInteger(2);
         float smooth = args.getRequiredFloat(3);

         sorRelaxPic(inpath, outpath, niter, smooth);
      } catch (Exception x) {
         x.printStackTrace();
         System.out.println(x);
         System.exit(1);
      }
   }

   public Membrane(float L, float w) {
      _L = L;
      _w = w;
   }
}
