/*
 * Splits a picture into directional parts by building a set of angular masks in the frequency
 * domain and filtering the picture with each one. makeFKernels1 lays raised-cosine wedges, one per
 * direction, on a square grid, mirrors them through the centre and normalizes them so they share
 * out each cell. dirFilter either returns those masks or hands them to filterLevel, which runs
 * fft2.filter on a fresh copy of every channel for each mask and saves the result. With _verify
 * set, every filtered picture is added into the shared static _sumgr so the parts can be checked
 * against the input. main loads a picture, rounds its larger side up to a power of two and uses
 * four directions.
 */
package GR.Altavel;

import GR.gr;
import GR.grFloatArr;
import GR.grUtil;
import GR.grf;
import GR.grfArrUtil;
import GR.grfUtil;

import ZS.fft2;
import ZS.zmath;

import gnu.Args;

import java.io.IOException;
import java.util.ArrayList;

import zlib.zliberror;

/**
 *   decompose a picture into a set of directional components
 */
public class dirfilter {

/**
 * Above 1, makefkernelsa prints every cell it writes; above 0 together with _savefkernels,
 * makeFKernels1 saves the masks as images.
 */
static int verbose = 1;

public static boolean _verify = true;
public static boolean _savefkernels = true;
public static boolean _clip = true;

/**
 * Half-width of the cosine roll-off in lpfilter, measured relative to the cutoff radius.
 */
public static float _transition = 0.5f;

interface radialfunc {
  double call(double x);
}

/**
 * Raised cosine: 1 at x=0, 0.5 at ±π/2 and 0 at ±π, so it fades a wedge smoothly to zero at its
 * edges.
 */
static class cosradialfunc implements radialfunc {
    public double call(double x) {
	return 0.5 + 0.5 * Math.cos(x);
    }
}

/**
 * Writes one grid cell, at offset (cx,cy) from the centre, into every mask. Mask ik is centred on
 * angle ik·π/nk, and the angle difference is scaled by nk, so each wedge spans ±π/nk. With nk=4,
 * mask 1 is centred on π/4: angle π/4 gives func(0)=1, and angle π/2 gives an argument of exactly
 * π, which stays 0. Centres cover only 0..3π/4, so cells on the far side are filled in later by
 * reflect.
 */
private final static void makefkernelsa(int cx, int cy, int res, double angle, radialfunc func, grf[] fkernels) {
 int reso2 = res/2;
  int nk = fkernels.length;
  double nPI = -Math.PI;
  double PI = Math.PI;
  for (int ik = 0; ik < nk; ++ik) {
    double centerAngle = (ik * Math.PI / nk);
    double angleArg = (angle - centerAngle) * nk;
    double val =  0.0;
    if (angleArg > nPI && angleArg < PI)
      val = func.call(angleArg);

    grf f = fkernels[ik%nk];
    if (verbose>1) System.out.println("cxy/reso2="+cx+","+cy+"/"+reso2+", writing "+(reso2+cx)+","+(reso2+cy)+",  "+(reso2-cx)+","+(reso2-cy));
    // Only the cell itself is written here; the mirrored position shown in the trace is filled in
    // by reflect.
    f.wr(reso2 + cx, reso2 + cy, (float) (val));
  }
}

/**
 * Makes each mask symmetric about the centre by writing the sum of a cell and its mirror
 * (reso2-cx, reso2-cy) to both. Each pair is visited once from each side, so it ends up at twice
 * that sum. This factor is the same for every mask at a given cell, so normalize cancels it.
 */
private final static void reflect(grf[] fkernels, int res) {
  int reso2=res/2;
  int nk = fkernels.length;
  for (int ik=0; ik < nk; ++ik) {
    for (int iy=0; iy < res; ++iy) {
      int cy = iy - reso2;
      int ym = reso2 - cy;
      int yp = reso2 + cy;
      for (int ix = 0; ix < res; ++ix) {
	int cx = ix - reso2;
	int xm = reso2 - cx;
	int xp = reso2 + cx;
	// reflect
	if (xm < res && ym < res) {
	  float val = fkernels[ik].rd(xm, ym) + fkernels[ik].rd(xp, yp);
	  fkernels[ik].wr(xp, yp,val);
	  fkernels[ik].wr(xm, ym,val);
	}
      }
    }
  }
}

/**
 * Works one row at a time. It divides every mask's value by the sum over all masks at that cell,
 * so the masks add up to 1 there. Cells where that sum is 0 are left at 0.
 */
private final static void normalize(grf[] fkernels, int res) {
  int nk = fkernels.length;
  float[][] bufs = new float[nk][res];
  for (int iy=0; iy < res; ++iy) {
    for (int ik = 0; ik < nk; ++ik) {
      fkernels[ik].rdblk(0, iy, res-1, iy, bufs[ik]);
    }
    for (int ix = 0; ix < res; ++ix) {
      // normalize
      float sum = 0;
      for (int ik = 0; ik < nk; ++ik)  sum += bufs[ik][ix];
      if (sum > 0) {
	float scale = 1.0f / sum;
	for (int ik = 0; ik < nk; ++ik) bufs[ik][ix] *= scale;
      } 
    }
    for (int ik = 0; ik < nk; ++ik) fkernels[ik].wrblk(0, iy, res-1, iy, bufs[ik]);
  }
}

/**
 * Multiplies every mask by a radial low-pass window. The radius is normalized by reso2 and
 * compared with cutoff = cutres/res. With res=512, cutres=128 and _transition 0.5, the cutoff is
 * 0.25. The window is 1 below radius 0.125, 0 above 0.375, and 0.5 at 0.25.
 */
private final static void lpfilter(grf[] fkernels, int res, int cutres) {
  int nk = fkernels.length;
  float[][] bufs = new float[nk][res];
  float cutoff = (float)cutres / (float)res;
  int reso2=res/2;
  for (int iy=0; iy < res; ++iy) {
    int cy = iy - reso2;
    float dy = (float)cy / (float)reso2;
    float dy2 = dy * dy;
    for (int ik = 0; ik < nk; ++ik) {
      fkernels[ik].rdblk(0, iy, res-1, iy, bufs[ik]);
    }
    for (int ix= 0; ix < res; ++ix) {
      int cx = ix - reso2;
      float dx = (float)cx / (float)reso2;
      float r2 = (float)Math.sqrt(dx * dx + dy2);
      float d = (r2 - cutoff) / cutoff; // relative to norm
      double win = 1.0;
      if (d < -_transition) continue; // clip to 1
      if (d > _transition) win = 0.0;
      else {
	double arg =  d + _transition;
	// Maps d in [-t, t] onto [0, π], so the cosine runs from 1 down to 0.
	arg = (float)Math.PI * (arg / (2.0f * _transition));
	win = 0.5 + 0.5 * Math.cos(arg);
      }
      for (int ik = 0; ik < nk; ++ik) {
	bufs[ik][ix] *= win;
      }
    }
    for (int ik = 0; ik < nk; ++ik) {
      fkernels[ik].wrblk(0, iy, res-1, iy, bufs[ik]);
    }
  }
}

/**
 * Subtracts fcopy from fkernels element by element, mask by mask, into result. All three arrays
 * must have the same length and hold grFloatArr data.
 */
static void subtract(final grf[] fkernels, final grf[] fcopy, grf[] result) {
  int nk = fkernels.length;
  zliberror.assert_(fcopy.length==nk);
  zliberror.assert_(result.length==nk);
  for (int ik=0; ik<nk; ik++) {
    grfArrUtil.fsub(((grFloatArr)fkernels[ik]).getData(), ((grFloatArr)fcopy[ik]).getData(), ((grFloatArr)result[ik]).getData());
  }
}

/**
 * The steps must run in this order: fill the wedges, reflect, force the centre, then normalize.
 */
public static grf[] makeFKernels1(final int ndir, final int po2res, final radialfunc func) throws IOException {
  grf[] fkernels = new grf[ndir];
  for (int i=0; i<ndir; i++) {
    fkernels[i] = new grFloatArr("fkernel." + i, po2res, po2res);
  }
  int po2reso2 = po2res/2;
  for (int iy = 0; iy < po2res; ++iy) {
    int cy = iy - po2reso2;
    for (int ix = 0; ix < po2res; ++ix) {
      int cx = ix - po2reso2;
      double angle = Math.atan2(cy, cx);
      makefkernelsa(cx, cy, po2res, angle, func, fkernels);
    }
  }
  reflect(fkernels, po2res);
  // make sure have real 1 in center
  for (int ik=0; ik<ndir; ik++) {
    fkernels[ik].wr(po2res/2, po2res/2, 1.0f);
  }
  normalize(fkernels, po2res);
  if (verbose>0 && _savefkernels) {
    for (int ik = 0; ik < ndir; ++ik) grfUtil.saveppm(fkernels[ik], fkernels[ik].name()+".ppm");
    return fkernels;
  }
  return fkernels;
}

  // filter g by each directional kernel; with no input, return the kernels
  public static ArrayList dirFilter(final gr[] g, final int ndir, final int po2res, final int minres, final radialfunc func, String outprefix) throws IOException {
    ArrayList levels = new ArrayList();
    grf[] fkernels = makeFKernels1(ndir, po2res, func);
    // With no picture, the masks are returned as a list; otherwise the picture is filtered at
    // cutres 0 and null is returned.
    if (g == null) {
      ArrayList l = new ArrayList();
      for (int ik=0; ik<fkernels.length;ik++) l.add(fkernels[ik]);
      return l;
    }
    filterLevel(g,fkernels,0, outprefix);
    return null;
  }

  /**
   * For each mask, copies every channel of g, filters it in the frequency domain and saves it as
   * outprefix+cutres+"_"+ik+".ppm".
   */
  static void filterLevel(gr[] g, grf[] fkernels, final int cutres, String outprefix) throws IOException {
    fft2.verbose = true;
    for (int ik=0; ik<fkernels.length; ik++) {
      gr[] gcopy = grUtil.makecongruent("filtered", g);
      grUtil.copy(g, gcopy);
      for (int ic = 0; ic < gcopy.length; ++ic) {
	grUtil.stats("gcopy stats b4 fft", gcopy[ic], null);
	fft2.filter(gcopy[ic], ((grFloatArr)fkernels[ik]).getData(), _clip);
	grUtil.stats("gcopy stats aft fft", gcopy[ic], null);
      }
      grUtil.saveByExt(gcopy, outprefix+cutres+"_"+ik+".ppm");
      // Clears the caller's array entry once used, so the masks cannot be filtered with a second
      // time.
      fkernels[ik] = null;
      if (_verify) verifyAdd(gcopy); // accumulate result, to see we can add up to original
    }
  }

static void savekernels( grf[] fkernels, final int cutres) throws IOException {
  int nk = fkernels.length;
  for (int ik = 0; ik < nk; ++ik) grfUtil.saveppm(fkernels[ik], "pyr_"+cutres+"_"+ik+".ppm");
}

/**
 * Running sum shared across calls. It is made on first use with the shape of the first filtered
 * picture and is never reset.
 */
static gr[] _sumgr = null;

/**
 * Adds each channel into _sumgr, then saves a copy shifted by -2047 to grSUM.ppm, leaving the
 * running sum itself unshifted. Each call overwrites the same file.
 */
static void verifyAdd(gr[] filtered) throws IOException {
  if (_sumgr == null) _sumgr = grUtil.makecongruent("sum", filtered);
  int nc = filtered.length;
  for (int ic=0; ic<nc; ic++) {
    grUtil.add(filtered[ic], _sumgr[ic], _sumgr[ic]);
  }
  gr[] tmp = grUtil.copyof("copy", _sumgr);
  for (int ic=0; ic<nc; ic++) {
    grUtil.add(tmp[ic], -2047);
  }
  grUtil.saveByExt(tmp, "grSUM.ppm");
}

/**
 * Adds every mask of every level into one res×res array and saves it as pyr_SUM.ppm. Each list
 * entry must be a grf[].
 */
static void verifyAdd(ArrayList levels, int res) throws IOException {
  grFloatArr result = new grFloatArr("result", res, res);
  for (int il=0; il<levels.size(); il++) {
    grf[] fkernels = (grf[])levels.get(il);
    int nk = fkernels.length;
    for (int ik=0; ik<nk; ik++) {
      grfArrUtil.fadd(((grFloatArr)fkernels[ik]).getData(), result.getData(), result.getData());
    }
  }
  grfArrUtil.saveppm(result.getData(), "pyr_SUM.ppm");
}
 
  public static void main(String[] cmdline) {
    try {
      Args args = new Args(cmdline);
      if ((args.parse("+:str:input file (cin,ppm,jpg,sgi):"+
		      "+:str:output file prefix:"))==null)
	System.exit(1);
      String inpath = args.getRequiredString(0);
      String outprefix = args.getRequiredString(1);
      gr[] in = grUtil.loadByExt(inpath);
      int res = in[0].xres(); if (in[0].yres() > res) res = in[0].yres();
      // The result of nextPowerOf2 is used as a shift count, so res becomes a power of two at
      // least as large as the larger side.
      res = 1<<ZS.Grid.GridUtil.nextPowerOf2(res);   // subsequent ffts must be on this
      System.out.println("RES = " + res);
      radialfunc func =  new cosradialfunc();
      dirFilter(in, 4, res, 16, func, outprefix);
      System.exit(0);
    } catch (Exception x) {
      zliberror.die(x);
    }
  }
}
