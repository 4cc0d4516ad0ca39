package GRutil;

import GR.gr;

/**
Edge operators on gr planes.
*/
public final class gredge {

	public final static void sobel(gr[] g) {
		for(int ic = 0;  ic < g.length;  ic++) sobel(g[ic]);
	}

/**
In place, the Sobel gradient magnitude of g.  The magnitude is divided
by 4 (the Sobel weights of one side) so a full 0..4095 step gives 4095,
and clipped to 0..4095.  Pixels outside the picture repeat its edge.
*/
	private final static void sobel(gr g) {
		int yres = g.yres();
		int xres = g.xres();

	/* keep the original, since the result is written over it */
		short[][] src = new short[yres][xres];
		for(int y = 0;  y < yres;  y++) g.rdblk(0,y,xres-1,y, src[y]);

		short[] obuf = new short[xres];
		for(int y = 0;  y < yres;  y++) {
			short[] a = src[(y > 0) ? y-1 : 0];
			short[] b = src[y];
			short[] c = src[(y < yres-1) ? y+1 : yres-1];
			for(int x = 0;  x < xres;  x++) {
				int xl = (x > 0) ? x-1 : 0;
				int xr = (x < xres-1) ? x+1 : xres-1;
				int gx = (a[xr] + 2*b[xr] + c[xr]) - (a[xl] + 2*b[xl] + c[xl]);
				int gy = (c[xl] + 2*c[x] + c[xr]) - (a[xl] + 2*a[x] + a[xr]);
				double m = 0.25 * Math.sqrt((double)gx*gx + (double)gy*gy) + 0.5;
				if(m > gr.DTMAX) m = gr.DTMAX;
				obuf[x] = (short) m;
			}
			g.wrblk(0,y,xres-1,y, obuf);
		}
	}

}
