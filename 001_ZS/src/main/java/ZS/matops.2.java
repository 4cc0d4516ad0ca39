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

public class matops {

    static final int verbose=1;

    public static float mean2(grf A) {
        double dsum = 0;
        int yres_ = A.yres();
        int xres_ = A.xres();

        float[] row = A.allocrow();
        for (int y = 0; y < yres_; y++) {
            A.rdblk(0, y, xres_ - 1, y, row);
            for (int x = 0; x < xres_; x++)
                dsum += row[x];
        }
        return (float)(dsum/(xres_*yres_));
    }

    public static float[][] blkproc(gr I, int[] blockdim, blkprocCB cb) {

        zliberror.assert_(blockdim.length == 2);
        int xres_ = I.xres();
        int yres_ = I.yres();
        int blkw = blockdim[0];
        int blkh = blockdim[1];
        int blksize = blkw * blkh;
        int nxblks = (xres_ / blkw) + (xres_ % blkw != 0?1:0);
        int nyblks = (yres_ / blkh) + (yres_ % blkh != 0?1:0);
        float[][] Ablk = new float[blkh][blkw];
        short buf[] = new short[blkh*blkw];

        float[][] B = null;

        System.out.print("blkproc yxres=" + yres_ + "," + xres_);
        System.out.println(" yxblockdim=" + blkh + "," + blkw);
        System.out.println(" nyxblocks=" + nyblks + "," + nxblks);
        for (int yblk = 0; yblk < nyblks; yblk++) {
            for (int xblk = 0; xblk < nxblks; xblk++) {
                int x0 = xblk * blkw;
                int y0 = yblk * blkh;
                int x1 = x0 + blkw;
                int y1 = y0 + blkh;

                if ((x1 < xres_) && (y1 < yres_)) {
                    I.rdblk(x0, y0, x1 - 1, y1 - 1, buf);
                    for (int y = 0, k = 0; y < blkh; y++)
                        for (int x = 0; x < blkw; x++)
                            Ablk[y][x] = buf[k++];
                } else { // handle boundary
                    int newx1, newy1;
                    for (int i = 0; i < blksize; i++) buf[i] = 0;
                    newx1 = x1;
                    newy1 = y1;
                    if (newx1 >= xres_) {
                        newx1 = xres_;
                    }
                    if (newy1 >= yres_) {
                        newy1 = yres_;
                    }
                    I.rdblk(x0, y0, newx1 - 1, newy1 - 1, buf);
                    for (int y = 0, k = 0; y < blkh; y++)
                        for (int x = 0; x < blkw; x++)
                            Ablk[y][x] = buf[k++];
                }

                float[][] rblk = cb.cb(Ablk);

                int brows = rblk.length;
                int bcols = rblk[0].length;
                int yres2 = nyblks * brows;
                int xres2 = nxblks * bcols;
                System.out.println("result block = " + rblk +
                        ", 0,0=" + rblk[0][0]);
                System.out.println("result block size: " + brows + "," +
                        bcols);
                System.out.println("result total size: " + yres2 + "," +
                        xres2);
                if (B == null) {
                    B = new float[yres2][xres2];
                }
                for (int y = 0; y < brows; y++) {
                    for (int x = 0; x < bcols; x++) {
                        int xb = (xblk * bcols) + x;
                        int yb = (yblk * brows) + y;
                        System.out.print("result[" + yb + "," + xb + "]");
                        System.out.println(" <- rblk[" + y + "," + x + "]");
                        B[yb][xb] = rblk[y][x];
                    }
                }
            }
        }
        return B;
    }

    public static float[][] blkproc(grf I, int[] blockdim, blkprocCB cb) {

        zliberror.assert_(blockdim.length == 2);
        int xres_ = I.xres();
        int yres_ = I.yres();
        int blkw = blockdim[0];
        int blkh = blockdim[1];
        int blksize = blkw * blkh;
        int nxblks = (xres_ / blkw) + (xres_ % blkw != 0?1:0);
        int nyblks = (yres_ / blkh) + (yres_ % blkh != 0?1:0);
        float[][] Ablk = new float[blkh][blkw];
        float buf[] = new float[blkh*blkw];

        float[][] B = null;

        if(verbose>0) {
             System.out.print("blkproc yxres=" + yres_ + "," + xres_);
             System.out.println(" yxblockdim=" + blkh + "," + blkw);
             System.out.println(" nyxblocks=" + nyblks + "," + nxblks);
        }

        for (int yblk = 0; yblk < nyblks; yblk++) {
            for (int xblk = 0; xblk < nxblks; xblk++) {
                 int y1 = (yblk + 1) * blkh;
                 int x1 = (xblk + 1) * blkw;

                if ((x1 < xres_) && (y1 < yres_)) {
                    I.rdblk(xblk*blkw, yblk*blkh, x1-1,y1-1, buf);
                    for (int y = 0, k = 0; y < blkh; y++)
                        for (int x = 0; x < blkw; x++)
                            Ablk[y][x] = buf[k++];
                } else { // handle boundary
                    for (int i = 0; i < blksize; i++) buf[i] = 0;
                    int newx1 = x1;
                    int newy1 = y1;
                    if (newx1 >= xres_) {
                        newx1 = xres_;
                    }
                    if (newy1 >= yres_) {
                        newy1 = yres_;
                    }
                    int xoffs = blkw - (x1 - newx1); //block width still inside the image
                    int yoffs = blkh - (y1 - newy1); //block height still inside the image
                    int k=0;
                    I.rdblk(xblk*blkw, yblk*blkh, newx1 - 1, newy1 - 1, buf);
                    zliberror.assert_(x1==xblk*blkw+blkw);
                    zliberror.assert_(xblk*blkw+xoffs==newx1);
                    zliberror.assert_(yblk*blkh+yoffs==newy1);
                    for (int y = 0; y < yoffs; y++) {
                        for (int x = 0; x < xoffs; x++) {
                            Ablk[y][x] = buf[k++];
                        }
                        //dup last elt to fill block
                        for(int x=xoffs;x<blkw; x++) {
                            Ablk[y][x]=Ablk[y][xoffs-1];
                        }
                    }
                    //fill out rest of block by duplicating last row
                    for(int y= yoffs; y<blkh;y++)  {
                        for(int x=0;x<blkw;x++) {
                            Ablk[y][x]=Ablk[yoffs-1][x];
                        }
                    }
                }

                float[][] rblk = cb.cb(Ablk);

                int brows = rblk.length;
                int bcols = rblk[0].length;
                int yres2 = nyblks * brows;
                int xres2 = nxblks * bcols;
                if(verbose>1) {
                    System.out.println("result block = " + rblk +
                        ", 0,0=" + rblk[0][0]);
                    System.out.println("result block size: " + brows + "," +
                        bcols);
                    System.out.println("result total size: " + yres2 + "," +
                        xres2);
                }
                if (B == null) {
                    B = new float[yres2][xres2];
                }
                for (int y = 0; y < brows; y++) {
                    for (int x = 0; x < bcols; x++) {
                        int xb = (xblk * bcols) + x;
                        int yb = (yblk * brows) + y;
                        if(verbose>1) {
                            System.out.print("result[" + yb + "," + xb + "]");
                            System.out.println(" <- rblk[" + y + "," + x + "]");
                        }                 
                        B[yb][xb] = rblk[y][x];
                    }
                }                
            }
        }
        return B;
    }
    
    public static gr[] _roifill_matrix(gr[] channels, gr roi) {
        int yres = channels[0].yres();
        int xres = channels[0].xres();
        double[][] mat =  null;
        int[][] binmask = null;
        int x, y;
        zliberror.assert_(roi.yres() == yres);
        zliberror.assert_(roi.xres() == xres);

        // use the first gr for the result
        gr[] output = channels[0].make("roifill", xres, yres,
                                       4);
        
        mat = new double[yres][xres];
        binmask = new int[yres][xres];
        zliberror.assert_(mat != null && binmask != null);
        short[] row = (short[])channels[0].allocrow();
        // fill each channel separately
        for (int ich = 0; ich < channels.length; ich++) {
            System.out.println("roifill pass " +ich);
            gr g = channels[ich];
            if (g == null) {
                output[ich] = null;
                continue;
            }
            // read the input image
            for (y = 0; y < yres; y++) {
                g.rdblk(0,y,xres-1,y,row);
                for (x = 0; x < xres; x++)
                    mat[y][x] = row[x];
            }
            // fill the binmask
            boolean saw_hole = false;
            for (y = 0; y < yres; y++) {
                roi.rdblk(0,y,xres-1,y,row);
                for (x = 0; x < xres; x++) {
                    if(row[x]>0) { saw_hole=true; }
                    
                    if (row[x] > 0) {
                        binmask[y][x] = 1;
                    } else {
                        binmask[y][x] = 0;
                    }
                    
                }
            }
            // perform the laplace fill
            double[][] A = new LaplaceFill(mat, binmask).exec();
            zliberror.assert_(A != null);
            // write out the result

            for (y = 0; y < yres; y++) {
                for (x = 0; x < xres; x++)
                    row[x] = (short)A[y][x];
                output[ich].wrblk(0,y,xres-1,y,row);
            }
            // free
            A=null;
        }
        return output;
    }

    public static grf[] roifill(grf[] channels, grf roi) {
        grf[] grfOut = grFloat.makechannels("roifill",
                                        channels[0].xres(),channels[0].yres(),
                                        channels.length);
        grfUtil.copy(channels,grfOut);
        PoissonMultigrid.cleanupMask(roi);
        for (int i =0; i<3; i++) {
            long t0=System.currentTimeMillis();
            PoissonMultigrid.singleVCycle(grfOut[i],roi);
            long t1=System.currentTimeMillis();
            System.out.println("...roifill/mg: "+(t1-t0)+" msecs.");            
        }
        return grfOut;
    }
    
    public static grf[] _roifill(grf[] channels, grf roi) {
        grf[] grfOut = null;
        grfOut = channels[0].make("roifill",channels[0].xres(),channels[0].yres(),
                                       4);
        MultiGrid.initialize();
        MultiGrid mgbase = MultiGrid.getBaseGrid();
        for (int ich = 0; ich < 3; ich++) {
            long t0=System.currentTimeMillis();
            GridUtil.setImage(mgbase,channels[ich],roi);
            MultiGrid.singleVCycleStrategy(0);
            grfOut[ich] = GridUtil.getImageGRF(mgbase,
                                                 channels[0].xres(),
                                                 channels[0].yres());
            long t1=System.currentTimeMillis();
            System.out.println("...roifill/mg: "+(t1-t0)+" msecs.");
        }
        return grfOut;
    }
    
    
    public static grf[] _roifill_matrix (grf[] channels, grf roi) {
        int yres = channels[0].yres();
        int xres = channels[0].xres();
        double[][] mat =  null;
        int[][] binmask = null;
        int x, y;
        zliberror.assert_(roi.yres() == yres);
        zliberror.assert_(roi.xres() == xres);

        // use the first gr for the result
        grf[] output = channels[0].make("roifill", xres, yres,
                                       4);
        
        mat = new double[yres][xres];
        binmask = new int[yres][xres];
        zliberror.assert_(mat != null && binmask != null);
        float[] row = (float[])channels[0].allocrow();
        // fill each channel separately
        for (int ich = 0; ich < channels.length; ich++) {
            System.out.println("roifill pass " +ich);
            grf g = channels[ich];
            if (g == null) {
                output[ich] = null;
                continue;
            }
            // read the input image
            for (y = 0; y < yres; y++) {
                g.rdblk(0,y,xres-1,y,row);
                for (x = 0; x < xres; x++)
                    mat[y][x] = row[x];
            }
            // fill the binmask
            boolean saw_hole = false;
            for (y = 0; y < yres; y++) {
                roi.rdblk(0,y,xres-1,y,row);
                for (x = 0; x < xres; x++) {
                    if(row[x]>0.0f) { saw_hole=true; }
                    
                    if (row[x] > 0.0f) {
                        binmask[y][x] = 1;
                    } else {
                        binmask[y][x] = 0;
                    }
                    
                }
            }
            zliberror.assert_(saw_hole);
            // perform the laplace fill
            double[][] A = new LaplaceFill(mat, binmask).exec();
            zliberror.assert_(A != null);
            // write out the result

            for (y = 0; y < yres; y++) {
                for (x = 0; x < xres; x++)
                    row[x] =(float) A[y][x];
                output[ich].wrblk(0,y,xres-1,y,row);
            }
            // free
            A=null;
        }
        return output;
    }


    public static grf[] roifill_matrix(float[][][] channels, grf roi) {
        zliberror.assert_(channels.length == 3);
        int yres = channels[0].length;
        int xres = channels[0][0].length;
        double[][] mat =  null;
        int[][] binmask = null;
        int x, y;
        zliberror.assert_(roi.yres() == yres);
        zliberror.assert_(roi.xres() == xres);

        grf[] output = grFloat.makechannels("roifill", xres, yres,
                                        3);
        
        mat = new double[yres][xres];
        binmask = new int[yres][xres];
        zliberror.assert_(mat != null && binmask != null);
        float[] row = (float[])roi.allocrow();
        // fill each channel separately
        for (int ich = 0; ich < channels.length; ich++) {
            System.out.println("roifill pass " +ich);
            float[][] g = channels[ich];
            // read the input image
            for (y = 0; y < yres; y++) {
                for (x = 0; x < xres; x++)
                    mat[y][x] = g[y][x];
            }
            // fill the binmask
            boolean saw_hole = false;
            for (y = 0; y < yres; y++) {
                roi.rdblk(0,y,xres-1,y,row);
                for (x = 0; x < xres; x++) {
                    if(row[x]>0.0f) { saw_hole=true; }
                    
                    if (row[x] > 0.0f) {
                        binmask[y][x] = 1;
                    } else {
                        binmask[y][x] = 0;
                    }
                    
                }
            }
            zliberror.assert_(saw_hole);
            // perform the laplace fill
            double[][] A = new LaplaceFill(mat, binmask).exec();
            zliberror.assert_(A != null);
            // write out the result

            for (y = 0; y < yres; y++) {
                for (x = 0; x < xres; x++)
                    row[x] =(float) A[y][x];
                output[ich].wrblk(0,y,xres-1,y,row);
            }
            // free
            A=null;
        }
        return output;
    }
}
