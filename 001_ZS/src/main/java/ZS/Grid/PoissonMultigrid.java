/*
 * Fills the masked pixels of an image with a smooth harmonic surface by solving a Poisson equation
 * with zero source using a multigrid V cycle, while unmasked pixels stay fixed and act as boundary
 * values. The grf entry point first fills masked runs along each row by linear interpolation, then
 * resamples image and mask onto a square power-of-two grid. It runs the array V cycle and
 * bilinearly copies the solution back into strongly masked pixels only. The array V cycle smooths
 * with red-black Gauss-Seidel, restricts residuals and masks while the grid stays at least STOPRES
 * wide, then interpolates corrections back up, using sweep counts held in static fields that the
 * grf version resets on each call. The verify methods compare results against LaplaceFill or the
 * MultiGrid solver and add error totals to shared static fields, and main drives a
 * picture-relaxing tool.
 */
package ZS.Grid;

import GR.gr;
import GR.grFloat;
import GR.grUtil;
import GR.grf;
import GR.grfArrUtil;
import GR.grfUtil;

import ZS.rnd;

import gnu.Args;

import java.io.IOException;

import zlib.zliberror;

/**
 * Multigrid Poisson equation solver
 */
public class PoissonMultigrid {
  private final static int verbose = 0;

  /**
   * Sweep counts for the up, coarsest, down and final phases of the array V cycle. They are static
   * and mutable, so the grf version of singleVCycle overwrites them on every call. The array
   * version uses whatever values were last set, starting from 5, 50, 5 and 10.
   */
  private static int nUpCycle = 5, nTopCycle = 50, nDownCycle = 5, nFinalCycle = 10;
  /**
   * Smallest grid width that is still relaxed and stored as a level; halving stops once the width
   * would drop below this, so a 64-wide grid is solved on levels of width 64, 32 and 16.
   */
  private static int STOPRES = 16;

  /**
   * a nonzero mask value indicates an image value which needs recalculation.
   * a zero mask value indicates that the image value is fixed and is
   * not recalculated.
   */
  public static void singleVCycle(grf img, grf msk) {
    // Modifies img in place before any resampling, so the multigrid starts from a row-wise linear
    // guess rather than from whatever raw values the masked pixels hold.
    initialestimate(img, msk); // initial estimate of masked out areas

    int xres = img.xres(), yres = img.yres();
    // Both grfs must be grFloat so their pixel arrays can be read directly; any other grf type
    // throws ClassCastException here. bilerp treats each array as rows of xres floats.
    float[] img_ = ((grFloat)img).getData();
    float[] msk_ = ((grFloat)msk).getData();
    zliberror.assert_(msk.xres() == img.xres());
    zliberror.assert_(msk.yres() == img.yres());
    System.out.println("x,yres = " + xres + " " + yres);

    // Small images get many more sweeps per phase; for example, a 40-wide image uses 20, 200, 50
    // and 50 instead of 5, 50, 5 and 10.
    if (xres < 64) {
      nUpCycle = 20;
      nTopCycle = 200;
      nDownCycle = 50;
      nFinalCycle = 50;
    } else {
      nUpCycle = 5;
      nTopCycle = 50;
      nDownCycle = 5;
      nFinalCycle = 10;
    }

    // get padded to be on a power of 2 in both dimensions.
    int colDim = 1 << nextPowerOf2(img.xres());
    int rowDim = 1 << nextPowerOf2(img.yres());
    // The array V cycle asserts a square grid, so both sizes take the larger power of two: 40 by
    // 50 gives 64 by 64, and 100 by 30 gives 128 by 128.
    if (colDim < rowDim) colDim=rowDim;
    if (rowDim < colDim) rowDim=colDim;

    float[][] image = new float[rowDim][colDim];
    // These scales map grid corners onto image corners. For 50 rows on a 64 grid, yscale is 49/63,
    // so grid row 63 samples image row 49 and the rows in between fall between pixels.
    float yscale = (yres-1)/(float)(rowDim-1);
    float xscale = (xres-1)/(float)(colDim-1);
    // Converts pixel values from the 0 to 4095 range into 0 to 1023 for solving; copyback applies
    // the inverse factor 4095/1023.
    float scale = 1023.0f / 4095.0f;

    // build subsampled image
    System.out.print("img_ "); stats(img_);
    System.out.print("msk_ "); stats(msk_);
    for (int r=0; r<rowDim; r++) {
      float fy = r * yscale;
      for (int c=0; c<colDim; c++) {
        float fx = c * xscale;
        float z = scale * bilerp(img_, xres, xres, yres, fx, fy);
        image[r][c] = z;
      }
    }
    // build mask
    byte[][] mask = new byte[rowDim][colDim];
    for (int r=0; r<rowDim; r++) {
      float fy = r * yscale;
      for (int c=0; c<colDim; c++) {
        float fx = c * xscale;
        float z = scale * bilerp(msk_, xres, xres, yres, fx, fy);
        // A full mask value of 4095 scales to 1023, so a grid pixel is recalculated when its
        // interpolated mask is above about half of full.
        if (z > 511.0f) {
          mask[r][c] = 1;
        } else {
          mask[r][c] = 0;
        }
      }
    }

    // zero source term
    float[][] src = new float[rowDim][colDim];
    // With a zero source, the Poisson equation becomes Laplace's equation, so masked pixels relax
    // toward a harmonic fill of the surrounding fixed values.
    singleVCycle(image, src, mask);

    // now we put it all back
    copyback(image, img, msk);
  }

  /** perform one multigrid V cycle
  * @param image The image which is relaxed toward the solution.
  * @param source contains the right-hand side of the Poisson equation
  * @param mask contains a one for each pixel which is recalculated
  *             and a zero for each fixed pixel.
  */
  public static void singleVCycle(float image[][], float[][] source, byte[][] mask) {
    // Requires square arrays of one common size. restrict asserts even sizes at every level that
    // is halved, so a power-of-two width passes at every level.
    int res = image[0].length;
    zliberror.assert_(image.length == res);
    zliberror.assert_(source.length == res);
    zliberror.assert_(source[0].length == res);
    zliberror.assert_(mask.length == res);
    zliberror.assert_(mask[0].length == res);
    // One slot per possible level. nextPowerOf2(res) slots are more than the levels used; for
    // example, res 64 gives 6 slots, while only levels 0 to 2 are filled.
    int po2 = nextPowerOf2(res);
    float[][][] V = new float[po2][][]; // v[level] [y] [x]
    float[][][] D = new float[po2][][]; // d[level] [y] [x]
    byte[][][] M = new byte[po2][][]; // mask
    float[][] v = image;
    float[][] d = source;
    byte[][] m = mask;

    int level = 0;
    // Each pass relaxes the current level and stores it. The level counter advances only when a
    // coarser grid is built, so on exit level indexes the coarsest stored grid, which v still
    // refers to.
    while (res >= STOPRES) {
      relaxRB(v,d,m, nUpCycle);
      System.out.println("UP LEVEL " + level + " res=" + res);
      V[level] = v;
      D[level] = d;
      M[level] = m;

      res = res/2;
      if (res >= STOPRES) {
          // The coarser problem solves for a correction: the fine residual becomes the coarse
          // source, the mask is subsampled, and the coarse unknown starts at zero. Its border
          // stays zero because relaxRB never updates border points.
          d = residual(v,d,m);
          d = restrict(d);
          m = restrict(m);
          v = new float[res][res];
          level++;
      }
    } // endwhile

    // final relaxation on the smallest scale
    relaxRB(v,d,m, nTopCycle);

    // now work back down the pyramid
    while (--level >= 0) {
          v = V[level];
          d = D[level];
          m = M[level];
          System.out.println("DOWN LEVEL " + level + " res=" + v.length);

          // The correction solved on the coarser level is interpolated up and added only at
          // recalculated pixels, so fixed pixels keep their values before this level is smoothed
          // again.
          projectAndAddB(v,V[level+1], m);
          relaxRB(v,d,m, nDownCycle);
    }
    // Climbing back to level 0 leaves m pointing at the caller's own mask, which confirms the
    // finest level has been restored.
    zliberror.assert_(m == mask);
    // Final smoothing acts on the caller's image array, which holds the result in place.
    relaxRB(v,d,m, nFinalCycle);
  }

  /**
   * reconstruct an image from this solution matrix, replacing the
   * masked values from the solution
   */
  private static final void copyback(float[][] image, grf img, grf msk) {
    // Maps each image pixel onto the solution grid with scales that invert the sampling ones
    // (image row 49 of 50 reads grid row 63 of 64), samples it bilinearly and rescales by
    // 4095/1023. Only pixels whose mask exceeds alphathresh are replaced; all others keep the
    // values read from img, including any fill from initialestimate.
    int gyres = image.length;
    int gxres = image[0].length;
    int yres = img.yres();
    int xres = img.xres();
    float yscale = (gyres-1)/(float)(yres-1);
    float xscale = (gxres-1)/(float)(xres-1);
    float scale = 4095.0f / 1023.0f;
    // This threshold is stricter than the one used to build the solver mask. Pixels with a mask
    // between about half and 0.9 of full are recalculated on the grid but keep their values from
    // img here.
    float alphathresh = 3685.5f;  // 0.9 of full alpha
    float[] buf = img.allocrow();
    float[] mbuf = msk.allocrow();
    for (int r=0; r<yres; r++) {
      float y = r * yscale;
      // Each row is read, patched and written back whole, so unmasked entries are rewritten with
      // their own values.
      img.rdblk(0, r, xres-1, r, buf);
      msk.rdblk(0, r, xres-1, r, mbuf);
      for (int c=0; c<xres; c++) {
        if (mbuf[c] > alphathresh) {
          float x = c * xscale;
          float z = scale * grfArrUtil.bilerp(image, gxres, gyres, x, y);
          buf[c] = z;
        }
      }
      img.wrblk(0, r, xres-1, r, buf);
    }
  }
  /**
   * mask values might not be a clean 0 or 4095.0.
   * replace values more than 2047 with 4095, make other values zero.
   */
  public static void cleanupMask(grf msk) {
    // A mask value exactly equal to half of DTMAX is not above the threshold and becomes 0.
    int xres = msk.xres();
    int yres = msk.yres();
    float[] bmsk = msk.allocrow();
    float halfalpha = grf.DTMAX / 2.0f;
    for (int y=0; y<yres; y++) {
      msk.rdblk(0, y, xres-1, y, bmsk);
      for (int x=0; x<xres; x++) {
        if (bmsk[x] > halfalpha) {
          bmsk[x] = grf.DTMAX;
        } else {
          bmsk[x] = 0.0f;
        }
      }
      msk.wrblk(0, y, xres-1, y, bmsk);
    }
  }

  /** Relax the matrix [0..res-1, 0..res-1] toward the solution of
  * the poisson equation L(v) = f.
  * The matrix "f" is not modified.
  * This method which exclusively updates "even points"
  * and then updates "odd points", since
  * there is no dependency among same-parity points
  * according to how LaPlaces eqiation is discretized.
  */
  static void relaxRB(float[][] v, float[][] f, byte[][] mask, int repeat) {
    // Only interior points are updated, so rows and columns 0 and res-1 act as fixed Dirichlet
    // boundaries. Each update sets v to the average of its four neighbours minus h2·f/4, which
    // solves the five-point discretisation of Laplacian(v) = f at that point.
    int res = v.length;
      zliberror.assert_(v[0].length == res);
      zliberror.assert_(f.length == res);
      zliberror.assert_(f[0].length == res);
      if (mask != null) {
        zliberror.assert_(mask.length == res);
        zliberror.assert_(mask[0].length == res);
      }
    int resm1 = res-1;
    // The spacing is taken as 1/res, so the source is scaled by h squared; res 64 gives h2 =
    // 1/4096. With a zero source, the spacing has no effect on the result.
    float h = 1.0f / (float)res;
    float h2 = h*h;

    float residual_old = 1.0f;
    float residual_new = 0.0f;
    float criteria = 0.60f;

    for (int irepeat=0; irepeat<repeat; irepeat++) {

       residual_old = residual_new;
       residual_new = 0.0f;

       // Pass 0 updates points where x+y is even: rows with even y start at x 2, and odd rows
       // start at x 1. Pass 1 updates the odd points. A point's four neighbours always have the
       // other parity, so each pass reads only values finished by the previous pass.
       for (int redblack=0; redblack<2; redblack++) {
          for (int y=1; y<resm1; y++) {
             int off = 1;
             if (y%2 == redblack) {
               off = 2;
             }

             for (int x=off; x<resm1; x+=2) {
                // A null mask updates every interior point; otherwise, zero entries are held
                // fixed.
                if (mask == null  ||  mask[y][x] != 0) {
                  float newValue =
                      0.25f * (v[y+1][x]
                               + v[y-1][x]
                               + v[y  ][x+1]
                               + v[y  ][x-1]
                               - h2 * f[y][x]
                              );
                  float dr = v[y][x] - newValue;
                     residual_new += dr*dr;
                  v[y][x] = newValue;
               }
             } // for x
          } // for y
        } // for redblack
        } // for repeat
  }

  /**
   * Plain Gauss-Seidel that sweeps interior points in row-major order and uses freshly updated
   * neighbours immediately. The update matches relaxRB, but the result depends on sweep order, and
   * each iteration prints a progress line.
   */
  static void relaxGS(float[][] v, float[][] f, byte[][] mask, int repeat) {
    int res = v.length;
      zliberror.assert_(v[0].length == res);
      zliberror.assert_(f.length == res);
      zliberror.assert_(f[0].length == res);
      if (mask != null) {
        zliberror.assert_(mask.length == res);
        zliberror.assert_(mask[0].length == res);
      }
    int resm1 = res-1;
    float h = 1.0f / (float)res;
    float h2 = h*h;

    for (int irepeat=0; irepeat<repeat; irepeat++) {
             System.out.println("relaxGS iteration " + irepeat);
       for (int y=1; y<resm1; y++) {
          for (int x=1; x<resm1; x++) {
             if (mask == null  ||  mask[y][x] != 0) {
                v[y][x] =
                   0.25f *       (
                                (v[y+1][x] +
                                 v[y-1][x] +
                                 v[y][x+1] +
                                 v[y][x-1] +
                                 - h2 * f[y][x]
                                )
                        );
            }
          } // for x
        } // for y
      } // for repeat
  }

  /** make a matrix which quantifies the residual
  * Result matrix is same dimensions as input arrays
  */
  private static final float[][] residual(float[][] v, float[][] d, byte[][] msk) {
    // Computes d minus the five-point Laplacian of v scaled by 1/h squared, which is the residual
    // of the equation relaxRB solves. It is zero on fixed pixels and on the border, so those
    // points pass no source to the coarser level.
    int res = v.length;
      zliberror.assert_(v[0].length == res);
    float[][] resid = new float[res][res];
    int resm1 = res-1;
    float h = 1.0f / (float)res;
    // With h = 1/res, h2i equals res squared, for example 4096 for a 64-wide grid.
    float h2i = 1.0f / (h * h);
    System.out.println("residual h2i = " + h2i);
    for (int y=0; y<res; y++) {
      for (int x=0; x<res; x++) {
          if (msk != null      &&
              (msk[y][x] == 0)) {
              resid[y][x] = 0.0f;  // fixed value, skip
          } else {
         if (x==0 || y==0 || x==resm1 || y==resm1) {
             resid[y][x] = 0.0f;   // boundary condition
         } else {
             resid[y][x] = - (h2i
                                * (v[y+1][x] +
                                   v[y-1][x] +
                                   v[y][x+1] +
                                   v[y][x-1] +
                                   - 4.0f * v[y][x]))
                              + d[y][x];
            }
          }
      }
    }
    return resid;
  }

  /** make a matrix which quantifies the maximum residual
  */
  static float maxresidual(float[][] v, float[][] d, byte[][] mask) {
    // Returns the largest absolute value of one quarter of the five-point stencil applied to v,
    // plus d, taken over interior recalculated points. It returns 0 when there are no such points.
    int res = v.length;
      zliberror.assert_(v[0].length == res);
    int resm1 = res-1;
    float maxresid = 0.0f;
    float h = 1.0f / (float)res;
    float h2 = h*h;
    for (int y=1; y<resm1; y++) {
      for (int x=1; x<resm1; x++) {
          if (mask == null  ||  mask[y][x] != 0) {
             float resid = 0.25f * (v[y+1][x] + v[y-1][x] + v[y][x+1] + v[y][x-1] - 4*v[y][x]);

             resid += d[y][x];

             if (resid < 0.0f) resid = - resid;
             if (resid > maxresid) maxresid = resid;
        }
      }
    }
    return maxresid;
  }

  /**
   * initial estimate of the masked areas of an image: along each row,
   * runs where the mask is nonzero are filled by linear interpolation.
   */
  private static final void initialestimate(grf img, grf msk) {
    // Walks each row, tracking whether the current pixel is fixed (mask exactly 0, state 0) or
    // masked (state 1). At a fixed-to-masked step it remembers the last fixed pixel; at a
    // masked-to-fixed step it linearly interpolates every pixel from that fixed pixel to the new
    // one. Rows are handled independently and written back in place.
    int yres = img.yres();
    int xres = img.xres();
    float[] bimg = img.allocrow();
    float[] bmsk = msk.allocrow();
    for (int y=0; y<yres; y++) {
      img.rdblk(0, y, xres-1, y, bimg);
      msk.rdblk(0, y, xres-1, y, bmsk);

      int x1 = 0;
      float v1 = bimg[0];
      // If a row begins masked, x1 is 0 and v1 is that pixel's own current value, so the leading
      // run ramps from it. A run reaching the row's end has no closing fixed pixel and is left as
      // it is.
      int state=(bmsk[x1] == 0.0f) ? 0 : 1;
      for (int x=1; x<xres; x++) {
        int nstate=(bmsk[x] == 0.0f) ? 0 : 1;
        if (nstate != state) {
          if (nstate == 1) {
            x1 = x - 1;
            v1 = bimg[x1];
            state = nstate;
          } else {
            int x2 = x;
            float v2 = bimg[x2];
            float xd = x2-x1;
            float vd = v2-v1;
            // Worked example: fixed 10 at x 2, masked x 3 to 5 and fixed 20 at x 6 give xd 4 and
            // the values 12.5, 15 and 17.5. Both end pixels are rewritten with their own values.
            for (int i=x1; i<=x2; i++) {
              float f = (i-x1) / xd;
              bimg[i] = v1 + f * vd;
            }
            x1 = -1; // insane value to force update if x=0
            state = nstate;
          } // endif
        }
      } // for x
      img.wrblk(0, y, xres-1, y, bimg);
    }
  }

  /** return a matrix which is half the size in each dimension,
  * subsampled by a factor of two and smoothed
  */
  private static final float[][] restrict(float[][] img) {
    // Coarse point (x,y) weights fine point (2x,2y) by 1/2 and its four neighbours by 1/8 each, so
    // the weights sum to 1. Only interior coarse points are computed, so the coarse border stays
    // zero. A 64 by 64 grid becomes 32 by 32.
    int yres = img.length;
    int xres = img[0].length;
    zliberror.assert_(2*(yres/2) == yres);
    zliberror.assert_(2*(xres/2) == xres);
    int nyres = yres / 2;
    int nxres = xres / 2;
    float[][] nimg = new float[nyres][nxres];

    int nyresm1 = nyres-1;
    int nxresm1 = nxres-1;
    for (int y=1; y<nyresm1; y++) {
      int y2 = y*2;
      int y2p1 = y2+1;
      int y2m1 = y2-1;
      for (int x=1; x<nxresm1; x++) {
        int x2 = x*2;
        nimg[y][x] = (img[y2][x2]/2) +
                     ((img[y2][x2 -1] +
                       img[y2][x2 +1] +
                       img[y2p1][x2] +
                       img[y2m1][x2]) / 8);
      }
    }
    return nimg;
  }

  /** return a matrix which is half the size in each dimension,
  * subsampled by dropping every other element (not smoothed)
  */
  private static final byte[][] restrict(byte[][] img) {
    // Injection: each coarse mask entry copies the fine entry at (2x,2y), borders included, so a
    // coarse pixel is recalculated exactly when that fine pixel is.
    int yres = img.length;
    int xres = img[0].length;
    zliberror.assert_(2*(yres/2) == yres);
    zliberror.assert_(2*(xres/2) == xres);
    int nyres = yres / 2;
    int nxres = xres / 2;
    byte[][] nimg = new byte[nyres][nxres];

    for (int y=0; y<nyres; y++) {
      int y2 = y*2;
      for (int x=0; x<nxres; x++) {
        int x2 = x*2;
        nimg[y][x] = img[y2][x2];
      }
    }
    return nimg;
  }

  /** bi-linear interpolation, expand v2 to be as large as v1,
   * add v1 = v1 + v2
   */
  private static final void projectAndAdd(float[][] v1, float[][] v2, byte[][] msk) {
    // Samples the coarse grid at half the fine coordinates, so fine pixel (5,3) reads coarse
    // position (2.5,1.5). v2 must be exactly half the size of v1 in each dimension, and values are
    // added only where the mask is nonzero or absent.
    int yres = v2.length;
    int xres = v2[0].length;
    int nyres = v1.length;
    int nxres = v1[0].length;
    zliberror.assert_(yres*2 == nyres);
    zliberror.assert_(xres*2 == nxres);
    for (int y=0; y<nyres; y++) {
      float yf = 0.5f * y;
      for (int x=0; x<nxres; x++) {
        float xf = 0.5f * x;
        if (msk != null) {
          if (msk[y][x] != 0) {
           v1[y][x] += grfArrUtil.bilerp(v2, xres, yres, xf, yf);
          }
        } else {
           v1[y][x] += grfArrUtil.bilerp(v2, xres, yres, xf, yf);
        }
      }
    }
  }
  /** interpolation, expand v2 to be AS LARGE as v1,
   * then (v1 = v1 + v2)
   */
  private static final void projectAndAddB(float[][] v1, float[][] v2, byte[][] msk) {
    // Expands v2 with grfArrUtil.interpolate2 instead of sampling it, and asserts that the
    // expanded grid matches v1 exactly before adding element by element. Values are added only at
    // recalculated pixels, or everywhere when the mask is null.
    int nyres = v1.length;
    int nxres = v1[0].length;
    v2 = grfArrUtil.interpolate2(v2);

    int yres = v2.length;
    int xres = v2[0].length;
    zliberror.assert_(yres == nyres);
    zliberror.assert_(xres == nxres);

    for (int y=0; y<nyres; y++) {
      for (int x=0; x<nxres; x++) {
        if (msk != null) {
          if (msk[y][x] != 0) {
           v1[y][x] += v2[y][x];
          }
        } else {
           v1[y][x] += v2[y][x];
        }
      }
    }
  }

  /** bilinear interpolation */
  private static final float bilerp(float[] img, int stride, int xres, int yres, float x, float y) {
    // Splits the position into an integer cell and a fraction, then blends the four surrounding
    // samples along x and then along y; x 2.25 blends columns 2 and 3 with weights 0.75 and 0.25.
    // On the last column or row the step to the next sample is 0, so edge positions reuse the edge
    // pixel. Coordinates are expected to be non-negative.
    int ix = (int)x;
    int iy = (int)y;
    float fx = x - ix;
    float fy = y - iy;
    int base = iy * stride;
    int off = base + ix;
    int dx = 0;
    if (ix < xres-1) dx=1;
    int dy = 0;
    if (iy < yres-1) dy=stride;
    float i00 = img[off    ];
    float i10 = img[off + dx];
    float i01 = img[off + dy];
    float i11 = img[off + dy+dx];
    float top = i00 + (fx * (i10-i00));
    float bot = i01 + (fx * (i11-i01));
    return top + (fy * (bot-top));
  }

  /** returns the smallest i with (1 << i) >= len */
  private static final int nextPowerOf2(int len) {
    // Doubles plen until it reaches len and counts the doublings, returning the exponent rather
    // than the power: 40 gives 6, 64 gives 6, 65 gives 7, and 1 or less gives 0.
    int plen = 1;
    int ipow = 0;
    while (len > plen) {
      plen *= 2;
      ipow++;
    }
    return ipow;
  }

  private static final void prrelax(int r, int c, float[][] image, float[][] source, float h2) {
    // Debug printout of the value relaxRB's update would compute at one point; it only prints and
    // leaves image unchanged.
    float newValue;
    newValue = (image[r+1][c]
          + image[r-1][c]
          + image[r  ][c+1]
          + image[r  ][c-1]
          - h2 * source[r][c]
     )/4;
     System.out.println("relax "
       + r + "/" + c + " "
       + image[r+1][c]
       + " " + image[r-1][c]
       + " " + image[r  ][c+1]
       + " " + image[r  ][c-1]
       + ", src=" + -h2 + "*" +source[r][c]
       + " --> " + newValue);
    System.out.println("relax this " + r + "/" + c + " = " + image[r][c]);
  }
  private static final void prresidual(int r, int c, float[][] image, float[][] source, float h2i) {
    // Debug printout of a stencil-based residual at one point together with its inputs; no array
    // is modified.
    float resi;
    resi = -h2i * (image[r+1][c]
          + image[r-1][c]
          + image[r  ][c+1]
          + image[r  ][c-1]
          - 4.0f * image[r][c]
                                  + source[r][c]
     );
     System.out.println("resid "
       + r + "/" + c + " " 
       + -h2i + "* ("
       + image[r+1][c]
       + " " + image[r-1][c]
       + " " + image[r  ][c+1]
       + " " + image[r  ][c-1]
       + " " + "-4*" + image[r][c]
       + " + src:" + source[r][c] + ") --> " 
       + resi);
  }


  /**
   * Error statistics shared by verify and verifyMG. No method here resets them, so the maximum and
   * the count build up across every verification in one run.
   */
  private static float maxerr = 0.0f;
  private static int nerr = 0;
  /**
   * compare the image to the result of a MultiGrid V cycle
   * run on the same image and mask.
   */
  public static void verifyMG(grf img, grf msk) {
    // Runs one V cycle of the MultiGrid solver on the same image and mask through GridUtil, reads
    // its result back as a grf and compares pixel by pixel. It reports mask values other than
    // exactly 0 or DTMAX, and every pixel that differs by more than 0.5.
    System.out.println("verifyMG");
    int xres = img.xres();
    int yres = img.yres();
    float[] buf1 = img.allocrow();
    float[] buf2 = img.allocrow();
    float[] bmsk = img.allocrow();
    MultiGrid.initialize();
    MultiGrid mg = MultiGrid.getBaseGrid();
    GridUtil.setImage(mg, img, msk);
    MultiGrid.singleVCycleStrategy(0);

    grf resultf = GridUtil.getImageGRF(mg, img.xres(), img.yres());

    for (int y=0; y<yres; y++) {
      img.rdblk(0, y, xres-1, y, buf1);
      resultf.rdblk(0, y, xres-1, y, buf2);
      msk.rdblk(0, y, xres-1, y, bmsk);
      for (int x=0; x<xres; x++) {
        if (bmsk[x] != 0.0f  &&
            bmsk[x] != grf.DTMAX) {
           System.out.println("WEIRD MASK VALUE " + bmsk[x]);
        }
        float err = buf1[x] - buf2[x];
        if (err < 0) {
          err = -err;
        }
        if (err > 0.5f) {
          System.out.print("Error y/x " + y + "," + x);
          System.out.println(" reference " + buf2[x] + " vs " + buf1[x]);
          if (err > maxerr) maxerr = err;
          nerr++;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  /** compare the image with a LaplaceFill solution of the areas
  * where the mask is above half alpha, and report the errors.
  */
  public static void verify(grf img, grf mask) {
    // Copies image and mask into double and int arrays and solves the masked region with
    // LaplaceFill as a reference. It then prints each pixel of img that differs from that
    // reference by more than 0.5, together with its mask value.
    int yres = img.yres();
    int xres = img.xres();
    zliberror.assert_(mask.yres() == yres);
    zliberror.assert_(mask.xres() == xres);
    System.out.println("verify res " + yres + "," + xres);
    double[][] image = new double[yres][xres];
    int[][] imask = new int[yres][xres];
    zliberror.assert_(image != null  &&  imask != null);

    float[] buf = img.allocrow();
    float[] mbuf = mask.allocrow();
    for (int y=0; y<yres; y++) {
      img.rdblk(0, y, xres-1, y, buf);
      for (int x=0; x<xres; x++) image[y][x] = buf[x];
    } // for y

    boolean found = false;
    for (int y=0; y<yres; y++) {
      mask.rdblk(0, y, xres-1, y, buf);
      for (int x=0; x<xres; x++) {
        // Mask values above 2047.5 are solved. The assertion below requires at least one such
        // pixel, so an all-fixed mask fails.
        if (buf[x] > 2047.5f) {
          found = true;
        }
        if (buf[x] > 2047.5f) {
          imask[y][x] = 1;  // to be solved
        } else {
          imask[y][x] = 0;  // fixed value
        }
      }
    } // for y
    zliberror.assert_(found);

    LaplaceFill lpf = new LaplaceFill(image, imask);
    double[][] lap = lpf.exec();
    zliberror.assert_(lap != null);

    for (int y=0; y<yres; y++) {
      img.rdblk(0, y, xres-1, y, buf);
      mask.rdblk(0, y, xres-1, y, mbuf);
      for (int x=0; x<xres; x++) {
        float err = Math.abs(buf[x] - (float)lap[y][x]);
        if (err > 0.5f) {
          System.out.print("ERROR y/x " + y + "," + x);
          System.out.print(" wanted " + lap[y][x] + ", got " + buf[x]);
          System.out.println(" mask = " + mbuf[x]);
          if (err > maxerr) maxerr = err;
          nerr++;
          buf[x] = 0.0f;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  public static void verify(float[][] img, byte[][] mask) {
    // Same comparison for solver-sized arrays: a positive mask byte marks a pixel to solve, while
    // zero or negative bytes are fixed. img itself is only read.
    int yres = img.length;
    int xres = img[0].length;
    zliberror.assert_(mask.length == yres);
    zliberror.assert_(mask[0].length == xres);
    System.out.println("verify res " + yres + "," + xres);
    double[][] dimage = new double[yres][xres];
    int[][] imask = new int[yres][xres];
    for (int y=0; y<yres; y++) {
      for (int x=0; x<xres; x++) {
         dimage[y][x] = img[y][x];
      } // for x
    } // for y

    boolean found = false;
    for (int y=0; y<yres; y++) {
      for (int x=0; x<xres; x++) {
        if (mask[y][x] > 0) {
          found = true;
        }
        if (mask[y][x] > 0) {
          imask[y][x] = 1;
        } else {
          imask[y][x] = 0;
        }
      }
    } // for y
    zliberror.assert_(found);

    LaplaceFill lpf = new LaplaceFill(dimage, imask);
    double[][] lap = lpf.exec();
    zliberror.assert_(lap != null);

    for (int y=0; y<yres; y++) {
      for (int x=0; x<xres; x++) {
        float err = Math.abs(img[y][x] - (float)lap[y][x]);
        if (err > 0.5f) {
          System.out.print("ERROR y/x " + y + "," + x);
          System.out.print(" wanted " + lap[y][x] + ", got " + img[y][x]);
          System.out.println(" mask = " + mask[y][x]);
          if (err > maxerr) maxerr = err;
          nerr++;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  private static final void stats(float[][] arr) {
    // Prints the minimum and maximum over all elements; it needs at least one row because it reads
    // arr[0].
    int yres = arr.length;
    int xres = arr[0].length;
    float min = Float.POSITIVE_INFINITY;
    float max = Float.NEGATIVE_INFINITY;
    for (int y=0; y<yres; y++) {
      for (int x=0; x<xres; x++) {
        if (arr[y][x] > max) max = arr[y][x];
        if (arr[y][x] < min) min = arr[y][x];
      }
    }
    System.out.println("min, max = " + min + ", " + max);
  }
  private static final void stats(float[] arr) {
    // For an empty array it prints positive and negative infinity, since no element replaces the
    // starting values.
    int len = arr.length;
    float min = Float.POSITIVE_INFINITY;
    float max = Float.NEGATIVE_INFINITY;
    for (int i=0; i<len; i++) {
        if (arr[i] > max) max = arr[i];
        if (arr[i] < min) min = arr[i];
    }
    System.out.println("min, max = " + min + ", " + max);
  }
  // test drivers



  static void test1() throws IOException {

    // Builds a 40 by 50 surface 10·sin(πx/40)·sin(πy/50), then zeroes a rectangle of rows 4 to 24
    // and columns 11 to 29 and masks it at DTMAX. Five V cycles fill it, verify compares the
    // result against LaplaceFill, and the image is saved as PPM.
    int xres = 40;
    int yres = 50;
    grf img = new grFloat("img", xres, yres, 0);
    grf msk = new grFloat("msk", xres, yres, 0);

    int x, y;
    float afy = (float)(Math.PI / (float)(yres));
    float afx = (float)(Math.PI / (float)(xres));

    float[] ibuf = img.allocrow();
    float[] mbuf = img.allocrow();
    for (y=0; y<yres; y++) {
       for (x=0; x<xres; x++) {
           if (y > 3 && y < yres/2 &&
               x > 10 && x < xres-10) {
              ibuf[x] = 0;
              mbuf[x] = grf.DTMAX;
           } else {
              ibuf[x] = 10 * (float)(Math.sin(afx*x) * Math.sin(afy*y));
              mbuf[x] = 0;
           }
       }
       img.wrblk(0, y, xres-1, y, ibuf);
       msk.wrblk(0, y, xres-1, y, mbuf);
    }

    for (int i = 0; i < 5; i++) {
      singleVCycle(img, msk);
    }
    verify(img, msk);

    grfUtil.saveppm(img, "_tmp_test1.ppm");

  }

  static void test2() {
    // Inverse case: only the 20 pixels whose x and y are 8, 18, 28 or 38 (and y also 48) are
    // fixed, each at 10·rnd.rndf(). All other pixels are masked, and one V cycle is compared
    // against LaplaceFill.
    int xres = 40;
    int yres = 50;
    grf img = new grFloat("img", xres, yres, 0);
    grf msk = new grFloat("msk", xres, yres, 0);

    int x, y;
    float afy = (float)(Math.PI / (float)(yres));
    float afx = (float)(Math.PI / (float)(xres));

    float[] ibuf = img.allocrow();
    float[] mbuf = img.allocrow();
    for (y=0; y<yres; y++) {
       for (x=0; x<xres; x++) {
           if (((y+2)%10) == 0 &&
               ((x+2)%10) == 0) {
              ibuf[x] = 10 * rnd.rndf();
              mbuf[x] = 0;
           } else {
              ibuf[x] = 0;
              mbuf[x] = grf.DTMAX;
           }
       }
       img.wrblk(0, y, xres-1, y, ibuf);
       msk.wrblk(0, y, xres-1, y, mbuf);
    }


    for (int i = 0; i < 1; i++) {
      singleVCycle(img, msk);
    }
    verify(img, msk);
  }

  /** relax a picture: zero-valued pixels are recalculated by
   * ncycles V cycles, and the result is saved as PPM
   */
  public static void relaxPic(String infile, String outfile, int ncycles) throws IOException {
    // Only the first loaded image is used. The first and last rows are copied unchanged into gu,
    // while interior pixels equal to nullvalue become masked zeros and all other pixels stay
    // fixed. After ncycles V cycles, the result is scaled into gtmp and saved as PPM.
    gr[] gds = grUtil.loadByExt(infile);

    gr gtmp = gds[0];
    int xres = gtmp.xres();
    int yres = gtmp.yres();
    grf gd = new grFloat(gtmp, -1);
    grf gu = new grFloat("u", xres, yres, -1);

    grf msk = new grFloat("msk", gu.xres(), gu.yres(), -1);
    float nullvalue = 0.0f;
    int i, x, y;
    float[] ubuf = gu.allocrow();
    float[] dbuf = gd.allocrow();  // input data
    float[] mbuf = msk.allocrow();
    gd.rdblk(0, 0, xres-1, 0, ubuf);
    gu.wrblk(0, 0, xres-1, 0, ubuf);
    gd.rdblk(0, yres-1, xres-1, yres-1, ubuf);
    gu.wrblk(0, yres-1, xres-1, yres-1, ubuf);
    for (y=1; y<yres-1; y++) {
       gd.rdblk(0, y, xres-1, y, dbuf);  // input data line
       for (x=0; x<xres; x++) {
           if (dbuf[x] != nullvalue) {
              mbuf[x] = 0.0f;
              ubuf[x] = dbuf[x];
          } else {
              mbuf[x] = grf.DTMAX;
              ubuf[x] = 0.0f;
          }
       }
       // Forcing both end columns fixed gives every interior row fixed values at its ends, so
       // initialestimate can close each masked run.
       mbuf[xres-1] = 0.0f;
       mbuf[0] = 0.0f;
       msk.wrblk(0, y, xres-1, y, mbuf);
       gu.wrblk(0, y, xres-1, y, ubuf);
    } // for y

    grfUtil.stats("u starting min/max", gu, null);

    for (i = 0; i < ncycles; i++) {
      singleVCycle(gu, msk);
    }

    grfUtil.stats("u final min/max", gu, null);
    grfUtil.copyscalein(gu, gtmp);

    grUtil.ppmsv(gtmp, outfile);
  }
  public static void relaxPicMain(String[] cmdline) throws Exception {
    // Expects three required positional arguments: the input picture, the output picture and the
    // iteration count.
    Args args = new Args(cmdline);
    args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:");
    String inpath = args.getRequiredString(0);
    String outpath = args.getRequiredString(1);
    int niter = args.getRequiredInteger(2);
    relaxPic(inpath, outpath, niter);
  }


      public static void main(String[] cmdline) {
        // Any exception from the tool prints its stack trace and message, then exits with status
        // 1.
        try {
          relaxPicMain(cmdline);
        } catch (Exception x) {
          x.printStackTrace();
          System.out.println(x);
          System.exit(1);
        }
      }

}
