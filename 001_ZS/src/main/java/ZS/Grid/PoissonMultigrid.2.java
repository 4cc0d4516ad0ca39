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
 * A multigrid implementation of fast L2-norm interpolation of images in
 * the presence of masked/defective pixels. Iterative implementation with
 * Gauss-Seidel relaxation.
 */
public class PoissonMultigrid {
  private static final int verbose = 0;

  /**
   * There are nUpCycle Gauss-Seidel iterations on each level during the
   * upward recursion down the MultiRes pyramid, nTopCycle iterations
   * on the coarsest level, nDownCycle iterations on each level of the
   * downward recursion back up the MultiRes pyramid, and
   * nFinalCycle iterations on the finest level at the end of the V cycle.
   */
  private static int nUpCycle = 5;
  private static int nTopCycle = 50;
  private static int nDownCycle = 5;
  private static int nFinalCycle = 10;
  /**
   * This constant determines when "smoothing" (Gauss Seidel relaxation)
   * stops on the upward sweep.
   */
  private static int STOPRES = 16;

  /**
   * The maximum observed error relative to the interpolator.
   */
  private static float maxerr = (float) 0.0;
  /**
   * The number of pixels whose error exceeded 1/2.
   */
  private static int nerr = 0;

  /**
   * Make a single MultiGrid V cycle for image interpolation.
   * The image and mask are resampled onto a square power-of-two grid,
   * relaxed there, and the result is copied back into the masked pixels.
   */
  public static void singleVCycle(grf img, grf msk) {
   initialestimate(img, msk);
    int xres = img.xres();
    int yres = img.yres();
    float[] img_ = ((grFloat) img).getData();
    float[] msk_ = ((grFloat) msk).getData();
    // XXX Should do this with reformats or something.
    zliberror.assert_(msk.xres() == img.xres());
    zliberror.assert_(msk.yres() == img.yres());
    System.out.println("x,yres = " + xres + " " + yres);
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

    int gxres = 1 << nextPowerOf2(img.xres());
    int gyres = 1 << nextPowerOf2(img.yres());
    if (gxres < gyres) { gxres = gyres; }
    if (gyres < gxres) { gyres = gxres; } // XXX Careful?
    float[][] gim = new float[gyres][gxres];
    float xscale = (xres-1)/(gxres-1.0f);
    float yscale = (yres-1)/(gyres-1.0f);
    // Scales grid contents by 1023/4095.
    float scalingFactor = 0.24981685f;
    float xstep = (xres-1.0f)/gxres;
    float ystep = (yres-1.0f)/gyres;
    if (verbose < 100) {
      System.out.print("img_ "); stats(img_);
      System.out.print("msk_ "); stats(msk_);
    }
    for (int gy = 0; gy < gyres; gy++) {
      float y = gy * ystep;
      for (int gx = 0; gx < gxres; gx++) {
        float x = gx * xstep;
        float gi = scalingFactor * bilerp(img_, xres, xres, yres, x, y);
        gim[gy][gx] = gi;
      }
    }
    byte[][] gmsk = new byte[gyres][gxres];
    for (int gy = 0; gy < gyres; gy++) {
      float y = gy * ystep;
      for (int gx = 0; gx < gxres; gx++) {
        float x = gx * xstep;
        float m = scalingFactor * bilerp(msk_, xres, xres, yres, x, y);
        if (m > 511) {
          gmsk[gy][gx] = (byte) 1;
        } else {
          gmsk[gy][gx] = 0;
        }
      }
    }
    float[][] gb = new float[gyres][gxres];
    singleVCycle(gim, gb, gmsk);
    copyback(gim, img, msk);
  }

  /**
   * Does a single multigrid V cycle of up and down relaxations.
   * @param img is the starting surface array, and is replaced by the result.
   * @param b is the forcing function.
   * @param msk a binary mask, 1 means free pixel to alter, 0 means keep this pixel
   */
  public static void singleVCycle(float[][] img, float[][] b, byte[][] msk) {
    // XXX - change names to u,f,mask
    int xres = img[0].length;
    zliberror.assert_(img.length == xres);
    zliberror.assert_(b.length == xres);
    zliberror.assert_(b[0].length == xres);
    zliberror.assert_(msk.length == xres);
    zliberror.assert_(msk[0].length == xres);
    int sR = nextPowerOf2(xres);
    // One entry per pyramid level; only the levels actually visited are filled.
    float[][][] imgcauldron = new float[sR][][];
    float[][][] bcauldron = new float[sR][][];
    byte[][][] mcauldron = new byte[sR][][];
    int istep = 0;
    float[][] zImg = img;
    float[][] zB = b;
    byte[][] zMsk = msk;
    while (xres >= STOPRES) {
      relaxRB(zImg, zB, zMsk, nUpCycle);
      System.out.println("UP LEVEL " + istep + " res=" + xres);
      imgcauldron[istep] = zImg;
      bcauldron[istep] = zB;
      mcauldron[istep] = zMsk;
      xres = xres/2;
      if (xres >= STOPRES) {
        float[][] resid = residual(zImg, zB, zMsk);
        zB = restrict(resid);
        zMsk = restrict(zMsk);
        zImg = new float[xres][xres];
        istep++;
      }
    }
    // Do a lot of iterations at bottom.
    relaxRB(zImg, zB, zMsk, nTopCycle);
    while (--istep >= 0) {
      zImg = imgcauldron[istep];
      zB = bcauldron[istep];
      zMsk = mcauldron[istep];
      System.out.println("DOWN LEVEL " + istep + " res=" + zImg.length);
      projectAndAddB(zImg, imgcauldron[istep + 1], zMsk);
      relaxRB(zImg, zB, zMsk, nDownCycle);
    }
    zliberror.assert_(zMsk == mcauldron[0]);
    relaxRB(zImg, zB, zMsk, nFinalCycle);
  }

  private static void copyback(float[][] gim, grf img, grf msk) {
    int gxres = gim[0].length;
    int gyres = gim.length;
    int yres = img.yres();
    int xres = img.xres();
    float kxs = (gyres-1.0f)/(yres-1);
    float kys = (gxres-1.0f)/(xres-1);
    // Undoes the 1023/4095 scaling applied when building the grid.
    float z = 4.0029325f;
    float mthresh = 0.9f*4095.0f;
    float[] imgbuf = img.allocrow();
    float[] mskbuf = msk.allocrow();
    for (int y = 0; y < yres; y++) {
      float gy = y*kxs;
      img.rdblk(0, y, xres-1, y, imgbuf);
      msk.rdblk(0, y, xres-1, y, mskbuf);
      for (int x = 0; x < xres; x++) {
        if (mskbuf[x] > mthresh) {
          float gx = x*kys;
          imgbuf[x] = z * grfArrUtil.bilerp(gim, gxres, gyres, gx, gy);
        }
      }
      img.wrblk(0, y, xres-1, y, imgbuf);
    }
  }

  /**
   * Make an image mask binary valued with a hard threshold at half range:
   * pixels become either 4095 or 0.
   */
  public static void cleanupMask(grf img) {
    int xres = img.xres();
    int yres = img.yres();
    float[] imgbuf = img.allocrow();
    for (int y = 0; y < yres; y++) {
      img.rdblk(0, y, xres-1, y, imgbuf);
      for (int x = 0; x < xres; x++) {
        if (imgbuf[x] > 4095.0f/2.0f) {
          imgbuf[x] = 4095.0f;
        } else {
          imgbuf[x] = 0.0f;
        }
      }
      img.wrblk(0, y, xres-1, y, imgbuf);
    }
  }

  /**
   * Does nIters iterations of Gauss Seidel relaxation with a coloring
   * (two passes, effectively two sublattices).
   * @param u the surface array to modify
   * @param b the forcing function
   * @param msk a 1 means "OK to relax", 0 means "don't modify this pixel";
   *        may be null if no masking is wanted
   */
  static void relaxRB(float[][] u, float[][] b, byte[][] msk, int nIters) {
    int n = u.length;
    zliberror.assert_(u[0].length == n);
    zliberror.assert_(b.length == n);
    zliberror.assert_(b[0].length == n);
    if (msk != null) {
      zliberror.assert_(msk.length == n);
      zliberror.assert_(msk[0].length == n);
    }
    int n1 = n - 1;
    float h = 1.0f / (float) n;
    float h2 = h * h;
    float diff, avg;
    float du = 0.0f;

    float omega = 0.6f;
    for (int counter = 0; counter < nIters; counter++) {
      float lastdu = du;
      du = 0.0f;
      for (int color = 0; color < 2; color++) {
        for (int y = 1; y < n1; y++) {
          int x0 = ((y % 2) == color) ? 2 : 1;
          for (int x = x0; x < n1; x += 2) {
            if ((msk == null) || (msk[y][x] != 0)) {
              avg = u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1];
              float update = 0.25f * (avg - h2 * b[y][x]);
              diff = u[y][x] - update;
              du += diff * diff;
              u[y][x] = update;
            }
          }
        }
      }
    }
  }

  /**
   * Does nIters iterations of plain Gauss-Seidel relaxation.
   * This isn't used by default, it's here for testing.
   */
  static void relaxGS(float[][] u, float[][] b, byte[][] msk, int nIters) {
    int n = u.length;
    zliberror.assert_(u[0].length == n);
    zliberror.assert_(b.length == n);
    zliberror.assert_(b[0].length == n);
    if (msk != null) {
      zliberror.assert_(msk.length == n);
      zliberror.assert_(msk[0].length == n);
    }
    int n1 = n - 1;
    float h = 1.0f / (float) n;
    float h2 = h * h;

    float g2, g3a;
    for (int iter = 0; iter < nIters; iter++) {
      System.out.println("relaxGS iteration " + iter);
      for (int y = 1; y < n1; y++) {
        for (int x = 1; x < n1; x++) {
          if ((msk == null) || (msk[y][x] != 0)) {
            g2 = u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1];
            g3a = -h2 * b[y][x];
            u[y][x] = 0.25f * (g2 + g3a);
          }
        }
      }
    }
  }

  /**
   * @param u relaxation surface
   * @param b source surface
   * @param msk a binary mask, 0 means this pixel is fixed and gets no residual
   */
  private static float[][] residual(float[][] u, float[][] b, byte[][] msk) {
    int n = u.length;
    zliberror.assert_(u[0].length == n);
    float[][] r = new float[n][n];
    int n1 = n - 1;
    float h = 1.0f / (float) n;
    float h2i = 1.0f / (h * h);
    System.out.println("residual h2i = " + h2i);
    for (int y = 0; y < n; y++) {
      for (int x = 0; x < n; x++) {
        if ((msk != null) && (msk[y][x] == 0)) {
          // User mask means "leave this alone"
          r[y][x] = 0.0f;
        } else if ((x == 0) || (y == 0) ||
                   (x == n1) || (y == n1)) {
          // No residual on the border.
          r[y][x] = 0.0f;
        } else {
          r[y][x] = -h2i * (u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1] - 4.0f * u[y][x]) +
                    b[y][x];
        }
      }
    }
    return r;
  }

  /**
   * Returns the largest absolute residual over the unmasked interior.
   */
  static float maxresidual(float[][] u, float[][] b, byte[][] msk) {
    int n = u.length;
    zliberror.assert_(u[0].length == n);
    int n1 = n - 1;
    float r = 0.0f;
    float w;
    float h = 1.0f / (float) n;
    float h2 = h * h;
    for (int y = 1; y < n1; y++) {
      for (int x = 1; x < n1; x++) {
        if ((msk == null) || (msk[y][x] != 0)) {
          w = 0.25f * (u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1] - 4.0f * u[y][x]) + b[y][x];
          if (w < 0.0f) {
            w = -w;
          }
          if (w > r) {
            r = w;
          }
        }
      }
    }
    return r;
  }

  /**
   * Piecewise-linear image estimate along each row, spanning the masked runs.
   * Calculates in-place replacements.
   * Note, this is hard on the memory cache, and doing the horizontal
   * lines contiguously may be a big win
   */
  private static void initialestimate(grf img, grf msk) {
    int yres = img.yres();
    int xres = img.xres();
    float[] imgbuf = img.allocrow();
    float[] mskbuf = msk.allocrow();
    float ai;
    for (int y = 0; y < yres; y++) {
      img.rdblk(0, y, xres-1, y, imgbuf);
      msk.rdblk(0, y, xres-1, y, mskbuf);
      int x0 = 0;
      ai = imgbuf[x0];
      int amsk = (mskbuf[x0] == 0) ? 0 : 1;
      for (int x = 1; x < xres; x++) {
        int bmsk = (mskbuf[x] == 0) ? 0 : 1;
        if (bmsk != amsk) {
          if (bmsk == 1) {
            x0 = x - 1;
            ai = imgbuf[x0];
            amsk = bmsk;
          } else {
            int x1 = x - 1;
            float bi = imgbuf[x1];
            float deltax = x1 - x0;
            float deltai = bi - ai;
            for (int i = x0; i <= x1; i++) {
              imgbuf[i] = ai + (i - x0) / deltax * deltai;
            }
            x0 = -1;
            amsk = bmsk;
          }
        }
      }
      img.wrblk(0, y, xres-1, y, imgbuf);
    } // Over y
  }

  /**
   * Restriction to half resolution, coded by hand.
   * Each interior output sample weights the center input sample by 1/2
   * and its four neighbours by 1/8; the border stays 0.
   */
  private static final float[][] restrict(float[][] rin) {
    int n = rin.length;
    int m = rin[0].length;
    zliberror.assert_( 2*(n/2) == n);
    zliberror.assert_( 2*(m/2) == m);
    int xres = n/2;
    int yres = m/2;
    float[][] rout = new float[xres][yres];
    int nt = xres - 1;
    int mt = yres - 1;
    for (int y = 1; y < nt; y++) {
      int y2 = 2 * y;
      int y2p = y2 + 1;
      int y2m = y2 - 1;
      for (int x = 1; x < mt; x++) {
        int x2 = 2 * x;
        float ri = rin[y2][x2];
        float s = 0.125f * (rin[y2][x2 - 1] + rin[y2][x2 + 1] + rin[y2p][x2] + rin[y2m][x2]);
        rout[y][x] = 0.5f * ri + s;
      }
    }
    return rout;
  }

  /**
   * One-half decimation of a mask, keeping the top-left sample of each 2x2 cell.
   */
  private static final byte[][] restrict(byte[][] rin) {
    int xres = rin.length;
    int yres = rin[0].length;
    zliberror.assert_( 2*(xres/2) == xres);
    zliberror.assert_( 2*(yres/2) == yres);
    int rxres = xres / 2;
    int ryres = yres / 2;
    byte[][] rout = new byte[rxres][ryres];
    for (int y = 0; y < rxres; y++) {
      int y2 = 2 * y;
      for (int x = 0; x < ryres; x++) {
        int x2 = 2 * x;
        rout[y][x] = (rin[y2][x2]);
      }
    }
    return rout;
  }

  /**
   * Adds the bilinearly upsampled coarse grid rin into the fine grid rout,
   * only where msk is nonzero (everywhere if msk is null).
   */
  private static final void projectAndAdd(float[][] rout, float[][] rin, byte[][] msk) {
    int n = rin.length; // wrong for non-square.
    int m = rin[0].length;
    int nn = rout.length;
    int mm = rout[0].length;
    zliberror.assert_(n * 2 == nn);
    zliberror.assert_(m * 2 == mm);
    float ks = 0.5f;
    for (int y = 0; y < nn; y++) {
      float py = y * ks;
      for (int x = 0; x < mm; x++) {
        float px = x * ks;
        if (msk != null) {
          if (msk[y][x] != 0) {
            rout[y][x] += grfArrUtil.bilerp(rin, m, n, px, py);
          }
        } else {
          rout[y][x] += grfArrUtil.bilerp(rin, m, n, px, py);
        }
      }
    }
  }

  private static final void projectAndAddB(float[][] rout, float[][] rin, byte[][] msk) {
    int nn = rout.length;
    int mm = rout[0].length;
    float[][] rin2 = grfArrUtil.interpolate2(rin);
    int n = rin2.length;
    int m = rin2[0].length;
    zliberror.assert_(n == nn);
    zliberror.assert_(m == mm);
    for (int y = 0; y < nn; y++) {
      for (int x = 0; x < mm; x++) {
        if (msk != null) {
          if (msk[y][x] != 0) {
            rout[y][x] += rin2[y][x];
          }
        } else {
          rout[y][x] += rin2[y][x];
        }
      }
    }
  }

  /**
   * A bilinear interpolator over a row-major array with the given stride.
   * At the right and bottom edges the neighbouring sample is clamped.
   */
  private static final float bilerp(float[] img, int stride, int w, int h, float x, float y) {
    int iy = (int) y;
    int ix = (int) x;
    float dx = x - ix;
    float dy = y - iy;

    int ofs2 = 0;
    int ofs3 = 0;
    int index = iy * stride + ix;
    if (ix < (w - 1)) {
      ofs2 = +1;
    }
    if (iy < (h - 1)) {
      ofs3 = stride;
    }

    float val1 = img[index];
    float val2 = img[index + ofs2];
    float val3 = img[index + ofs3];
    float val4 = img[index + ofs3 + ofs2];
    float sm1 = val1 + dx * (val2 - val1);
    return (sm1 + dy * (val3 + dx * (val4 - val3) - sm1));
  }

  /**
   * Returns ceil(log2(x_)), the exponent of the smallest power of 2 not below x_.
   */
  private static final int nextPowerOf2(int x_) {
    int i = 1;
    int p2i = 0;
    while (x_ > i) {
      i = i * 2;
      p2i++;
    }
    return (p2i);
  }

  /**
   * Compares img against the result of the MultiGrid implementation.
   * @param img the image to compare against
   * @param msk the mask; values other than 0 and 4095 are reported
   */
  public static void verifyMG(grf img, grf msk) {
    System.out.println("verifyMG");
    int xres = img.xres();
    int yres = img.yres();
    float[] imgbuf = img.allocrow();
    float[] crapbuf = img.allocrow();
    float[] maskbuf = img.allocrow();
    MultiGrid.initialize();
    MultiGrid baseGrid = MultiGrid.getBaseGrid();
    GridUtil.setImage(baseGrid, img, msk);
    MultiGrid.singleVCycleStrategy(0);
    grf imgi = GridUtil.getImageGRF(baseGrid, img.xres(), img.yres());
    for (int y = 0; y < yres; y++) {
      img.rdblk(0, y, xres - 1, y, imgbuf);
      imgi.rdblk(0, y, xres - 1, y, crapbuf);
      msk.rdblk(0, y, xres - 1, y, maskbuf);
      for (int x = 0; x < xres; x++) {
        if ((maskbuf[x] != 0.0f) && (maskbuf[x] != 4095.0f)) {
          System.out.println("WEIRD MASK VALUE " + maskbuf[x]);
        }
        float diff = imgbuf[x] - crapbuf[x];
        if (diff < 0) {
          diff = -diff;
        }
        if (diff > 0.5f) {
          System.out.print("Error y/x " + y + "," + x);
          System.out.println(" ana-berg " + crapbuf[x]  + " vs " + imgbuf[x]);
          if (diff > maxerr) {
            maxerr = diff;
          }
          nerr++;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  public static void verify(grf img, grf msk) {
    int yres = img.yres();
    int xres = img.xres();
    zliberror.assert_(msk.yres() == yres);
    zliberror.assert_(msk.xres() == xres);

    System.out.println("verify res " + yres + "," + xres);
    double[][] u = new double[yres][xres];
    int[][] mask = new int[yres][xres];
    zliberror.assert_(u != null && mask != null);
    float[] imgbuf = img.allocrow();
    float[] maskbuf = msk.allocrow();
    for (int y = 0; y < yres; y++) {
      img.rdblk(0, y, xres - 1, y, imgbuf);
      for (int x = 0; x < xres; x++) {
        u[y][x] = imgbuf[x];
      }
    }
    boolean anyFixedPixels = false;
    for (int y = 0; y < yres; y++) {
      msk.rdblk(0, y, xres - 1, y, imgbuf);
      for (int x = 0; x < xres; x++) {
        if (imgbuf[x] > 4095.0f/2f) {
          anyFixedPixels = true;
        }
        mask[y][x] = ((imgbuf[x] > 4095.0f/2f) ? 1 : 0);
      }
    }
    zliberror.assert_(anyFixedPixels);

    LaplaceFill laplaceFill = new LaplaceFill(u, mask);
    u = laplaceFill.exec();
    zliberror.assert_(u != null);

    for (int y = 0; y < yres; y++) {
      img.rdblk(0, y, xres - 1, y, imgbuf);
      msk.rdblk(0, y, xres - 1, y, maskbuf);
      for (int x = 0; x < xres; x++) {
        float err = Math.abs(imgbuf[x] - (float) u[y][x]);
        if (err > 0.5f) {
          System.out.print("ERROR y/x " + y + "," + x);
          System.out.print(" wanted " + u[y][x] + ", got " +  imgbuf[x]);
          System.out.println(" mask = " + maskbuf[x]);
          if (err > maxerr) {
            maxerr = err;
          }
          nerr++;
          imgbuf[x] = 0.0f;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  /**
   * Array version of verify(grf, grf).
   */
  public static void verify(float[][] u, byte[][] mask) {
    int yres = u.length;
    int xres = u[0].length;
    zliberror.assert_(mask.length == yres);
    zliberror.assert_(mask[0].length == xres);

    System.out.println("verify res " + yres + "," + xres);
    double[][] v = new double[yres][xres];
    int[][] imask = new int[yres][xres];
    for (int y = 0; y < yres; y++) {
      for (int x = 0; x < xres; x++) {
        v[y][x] = u[y][x];
      }
    }
    boolean anyFixedPixels = false;
    for (int y = 0; y < yres; y++) {
      for (int x = 0; x < xres; x++) {
        if (mask[y][x] > 0) {
          anyFixedPixels = true;
        }
        imask[y][x] = (mask[y][x] > 0) ? 1 : 0;
      }
    }
    zliberror.assert_(anyFixedPixels);

    double[][] filled = new LaplaceFill(v, imask).exec();
    zliberror.assert_(filled != null);

    for (int y = 0; y < yres; y++) {
      for (int x = 0; x < xres; x++) {
        float err = Math.abs(u[y][x] - (float) filled[y][x]);
        if (err > 0.5f) {
          System.out.print("ERROR y/x " + y + "," + x);
          System.out.print(" wanted " + filled[y][x] + ", got " + u[y][x]);
          System.out.println(" mask = " + mask[y][x]);
          if (err > maxerr) {
            maxerr = err;
          }
          nerr++;
        }
      }
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
  }

  private static void stats(float[][] u) {
    int n = u.length;
    int m = u[0].length;
    float mini = Float.POSITIVE_INFINITY;
    float maxi = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < m; j++) {
        if (u[i][j] > maxi) {
          maxi = u[i][j];
        }
        if (u[i][j] < mini) {
          mini = u[i][j];
        }
      }
    }
    System.out.println("min, max = " + mini + ", " + maxi);
  }

  private static void stats(float[] u) {
    int n = u.length;
    float mini = Float.POSITIVE_INFINITY;
    float maxi = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < n; i++) {
      if (u[i] > maxi) {
        maxi = u[i];
      }
      if (u[i] < mini) {
        mini = u[i];
      }
    }
    System.out.println("min, max = " + mini + ", " + maxi);
  }

  private static void prrelax(int y, int x, float[][] u, float[][] b, float h2) {
    float avg = (u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1] - h2 * b[y][x]) / 4.0f;
    System.out.println("relax " + y + "/" + x + " " + u[y+1][x] + " " + u[y-1][x] + " " + u[y][x+1] + " " + u[y][x-1] +
                       ", src=" + (-h2) + "*" + b[y][x] + " --> " + avg);
    System.out.println("relax this " + y + "/" + x + " = " + u[y][x]);
  }

  // Prints the residual terms at one pixel.
  private static void prresidual(int y, int x, float[][] u, float[][] b, float h2i) {
    float avg = -h2i * (u[y + 1][x] + u[y - 1][x] + u[y][x + 1] + u[y][x - 1] - 4.0f * u[y][x] +
                b[y][x]);
    System.out.println("resid " + y + "/" + x + " " + (-h2i) + "* (" + u[y+1][x] + " " + u[y-1][x] + " " + u[y][x+1] + " " + u[y][x-1] + " " +
                       "-4*" + u[y][x] + " + src:" + b[y][x] + ") --> " + avg);
  }

  /**
   * Fills a masked rectangular patch of a sine surface and checks the
   * result against LaplaceFill.
   */
  static void test1() throws IOException {
    int xres = 40;
    int yres = 50;
    grf img = new grFloat("img", xres, yres, 0);
    grf msk = new grFloat("msk", xres, yres, 0);
    float idx = (float) (Math.PI / (float) yres);
    float idy = (float) (Math.PI / (float) xres);

    float[] imgbuf = img.allocrow();
    float[] mskbuf = img.allocrow();
    for (int y = 0; y < yres; y++) {
      for (int x = 0; x < xres; x++) {
        // Mask a rectangular patch ...
        if (y > 3 && y < yres / 2 && x > 10 && x < xres - 10) {
          imgbuf[x] = 0.0f;
          mskbuf[x] = 4095f;
        } else {
          imgbuf[x] = 10.0f * (float) (Math.sin(idy * x) * Math.sin(idx * y));
          mskbuf[x] = 0f;
        }
      }
      img.wrblk(0, y, xres - 1, y, imgbuf);
      msk.wrblk(0, y, xres - 1, y, mskbuf);
    }
    int nVCycles = 5;
    for (int i = 0; i < nVCycles; i++) {
      singleVCycle(img, msk);
    }

    verify(img, msk);

    grfUtil.saveppm(img, "_tmp_test1.ppm");
  }

  static void test2() {
    int xres = 40;
    int yres = 50;
    grf img = new grFloat("img", xres, yres, 0);
    grf msk = new grFloat("msk", xres, yres, 0);
    float idx = (float) (Math.PI / (float) yres);
    float idy = (float) (Math.PI / (float) xres);

    float[] imgbuf = img.allocrow();
    float[] mskbuf = img.allocrow();
    for (int i = 0; i < yres; i++) {
      for (int j = 0; j < xres; j++) {
        // Sparse random fixed pixels, everything else masked.
        if (((i + 2) % 10 == 0) && ((j + 2) % 10 == 0)) {
          imgbuf[j] = 10.0f * (float) (rnd.rndf());
          mskbuf[j] = 0f;
        } else {
          imgbuf[j] = 0.0f;
          mskbuf[j] = 4095f;
        }
      }
      img.wrblk(0, i, xres - 1, i, imgbuf);
      msk.wrblk(0, i, xres - 1, i, mskbuf);
    }

    int nVCycles = 1;
    for (int i = 0; i < nVCycles; i++) {
      singleVCycle(img, msk);
    }

    verify(img, msk);
  }

  public static void relaxPic(String inpicpath, String outpicpath, int nCycles) throws IOException {
    gr[] picGRs = grUtil.loadByExt(inpicpath);
    gr input = picGRs[0];
    int xres = input.xres();
    int yres = input.yres();
    grf img_ = new grFloat(input, -1);
    grf img = new grFloat("u", xres, yres, -1);
    grf msk = new grFloat("msk", img.xres(), img.yres(), -1);
    int y0 = 1;
    int y1 = img.yres()-1;
    float backgroundGrey = 0;
    float[] imgbuf = img.allocrow();
    float[] imgbuf2 = img_.allocrow();
    float[] maskbuf = msk.allocrow();
    img_.wrblk(0, 0, xres-1, 0, maskbuf);
    img_.wrblk(0, y1, xres-1, y1, maskbuf);
    for (int y = y0; y < y1; y++) {
      img_.rdblk(0, y, xres-1, y, imgbuf2);
      for (int x = 0; x < xres; x++) {
        if (imgbuf2[x] != backgroundGrey) {
          maskbuf[x] = 0f;
          imgbuf[x] = imgbuf2[x];
        } else {
          maskbuf[x] = 4095f;
          imgbuf[x] = 0f;
        }
      }
      maskbuf[xres-1] = 0f;
      maskbuf[0] = 0f;
      msk.wrblk(0, y, xres-1, y, maskbuf);
      img.wrblk(0, y, xres-1, y, imgbuf);
    }
    grfUtil.stats("u starting min/max", img, null);

    for (int i = 0; i < nCycles; i++) {
      singleVCycle(img, msk);
    }

    grfUtil.stats("u final min/max", img, null);

    grfUtil.copyscalein(img, input);
    grUtil.ppmsv(input,outpicpath);
  }

  public static void relaxPicMain(String[] argv) throws Exception {

    Args args = new Args(argv);
    args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:");
    String inpicpath = args.getRequiredString(0);
    String outpicpath = args.getRequiredString(1);
    int nCycles = args.getRequiredInteger(2);

    relaxPic(inpicpath, outpicpath, nCycles);
  }

  public static void main(String[] argv) {
    try {
      relaxPicMain(argv);
    } catch (Exception exn) {
      exn.printStackTrace();
      System.out.println(exn);
      System.exit(1);
    }
  }
}
