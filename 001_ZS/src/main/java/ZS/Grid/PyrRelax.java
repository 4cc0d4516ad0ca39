package ZS.Grid;

import GR.grFloatArr;
import GR.grf;
import GR.grfUtil;

import gnu.Args;

import java.io.IOException;
import java.util.ArrayList;

import zlib.zliberror;

/**
 * Coarse-to-fine driver. The relaxation itself is done by the wrapped ScatterInterpDense2, which
 * runs _niter times at every level.
 */
public class PyrRelax implements ScatterInterpDense2 {
  int            _verbose = 1;
  ScatterInterpDense2 _interp1;
  int            _niter;

  /**Interpolates using a pyramid: creates a sequence of smaller and smaller
   * arrays; then starting at the smallest array, relaxes the interpolant data.
   * Then relaxes upward through the pyramid.
   * @param gdata grf being interpolated.
   * @param ginterp grf result; receives the upsampled interpolant of the level above
   * and is then relaxed on the full grid.
   * @param nullvalue value that means "interpolate", i.e. "no data there".
   */
  public void interp (grf gdata, grf ginterp, float nullvalue) {
    try {
      ArrayList levels = new ArrayList();
      int xres = gdata.xres();
      int yres = gdata.yres();
      // Halving stops once the smaller side is 2 or less. For a 100x60 grid the smaller side goes
      // 60, 30, 15, 7, 3, 1, and integer division drops any odd row or column.
      int res = xres;  if (yres < res) res = yres;
      //computed brute-force, without scratch arrays or a dirty list
      levels.add(gdata);
      {
        grf lev = gdata;
        for (; res > 2;) {
          xres /= 2; yres /= 2; res /= 2;
          grf lev2 = new grFloatArr("lev2", xres, yres);
          DenseUtil.restrictSubsample(lev, lev2, nullvalue);
          levels.add(lev2);
          lev = lev2;
        }
      }
      int toplevel = levels.size()-1;
      grf gdtop = (grf) levels.get(toplevel);
      // Only the coarsest level starts from zeros. Every finer level starts from the upsampled
      // result of the level above.
      grf gi = new grFloatArr("gi", gdtop.xres(), gdtop.yres()); //put it here the first time; defaults to zeros

      // Level 0 is not relaxed in this loop. After the last pass ginterp holds the upsampled guess
      // and is relaxed against gdata below. If the input is already 2 or less on a side, this loop
      // never runs and ginterp is relaxed from whatever it held.
      for (int ilevel = toplevel; ilevel > 0; ilevel--) {
        System.out.println("level "+ilevel);
        grf gd = (grf) levels.get(ilevel);
        if (_verbose > 0) {
          grfUtil.saveppm(gd, "_tmp_gdL"+ilevel+".ppm");
          grfUtil.saveppm(gi,  "_tmp_gi_initialL"+ilevel+".ppm");
        }
        for (int it = 0; it < _niter; it++) {
          // This error report and snapshot run every tenth iteration, whatever _verbose is.
          if (it%10 == 0) {
            DenseUtil.maxError("level "+ilevel, gd, gi, nullvalue);
            grfUtil.saveppm(gi,  "_tmp_gi_iterL"+ilevel+","+it+".ppm");
          }
          _interp1.interp(gd, gi, nullvalue);
        }
        if (_verbose > 0) {
          DenseUtil.maxError("level "+ilevel, gd, gi, nullvalue);
          grfUtil.saveppm(gi,  "_tmp_gi_finalL"+ilevel+".ppm");
        }

        //interpolate gi up to next level
        grf gitmp = null;
        if (ilevel > 1) {
          grf gdtmp = (grf) levels.get(ilevel-1);
          gitmp = new grFloatArr("gitmp", gdtmp.xres(), gdtmp.yres()); //put it here the first time
        }
        else {
          // The last upsampling writes straight into the caller's ginterp and overwrites its
          // contents.
          gitmp = ginterp;
        }
        grfUtil.upresOpen(gi, gitmp);
        gi = gitmp;
      } //ilevel

      //relax on the full grid
      if (_verbose > 0)
        grfUtil.saveppm(ginterp, "_tmp_gi_initialL0.ppm");
      for (int it = 0; it < _niter; it++) {
        _interp1.interp(gdata, ginterp, nullvalue);
      }
      if (_verbose > 0)
        grfUtil.saveppm(ginterp, "_tmp_gi_finalL0.ppm");
    }
    catch (Exception e) {
      zliberror.die(e);
    }
  } //interp()

  /**not supported: always fails an assertion */
  public final void residual (grf gd, grf gu, grf resid, float nullvalue) {
    zliberror.assert_(false);
  }

  //== STATIC METHODS
  /**make an interpolated pic for testing purposes */

  public static void relaxPic (String path, String outpath, int niter, float smoothing)
      throws IOException
  {
    ScatterInterpDense2 interp = new ThinPlateRelax(.9f, smoothing, .2f, 1);
    PyrRelax pyrinterp = new PyrRelax(interp, niter);
    DenseUtil.relaxPic(path, outpath, pyrinterp);
  }

  public static void main (String[] cmdline) {
    try {
      Args args = new Args(cmdline);
      args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:+:flt:smoothing lambda:");
      String  inpath = args.getRequiredString(0);
      String outpath = args.getRequiredString(1);
      int     niter = args.getRequiredInteger(2);
      float   smooth = args.getRequiredFloat  (3);
      relaxPic(inpath, outpath, niter, smooth);
    }
    catch (Exception e) {  e.printStackTrace();
      System.out.println(e);
      System.exit(1);
    }
  }

  public PyrRelax (ScatterInterpDense2 interp, int niter) {
    _interp1 = interp;
    _niter = niter;
  }

}
