package GR;

import VelvaNix.shm;

import zlib.zliberror;

/** operations for filtering groovy grayscale images */
public class grFilter {
    static final int verbose = 0;

    /** make a xsize by ysize box kernel */
    public static float[][] boxKernel(int xsize, int ysize) {
        // Each tap is 1/n, so the taps sum to 1. For example, a 5x5 box gives 0.04 per tap. If
        // either size is 0 the loops never run and k is empty.
        int n = xsize * ysize;
        float[][] k = new float[ysize][xsize];
        for (int r = 0; r < ysize; r++) {
            for (int c = 0; c < xsize; c++) {
                k[r][c] = 1.0f/n;
            }
        }
        return k;
    }

    /**
     * This is the outer product of [0.05, 0.25, 0.4, 0.25, 0.05] with itself, e.g. 0.25*0.4 = 0.1
     * and 0.4*0.4 = 0.16. The taps sum to 1.
     */
    public static float[][] smooth5 = {
        {0.0025f, 0.0125f, 0.0200f, 0.0125f, 0.0025f},
        {0.0125f, 0.0625f, 0.1f,    0.0625f, 0.0125f},
        {0.02f,   0.1f,    0.16f,   0.1f,    0.02f},
        {0.0125f, 0.0625f, 0.1f,    0.0625f, 0.0125f},
        {0.0025f, 0.0125f, 0.02f,   0.0125f, 0.0025f},
    };

    public static float[][] smooth5Kernel() {
        // This returns the shared array itself, so writing into it changes the kernel for every
        // later caller.
        return smooth5;
    }

    /**
     * These are the binomial weights [1,4,6,4,1]/16, and they sum to 1.
     */
    private static final float[] smooth5bsep = { 1/16.0f, 1/4.0f, 3/8.0f, 1/4.0f, 1/16.0f, };
    
    /** return the separable 5-tap binomial kernel; applied along rows and
	then along columns it gives the same result as smooth5bKernel(). */
    public static final float[] smooth5bSepKernel() {
        // This returns the shared array itself, so writing into it changes the kernel for every
        // later caller.
        return smooth5bsep;
    }

    /** outer product of smooth5bsep with itself, i.e. 1/256 times
	[1,4,6,4,1]
	[4,16,24,16,4]
	[6,24,36,24,6]
	[4,16,24,16,4]
	[1,4,6,4,1] */
    public static float[][] smooth5bKernel() {
        float[][] k = new float[5][5];
        zliberror.assert_(smooth5bsep.length == 5);

        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                k[r][c] = smooth5bsep[r]* smooth5bsep[c];
            }
        }
        return k;
    }

    /** make a separable gauss kernel. width must be an odd number (eg 3,5,7,..). amount of smoothing will depend on width */
    public static float[] gaussSepKernel(int width) {
        // Only odd widths are allowed, so the kernel has a center tap.
        zliberror.assert_((width & 1) == 1);
        // the end taps get weight f before normalizing: xmax = sqrt(-ln(f))
        final double xmax = Math.sqrt(-Math.log(0.1));
        int widtho2 = width/2;
        float[] k = new float[width];
        int x1;
        float sum = 0;
        for (int i = 0; i < width; i++) {
            x1 = i - widtho2;
            // frac runs from -1 at the first tap to +1 at the last. For width 5, exp(-x*x) gives
            // 0.1, 0.562, 1, 0.562, 0.1 with sum 2.324, which normalizes to about 0.043, 0.242,
            // 0.430, 0.242, 0.043.
            float frac = ((float) x1) / ((float) widtho2);
            double x = frac * xmax;
            k[i] = (float) Math.exp(-(x*x));
            sum += k[i];
        }
        // Dividing by the sum makes the taps add up to 1, so flat areas keep their value.
        for (int i = 0; i < width; i++) {
            k[i] /= sum;
        }
        return k;
    }

    /**  make a 2d gauss kernel as the product of two separable kernels, normalized to sum 1.  */
    public static float[][] gaussSepKernel(int xwidth, int ywidth) {
        float[] gx = gaussSepKernel(xwidth);
        float[] gy = gaussSepKernel(ywidth);
        float[][] g = new float[ywidth][xwidth];
        // gx and gy each sum to 1, so the products sum to about 1. Dividing by the computed sum
        // removes the float rounding.
        float sum = 0;
        for (int r = 0; r < ywidth; r++) {
            for (int c = 0; c < xwidth; c++) {
                float v = gy[r] * gx[c];
                sum += v;
                g[r][c] = v;
            }
        }
        for (int r = 0; r < ywidth; r++) {
            for (int c = 0; c < xwidth; c++) {
                float v = gy[r] * gx[c];
                g[r][c] /= sum;
            }
        }

        return g;
    }

    /**  convolve a 3x3 symmetric kernel with gr.
	 first arg is image to be convolved.
	 second arg is kernel. format is:
	 [ k0, k3, k6 ]
	 [ k1, k4, k7 ] 
	 [ k2, k5, k8 ]

	 @param clamp returns values clamped to the range 0..4095.
	 */
    public static void filter3x3(gr g, float[] kernel, boolean clamp) {
        // The image is filtered in place. Three row buffers hold the original rows y-1, y and y+1.
        // Row y is written only after row y+1 has been read, so no row is read after it was
        // overwritten.
        int xres = g.xres();
        short[] line0 = g.allocrow();
        short[] line1 = g.allocrow();
        short[] line2 = g.allocrow();
        short[] oline = g.allocrow();

        short[] l0 = line0;
        short[] l1 = line1;
        short[] l2 = line2;
        g.rdblk(0, 0, xres-1, 0, l0);
        // Row 0 is loaded twice, so the row above the top edge repeats row 0.
        g.rdblk(0, 0, xres-1, 0, l1);
        for (int y = 0; y < g.yres(); y++) {
            int ry = y + 1;
            // Below the last row, the last row is repeated.
            if (ry >= g.yres()) {
                ry = g.yres() - 1;
            }
            g.rdblk(0, ry, xres-1, ry, l2);

            for (int x = 0; x < xres; x++) {
                float[] f = kernel;

                // col 0
                float sum = 0;
                int ix = x - 1;
                // The left edge repeats column 0, and the right edge below repeats the last
                // column.
                if (x == 0) {
                    ix = 0;
                }
                // The kernel is stored column by column: f[0..2] is the left column, top to
                // bottom.
                sum += f[0] * l0[ix];
                sum += f[1] * l1[ix];
                sum += f[2] * l2[ix];

                // col 1
                ix = x;
                sum += f[3] * l0[ix];
                sum += f[4] * l1[ix];
                sum += f[5] * l2[ix];

                // col 2.
                ix++;
                if (ix == xres) {
                    ix--;
                }
                sum += f[6] * l0[ix];
                sum += f[7] * l1[ix];
                sum += f[8] * l2[ix];

                // The clamp range here is fixed at 0..4095, whereas the general filter uses
                // gr.DTMAX.
                if (clamp) {
                    if (sum < 0) {
                        sum = 0;
                    } else if (sum > 4095.0f) {
                        sum = 4095.0f;
                    }
                }
                // The cast truncates toward zero, e.g. 12.9 becomes 12.
                oline[x] = (short) sum;
            }
            g.wrblk(0, y, xres-1, y, oline);

            // re-point scanlines.
            short[] lt = l0;
            // This rotates the buffers so the oldest one is reused for the next row below, and no
            // row data is copied.
            l0 = l1;
            l1 = l2;
            l2 = lt;
        }
    }

    /** @param Ksizex @param Ksizey size of the kernel. width and height can be different.  used to convolve a gauss or boxfilter */
    public static void filter(gr g, float[] kernel, int Ksizex, int Ksizey, boolean clamp) {
        // The kernel is read row by row: kernel[y*Ksizex + x] goes to k2[y][x]. For example, with
        // Ksizex 3, kernel[7] lands in k2[2][1]. The kernel must hold at least Ksizex*Ksizey
        // values.
        float[][] k2 = new float[Ksizey][Ksizex];
        int koff = 0;
        for (int y = 0; y < Ksizey; y++) {
            for (int x = 0; x < Ksizex; x++) {
                k2[y][x] = kernel[koff++];
            }
        }
        filter(g, k2, clamp);
    }

    /** convolution with numcomponent grayscales.
	 input image to filter
	 @param kernel  [0][0] is upper left corner of the normalized convolution kernel
	 @param clamp returns values clamped to positive range. */
    public static void filter(gr[] g, float[][] kernel, boolean clamp) {
        // Each channel is filtered in place, independently of the others.
        for (int ic = 0; ic < g.length; ic++) {
            filter(g[ic], kernel, clamp);
        }
    }

    /** convolution with a groovy gray grayscale.
	 input image to filter
	 @param kernel  [0][0] is upper left corner of the normalized convolution kernel
	 @param clamp returns values clamped to positive range. */
    public static void filter(gr g, float[][] kernel, boolean clamp) {
        final int Ksizey = kernel.length;
        // Every kernel row is taken to be as long as row 0.
        final int Ksizex = kernel[0].length;
        zliberror.assert_((Ksizex & 1) == 1);
        zliberror.assert_((Ksizey & 1) == 1);

        final int yres = g.yres();
        final int xres = g.xres();
        final int xresm1 = xres - 1;
        final int ksizexo2 = Ksizex / 2;
        final int ksizeyo2 = Ksizey / 2;
	
        // This is a ring of Ksizey row buffers, and filtering is in place. Row y is written only
        // after rows up to y+Ksizey/2 have been read, and later reads only go further down, so
        // every read sees original data.
        Object[] scanline = new Object[Ksizey];
        for (int y = 0; y < Ksizey; y++) {
            scanline[y] = g.allocrow();
        }
        short[] oline = g.allocrow();

        // load first Ksizey-1 lines into scanline array.
        int iy;
        // For Ksizey 5, slots 0..3 get rows 0,0,0,1 (iy -2 and -1 clamp to 0). The loop below then
        // reads row 2 into slot 4 for y = 0.
        for (int y = 0; y < Ksizey-1; y++) {
            // y is the scanline slot, iy the image line read into it.
            iy = y - ksizeyo2;
            if (iy < 0) {
                iy = 0;
            }
            g.rdblk(0, iy, xresm1, iy, (short[]) scanline[y]);
        }

        for (int y = 0; y < yres; y++) {
            // inner loop reads scanline first, then filters and stores.
            // we read the line below current to complete the array.
            iy = y + ksizeyo2;
            if (iy >= yres) {
                iy = yres - 1;
            }
            // Only the last slot is refilled; the other slots still hold the rows above.
            g.rdblk(0, iy, xresm1, iy, (short[]) scanline[Ksizey-1]);
		
            for (int x = 0; x < xres; x++) {
                float sum = 0;
                // j is move downwards
                for (int j = 0; j < Ksizey; j++) {
                    short[] l = (short[]) scanline[j];
                    // k is move rightwards
                    for (int k = 0; k < Ksizex; k++) {
                        // Columns outside the image repeat the nearest edge column.
                        int ix = x + (k - ksizexo2);
                        if (ix <= 0) {
                            ix = 0;
                        } else if (ix > xresm1) {
                            ix = xresm1;
                        }
                        sum += kernel[j][k] * l[ix];
                    }
                }
                if (clamp) {
                    if (sum < 0) {
                        sum = 0;
                    } else if (sum > gr.DTMAX) {
                        sum = gr.DTMAX;
                    }
                }
                oline[x] = (short) sum;
            }
            g.wrblk(0, y, xresm1, y, oline);

            // This shifts the slots up by one and reuses the oldest buffer as the last slot for
            // the next row.
            short[] ltmp = (short[]) scanline[0];
            for (int ky = 0; ky < Ksizey-1; ky++) {
                scanline[ky] = scanline[ky+1];
            }
            scanline[Ksizey-1] = ltmp;
        }
    }

    /** fast convolution with a separable groovy gray grayscale.
	 input image to filter */
    public static void filterSeparable(gr[] g, float[] kernel) {
        for (int ic = 0; ic < g.length; ic++) {
            filterSeparable(g[ic], kernel);
        }
    }

    /* fast convolution with a separable groovy gray grayscale. */
    public static void filterSeparable(gr g, float[] kernel) {
        int yres = g.yres();
        int xres = g.xres();
        int yresm1 = yres-1;
        int xresm1 = xres-1;
        int klen = kernel.length;
        // The row pass is written back before the column pass reads, so the columns are filtered
        // from row-filtered data. Up to rounding of the intermediate shorts, this equals filtering
        // with the outer product of the kernel.
        zliberror.assert_((klen & 1) == 1);
        int kleno2 = klen / 2;

        short[] buf = g.allocrow();
        short[] obuf = g.allocrow();

        int off;
        int ix;
        // first pass filters the rows.
        for (int iy = 0; iy < yres; iy++) {
            // get the scanline
            g.rdblk(0, iy, xresm1, iy, buf);

            for (ix = 0; ix < xres; ix++) {
                // do convolution with kernel
                float sum = 0;
                for (int ik = 0; ik < klen; ik++) {
                    off = ix + ik - kleno2;
                    if (off < 0) {
                        off = 0;
                    } 
                    if (off >= xres) {
                        off = xresm1;
                    }
                    sum += kernel[ik] * buf[off];
                }
                // Adding 0.5 before the cast rounds non-negative sums to nearest, e.g. 10.6
                // becomes 11. No clamping is done here.
                obuf[ix] = (short) (0.5f + sum);
            }
            // write scanline
            g.wrblk(0, iy, xresm1, iy, obuf);
        }

        // 2nd pass filters the columns of 1st pass filtered image.
        int off2;
        int iy2;
        int ik;
        // The column pass needs buffers of length yres, not xres.
        buf = new short[yres];
        obuf = new short[yres];
        for (int ix2 = 0; ix2 < xres; ix2++) {
            // get the vertical
            g.rdblk(ix2, 0, ix2, yresm1, buf);
            for (iy2 = 0; iy2 < yres; iy2 ++) {
                // do convolution with kernel
                float sum = 0;
                for (ik = 0; ik < klen; ik ++) {
                    off2 = iy2 + ik - kleno2;
                    if (off2 < 0) {
                        off2 = 0;
                    } 
                    if (off2 >= yres) {
                        off2 = yresm1;
                    }
                    sum += kernel[ik] * buf[off2];
                }
                obuf[iy2] = (short) (0.5f + sum);

            }
            // write vertical.
            g.wrblk(ix2, 0, ix2, yresm1, obuf);
        }
    }

    /** 1d filter call one component of the invec, outvec. each is array of shorts */
	    public static void convolve1(short[] buf, short[] obuf, float[] kernel) {
		// buf and obuf must be different arrays, because buf values at positions already written
		// are still read for later ix. An empty buf writes nothing.
		int xres = buf.length;
		int xresm1 = xres-1;
		zliberror.assert_((obuf.length == buf.length));
		int klen = kernel.length;
		zliberror.assert_((klen & 1) == 1);
		int kleno2 = klen / 2;
		int off;
		for (int ix = 0; ix < xres; ix++) {
		    // do convolution with kernel
		    float sum = 0;
		    for (int ik = 0; ik < klen; ik++) {
			off = ix + ik - kleno2;
			if (off < 0) {
			    off = 0;
			} 
			if (off >= xres) {
			    off = xresm1;
			}
			sum += kernel[ik] * buf[off];
		    }
		    obuf[ix] = (short) (0.5f + sum);
		}
	    }

    /** filter a single-pixel impulse with each kernel and save the results as ppm files.
     */
    private static final void testImpulse(String[] args) throws Exception {
        // A single DTMAX pixel in an otherwise zero image, so each saved file shows the kernel's
        // response.
        final gr g = new grShort("g", 256, 256);
        g.wr(128, 128, gr.DTMAX);
        float[] kernel = smooth5bSepKernel();
        filterSeparable(g, kernel);
        grUtil.scalein(g);
        grUtil.ppmsv(g, "filtSeperable.ppm");

        // The image is cleared before each test so the previous result does not add to the new
        // impulse.
        grOps.clr(g);
        g.wr(128, 128, gr.DTMAX);
        final boolean bclamp = false;
        filter(g, boxKernel(5, 5), bclamp);
        grUtil.scalein(g);
        grUtil.ppmsv(g, "filtBox55.ppm");

        grOps.clr(g);
        g.wr(128, 128, gr.DTMAX);
        // Three passes of the 5x5 box, to compare against the single pass above.
        filter(g, boxKernel(5, 5), bclamp);
        filter(g, boxKernel(5, 5), bclamp);
        filter(g, boxKernel(5, 5), bclamp);
        grUtil.scalein(g);
        grUtil.ppmsv(g, "filtIterBox55.ppm");

        grOps.clr(g);
        g.wr(128, 128, gr.DTMAX);
        filter(g, smooth5Kernel(), bclamp);
        grUtil.scalein(g);
        grUtil.ppmsv(g, "filtSmooth5.ppm");
    }

    private static final void testFile(String[] argv) throws Exception {
        float[] kernel = smooth5bSepKernel();
        gr[] g = grUtil.loadByExt(argv[0]);
        for (int ic = 0; ic < g.length; ic++) {
            filterSeparable(g[ic], kernel);
        }
        System.out.println("saving...");
        grUtil.saveByExt(g, "filterout.ppm");
    }

    /** box-filter the buffers served by the shared memory velvanix. */
    private static final void testGRshm() throws Exception {
        float[][] kernel = boxKernel(5, 5);
        velvanix grs = new shm.server();
        grs.init();
        final gr[] bufs = grs.openc();
        System.out.print("got bufs ");
        for (int i=0; i < bufs.length; i++) {
            System.out.print(" " + bufs[i].name() + " " + bufs[i].xres() + " " + bufs[i].yres());
        }
        System.out.println("");
        boolean clamp = true;
        for (int ic = 0; ic < bufs.length; ic++) {
            filter(bufs[ic], kernel, clamp);
        }
        grs.finit();
    }

    public static void main(String[] args) {
        System.out.println("main...");
        try { 
            testImpulse(args); 
    } catch (Exception x) { zliberror.die(x); }
        System.exit(0);
    }
}
