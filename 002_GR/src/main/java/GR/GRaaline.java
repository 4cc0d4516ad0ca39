/*
 * Draws an antialiased thick line by building two quadrilaterals around the segment: the exact
 * quad of the given width, and a quad grown by a fixed margin in both length and width. The grown
 * quad is scan converted by a GRcvp. The GRcvpAACB callback shares the exact-quad array, estimates
 * each pixel's coverage against that exact quad and blends the colour into the image.
 */
package GR;

import ZS.rnd;

import zlib.zliberror;

public class GRaaline {
    static final int X=0;
    static final int Y=1;
    static final int C=2;

    static boolean verbose = false;

    final float[][] _cvs = new float[4][3];
    final float[][] _ecvs = new float[4][3];
    GR_2 _gr;

    GRcvp _cvp;
    GRcvpAACB _cvpcb;

    /**
     * Offsets each endpoint by half the width along the perpendicular (-dy, dx)/length, where
     * length must be the true length of the segment; e.g. (0,0)->(10,0) with w=4 gives corners
     * (0,2), (0,-2), (10,-2), (10,2).
     */
    static final void setcvs(
	float x1, float y1, float x2, float y2,
	float w, float length, float dx, float dy,
	float c,
	float[][] cvs
	)
    {
	float widtho2 = w/2;
	float wdy = widtho2*dx/length;
	float wdx = -widtho2*dy/length;

	// left
	cvs[0][0] = x1+wdx;
	cvs[0][1] = y1+wdy;

	cvs[1][0] = x1-wdx;
	cvs[1][1] = y1-wdy;

	cvs[2][0] = x2-wdx;
	cvs[2][1] = y2-wdy;

	cvs[3][0] = x2+wdx;
	cvs[3][1] = y2+wdy;

	cvs[0][C] = cvs[1][C] = cvs[2][C] = cvs[3][C] = c;
    }

    public final void linedrawa(float x1, float y1, float x2, float y2,
		    float width, int c, int quality)
    {
	zliberror.assert_(_gr != null);

	if(verbose)
	    System.out.println(
		"linedrawa "+x1+" "+y1+" -> "+x2+" "+y2
		);

	float dy = y2 - y1;
	float dx = x2 - x1;
	float length = (float)Math.sqrt(dy*dy+dx*dx);

	setcvs(x1,y1,x2,y2, width, length, dx, dy, c,
		_cvs);

	// Margin in pixels, so the scanned quad reaches every pixel that the exact quad touches even
	// partly.
	final float epsilon = 3;

	float ddx = dx/length;
	float ddy = dy/length;
	
	float e_x1 = x1 - epsilon*ddx;
	float e_y1 = y1 - epsilon*ddy;
	float e_x2 = x2 + epsilon*ddx;
	float e_y2 = y2 + epsilon*ddy;

	float e_dx = e_x2-e_x1;
	float e_dy = e_y2-e_y1;
	float e_length = (float)Math.sqrt(e_dx*e_dx+e_dy*e_dy);
	float e_width = width+epsilon;

	setcvs(e_x1,e_y1,e_x2,e_y2, e_width, e_length, e_dx, e_dy, c,
		_ecvs);

	// figure out if queried interior point is inside _ecvs.
	for(int i=0; i<4; i++)
	{
	    // Every exact corner has to lie inside the grown quad, because only pixels the grown quad
	    // reaches are sampled.
	    boolean ok = G2.pointInPoly(4, _ecvs, _cvs[i]);
	    zliberror.assert_(ok);
	}

	if(verbose)
	    GR_2.print(_gr);

	if(verbose)
	    GRcvp.print(4,_ecvs);

	// Four corners with three coordinates each (x, y, colour); the callback samples the exact quad
	// through the array it was given at construction.
	_cvp.scan(4, 3, _ecvs, _cvpcb, true);
    }

    public static void test(GR_2 gr)
    {
	float x1 = gr._xres*.5f;
	float y1 = gr._yres*.5f;

	System.out.println("aaline.test");
	GRaaline gal = new GRaaline(gr);
	for(int i=0; i<10; i++)
	{
	    float x2 = gr._xres*rnd.rndf();
	    float y2 = gr._yres*rnd.rndf();
	    float width = 1+10*rnd.rndf();
	    int c = (int)(GR_2.DTMAX*rnd.rndf());
	    gal.linedrawa(x1, y1, x2, y2, width, c, 5);
	    x1 = x2;
	    y1 = y2;
	}
    }
    public GRaaline(GR_2 gr)
    {
	_gr = gr;
	_cvp = new GRcvp(gr);
	// _cvs is passed by reference, so each later setcvs into it changes the polygon that the
	// callback samples.
	_cvpcb = new GRcvpAACB(gr, _cvs);
	System.out.println("new GRaaline");
    }
}
