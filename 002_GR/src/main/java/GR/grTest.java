/*
 * Draws one fixed test pattern into three-channel images with three storage types and saves each
 * as a PPM so the outputs can be compared. Each draw clears every channel and paints 20-pixel
 * bands into channels 0, 1 and 2 at x = 0, 20 and 40. It then copies columns 0 to 59 to columns
 * 100 to 159, and finally adds a diagonal in channel 0 and a middle horizontal line in channel 2.
 */
package GR;

import zlib.zliberror;

public class grTest {
	public static void draw(gr[] g) {
		int ncomp = g.length;
		int xres = g[0].xres();
		int yres = g[0].yres();
		for (int ic=0;ic<ncomp;++ic) {
			g[ic].setblk(0,0,xres-1,yres-1,(short)0);
		}
		int x=0;
		g[0].setblk(x,0,x+19,yres-1,(short)1351); x+=20;
		g[1].setblk(x,0,x+19,yres-1,(short)2702); x+=20;
		g[2].setblk(x,0,x+19,yres-1,(short)2702);
		// Holds exactly 60 columns by yres rows, the block size used by both calls below.
		short [] rect = new short[yres*60];
		for (int ic=0;ic<ncomp;++ic) {
			g[ic].rdblk(0,0,59,yres-1,rect);
			g[ic].wrblk(100,0,159,yres-1,rect);
		}
		// Uses r as both coordinates, so it needs xres of at least yres.
		for (int r=0;r<yres;++r) g[0].wr(r,r,gr.DTMAX);
		for (int c=0;c<xres;++c) g[2].wr(c,yres/2,2047);
	}
	public static void draw(grf[] g) {
		int ncomp = g.length;
		int xres = g[0].xres();
		int yres = g[0].yres();
		for (int ic=0;ic<ncomp;++ic) {
			g[ic].setblk(0,0,xres-1,yres-1,0);
		}
		int x=0;
		g[0].setblk(x,0,x+19,yres-1,1351.3501f); x+=20;
		g[1].setblk(x,0,x+19,yres-1,2702.7002f); x+=20;
		g[2].setblk(x,0,x+19,yres-1,2702.7002f);
		float [] rect = new float[yres*60];
		for (int ic=0;ic<ncomp;++ic) {
			g[ic].rdblk(0,0,59,yres-1,rect);
			g[ic].wrblk(100,0,159,yres-1,rect);
		}
		for (int r=0;r<yres;++r) g[0].wr(r,r,grf.DTMAX);
		// Half of DTMAX, the float counterpart of the 2047 used in the short version.
		for (int c=0;c<xres;++c) g[2].wr(c,yres/2,grf.DTMAX/2f);
	}

	public static void main(String args[]) {
		try {
			int xres,yres;
			xres = yres = 512;
			gr[] gg = grShort.makechannels("grshort",512,512,3);
			draw(gg);
			grUtil.ppmsv(gg, "_tmp_testgrshort.ppm");
			gg=null;

			grf[] gf = grFloat.makechannels("grfloat",512,512,3);
			draw(gf);
			// Converts the float channels to gr so the same PPM writer can save them.
			gr[] gf2 = grfUtil.getgr(gf);
			grUtil.ppmsv(gf2, "_tmp_testgrfloat.ppm");
			gf=null; gf2=null;

			grf[] ga = grFloatArr.makechannels("grfloatarr",512,512,3);
			draw(ga);
			gr[] ga2 = grfUtil.getgr(ga);
			grUtil.ppmsv(ga2, "_tmp_testgrfloatarr.ppm");
		} 
		catch (Exception x) {
			zliberror.die(x);
		}
	}
}
