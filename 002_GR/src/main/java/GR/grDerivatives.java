/*
 * Computes horizontal and vertical image derivatives with a five-tap central difference, and
 * builds corner strength maps and corner lists from them. Derivatives go row by row from a source
 * image into a destination of the same size, as either rounded shorts or raw floats. Corner
 * detection feeds float gradients through per-channel products, repeated smoothing and a channel
 * average into either a Harris score or a minimum eigenvalue. Local maxima of that map become a
 * list sorted strongest first. The static test and main methods drive these steps from files or
 * shared buffers.
 */
package GR;

import VelvaNix.shm;

import ZS.zmath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import zlib.zliberror;

public class grDerivatives {

// 5-tap central difference {1 -8 0 8 -1}/12
static float[] ker_ddx = new float[]{1.f/12.f, -8.f/12.f, 0.f, 8.f/12.f, -1.f/12.f};

// I[]:    an array of n sources
// Ix[]: an array of n destinations, one per source component
public static void Ix(gr I[], gr Ix[]) {
   // Each source channel is paired with the destination at the same index, so Ix needs at least as
   // many entries as I.
   int ncomp = I.length;
   for (int ic=0; ic<ncomp; ic++) {
      System.out.println("Ix "+I[ic].name());
      Ix(I[ic], Ix[ic]);
   }
}

public static void Ix(gr I, gr Ix) {
   GR.grUtil.assertCongruent(I, Ix);
   int yres = I.yres();
   int xres = I.xres();
   short Ibuf[] = I.allocrow();
   short Ixbuf[] = Ix.allocrow();
   for (int iy=0; iy<yres; iy++) {
      I.rdblk(0,iy, xres-1,iy, Ibuf);
      // Only columns 2 through xres-3 have two neighbours on each side for the full kernel; the
      // two columns at each edge are filled separately below.
      int xresm2 = xres-2;
      for (int ix=2; ix<xresm2; ix++) {
         float sum = 0;
         // The kernel gives (I[x-2] - 8I[x-1] + 8I[x+1] - I[x+2])/12; on the ramp 0,10,20,30,40 at
         // ix=2 this is (0-80+240-40)/12 = 10, the ramp's slope.
         sum += ker_ddx[0] * Ibuf[ix-2];
         sum += ker_ddx[1] * Ibuf[ix-1];
         sum += ker_ddx[2] * Ibuf[ix];
         sum += ker_ddx[3] * Ibuf[ix+1];
         sum += ker_ddx[4] * Ibuf[ix+2];
         Ixbuf[ix] = (short) Math.round( sum );
      }
      // Outer columns use a one-sided difference and the next ones a halved central difference.
      // The short cast truncates toward zero, so 0.5*(7-0)=3.5 is stored as 3.
      Ixbuf[0] = (short) (Ibuf[1]-Ibuf[0]);
      Ixbuf[1] = (short) (0.5f*(Ibuf[2]-Ibuf[0]));
      Ixbuf[xres-1] = (short) (Ibuf[xres-1]-Ibuf[xres-2]);
      Ixbuf[xres-2] = (short) (0.5f*(Ibuf[xres-1]-Ibuf[xres-3]));
      Ix.wrblk(0,iy, xres-1,iy, Ixbuf);
   }
}


public static void Ix(gr I[], grf Ix[]) {
   int ncomp = I.length;
   for (int ic=0; ic<ncomp; ic++) {
      Ix(I[ic], Ix[ic]);
   }
}

/**
 * Same stencil as the short version, but results stay unrounded floats and no congruence check is
 * made.
 */
public static void Ix(gr I, grf Ix) {
   int yres = I.yres();
   int xres = I.xres();
   short Ibuf[] = I.allocrow();
   float Ixbuf[] = Ix.allocrow();
   for (int iy=0; iy<yres; iy++) {
      I.rdblk(0,iy, xres-1,iy, Ibuf);
      int xresm2 = xres-2;
      for (int ix=2; ix<xresm2; ix++) {
         float sum = 0;
         sum += ker_ddx[0] * Ibuf[ix-2];
         sum += ker_ddx[1] * Ibuf[ix-1];
         sum += ker_ddx[2] * Ibuf[ix];
         sum += ker_ddx[3] * Ibuf[ix+1];
         sum += ker_ddx[4] * Ibuf[ix+2];
         Ixbuf[ix] =  ( sum );
      }
      Ixbuf[0] = (Ibuf[1]-Ibuf[0]);
      Ixbuf[1] = (0.5f*(Ibuf[2]-Ibuf[0]));
      Ixbuf[xres-1] = (Ibuf[xres-1]-Ibuf[xres-2]);
      Ixbuf[xres-2] = (0.5f*(Ibuf[xres-1]-Ibuf[xres-3]));
      Ix.wrblk(0,iy, xres-1,iy, Ixbuf);
   }
}


public static void Iy(gr I[], gr Iy[]) {
   int ncomp = I.length;
   for (int ic=0; ic<ncomp; ic++) {
      Iy(I[ic], Iy[ic]);
   }
}

public static void Iy(gr I, gr Iy) {
   GR.grUtil.assertCongruent(I, Iy);
   int yres = I.yres();
   int xres = I.xres();
   // Five row buffers form a sliding window over rows iy-2 to iy+2, so each source row is read
   // once during the interior pass.
   short Ibufm2[] = I.allocrow();
   short Ibufm1[] = I.allocrow();
   short Ibuf[] = I.allocrow();
   short Ibufp1[] = I.allocrow();
   short Ibufp2[] = I.allocrow();

   short Iybuf[] = Iy.allocrow();
   I.rdblk(0,0, xres-1,0, Ibufm2);
   I.rdblk(0,1, xres-1,1, Ibufm1);
   I.rdblk(0,2, xres-1,2, Ibuf);
   // Rows 0 to 3 are read before the loop, so the source is assumed to have at least four rows.
   I.rdblk(0,3, xres-1,3, Ibufp1);
   // process the interior rows using a five-row window
   for (int iy=2; iy<yres-2; iy++) {
      // Only the newest row, iy+2, is read each pass; the other four are already in place from the
      // previous rotation.
      I.rdblk(0,iy+2, xres-1,iy+2, Ibufp2);
      for (int ix=0; ix<xres; ix++) {
         float sum = 0;
         sum += ker_ddx[0] * Ibufm2[ix];
         sum += ker_ddx[1] * Ibufm1[ix];
         sum += ker_ddx[2] * Ibuf[ix];
         sum += ker_ddx[3] * Ibufp1[ix];
         sum += ker_ddx[4] * Ibufp2[ix];
         Iybuf[ix] = (short) Math.round( sum );
      }
      Iy.wrblk(0,iy, xres-1,iy, Iybuf);
      // shift down
      short tmp[] = Ibufm2;
      Ibufm2 = Ibufm1;
      Ibufm1 = Ibuf;
      Ibuf = Ibufp1;
      Ibufp1 = Ibufp2;
      Ibufp2 = tmp;
   }
   // reload buffers for top and bottom
   I.rdblk(0,0, xres-1,0, Ibufm2);
   I.rdblk(0,1, xres-1,1, Ibufm1);
   I.rdblk(0,2, xres-1,2, Ibuf);

   // top
   for (int ix=0; ix<xres; ix++) {
      // Row 0 gets a forward difference, row 1 half the difference between rows 2 and 0.
      Iybuf[ix] = (short) (Ibufm1[ix] - Ibufm2[ix]);
   }
   Iy.wrblk(0,0, xres-1,0, Iybuf);
   for (int ix=0; ix<xres; ix++)
      Iybuf[ix] = (short) Math.round(.5f*(Ibuf[ix] - Ibufm2[ix]));
   Iy.wrblk(0,1, xres-1,1, Iybuf);

   // bottom
   I.rdblk(0,yres-3, xres-1,yres-3, Ibufm2);
   I.rdblk(0,yres-2, xres-1,yres-2, Ibufm1);
   I.rdblk(0,yres-1, xres-1,yres-1, Ibuf);
   for (int ix=0; ix<xres; ix++) {
      Iybuf[ix] = (short) (Ibuf[ix] - Ibufm1[ix]);
   }
   Iy.wrblk(0,yres-1, xres-1,yres-1, Iybuf);
   for (int ix=0; ix<xres; ix++)
      Iybuf[ix] = (short) Math.round(.5f*(Ibuf[ix] - Ibufm2[ix]));
   Iy.wrblk(0,yres-2, xres-1,yres-2, Iybuf);
}


public static void Iy(gr I[], grf Iy[]) {
   int ncomp = I.length;
   for (int ic=0; ic<ncomp; ic++) {
      Iy(I[ic], Iy[ic]);
   }
}

/**
 * Float twin of the short Iy. It has the same window and edge handling, but no rounding and no
 * congruence check.
 */
public static void Iy(gr I, grf Iy) {
   int yres = I.yres();
   int xres = I.xres();
   short Ibufm2[] = I.allocrow();
   short Ibufm1[] = I.allocrow();
   short Ibuf[] = I.allocrow();
   short Ibufp1[] = I.allocrow();
   short Ibufp2[] = I.allocrow();

   float Iybuf[] = Iy.allocrow();
   I.rdblk(0,0, xres-1,0, Ibufm2);
   I.rdblk(0,1, xres-1,1, Ibufm1);
   I.rdblk(0,2, xres-1,2, Ibuf);
   I.rdblk(0,3, xres-1,3, Ibufp1);
   // process the interior rows using a five-row window
   for (int iy=2; iy<yres-2; iy++) {
      I.rdblk(0,iy+2, xres-1,iy+2, Ibufp2);
      for (int ix=0; ix<xres; ix++) {
         float sum = 0;
         sum += ker_ddx[0] * Ibufm2[ix];
         sum += ker_ddx[1] * Ibufm1[ix];
         sum += ker_ddx[2] * Ibuf[ix];
         sum += ker_ddx[3] * Ibufp1[ix];
         sum += ker_ddx[4] * Ibufp2[ix];
         Iybuf[ix] = ( sum );
      }
      Iy.wrblk(0,iy, xres-1,iy, Iybuf);
      // shift down
      short tmp[] = Ibufm2;
      Ibufm2 = Ibufm1;
      Ibufm1 = Ibuf;
      Ibuf = Ibufp1;
      Ibufp1 = Ibufp2;
      Ibufp2 = tmp;
   }
   // reload buffers for top and bottom
   I.rdblk(0,0, xres-1,0, Ibufm2);
   I.rdblk(0,1, xres-1,1, Ibufm1);
   I.rdblk(0,2, xres-1,2, Ibuf);

   // top
   for (int ix=0; ix<xres; ix++) {
      Iybuf[ix] = (Ibufm1[ix] - Ibufm2[ix]);
   }
   Iy.wrblk(0,0, xres-1,0, Iybuf);
   for (int ix=0; ix<xres; ix++)
      Iybuf[ix] = (.5f*(Ibuf[ix] - Ibufm2[ix]));
   Iy.wrblk(0,1, xres-1,1, Iybuf);

   // bottom
   I.rdblk(0,yres-3, xres-1,yres-3, Ibufm2);
   I.rdblk(0,yres-2, xres-1,yres-2, Ibufm1);
   I.rdblk(0,yres-1, xres-1,yres-1, Ibuf);
   for (int ix=0; ix<xres; ix++) {
      Iybuf[ix] = (Ibuf[ix] - Ibufm1[ix]);
   }
   Iy.wrblk(0,yres-1, xres-1,yres-1, Iybuf);
   for (int ix=0; ix<xres; ix++)
      Iybuf[ix] = (.5f*(Ibuf[ix] - Ibufm2[ix]));
   Iy.wrblk(0,yres-2, xres-1,yres-2, Iybuf);
}


//////////////
// corners

/** Corner strength, by the minimum eigenvalue or the Harris measure.
 * @param Ix array of x-directional gradients for each color channel.
 * @param Iy array of y-directional gradients for each color channel.
 * @param nsmooth number of smoothing passes over the gradient products
 * @param harris if true, use Harris corner detector.
 * @param zapedges if > 0, width of the border that is set to 0.
 * @param cor the buffer to contain the corner strengths.
 */
public static void findCorners(grf Ix[], grf Iy[], int nsmooth, boolean harris, int zapedges, grf cor) {
   final boolean debug = false;
   // Size and channel count come from the first x gradient; every Iy channel is assumed to match
   // it.
   int yres = Ix[0].yres(), xres = Ix[0].xres(), ncomp = Ix.length;
   float fncomp = ncomp;
   zliberror.assert_( Iy.length == ncomp );
   grfUtil.assertCongruent(Ix[0], Iy[0]);

   // compute gradient products
   grf Ix2[] = Ix[0].make("Ix2", Ix[0].xres(), Ix[0].yres(), Ix.length);
   grf Iy2[] = Iy[0].make("Iy2", Iy[0].xres(), Iy[0].yres(), Iy.length);
   grf Ixy[] = Ix[0].make("Ixy", Ix[0].xres(), Ix[0].yres(), Ix.length);
   float Ixbuf[] = Ix[0].allocrow(), Iybuf[] = Iy[0].allocrow();
   float Ixybuf[] = Ixy[0].allocrow();
   float Ix2buf[] = Ix2[0].allocrow(), Iy2buf[] = Iy2[0].allocrow();
   
   // Per channel and pixel, the products Ix², Iy² and Ix·Iy are stored as three new float images.
   for (int iy = 0; iy < yres; iy++) {
      for (int ic = 0; ic < ncomp; ic++) {
	 Ix[ic].rdblk(0, iy, xres - 1, iy, Ixbuf);
	 Iy[ic].rdblk(0, iy, xres - 1, iy, Iybuf);
	 
	 for (int ix = 0; ix < xres; ix++) {
	    float fIx = Ixbuf[ix];
	    float fIy = Iybuf[ix];
	    Ix2buf[ix] = fIx*fIx;
	    Iy2buf[ix] = fIy*fIy;
	    Ixybuf[ix] = fIx*fIy;
	 }
	 Ix2[ic].wrblk(0, iy, xres - 1, iy, Ix2buf);
	 Iy2[ic].wrblk(0, iy, xres - 1, iy, Iy2buf);
	 Ixy[ic].wrblk(0, iy, xres - 1, iy, Ixybuf);
      }
   }

   Iy = null; Ix = null; // gradients are no longer needed

   // blur
   for (int ic = 0; ic < ncomp; ic++) {
      for (int i = 0; i < nsmooth; i++) {
         grfFilter.filter(Ix2[ic], grFilter.smooth5, false);
         grfFilter.filter(Ixy[ic], grFilter.smooth5, false);
         grfFilter.filter(Iy2[ic], grFilter.smooth5, false);
      }
   }

   // calculate corner energy in buffer 'cor'
   float corbuf[] = cor.allocrow(); // to format readbacks
   float lam[] = new float[2], a, b, c; // temp for eigenvalue
   // One row per channel is kept so that all channels at a pixel can be summed without rereading.
   float aIx2buf[][] = new float[ncomp][xres]; // caches for efficiency
   float aIy2buf[][] = new float[ncomp][xres];
   float aIxybuf[][] = new float[ncomp][xres];
   
   for (int iy = 0; iy < yres; iy++) {
      for (int ic = 0; ic < ncomp; ic++) {
	 Ix2[ic].rdblk(0, iy, xres - 1, iy, aIx2buf[ic]);
	 Iy2[ic].rdblk(0, iy, xres - 1, iy, aIy2buf[ic]);
	 Ixy[ic].rdblk(0, iy, xres - 1, iy, aIxybuf[ic]);
      }
      for (int ix = 0; ix < xres; ix++) {
	 // sum over color channels
	 a = b = c = 0.0f;
	 for (int ic = 0; ic < ncomp; ic++) {
	    a += aIx2buf[ic][ix];
	    b += aIxybuf[ic][ix];
	    c += aIy2buf[ic][ix];
	 }
	 // normalize by number of channels
	 a /= fncomp;
	 b /= fncomp;
	 c /= fncomp;
	 
	 if (harris) {
	    float det = a*c - b*b;
	    float tr = a + c;
	    // For a=4, b=1, c=2 the determinant is 8-1=7 and the trace is 6, giving 7-0.04*36 = 5.56.
	    corbuf[ix] = det - 0.04f*(tr*tr);
	 }
	 else {
	    // compute minimal eigenvalue
	    zmath.eigvalues22(a, b, c, lam);
	    // eigvalues22 must return the larger value first, so lam[1] is the smaller one kept as the
	    // strength.
	    zliberror.assert_(lam[0] >= lam[1]);
	    corbuf[ix] = lam[1];
	 }
      }
      cor.wrblk(0, iy, xres-1, iy, corbuf);
   }
   // Zeroing the border runs before any rescaling.
   if (zapedges > 0) {
      cornerZapEdges(cor, zapedges);
   }
   
   if (!harris)
      grfUtil.scalein(cor);
}

/**
 * Four setblk calls clear strips of the given width on the left, right, top and bottom. For width
 * 5 on a 100-wide image, columns 0-4 and 95-99 become 0.
 */
public static void cornerZapEdges(grf cor, int width) {
   int xres = cor.xres(), yres = cor.yres();
   cor.setblk(0, 0, width-1, yres-1, 0.f);
   cor.setblk(xres-width, 0, xres-1, yres-1, 0.f);
   cor.setblk(0, 0, xres-1, width-1, 0.f);
   cor.setblk(0, yres-width, xres-1, yres-1, 0.f);
}

/** Calculate Ix, Iy, and corner strength.
 * @param gbufs a set of n equal sized gr's.
 */
public static grf findCorners(gr gbufs[], int nsmooth) {
   // Float gradients of the same size and channel count as the input are filled by the float Ix
   // and Iy overloads.
   grf Ix[] = grFloat.makecongruent("deriv-x", gbufs);
   grf Iy[] = grFloat.makecongruent("deriv-y", gbufs);
   Ix( gbufs, Ix );
   Iy( gbufs, Iy ); 
   gbufs = null;
   grf corners = new grFloat("corners", Ix[0].xres(), Ix[0].yres());
   // The minimum-eigenvalue measure is used here, with a fixed 5-pixel zeroed border.
   findCorners(Ix, Iy, nsmooth, false, 5, corners);
   Ix = Iy = null;
   return corners;
}

public static void findCornersPic(String cmdline[]) throws Exception {
   // Exactly an input and an output path are required; otherwise usage is printed and the process
   // exits with status 1.
   if ( cmdline.length != 2 ) {
      System.err.println("findCornersPic in.pic out.pic");
      System.exit(1);
   }
   String path = cmdline[0];
   String outpath = cmdline[1];
   gr gbufs[] = grUtil.loadByExt(path); 
   grf corners = findCorners(gbufs, 3);
   grfUtil.stats("corners", corners, null);
   grfUtil.scalein(corners);
   gr gcorners = grfUtil.getgr(corners);
   grUtil.saveByExt(gcorners, outpath);
}

/**
 * Holds a pixel position and its corner strength for sorting.
 */
public final static class  Point3 implements Comparable {
public int _x, _y;
public float _lambda;

/** orders by descending _lambda. */
public final int compareTo (Object o) {
   Point3 p = (Point3) o;
   // A larger _lambda sorts earlier: for this=5 and p=3, p<this returns -1, so 5 comes before 3.
   if (p._lambda < _lambda) return -1;
   if (p._lambda > _lambda) return +1;
   return 0;
}

public Point3(int x, int y, float z) {
   _x = x; _y = y; _lambda = z;
}
}

public static ArrayList findCornerList(gr gbufs[], int nsmooth, float thresh) {
   int yres = gbufs[0].yres(), xres = gbufs[0].xres();
   int x, y;
   int xresm1 = xres - 1;
   
   grf corners = findCorners(gbufs, nsmooth);
   grfUtil.scalein(corners);
   
   grShort inhibit = new grShort("inhibit", xres, yres);
   float buf[] = new float[9];
   ArrayList points = new ArrayList(10000);
   
   // scale thresh to max possible value
   thresh = grf.DTMAX * thresh;
   
   // The outermost rows and columns are skipped so that the 3x3 window always fits.
   for (y = 1; y < yres-1; y++) {
      for (x = 1; x < xresm1; x++) {
	 // buf holds the 3x3 neighbourhood in row order, so buf[4] is the centre pixel.
	 corners.rdblk(x-1, y-1, x+1, y+1, buf);
	 float midval = buf[4];
	 if (midval < thresh)
	    continue;
	 boolean ismax = true;
	 for (int i = 0; i < 9; i++) {
	    // Only a strictly greater neighbour rejects the centre, so equal neighbours on a plateau
	    // are all kept as maxima.
	    if (buf[i] <= midval) continue;
	    ismax = false;
	    break;
	 }
	 if (!ismax) continue;
	 // found local maxima
	 points.add(new Point3(x, y, midval));
      }
   }
   // Sorting uses Point3's descending order, so the first entries printed and returned are the
   // strongest corners.
   Collections.sort(points);
   System.out.println("found "+points.size()+" maxima.");
   System.out.println("top 20: ");
   for (int i = 0; i < 20 && i < points.size(); i++) {
      Point3 p = (Point3) points.get(i);
      System.out.println( p._x+" " + p._y+" " + p._lambda);
   }
   return points;
}

/******************** test functions ********************/

public static void testSharedbuf(String args[]) throws Exception {
   System.out.println("testSharedbuf...");
   // One argument, dx or dy, picks the derivative; any other value leaves the output buffers
   // unwritten.
   if (args.length != 1) {
      System.err.println("grDerivatives dx|dy");
      System.err.println("snares buf1[], buf2[]");
      System.exit(1);
   }
   // Two sets of shared buffers are opened, sources and destinations, paired by index.
   velvanix grs = new shm.server();
   grs.init();
   gr bufs[] = grs.openc();
   gr dbufs[] = grs.openc();
   System.out.print("got bufs ");
   for (int i = 0; i < bufs.length; i++) {
      System.out.print(" "+bufs[i].name()+" "+bufs[i].xres()+" "+bufs[i].yres());
      System.out.print(" -> "+dbufs[i]);
   }
   System.out.println("");
   
   for (int ic = 0; ic < bufs.length; ic++) {
      if (args[0].equals("dx")) {
	 grDerivatives.Ix(bufs[ic], dbufs[ic]);
	 grUtil.scalein(dbufs[ic]);
	 grUtil.stats("minmax=", dbufs[ic], null);
      }
      else if (args[0].equals("dy")) {
	 grDerivatives.Iy(bufs[ic], dbufs[ic]);
	 grUtil.scalein(dbufs[ic]);
	 grUtil.stats("minmax=", dbufs[ic], null);
      }
   }
   
   // Shared buffers are released after all channels are done.
   grs.finit();
}

public static void testDx(String args[]) throws IOException {
   // Only the first loaded channel is differentiated and saved.
   gr gbufsn[] = grUtil.ppmld(args[0]);
   gr gbufs[] = new gr[1];
   gbufs[0] = gbufsn[0];
   gr dbufs[] = grUtil.makecongruent("deriv", gbufs);
   grDerivatives.Ix( gbufs, dbufs );
   grUtil.scalein(dbufs[0]);
   grUtil.stats("minmax=", dbufs[0], null);
   grUtil.ppmsv(dbufs, "_tmp_deriv.ppm");
}

public static void testDx3(String args[]) throws IOException {
   gr gbufs[] = grUtil.ppmld(args[0]);
   gr dbufs[] = grUtil.makecongruent("deriv", gbufs);
   grDerivatives.Ix( gbufs, dbufs );
   // Indices 1 and 2 are read directly, so the loaded image must have at least three channels.
   grUtil.scalein(dbufs[0]);
   grUtil.scalein(dbufs[1]);
   grUtil.scalein(dbufs[2]);
   grUtil.stats("minmax=", dbufs[0], null);
   grUtil.ppmsv(dbufs, "_tmp_deriv.ppm");
}

public static void main(String args[]) {
   try {
      // Any exception is reported with a stack trace and its message rather than propagated.
      grDerivatives.findCornersPic(args);
   }
   catch (Exception x) {
      x.printStackTrace();
      System.out.flush();
      System.err.println(x);
   }
}
}
