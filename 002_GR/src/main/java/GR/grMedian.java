package GR;

import java.util.Arrays;

import zlib.zliberror;

public class grMedian {

	public static void median(gr[] g, int winsize) {
		for(int ic = 0;  ic < g.length;  ic++) median(g[ic], winsize);
	}
	
	
/** Each pixel is replaced by the center value of its winsize x winsize
* neighborhood after sorting.  We thus have a "median filter".
* Only odd window sizes are allowed.
*/
	public static void median(gr g, int winsize) {
		int yres = g.yres();
		int xres = g.xres();
		// An odd size keeps the window centered on the pixel.
		zliberror.assert_((winsize&1) == 1);
		short[] buf = new short[winsize*winsize];
		int winsizeo2 = winsize/2;

	/* lazy : gr interface requires I have a tmp buf this way */
		gr tmp = new grShort("tmp", xres, yres);
		// Results go to tmp so later windows still read unfiltered input; tmp is copied back into
		// g at the end.
		short[] tbuf = tmp.allocrow();
		for(int iy = 0;  iy < yres;  iy++) {
			int y1 = iy - winsizeo2;  if(y1 < 0) y1 = 0;
			int y2 = iy + winsizeo2;  if(y2 >= yres) y2 = yres-1;
			for(int ix = 0;  ix < xres;  ix++) {
				int x1 = ix - winsizeo2;  if(x1 < 0) x1 = 0;
				int x2 = ix + winsizeo2;  if(x2 >= xres) x2 = xres-1;
				// Windows are clipped at the borders, so len can be below winsize*winsize; winsize
				// 5 at a corner gives 3x3 = 9 and the median is buf[4].
				int len = (1+y2-y1) * (1+x2-x1);
				g.rdblk(x1,y1,x2,y2, buf);
				// Only the first len entries belong to this window; the rest are left over from
				// larger windows.
				java.util.Arrays.sort(buf, 0, len);
				// For an even len, such as 3x2 = 6, this takes the upper of the two middle values.
				tbuf[ix] = buf[len/2];
			}
			tmp.wrblk(0,iy,xres-1,iy, tbuf);
		}

		grUtil.copy(tmp, g);
	}
	
	
	public static void min(gr[] g, int winsize) {
		for(int ic = 0;  ic < g.length;  ic++) min(g[ic], winsize);
	}
	
/** Similar to median, but rather than taking the median in the neighborhood, take
the minimum.
*/
	public static void min(gr g, int winsize) {
		int yres = g.yres();
		int xres = g.xres();
		zliberror.assert_((winsize&1) == 1);
		short[] buf = new short[winsize*winsize];
		int winsizeo2 = winsize/2;

	/* lazy : gr interface requires I have a tmp buf this way */
		gr tmp = new grShort("tmp", xres, yres);
		short[] tbuf = tmp.allocrow();
		for(int iy = 0;  iy < yres;  iy++) {
			int y1 = iy - winsizeo2;  if(y1 < 0) y1 = 0;
			int y2 = iy + winsizeo2;  if(y2 >= yres) y2 = yres-1;
			for(int ix = 0;  ix < xres;  ix++) {
				int x1 = ix - winsizeo2;  if(x1 < 0) x1 = 0;
				int x2 = ix + winsizeo2;  if(x2 >= xres) x2 = xres-1;
				int len = (1+y2-y1) * (1+x2-x1);
				g.rdblk(x1,y1,x2,y2, buf);
				java.util.Arrays.sort(buf, 0, len);
				// After sorting, buf[0] is the smallest value in the clipped window.
				tbuf[ix] = buf[0];
			}
			tmp.wrblk(0,iy,xres-1,iy, tbuf);
		}

		grUtil.copy(tmp, g);
	}
	
}
