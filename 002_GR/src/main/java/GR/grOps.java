package GR;

import GRutil.grColorops;
import GRutil.gredge;

import ZS.rnd;

import zlib.zliberror;

/**
Several utilities which operate on grays and color images.
Most operations come both in a form for a single image plane and in a form
for an array of image planes.
*/
public final class grOps {

	public final static void clr(gr[] g) {
		for(int ic = 0; ic < g.length;  ic++) clr(g[ic]);
	}

	public final static void clr(gr g) {
		g.setblk(0, 0, g.xres()-1, g.yres()-1, (short) 0);
	}

/** 
At each point, compute the component average.
*/
	public final static void lum(gr[] g, gr lum) {
		// Every plane is assumed to match g[0]'s size; only lum is checked against it.
		grUtil.assertCongruent(g[0], lum);
		int yres = g[0].yres();
		int xres = g[0].xres();
		int nc = g.length;

		short[][] gbuf = new short[nc][xres];
		short[] mbuf = new short[xres];
		for(int y = 0;  y < yres;  y++) {
			for(int ic = 0;  ic < nc;  ic++) {
				g[ic].rdblk(0,y,xres-1,y,gbuf[ic]);
			}
			for(int x = 0;  x < xres;  x++) {
				int sum = 0;
				for(int ic = 0;  ic < nc;  ic++) {
					sum += gbuf[ic][x];
				}
			/* unweighted sum */
				sum /= nc;
				mbuf[x] = (short) sum;
			}
			lum.wrblk(0,y,xres-1,y, mbuf);
		}
	}

/**
Raise each pixel value, normalized to [0,1], to the power p.
*/
	public final static void pow(gr[] g, double p)
	{ for(int ic = 0;  ic < g.length;  ic++) pow(g[ic], p); }

	public final static void pow(gr g, double p) {
		int yres = g.yres();
		int xres = g.xres();
		short[] gbuf = new short[xres];
		double dtmax = (1<<12)-1;

		for(int y = 0;  y < yres;  y++) {
			g.rdblk(0,y,xres-1,y,gbuf);
			for(int x = 0;  x < xres;  x++) {
				double v = ((double) gbuf[x]) / dtmax;
				// Adding 0.5 rounds to nearest: p=0.5 on 1024 gives about 4095*0.5+0.5, stored as
				// 2048.
				v = dtmax * Math.pow(v, p) + 0.5;
				gbuf[x] = (short) v;
			}
			g.wrblk(0,y,xres-1,y, gbuf);
		}
	}

/**
Composite a set of UC objects onto a background image using a monochrome alpha.
@param fg array with foreground colors
@param bg array of background with same dimensions
@param alpha monochrome alpha buffer, [0=use bg to 1=use fg]
@param out array for output color image
*/
	public final static void comp(gr[] fg, gr[] bg, gr alpha, gr[] out) {
		grUtil.assertCongruent(fg[0], bg[0], "bgfg");
		grUtil.assertCongruent(fg[0], out[0], "bgout");
		grUtil.assertCongruent(fg[0], alpha, "bgalpha");
		
		grUtil.stats("alpha",alpha, null);
		
		int yres = fg[0].yres();
		int xres = fg[0].xres();
		// Only fg.length components are blended; bg and out may have more.
		int nc = fg.length;

		zliberror.assert_(bg.length >= fg.length);
		zliberror.assert_(out.length >= fg.length);

		short[] fgbuf = new short[xres];
		short[] bgbuf = new short[xres];
		short[] abuf = new short[xres];

		float dtmaxf = (1<<12)-1;
		for(int y = 0;  y < yres;  y++) {
			alpha.rdblk(0,y,xres-1,y,abuf);
			for(int ic = 0;  ic < nc;  ic++) {
				fg[ic].rdblk(0,y,xres-1,y,fgbuf);
				bg[ic].rdblk(0,y,xres-1,y,bgbuf);
				for(int x = 0;  x < xres;  x++) {
					// Alpha 0..4095 maps to 0..1; the blend truncates, and alpha 4095 yields fg
					// exactly while 0 yields bg.
					float a = ((float) abuf[x]) / dtmaxf;
					// fgbuf is overwritten with the blended row; it is reread from fg for each
					// component.
					fgbuf[x] = (short) (a*fgbuf[x] + (1-a)*bgbuf[x]);
				}
				out[ic].wrblk(0,y,xres-1,y, fgbuf);
			}
		}
	}
	


/**
* Warp image src.  Dest location (x,y) gets value from (x+u[y,x], y+v[y,x]),
* where the float tables are in (y,x) order, as usual.
* @param dst dst[0] is the store used for allocating the row buffer.
*/
	public final static void warp(gr[] src, gr[] dst, float[][] u, float[][] v) {
		// Compares array references only; two distinct arrays holding the same planes pass.
		zliberror.assert_(src != dst);
		// Row and column extents come from u, not from dst; the checks below only warn when u or v
		// is larger.
		int yres = u.length;
		int xres = u[0].length;
		int ncomp = dst.length;
		grUtil.assertCongruent(src,dst );

		zliberror.warn(u.length<=dst[0].yres(), "warp1");
		zliberror.warn(u[0].length<=dst[0].xres(), "warp2");
		zliberror.warn(v.length<=dst[0].yres(), "warp3");
		zliberror.warn(v[0].length<=dst[0].xres(), "warp4");

		// One buffer sized by dst[0] is reused for every component, so it must cover u's width.
		short[] buf = dst[0].allocrow();
				
	/* for each row ... for each component ...  */
		for(int iy = 0;  iy < yres;  iy++) {
			for(int ic = 0;  ic < ncomp;  ic++) {
				gr src1 = src[ic];
			/* lerp along the row .. */
				for(int ix = 0;  ix < xres;  ix++) {
					float val = grUtil.bilerp(src1, ix+u[iy][ix], iy+v[iy][ix]);
				/* 0.5 for fp to int rounding */
					buf[ix] = (short) (0.5f + val);
				}
			/* put row */
				dst[ic].wrblk(0,iy,xres-1,iy, buf);
			}
		}
	}


	public final static void rnd(gr[] g) {
		int ncomp = g.length;
		for(int ic = 0;  ic < ncomp;  ic++) {
			rnd(g[ic]);
		}
	}

/** Fill g with random vals. */
	public final static void rnd(gr g) {
		System.out.println("rnd " + g);
		int xres = g.xres();
		int yres = g.yres();
		short[] buf = g.allocrow();
		for(int iy = 0;  iy < yres;  iy++) {
			for(int ix = 0;  ix < xres;  ix++) {
				buf[ix] = (short) (4095f*rnd.rndf());
			}
			g.wrblk(0, iy, xres-1, iy, buf);
		}
	}


	public final static void rnd2(gr[] g) {
		int ncomp = g.length;
		for(int ic = 0;  ic < ncomp;  ic++) {
			rnd2(g[ic]);
		}
	}

/** Fill g with random vals from Math.random. */
	public final static void rnd2(gr g) {
		System.out.println("rnd2 " + g);
		int xres = g.xres();
		int yres = g.yres();
		short[] buf = g.allocrow();
		for(int iy = 0;  iy < yres;  iy++) {
			for(int ix = 0;  ix < xres;  ix++) {
				// Math.random stays below 1, so values span 0..4094 after truncation.
				buf[ix] = (short) (4095.0*Math.random());
			}
			g.wrblk(0, iy, xres-1, iy, buf);
		}
	}

/**
* Set n randomly chosen pixels of each component to random values.
*/
	public final static void pepper(gr[] g, int n) {
		int ncomp = g.length;
		for(int ic = 0;  ic < ncomp;  ic++) {
			pepper(g[ic], n);
		}
	}

/** Set n randomly chosen pixels of g to random values. */
	public final static void pepper(gr g, int n) {
		System.out.println("pepper " + g);
		int xres = g.xres();
		int yres = g.yres();
		for(int i = 0;  i < n;  i++) {
			// Coordinates truncate toward zero; the same pixel may be picked more than once.
			int x = (int)(xres*rnd.rndf());
			int y = (int)(yres*rnd.rndf());
			int z = (int)(4095f*rnd.rndf());
			g.wr(x, y, (short)z);
		}
	}

/**
Print the image dimensions and the number of components.
*/
	public final static void info(String msg, gr[] g) {
		System.out.println(msg + g[0].xres() + " x " + g[0].yres() + " x " + g.length);
	}

/**
Print stats for a set of color components.
*/
	public final static void stats(String msg, gr[] g) {
		for(int ic = 0;  ic < g.length;  ic++) {
			grUtil.stats(g[ic].name(), g[ic], null);
		}
	}

/**
Calculate the component-by-component maximum difference.
@param xyd array of int[3], where max loc xy and diff are stored, or null.
* 3rd value can be initialized [based on whether you want the result
* to be monotic increasing or not].
*/
	public final static void diff(String msg, gr[] g1, gr[] g2, gr[] gout, int[] xyd) {
		grUtil.assertCongruent(g1, g2);
		if(gout != null)  grUtil.assertCongruent(g1, gout);
		// Without a caller array the threshold starts at 0, so identical inputs report 0 at 0,0.
		if(xyd == null) xyd = new int[3];
		int[] xyd1 = new int[3];
		xyd1[2] = -1;
		
		for(int ic = 0;  ic < g1.length;  ic++) {
			diff(null,g1[ic],g2[ic], gout != null ? gout[ic] : null, xyd1);
		/* keep the largest difference over all components */
			if(xyd != null && xyd1[2] > xyd[2]) {
				xyd[0] = xyd1[0];
				xyd[1] = xyd1[1];
				xyd[2] = xyd1[2];
			}
		}
		if(msg != null && xyd != null) 
			System.out.println(msg + " max diff3 " + xyd[2] + " at " + xyd[0] + "," + xyd[1]);
	}

	public final static void diff(
	String msg, gr g1, gr g2, gr gout, int[] xyd) {
		short[] buf1 = g1.allocrow();
		short[] buf2 = g2.allocrow();
		grUtil.assertCongruent(g1,g2);
		short[] bout = null;
		if(gout != null) {
			grUtil.assertCongruent(g1, gout);
			bout = gout.allocrow();
		}
			
		int yres = g1.yres();
		int xres = g1.xres();
		int d;
		// Starting at -1 guarantees the first pixel is recorded; an empty image reports -1 at
		// -1,-1.
		int maxd = -1;
		int maxx = -1;
		int maxy = -1;
		for(int y = 0;  y < yres;  y++) {
			g1.rdblk(0, y, xres-1, y, buf1);
			g2.rdblk(0, y, xres-1, y, buf2);
			for(int x = 0;  x < xres;  x++) {
				d = buf1[x] - buf2[x] ;
				if(d < 0) d = -d;
				if(bout != null) bout[x] = (short) d;
				// Strict comparison keeps the first maximum in row-major order.
				if(d > maxd) { maxd = d;  maxx = x;  maxy = y;  }
			}
			if(bout != null) gout.wrblk(0, y, xres-1, y, bout);
		}
		if(msg != null) 
			System.out.println(msg + " max diff " + maxd + " at " + maxx + "," + maxy);
		if(xyd != null) {
			zliberror.assert_(xyd.length >= 3);
			xyd[0] = maxx; xyd[1] = maxy;  xyd[2] = maxd;
		}
	}

//------------------------------------------------------------------------------

	static final void usage() { 
		System.out.println("GR.grOps op -b buf1 buf2 ...");
		System.out.println("GR.grOps op -f file1 file2 ...");
		System.exit(1);
	}


	public static final void main(String[] args)
	{
	try{
		// usage exits with status 1, so nothing after it runs on bad arguments.
		if(args.length < 3) usage();;
		String op = args[0];
		String flag = args[1];
		String[] bufnames = new String[args.length-2];
		for(int ic = 0;  ic < bufnames.length;  ic++) {
			bufnames[ic] = args[ic+2];
		}
		// -b only prints a notice; the op dispatch below still runs with the same names.
		if(flag.startsWith("-b")) {
			System.out.println("not implemented yet");
		} else if(flag.startsWith("-f")) {
		} else usage();

	/* others */
		if(op.equals("display")) {
			// Only the first name is used; extra names are ignored.
			gr[] in = grUtil.load(bufnames[0]);
			System.out.println(in[0].xres() + " " + in[0].yres());
			GRJPanel.show(in);
			return;
		}
		if(op.equals("diff")) {
			if(bufnames.length != 3) {
				System.err.println("diff in1 in2 out");
				usage();
			}
			gr[] in1 = grUtil.load(bufnames[0]);
			gr[] in2 = grUtil.load(bufnames[1]);
			gr[] out = grUtil.makecongruent("out", in1);
			diff(bufnames[0] + " " + bufnames[1], in1, in2, out, null);
			grUtil.saveByExt(out, bufnames[2]);
			return;
		}

		
		if(op.equals("info")) {
			if(bufnames.length != 1) {
				System.err.println("info image");
				usage();
			}
			gr[] in = grUtil.load(bufnames[0]);
			info(bufnames[0], in);
			return;
		}

		if(op.equals("stats")) {
			if(bufnames.length != 1) {
				System.err.println("stats image");
				usage();
			}
			gr[] in = grUtil.load(bufnames[0]);
			stats(bufnames[0], in);
			return;
		}
		if(op.equals("median")) {
			if(bufnames.length != 2) {
				System.err.println("median in out");
				usage();
			}
			gr[] in = grUtil.load(bufnames[0]);
		/* hard coded winsize */
			grMedian.median(in, 5);
			grUtil.saveByExt(in, bufnames[1]);
			return;
		}
		if(op.equals("sobel")) {
			if(bufnames.length != 2) {
				System.err.println("sobel in out");
				usage();
			}
			gr[] in = grUtil.load(bufnames[0]);
			gredge.sobel(in);
			grUtil.saveByExt(in, bufnames[1]);
			return;
		}

		if(op.equals("ihs")) {
			if(bufnames.length != 2) {
				System.err.println("ihs in out");
				usage();
			}
			gr[] in = grUtil.load(bufnames[0]);
			grColorops.rgb2ihs(in, in);  /* may do it in place */
			grUtil.saveByExt(in, bufnames[1]);
			return;
		}
		if(op.equals("anidiffuse")) {
			// A false return falls through to usage.
			if(grAniDiffuse.runnit(bufnames)) return;
		}
				

	/* default usage */
		usage();
	} catch(Exception x) { zliberror.die(x); }
	}
}
