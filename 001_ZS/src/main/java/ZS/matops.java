/*
 * Matrix-style helpers over grids: a mean over all pixels, block processing that reads a grid in
 * fixed-size tiles, passes each tile to a callback and tiles the returned blocks into one float
 * matrix, and region fills that replace masked pixels channel by channel. The Laplace variants
 * copy each channel into a double matrix plus an int mask (1 where the mask is positive), run
 * LaplaceFill.exec, and write the returned rows into newly made channel grids. The multigrid
 * variants instead solve in place on copied channels or through a shared base grid.
 */
package ZS;

import GR.gr;
import GR.grFloat;
import GR.grf;
import GR.grfUtil;

import ZS.Grid.GridUtil;
import ZS.Grid.LaplaceFill;
import ZS.Grid.MultiGrid;
import ZS.Grid.PoissonMultigrid;

import zlib.zliberror;

/**
 * Matrix style operations on grids.
 */

public class matops {

  /**
   * Gates progress output only in the float blkproc; the other methods print unconditionally.
   */
  static final int verbose =1;

  public static float mean2(grf g)
    { double m = 0;
      final int yres = g.yres();
      final int xres = g.xres();
      float [] buf = g.allocrow();
      for ( int y=0; y<yres; y++ ) {
        g.rdblk(0,y,xres-1,y,buf);
        for ( int x=0; x<xres; x++ ) {
          m += buf[x];
        }
      }
      return (float)(m / (xres*yres));
    }

  /** Applies cb to each xdim*ydim block and tiles the returned blocks. */
  public static float[][] blkproc(gr g, int[] dim, blkprocCB cb)
      { zliberror.assert_(dim.length==2); //2d only
      final int xres = g.xres();
      final int yres = g.yres();
      final int xdim = dim[0];
      final int ydim = dim[1];
      final int dim2 = xdim*ydim;
      // Block counts round up, e.g. xres=10 and xdim=4 give nx=3, the last block starting at
      // column 8.
      int nx = xres/xdim; if ( xres%xdim != 0 ) nx++;
      int ny = yres/ydim; if ( yres%ydim != 0 ) ny++;

      /*
       *  The result is allocated once the first returned block
       *  determines its size.
       */
      float[][] blk = new float[ydim][xdim]; //temp block
      // rdblk fills this row-major, packed at the width of the region actually read, which is
      // narrower than xdim on boundary blocks.
      short[] sblk = new short[ydim*xdim];
      float[][] result = null;

      {
        System.out.print("blkproc yxres="+yres+","+xres);
        System.out.println(" yxblockdim="+ydim+","+xdim);
        System.out.println(" nyxblocks="+ny+","+nx);

        for ( int yb=0; yb<ny; yb++ ) {
          for ( int xb=0; xb<nx; xb++ ) {
            int yend = (yb+1)*ydim;
            int xend = (xb+1)*xdim;
            // The test is strict, so a block ending exactly at the grid edge also takes the
            // boundary path; there the clamp leaves xend unchanged and every cell is copied.
            if ( xend < xres  &&
                 yend < yres )
              //regular condition
              { g.rdblk(xb*xdim,yb*ydim,
                        xend-1,yend-1,sblk);
                int off = 0;
                for ( int iy=0; iy<ydim; iy++ )
                  for ( int ix=0; ix<xdim; ix++ ) (blk[iy])[ix] = sblk[off++];
              }
            else
              //boundary condition
              { for ( int i=0; i<dim2; i++ ) sblk[i] = 0; //clear
                if ( xend >= xres ) xend = xres;
                if ( yend >= yres ) yend = yres;
                g.rdblk(xb*xdim,yb*ydim,
                        xend-1,yend-1,sblk);
                int off = 0;
                for ( int iy=0; iy<ydim; iy++ )
                  for ( int ix=0; ix<xdim; ix++ ) (blk[iy])[ix] = (iy<yend-yb*ydim && ix<xend-xb*xdim) ? sblk[off++] : 0;
              }

            //alloc and copy result
            float[][] rblk = cb.cb(blk);
            // The callback may return a block of a different size; the result is block count times
            // returned size, e.g. 3x3 tiles each reduced to 1x1 give a 3x3 result.
            int rblky = rblk.length;
            int rblkx = rblk[0].length;
            int ryres = ny*rblky;
            int rxres = nx*rblkx;

            System.out.println("result block = "+rblk+", 0,0="+rblk[0][0]);
            System.out.println("result block size: "+rblky+","+rblkx);
            System.out.println("result total size: "+ryres+","+rxres);

            // Sized from the first returned block only, so every later block must have the same
            // dimensions.
            if ( result==null ) result = new float[ryres][rxres];

            for ( int iy=0; iy<rblky; iy++ )
              for ( int ix=0; ix<rblkx; ix++ )
                {
                  // Returned block (yb,xb) lands at row yb*rblky, column xb*rblkx of the result.
                  int ysub = yb*rblky+iy;
                  int xsub = xb*rblkx+ix;
                  System.out.print("result["+ysub+","+xsub+"]");
                  System.out.println(" <- rblk["+iy+","+ix+"]");
                  result[ysub][xsub] = rblk[iy][ix];
                }
          }
        }
      }

      return result;
    }


  /** Applies cb to each xdim*ydim block and tiles the returned blocks;
      boundary blocks are padded by repeating the last row and column. */
  public static float[][] blkproc(grf g, int[] dim, blkprocCB cb)
      { zliberror.assert_(dim.length==2); //2d only
      // blk is the same array on every callback and is overwritten for the next block.
      final int xres = g.xres();
      final int yres = g.yres();
      final int xdim = dim[0];
      final int ydim = dim[1];
      final int dim2 = xdim*ydim;
      int nx = xres/xdim; if ( xres%xdim != 0 ) nx++;
      int ny = yres/ydim; if ( yres%ydim != 0 ) ny++;

      /*
       *  The result is allocated once the first returned block
       *  determines its size.
       */
      float[][] blk = new float[ydim][xdim]; //temp block
      float[] sblk = new float[ydim*xdim];
      float[][] result = null;

      if (verbose>0) {
        System.out.print("blkproc yxres="+yres+","+xres);
        System.out.println(" yxblockdim="+ydim+","+xdim);
        System.out.println(" nyxblocks="+ny+","+nx);
      }

      for ( int yb=0; yb<ny; yb++ ) {
        for ( int xb=0; xb<nx; xb++ ) {
          int yend = (yb+1)*ydim;
          int xend = (xb+1)*xdim;
          if ( xend < xres  &&
               yend < yres )
            //regular condition
            { g.rdblk(xb*xdim,yb*ydim,
                      xend-1,yend-1,sblk);
              int off = 0;
              for ( int iy=0; iy<ydim; iy++ )
                for ( int ix=0; ix<xdim; ix++ ) (blk[iy])[ix] = sblk[off++];
            }
          else
            //boundary condition
            { for ( int i=0; i<dim2; i++ ) sblk[i] = 0; //clear
              // xend and yend keep the unclamped block ends; the clamped copies give the valid
              // extent.
              int xend1 = xend;
              int yend1 = yend;

              if ( xend1 >= xres ) {
                xend1 = xres; //grid end
              }

              if ( yend1 >= yres ) {
                yend1 = yres;
              }

              // Number of valid columns and rows; with xres=10, xdim=4, xb=2: xend=12, xend1=10,
              // so xdim1=2.
              final int xdim1 = xdim-(xend-xend1);
              final int ydim1 = ydim-(yend-yend1);

              int off = 0;

              g.rdblk(xb*xdim,yb*ydim,
                      xend1-1,yend1-1,sblk);

              zliberror.assert_(xend    == xb*xdim+xdim);
              zliberror.assert_(xb*xdim+ xdim1 == xend1);
              zliberror.assert_(yb*ydim + ydim1 == yend1);

              // Copies the valid cells, then repeats the last valid column to the right edge of
              // the block.
              for ( int iy=0; iy<ydim1; iy++ ) {
                for ( int ix=0; ix<xdim1; ix++ ) (blk[iy])[ix] = sblk[off++];
                for ( int ix=     xdim1; ix<xdim; ix++ ) (blk[iy])[ix] = (blk[iy])[xdim1-1];}

              // Rows past the grid copy the last valid row, already padded, so the corner area
              // takes the last valid pixel.
              for ( int iy=ydim1;
                    iy<ydim;
                    iy++ ) for ( int ix=0; ix<xdim; ix++ ) (blk[iy])[ix] = (blk[ydim1-1])[ix];
            }

          //alloc and copy result
          float[][] rblk = cb.cb(blk);
          int rblky = rblk.length;
          int rblkx = rblk[0].length;
          int ryres = ny*rblky;
          int rxres = nx*rblkx;

          if ( result==null ) result = new float[ryres][rxres];

          for ( int iy=0; iy<rblky; iy++ )
            for ( int ix=0; ix<rblkx; ix++ )
              {
                int ysub = yb*rblky+iy;
                int xsub = xb*rblkx+ix;
                (result[ysub])[xsub] = (rblk[iy])[ix];
              }
        }
      }

      return result;
    }

  @java.lang.SuppressWarnings("unchecked")
  public static gr[]
  _roifill_matrix(gr[] img, gr mask)
      { final int yres = img[0].yres();
      final int xres = img[0].xres();
      zliberror.assert_(mask.yres()==yres);
      zliberror.assert_(mask.xres()==xres);

      final gr[] nimg = img[0].make("roifill",xres,yres,4);

      double[][] image = new double[yres][xres];
      int[][] imask = new int[yres][xres];
      zliberror.assert_( image!=null &&
                         imask!=null);

      // One row buffer serves image rows, mask rows and output rows; it is sized by img[0],
      // matching the asserted mask width.
      short[] buf = img[0].allocrow();

      for ( int ic=0; ic<img.length; ic++ ) {
        System.out.println("roifill pass "+ic);

        final gr img1 = img[ic];
        if ( img1!=null ) {
          for ( int y=0; y<yres; y++ ) {
            img1.rdblk(0,y,xres-1,y,buf);
            for ( int x=0; x<xres; x++ ) image[y][x] = buf[x];
          }

          boolean found = false;
          for ( int y=0; y<yres; y++ ) {
            mask.rdblk(0,y,xres-1,y,buf);
            for ( int x=0; x<xres; x++ ) {
              if ( buf[x]>0 ) found = true;
              // Any positive mask value marks a pixel as 1; zero or negative marks 0.
              if ( buf[x]>0 ) imask[y][x]=1; else imask[y][x]=0;
            }
          }

          LaplaceFill lpf = new LaplaceFill(image,imask);
          double[][] lap = lpf.exec();
          zliberror.assert_(lap!=null);

          for ( int y=0; y<yres; y++ ) {
            // The cast to short drops the fraction of each filled value.
            for ( int x=0; x<xres; x++ ) buf[x] = (short)lap[y][x];
            nimg[ic].wrblk(0,y,xres-1,y,buf);
          }

          lap = null;
        }
        else {
          // A null input channel leaves a null output channel.
          nimg[ic] = null;
        }
      }

      return nimg;
    }

  /** Fills the masked region of the first 3 channels with a multigrid solve. */
  public static grf[]
  roifill(grf[] img, grf mask)
      { grf[] nimg = grFloat.makechannels("roifill",img[0].xres(),img[0].yres(),img.length);
      grfUtil.copy(img,nimg);

      // The mask is cleaned up once, before the loop, and the same mask serves all three channels.
      PoissonMultigrid.cleanupMask(mask);

      //ignore nimg[channel_alpha]
      for ( int ic=0; ic<3; ic++ ) {
        long t1 = System.currentTimeMillis();
        PoissonMultigrid.singleVCycle(nimg[ic],mask);
        long t2 = System.currentTimeMillis();
        System.out.println("...roifill/mg: "+(t2-t1)+" msecs.");
      }

      return nimg;
    }

  @java.lang.SuppressWarnings("unchecked")
  public static grf[]
  _roifill(grf[] img, grf mask)
      { final grf[] nimg = img[0].make("roifill",img[0].xres(),img[0].yres(),4);
      //ignore nimg[channel_alpha]
      MultiGrid.initialize();
      // initialize must precede getBaseGrid; the one base grid is reloaded by setImage for each
      // channel, solved by the V-cycle, and read back into a new grf that replaces that nimg slot,
      // while nimg[3] stays as make returned it.
      MultiGrid mg = MultiGrid.getBaseGrid();
      for ( int ic=0; ic<3; ic++ ) {
        long t1 = System.currentTimeMillis();
        GridUtil.setImage(mg,img[ic],mask);
        MultiGrid.singleVCycleStrategy(0);
        nimg[ic] = GridUtil.getImageGRF(mg,img[0].xres(),img[0].yres());
        long t2 = System.currentTimeMillis();
        System.out.println("...roifill/mg: "+(t2-t1)+" msecs.");
      }
      return nimg;
    }

  /** Laplace fill. */
  @java.lang.SuppressWarnings("unchecked")
  public static grf[]
  _roifill_matrix(grf[] img, grf mask)
      { final int yres = img[0].yres();
      final int xres = img[0].xres();
      zliberror.assert_(mask.yres()==yres);
      zliberror.assert_(mask.xres()==xres);

      final grf[] nimg = img[0].make("roifill",xres,yres,4);

      double[][] image = new double[yres][xres];
      int[][] imask = new int[yres][xres];
      zliberror.assert_( image!=null &&
                         imask!=null);

      float[] buf = img[0].allocrow();

      for ( int ic=0; ic<img.length; ic++ ) {
        System.out.println("roifill pass "+ic);

        final grf img1 = img[ic];
        if ( img1!=null ) {
          for ( int y=0; y<yres; y++ ) {
            img1.rdblk(0,y,xres-1,y,buf);
            for ( int x=0; x<xres; x++ ) image[y][x] = buf[x];
          }

          boolean found = false;
          for ( int y=0; y<yres; y++ ) {
            mask.rdblk(0,y,xres-1,y,buf);
            for ( int x=0; x<xres; x++ ) {
              if ( buf[x]>0 ) found = true;
              if ( buf[x]>0 ) imask[y][x]=1; else imask[y][x]=0;
            }
          }
          // Stops when the mask is empty, since the Laplace fill then has nothing to fill.
          zliberror.assert_(found);

          LaplaceFill lpf = new LaplaceFill(image,imask);
          double[][] lap = lpf.exec();
          zliberror.assert_(lap!=null);

          for ( int y=0; y<yres; y++ ) {
            // Filled values are narrowed from double to float for wrblk.
            for ( int x=0; x<xres; x++ ) buf[x] = (float)lap[y][x];
            nimg[ic].wrblk(0,y,xres-1,y,buf);
          }

          lap = null;
        }
        else {
          nimg[ic] = null;
        }
      }

      return nimg;
    }

  @java.lang.SuppressWarnings("unchecked")
  public static grf[]
  roifill_matrix(float[][][] img, grf mask)
      { zliberror.assert_(img.length==3);
      //image: 3 channels
      //note [c][y][x]
      final int yres = img[0].length;
      final int xres = img[0][0].length;
      zliberror.assert_(mask.yres()==yres);
      zliberror.assert_(mask.xres()==xres);

      final grf[] nimg = grFloat.makechannels("roifill",xres,yres,3);
      double[][] image = new double[yres][xres];
      int[][] imask = new int[yres][xres];
      zliberror.assert_( image!=null &&
                         imask!=null);

      // Sized from the mask row, whose width is asserted equal to the image width.
      float[] buf = mask.allocrow();

      for ( int ic=0; ic<img.length; ic++ ) {
        System.out.println("roifill pass "+ic);

        for ( int y=0; y<yres; y++ ) {
          for ( int x=0; x<xres; x++ ) {
            image[y][x] = img[ic][y][x];
          }
        }

        boolean found = false;
        for ( int y=0; y<yres; y++ ) {
          // The mask is reread and rebuilt on every channel pass, although it is the same for all
          // three.
          mask.rdblk(0,y,xres-1,y,buf);
          for ( int x=0; x<xres; x++ ) {
            if ( buf[x]>0 ) found = true;
            if ( buf[x]>0 ) imask[y][x]=1; else imask[y][x]=0;
          }
        }
        zliberror.assert_(found);

        LaplaceFill lpf = new LaplaceFill(image,imask);
        double[][] lap = lpf.exec();
        zliberror.assert_(lap!=null);

        for ( int y=0; y<yres; y++ ) {
          for ( int x=0; x<xres; x++ ) buf[x] = (float)lap[y][x];
          nimg[ic].wrblk(0,y,xres-1,y,buf);
        }

        lap = null;
      }

      return nimg;
    }

  /** call back for blkproc. */
  public interface blkprocCB
    {
      /**
       * Receives a ydim by xdim block and must return a non-empty rectangular array, since blkproc
       * reads rblk[0].length for the width.
       */
      float[][] cb(float[][] blk);
    }
}
