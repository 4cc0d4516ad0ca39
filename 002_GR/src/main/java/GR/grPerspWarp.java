/*
 * Builds a 3x3 projective matrix from four corresponding point pairs and uses it to resample
 * source channels into destination channels. The constructors call solve twice: once for _I, which
 * maps destination pixels to source points, and once for _F, which maps the other way. The warp
 * methods loop over destination pixels, push each through _I and bilinearly sample the sources.
 * Because of this pull direction, every covered destination pixel gets a value. warp passes the
 * stored quadrilateral _dst to the GRcvp scan converter with a cvpCB callback, while warprect
 * fills the whole destination. main is an interactive demo that rewarps the image whenever a
 * corner is dragged.
 */
package GR;

import com.ellanix.ImageFrame.IDrawable;
import com.ellanix.ImageFrame.ImageFrame;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import ZS.matrix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;

import zlib.zliberror;

/** 
	grPerspWarp is a perspective warp of a source image into a quadrilateral
(control-vertex) region of a destination image. It also supports forward warping.
*/
public class grPerspWarp {
	/**
	 * Shared by all instances and created lazily by testMatrix on first use.
	 */
	static PrintWriter stdout = null;
	/**
	 * Applied to homogeneous (x, y, 1) destination pixels. The result is divided by its third
	 * component to give the source point.
	 */
	double[][] _I;
	double[][] _F;
	/**
	 * Float copy of the destination quadrilateral's vertices, handed to the scan converter in
	 * warp.
	 */
	float[][] _dst;
   
	/** 
		do perspective warp
	@see #warprect
	*/ 
	public void warp(gr[] src, gr[] dst) {
		// The one-argument constructor never sets _I, so one of the setters has to run before
		// warping from such an object.
		if (_I == null) zliberror.error("grPerspWarp _I is null: call setInverseMatrix()");
		GRcvpCB cb = new cvpCB(src, dst, _I);
		GRcvp scanconverter = new GRcvp(dst);
		scanconverter.scan(4, 2, _dst, cb, true);
	}

	/** 
	@see #warp
	special case to warp into a rectangular array
	*/ 
	public void warprect(gr[] src, gr[] dst) {
		if (_I == null) zliberror.error("grPerspWarp _I is null: call setInverseMatrix()");
		// All channels are assumed to share the first destination channel's size.
		int xres = dst[0].xres();
		int yres = dst[0].yres();
		int nc = dst.length;
		short bufs[][] = new short[nc][];
		int ic;
		// One row buffer per channel, reused on every row and flushed with wrblk at the end of the
		// row.
		for (ic = 0;ic < nc;ic++) bufs[ic] = dst[0].allocrow();
		float m00 = (float) _I[0][0];
		float m02 = (float) _I[0][2];
		float m10 = (float) _I[1][0];
		float m12 = (float) _I[1][2];
		float m20 = (float) _I[2][0];
		float m22 = (float) _I[2][2];
		float m01_y,m11_y,m21_y;
		for (int y=0;y < yres;y++){
			// The y-dependent column terms change only once per row, so they are computed here
			// rather than per pixel.
			m01_y = (float) (_I[0][1]*y);
			m11_y = (float) (_I[1][1]*y);
			m21_y = (float) (_I[2][1]*y);
			for (int x=0;x < xres;x++){
				// Projective divide. With _I as the identity the denominator is 1 and (xo, yo) =
				// (x, y), so the image is copied unchanged. A zero denominator gives an infinite
				// float, not an exception.
				float invdenom = 1f/(m20*x + m21_y + m22);
				float xo = (m00*x + m01_y + m02)*invdenom;
				float yo = (m10*x + m11_y + m12)*invdenom;
				for (ic = 0;ic < nc;ic++) {
					bufs[ic][x] = (short) grUtil.bilerp(src[ic], xo, yo);
				}
			}
			for (ic = 0;ic < nc;ic++) dst[ic].wrblk(0,y,xres-1,y,bufs[ic]);
		}
	}

	/** 
		do a forward warp of a point... as in, apply _F to a point in the source 
	*/ 
	public void forwardWarpPt(float x, float y, float []  pt) {
		float m00 = (float) _F[0][0];
		float m01_y = (float) (_F[0][1]*y);
		float m02 = (float) _F[0][2];
		float m10 = (float) _F[1][0];
		float m11_y = (float) (_F[1][1]*y);
		float m12 = (float) _F[1][2];
		float m20 = (float) _F[2][0];
		float m21_y = (float) (_F[2][1]*y);
		float m22 = (float) _F[2][2];
		float invdenom = 1f/(m20*x + m21_y + m22);
		pt[0] = (m00*x + m01_y + m02)*invdenom;
		pt[1] = (m10*x + m11_y + m12)*invdenom;
		// A three-element array receives the homogeneous w = 1; a two-element array receives only
		// x and y.
		if (pt.length==3) pt[2] = 1;
	}

	/** 
	@return the forward-warped corners of srcrect, in the same order
	*/
	public float[][] getForwardRect(float[][] srcrect) {
		float[][] dstrect = new float[4][2];
		float m00 = (float) _F[0][0];
		float m02 = (float) _F[0][2];
		float m10 = (float) _F[1][0];
		float m12 = (float) _F[1][2];
		float m20 = (float) _F[2][0];
		float m22 = (float) _F[2][2];
		float invdenom,x,y,m01_y,m11_y,m21_y;
		// Reads exactly four corners, so srcrect must have at least four rows of two values.
		for (int i=0;i < 4;i++) {
			x = srcrect[i][0];
			y = srcrect[i][1];
			m21_y = (float) (_F[2][1]*y);
			m11_y = (float) (_F[1][1]*y);
			m01_y = (float) (_F[0][1]*y);
			invdenom = 1f/(m20*x + m21_y + m22);
			dstrect[i][0]= (m00*x + m01_y + m02)*invdenom;
			dstrect[i][1]= (m10*x + m11_y + m12)*invdenom;
		}
		return dstrect;
	}
	/**
	 * Same mapping in double precision, with no rounding to float.
	 */
	public double[][] getForwardRect(double[][] srcrect) {
		double[][] dstrect = new double[4][2];
		double m00 = _F[0][0];
		double m02 = _F[0][2];
		double m10 = _F[1][0];
		double m12 = _F[1][2];
		double m20 = _F[2][0];
		double m22 = _F[2][2];
		double invdenom,x,y,m01_y,m11_y,m21_y;
		for (int i=0;i < 4;i++) {
			x = srcrect[i][0];
			y = srcrect[i][1];
			m21_y = _F[2][1]*y;
			m11_y = _F[1][1]*y;
			m01_y = _F[0][1]*y;
			invdenom = 1./(m20*x + m21_y + m22);
			dstrect[i][0]= (m00*x + m01_y + m02)*invdenom;
			dstrect[i][1]= (m10*x + m11_y + m12)*invdenom;
		}
		return dstrect;
	}

	public double[][] getForwardMatrix() {
		// clone copies only the outer array, so the returned rows are the same row arrays held in
		// _F.
		return (double[][]) _F.clone();
	}
	public double[][] getInverseMatrix() {
		return (double[][]) _I.clone();
	}

	public void setForwardMatrix(double[][] F) throws MathException {
		_F = (double[][]) F.clone();
		// The inverse is recomputed rather than solved again. A MathException from inversion
		// propagates after _F has already been replaced.
		_I = DoubleMatrix.inverse(_F);
	}
	public void setInverseMatrix(double[][] I) throws MathException {
		_I = (double[][]) I.clone();
		_F = DoubleMatrix.inverse(_I);
	}


	/** 
		generate perspective matrix.

	@param src four (x,y) points in source image plane
	@param dst four (u,v) points in destination image plane
	@param M 3x3 returned matrix mapping (u,v) to (x,y)
	*/
	public static void solve(double[][] src, double[][] dst, double [][] M) {
		// Eight unknowns m0..m7 with M[2][2] fixed at 1. Each pair gives x(m6 u + m7 v + 1) = m0 u
		// + m1 v + m2, and likewise for y with m3..m5, rearranged into linear rows.
		zliberror.assert_(src.length==4); zliberror.assert_(dst.length==4); 
		double [][] uv = dst;
		double [][] xy = src;
		double [][] V = new double[8][8];
		double [] b = new double[8]; 
		int r, c;
		double [] m = new double[8];
		for (r = 0;r < 8;r++) for (c = 0;c < 8;c++) V[r][c]=0.0;

		// Rows 0..3 carry the x equation of each pair; rows 4..7 carry the y equation.
		for (r = 0;r < 4;r++) {
			V[r][0]=uv[r][0];
			V[r][1]=uv[r][1];
			V[r][2]=1.0;
			V[r][6]=-uv[r][0]*xy[r][0];
			V[r][7]=-uv[r][1]*xy[r][0];
		}
		for (r = 4;r < 8;r++) {
			V[r][3]=uv[r-4][0];
			V[r][4]=uv[r-4][1];
			V[r][5]=1.0;
			V[r][6]=-uv[r-4][0]*xy[r-4][1];
			V[r][7]=-uv[r-4][1]*xy[r-4][1];
		}
		for (r = 0;r < 4;r++) {
			b[r] = xy[r][0];
			b[r+4] = xy[r][1];
		} 
		try {
			m = DoubleMatrix.solve(V,b); // mat solve
		} 
		catch (Exception x) {
			zliberror.error("grPerspWarp.solve: "+x);
		}
		// If src equals dst, the identity satisfies every row, so M comes out as the identity.
		M[0][0] = m[0]; M[0][1] = m[1]; M[0][2] = m[2];
		M[1][0] = m[3]; M[1][1] = m[4]; M[1][2] = m[5];
		M[2][0] = m[6]; M[2][1] = m[7]; M[2][2] =  1.;
	}

	/**
	 * Prints _F next to the inverse of _I. Both matrices of a pair are normalised so that [2][2]
	 * is 1, but the inverse is not, so the two prints can differ by a common scale.
	 */
	static void testMatrix(grPerspWarp gp, double[][] S, double D[][]) throws MathException {
		if (stdout == null) stdout = new PrintWriter(System.out);
		double I[][] = gp.getInverseMatrix(); 
		double F1[][] = DoubleMatrix.inverse(I);
		double F2[][] = gp.getForwardMatrix();
		matrix.print(stdout, "forwardmatrix", F2);
		System.out.println("should be same as ");
		matrix.print(stdout, "inverse(inverse matrix)", F1);
	}



	/////////////////////////////////////////////////////////////////////
	// scanconverter for perspective warp
	// always plots into a rectangular area (region gets clipped)
	// use inverse matrix
	static class cvpCB extends GRcvpCB {
		public void scanline(GRcvp cvp, int nc, float[]L, float[]R, int y) {
			// Called once per scanline with left and right edge points L and R; rows outside the
			// window are skipped.
			if (y < cvp._window.ymin || y > cvp._window.ymax) return;
			// Ceil and floor keep only the whole pixels inside the span. For example, L = 3.2 and
			// R = 7.9 give pixels 4 to 7; clipping then trims the span, and an empty span returns.
			int lx = (int)Math.ceil(L[0]);
			int rx = (int)Math.floor(R[0]);
			if (lx < cvp._window.xmin) lx = cvp._window.xmin;
			if (rx > cvp._window.xmax) rx = cvp._window.xmax;
			if (lx > rx) return;
			float m00 = (float) _I[0][0];
			float m01_y = (float) (_I[0][1]*y);
			float m02 = (float) _I[0][2];
			float m10 = (float) _I[1][0];
			float m11_y = (float) (_I[1][1]*y);
			float m12 = (float) _I[1][2];
			float m20 = (float) _I[2][0];
			float m21_y = (float) (_I[2][1]*y);
			float m22 = (float) _I[2][2];

			// _xo and _yo are indexed by absolute x, while the row buffer below is indexed from 0
			// at lx.
			float xo[] = _xo; 
			float yo[] = _yo;
			
			short buf[][] = _dstbuf;

			for (int x=lx;x<=rx;x++){
				float invdenom = 1f/(m20*x + m21_y + m22);
				xo[x] = (m00*x + m01_y + m02)*invdenom;
				yo[x] = (m10*x + m11_y + m12)*invdenom;
			}
			// Source coordinates are computed once per pixel and reused for every channel.
			for (int ic = 0;ic < _ncomp;ic++) {
				for (int x=lx;x<=rx;x++) {
					buf[ic][x-lx] = (short) grUtil.bilerp(_src[ic], xo[x], yo[x]);
				}
				_dst[ic].wrblk(lx,y,rx,y,buf[ic]);
			}
		}

		/**
		 * M is stored as _I and used as a destination-to-source mapping.
		 */
		public cvpCB(gr[] src, gr[] dst, double[][] M) {
			_I = M;
			_src=src; _dst=dst; _ncomp = src.length;
			zliberror.assert_(_ncomp == dst.length);
			// Sized to the destination width so that any clipped span fits.
			_xo = new float[_dst[0].xres()];
			_yo = new float[_dst[0].xres()];
			_dstbuf = new short[_ncomp][_dst[0].xres()]; // row buffer
		}
		double[][] _I;
		int _ncomp;
		gr[] _src;  // source image
		gr[] _dst;  // dest image
		short _dstbuf[][]; // temp row buffer
		float _xo[], _yo[]; 
	}
	/////////////////////////////////////////////////////////////////////

	private final void setup(double[][] srcq, double[][] dstq, float[][] dstqf) {
		zliberror.assert_(srcq.length == 4); zliberror.assert_(dstq.length == 4);
		zliberror.assert_(srcq[0].length >=2); zliberror.assert_(dstq[0].length >=2);
		_I = new double[3][3];
		// With src and dst in this order, the solution maps destination coordinates to source
		// coordinates, which is the pull mapping the warps need.
		solve(srcq, dstq, _I);
		_dst = dstqf;
		_F = new double[3][3];
		// Swapping the arguments solves the forward matrix directly rather than inverting _I.
		solve(dstq, srcq, _F);
	}

	/** 
		@param srcq is 4 vertices defining the primary plane in src
		@param dstq the 4 corresponding vertices in dst.
	*/
	public grPerspWarp(float[][] srcq, float[][] dstq) {
		// Widens both vertex sets for solving. The caller's float dstq array itself is kept as
		// _dst.
		double [][] srcqd = new double[srcq.length][srcq[0].length];
		double [][] dstqd = new double[dstq.length][dstq[0].length];
		int len = srcq[0].length;
		int i,j;
		for (i=0; i < srcq.length; i++) {
			for (j=0; j < len; j++) srcqd[i][j] = (double) srcq[i][j];
		}
		len = dstq[0].length;
		for (i=0; i < dstq.length; i++) {
			for (j=0; j < len; j++) dstqd[i][j] = (double) dstq[i][j];
		}
		setup(srcqd, dstqd, dstq);
	}

	/** 
		@param srcq is 4 vertices defining the primary plane in src
		@param dstq the 4 corresponding vertices in dst.
	*/
	public grPerspWarp(double[][] srcq, double[][] dstq) {
		// Makes the float vertex copy the scan converter needs and keeps the doubles for solving.
		float [][] dstqf = new float[dstq.length][dstq[0].length];
		int len = dstq[0].length;
		int i,j;
		for (i=0; i < dstq.length; i++) {
			for (j=0; j < len; j++) dstqf[i][j] = (float) dstq[i][j];
		}
		setup(srcq, dstq, dstqf);
	}	
	
 /** 
		@param dst control points for a mesh in dst.
	*/
	public grPerspWarp(double[][] dst) {
		// Only the vertices are stored; _I and _F stay null until a setter runs.
		_I = null;
		float [][] dstf = new float[dst.length][dst[0].length];
		int len = dst[0].length;
		int i,j;
		for (i=0; i < dst.length; i++) {
			for (j=0; j < len; j++) dstf[i][j] = (float) dst[i][j];
		}
		_dst = dstf;
	}



	/////////////////////////////////////////////
	
	static double S[][];
	/**
	 * Demo state shared by the mouse handlers and the painter: S holds source corners, D holds
	 * destination corners.
	 */
	static double D[][];
	/**
	 * Chosen on mouse press and reused on release, so a release always edits the corner picked by
	 * the press before it.
	 */
	static int movept;

	/**
	 * Returns the index of the S corner nearest to (x, y) by squared distance; a tie keeps the
	 * lower index.
	 */
	static final int findClosestS(int x, int y) {
		int off = -1;
		double x1, y1;
		double d2;
		double min = Double.MAX_VALUE;
		for (int i=0;i<4;i++) {
			x1 = x - S[i][0];
			y1 = y - S[i][1];
			d2 = x1*x1 + y1*y1;
			if (d2 < min) { off = i; min = d2; }
		}
		return off;
	}
	static void drawCross(Graphics g, int x, int y) {
		int size = 10;
		g.setColor(Color.black);
		g.drawLine(x-size, y, x+size, y);
		g.drawLine(x, y-size, x, y+size);
	}
	static void drawX(Graphics g, int x, int y) {
		int size = 10;
		g.setColor(Color.red);
		g.drawLine(x-size, y-size, x+size, y+size);
		g.drawLine(x-size, y+size, x+size, y-size);
	}

	public static void main(String[] args) {
		String infile = args[0];
		gr[] gsrc = grUtil.jpgld(infile);
		int xres=gsrc[0].xres();
		int yres=gsrc[0].yres();
		// The destination has four channels and starts as a copy of the source, so the frame shows
		// the image before any warp.
		gr[] gdst = gsrc[0].make("dst",xres,yres,4);
		grUtil.copy(gsrc, gdst); // copy the source into the dest image so we can start out using it
		///////
		ImageFrame f = new ImageFrame(grUtil.toImage(gdst));
		f.setVisible(true);
		// Corners are inset 50 pixels, starting at the top left and going clockwise. A 640x480
		// image gives (50,50), (590,50), (590,430) and (50,430); D starts equal, so the first warp
		// is an identity.
		double border=50.;
		S=new double[4][2];
		D=new double[4][2];
		S[0][0]=border; S[0][1]=border;
		S[1][0]=xres-border; S[1][1]=border;
		S[2][0]=xres-border; S[2][1]=yres-border;
		S[3][0]=border; S[3][1]=yres-border;
		for (int i=0;i < 4;i++) {D[i][0]=S[i][0]; D[i][1]=S[i][1];}
		f.getImagePanel().addMouseListener(new MouseAdapter() {
			// The press moves the nearest source corner to the click.
			public final void mousePressed(MouseEvent e) {
				int x = f.getImagePanel().toImageCoords(e)[0];
				int y = f.getImagePanel().toImageCoords(e)[1];
				System.out.println("mousepress " + x + " " + y);
				movept = findClosestS(x, y);
				zliberror.assert_(movept >= 0 && movept < 4);
				S[movept][0]=x;
				S[movept][1]=y;
			}

			// The release moves the matching destination corner, rebuilds the warper from S and D
			// and refills the whole destination. Content at the S point then lands at the D point.
			public final void mouseReleased(MouseEvent e) {
				System.out.print("mouseReleased ");
				int x = f.getImagePanel().toImageCoords(e)[0];
				int y = f.getImagePanel().toImageCoords(e)[1];
				System.out.println(x + " " + y);
				D[movept][0]=x;
				D[movept][1]=y;
				System.out.println(S[movept][0]+","+S[movept][1]+" -> "+
													D[movept][0]+","+D[movept][1]);
				grPerspWarp warper = new grPerspWarp(S, D);
				try {
					testMatrix(warper, S, D);
				} 
				catch (Exception q) {
					System.err.println(q); q.printStackTrace();
				}
				warper.warprect(gsrc, gdst);
				f.setImage(grUtil.toImage(gdst));
			}
		});
		// Source corners are drawn as black crosses and destination corners as red X marks,
		// converted to panel coordinates.
		f.getImagePanel().addDrawable(new IDrawable() {
			public final void paint(Graphics g) {
				System.out.println("drawing marks");
				for (int i=0;i<4;++i) {
					int[] s = f.getImagePanel().fromImageCoords((int)S[i][0], (int)S[i][1]);
					int[] d = f.getImagePanel().fromImageCoords((int)D[i][0], (int)D[i][1]);
					drawCross(g, s[0], s[1]);
					drawX(g, d[0], d[1]);
				}
			}
		});
	}
}
