package ZS.Grid;

import GR.gr;
import GR.grFloat;
import GR.grUtil;
import GR.grf;
import GR.grfUtil;

import java.io.IOException;
import java.util.ArrayList;

import zlib.zliberror;

/**Utilities for interpolating between sparse arrays.
 */

public class SparseUtil {

  /**Reads an image, interpolates with thin plates spline and writes output */

  public static void interpPic (String path, String outpath)
      throws IOException
  {
    //load pic
    gr[] grs = grUtil.loadByExt(path);
    // Only the first image in the file is used.
    gr g = grs[0];  grs = null; //free memory asap
    grf d = new grFloat(g);
    grf u = new grFloat("u", d.xres(), d.yres());

    //load data points into list, then copy to local arrays. Transpose or not is not clear!
    ArrayList pts = new ArrayList();
    ArrayList vals = new ArrayList();
    float[] dbuf = d.allocrow();
    int xres = d.xres(); //optimize
    for (int iy = 0; iy < d.yres(); iy++) {
      d.rdblk(0,iy, xres-1, iy, dbuf);
      for (int ix=0; ix<xres; ix++) {
        // Zero pixels count as missing data. Each nonzero pixel becomes a point at (ix, iy).
        if (dbuf[ix] != 0) {
          pts.add(new double[]{ix,iy});
          vals.add(new Double(dbuf[ix]));
        }
      }
    }
    int npts = pts.size();
    System.out.println(npts+" points.");
    double[][] _pts = new double[npts][2];
    double[]   _vals =new double[npts];
    for (int i = 0; i < npts; i++) {
      double[] p = (double[]) pts.get(i);
      double   v = ((Double)vals.get(i)).doubleValue();
      _pts [i] = p;
      _vals[i] = v;
    }

    //compute interpolant function
    RbfThinPlate interp = new RbfThinPlate(_pts, _vals);

    //write interpolation to grid
    for (int iy = 0; iy < d.yres(); iy++) {
      for (int ix=0; ix<xres; ix++) {
        dbuf[ix] = interp.interp(ix,iy);
      }
      u.wrblk(0,iy, xres-1, iy, dbuf);
    }
    grfUtil.save(u, outpath+".flt");
    // The scaled result overwrites the loaded image g before it is written as a picture.
    grfUtil.copyscalein(u,g);
    grUtil.ppmsv(g, outpath);

  }

  //=STATIC
  /**Usage: interpPic(inf, outf) -- arguments must be pic names */
  public static void main (String[] cmdline) {
    if (cmdline.length != 2) {
      System.err.println("interpPic inpic outpic");
      System.exit(0);
    }
    try {
      interpPic(cmdline[0], cmdline[1]);
    }
    catch (IOException e) {
      zliberror.die(e);
    }
  }
}
