package GRutil;

import GR.gr;
import GR.grUtil;

import zlib.zliberror;

/**
Color space conversions on gr planes.
*/
public final class grColorops {

/**
RGB planes in[0..2] to intensity, hue and saturation planes out[0..2],
each in 0..4095:  intensity (r+g+b)/3;  hue the angle of the color around
the grey axis, 0 at red, 1365 at green, 2730 at blue;  saturation
1 - min(r,g,b)/intensity.  Grey has hue and saturation 0.
in and out may be the same planes.
*/
	public final static void rgb2ihs(gr[] in, gr[] out) {
		zliberror.assert_(in.length >= 3);
		zliberror.assert_(out.length >= 3);
		grUtil.assertCongruent(in[0], out[0]);
		int yres = in[0].yres();
		int xres = in[0].xres();
		double dtmax = gr.DTMAX;
		double twopi = 2.0 * Math.PI;

		short[] rbuf = new short[xres];
		short[] gbuf = new short[xres];
		short[] bbuf = new short[xres];
		for(int y = 0;  y < yres;  y++) {
		/* read all three inputs of the row before writing any output */
			in[0].rdblk(0,y,xres-1,y, rbuf);
			in[1].rdblk(0,y,xres-1,y, gbuf);
			in[2].rdblk(0,y,xres-1,y, bbuf);
			for(int x = 0;  x < xres;  x++) {
				int r = rbuf[x], g = gbuf[x], b = bbuf[x];
				double i = (r + g + b) / 3.0;
				int min = Math.min(r, Math.min(g, b));
				double s = 0;
				if(i > 0) s = 1.0 - min / i;
				double h = 0;
				if(s > 0) {
					h = Math.atan2(Math.sqrt(3.0) * (g - b), 2*r - g - b);
					if(h < 0) h += twopi;
					h /= twopi;
				}
				rbuf[x] = (short) (i + 0.5);
				gbuf[x] = (short) (dtmax * h + 0.5);
				bbuf[x] = (short) (dtmax * s + 0.5);
			}
			out[0].wrblk(0,y,xres-1,y, rbuf);
			out[1].wrblk(0,y,xres-1,y, gbuf);
			out[2].wrblk(0,y,xres-1,y, bbuf);
		}
	}

}
