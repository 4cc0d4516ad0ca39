/*
 * Fits a line to 2D points that include outliers and draws each stage on an AWT canvas. main
 * builds noisy points along a fixed segment, then Lmedian2 tries random point pairs and scores
 * each candidate line with getMedianResidual. Lmedian2 then calls that method again with a
 * threshold to get 0/1 weights, which LSWfit uses for a weighted least-squares fit. Every drawing
 * call uses the static Graphics _g, so main must set it before anything else runs, and gendata
 * must run before drawpts because it stores the true segment ends in _mx1.._my2.
 */
package ZS.LS;

import VisualNumerics.math.DoubleMatrix;

import ZS.rnd;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JPanel;

import zlib.zlib_2;
import zlib.zliberror;

public class Lmedian {
  // draw/debug info
  static Frame _f;
  static Canvas _p;
  static Graphics _g;
  /**
   * When false, only the per-trial and per-residual debug drawing is skipped; drawpts, LSfit and
   * LSWfit still draw through _g.
   */
  static boolean _plot = true;
  /**
   * Side of the drawing area in pixels; toscreen scales unit coordinates by it.
   */
  static int RES = 600;
  static float _mx1,_my1,_mx2,_my2;
    
    
    
  /**
   * The threshold is passed on to getMedianResidual as the outlier cutoff; main uses snr2/2 =
   * 0.125.
   */
  public static void Lmedian2(float[][] xy,int MC,float threshold) throws Exception {
    // pick MC random pairs of distinct points and keep the pair whose line
    // has the smallest median residual
    final int numpt=xy.length;
    float cost=Float.POSITIVE_INFINITY;
    int id0=-1;int id1=-1;
    for(int mc=0;mc<MC;mc++) {
      int nn0=(int)(numpt*rnd.rndf());
      int nn1=nn0;
      // Redraws the second index until the two differ, so the call needs at least two points or
      // this loop never ends.
      while(nn0==nn1) {
	nn1=(int)(numpt*rnd.rndf());
      }
      float[] mc_cost=getMedianResidual(nn0,nn1,xy,0);
      // A strict comparison keeps the earlier pair when costs tie.
      if (mc_cost[0]<cost) {
	// Median LS
	cost=mc_cost[0];
	id0=nn0;
	id1=nn1;
      }
      // Only the first ten trials redraw the scene, which keeps the display readable.
      if (_plot && mc<10) {
	zlib_2.more();
	drawpts(xy);
      }
    }
    System.out.println("best points are "+id0+" "+id1);
    // draw the line through those points in red
    if (_plot) {
      drawpts(xy);
      _g.setColor(Color.red);
      drawlinethrough(xy,id0,id1);
    }
    // do a weigted LS fit
    float[] w=getMedianResidual(id0,id1,xy,threshold);
    LSWfit(xy,w);
  }
  /**
   * With threshold <= 0 this returns a one-element array holding the median distance from the
   * other points to the line through points id0 and id1. With threshold > 0 it returns n weights
   * instead: 0 for a point farther than threshold from the line and 1 otherwise.
   */
  static float[] getMedianResidual(int id0,int id1,float[][] xy,float threshold) {
    final int n=xy.length;
    final boolean binary = (threshold>0) ? true : false;
    // Sized n-2 because the two defining points add no residual.
    final float[] ret=new float[n-2];
    final float[] w=new float[n];
    int k=0;
    // debug : draw a line through points
    final float x1=xy[id0][0];
    final float y1=xy[id0][1];
    final float x2=xy[id1][0];
    final float y2=xy[id1][1];
    if (_plot) {
      _g.setColor(Color.blue);drawlinethrough(x1,y1,x2,y2);
    }
    final float dx=x2-x1;
    final float dy=y2-y1;
    final float ds=(float)Math.sqrt(dx*dx+dy*dy);
    final float ux=dx/ds;// unit vector identifying line
    final float uy=dy/ds;
    for(int i=0;i<n;i++) {
      if (i==id0 || i==id1) {
	// defining point: on the line, an inlier
	w[i]=1f;
	continue;
      }
      final float x=xy[i][0];
      final float y=xy[i][1];
      final float px=x-x1;
      final float py=y-y1;
      final float pl=(float)Math.sqrt(px*px+py*py);
      final float sina=px/pl;
      final float cosa=py/pl;
      // Dot product of the unit direction with the unit vector to the point, so l*pl is the signed
      // length of the point's projection along the line.
      final float l=ux*sina+uy*cosa;
      // Foot of the perpendicular from the point to the line; r below is therefore the
      // perpendicular distance.
      final float lx=(l*pl)*ux+x1;
      final float ly=(l*pl)*uy+y1;
      // debug : draw a line through point and projection on line
      if (_plot) {
	_g.setColor(Color.green);drawlinethrough(x,y,lx,ly);
      }
      // record distance between point and projection on line.
      final float deltax=x-lx;
      final float deltay=y-ly;
      final float r=(float)Math.sqrt(deltax*deltax+deltay*deltay);
      if (!binary) {
	ret[k++]=r;
      } else {
	// do a binary weighted LS (reject outliers)
	if (r>threshold) {
	  w[i]=0f;
	  System.out.print("0");
	} else {
	  w[i]=1f;
	  System.out.print("1");
	}
	// k is counted here only to match the median branch; the weights are indexed by i.
	k++;
      }
    }
    if (!binary) {
      Arrays.sort(ret);// increasing order
      float[] newret=new float[1];
      // Upper middle element of the sorted residuals; for 30 points there are 28 residuals, and
      // index 14 is taken.
      newret[0]=ret[ret.length/2];//median
      return (newret);
    } else {
      System.out.println();
      return (w);
    }
  }
  static class MyJPanel extends JPanel {
    public void paint(Graphics g) {
    }
    public void update() {
    }
  }
  /**
   * Plain least squares of y on x with a constant column, so beta[0] is the slope and beta[1] the
   * intercept; the fitted line is drawn over x from 0.1 to 0.9.
   */
  public static void LSfit(float[][] xy) throws Exception {
    final int numpt=xy.length;
    double[][] x=new double[numpt][2];
    double[] y=new double[numpt];
    for(int i=0;i<numpt;i++) {
      x[i][0]=xy[i][0];
      x[i][1]=1;
      y[i]=xy[i][1];
    }
    Object m=null;
    // (x'x)^-1 x'y
    double[][] tx=DoubleMatrix.transpose(x);
    double[] beta=
      DoubleMatrix.multiply(
			   DoubleMatrix.multiply(DoubleMatrix.inverse(DoubleMatrix.multiply(tx,x)), tx), y);
    float minx=0.1f;float maxx=0.9f;
    float y1=(float)beta[0]*minx+(float)beta[1];
    float y2=(float)beta[0]*maxx+(float)beta[1];
    _g.setColor(Color.red);drawlinethrough(minx,y1,maxx,y2);
  }
  public static void LSWfit(float[][] xy,float[] weights) throws Exception {
    // weigthed least square fit
    final int numpt=xy.length;
    double[][] x=new double[numpt][2];
    // Diagonal n-by-n weight matrix; weights are squared, which leaves 0/1 weights unchanged, so
    // zero-weight points drop out of the fit.
    double[][] w=new double[numpt][numpt];
    double[] y=new double[numpt];
    for(int i=0;i<numpt;i++) {
      x[i][0]=xy[i][0];
      x[i][1]=1;
      w[i][i]=weights[i]*weights[i];
      y[i]=xy[i][1];
    }
    // (x'wx)^-1 x'wy
    double[][] tx=DoubleMatrix.transpose(x);
    double[] beta=
      DoubleMatrix.multiply(
			   DoubleMatrix.multiply(
	     DoubleMatrix.inverse(DoubleMatrix.multiply(tx,DoubleMatrix.multiply(w,x))),
	     DoubleMatrix.multiply(tx,w))
			   ,y);
    float minx=0.1f;float maxx=0.9f;
    float y1=(float)beta[0]*minx+(float)beta[1];
    float y2=(float)beta[0]*maxx+(float)beta[1];
    _g.setColor(Color.white);drawlinethrough(minx,y1,maxx,y2);
  }
    



  /**
   * Each point lies at a random position on the segment from (0.1,0.1) to (0.9,0.7), slope 0.75.
   * Points whose draw b exceeds bp get the larger noise snr2, the rest snr1, added to x and y
   * separately.
   */
  static float[][] gendata(int MB,float bp,float snr1,float snr2) {
    float ret[][]=new float[MB][2];
    float minx=0.1f;float miny=0.1f;float maxx=0.9f;float maxy=0.7f;
    for(int i=0;i<MB;i++) {
      // create point at random location on line
      float l=rnd.rndf();
      float x=minx+l*(maxx-minx);
      float y=miny+l*(maxy-miny);
      // add noise
      float b=rnd.rndf();
      boolean is1=b>bp;
      float snr= is1 ? snr2 : snr1;
      ret[i][0]=x+snr*rnd.rndf11();
      ret[i][1]=y+snr*rnd.rndf11();
      System.out.println(""+i+" "+ret[i][0]+" "+ret[i][1]+" "+is1);
    }
    _mx1=minx;_my1=miny;
    _mx2=maxx;_my2=maxy;
    return ret;
  }


  /**
   * Clears the canvas and draws the true segment, a fresh plain least-squares line and the points,
   * so every redraw shows that fit in red.
   */
  static void drawpts(float[][] xy) throws Exception {
    _g.clearRect(0,0,RES,RES);
    final int numpt=xy.length;
    //draw line of interest
    _g.setColor(Color.black);
    drawlinethrough(_mx1,_my1,_mx2,_my2);
    // draw least square fit
    _g.setColor(Color.red);LSfit(xy);
    // draw points
    _g.setColor(Color.black);
    for(int i=0;i<numpt;i++) {
      drawpt(xy[i][0],xy[i][1]);
    }
  }
  static void drawpt(float x,float y) {
    int sx=toscreen(x);
    int sy=toscreen(y);
    // Each point is drawn as an X whose arms reach 5 pixels from the centre.
    final int s=5;
    _g.drawLine(sx-s,sy-s,sx+s,sy+s);
    _g.drawLine(sx+s,sy-s,sx-s,sy+s);
  }
  static void drawlinethrough(float[][] xy,int id0,int id1) {
    drawlinethrough(xy[id0][0],xy[id0][1],xy[id1][0],xy[id1][1]);
  }
  static void drawlinethrough(float x1,float y1,float x2,float y2) {
    _g.drawLine(toscreen(x1),toscreen(y1),toscreen(x2),toscreen(y2));
  }
  static final int toscreen(float x) {
    // For example, 0.5 maps to pixel 300 when RES is 600; y is not flipped, so larger y is drawn
    // lower.
    return((int)(RES*x));
  }






  public static void main(String av[]) {
    try {
      rnd.rndseed();
      // draw
      _f=new Frame("Lmedian");
      _p=new Canvas();
      _f.add(_p);
      _f.setSize(RES+20,RES+20);
      _f.setVisible(true);
      // The graphics context is taken after the frame is shown and is shared by every drawing
      // method.
      _g=_p.getGraphics();
      _g.clearRect(0,0,RES,RES);
      // params
      _g.setColor(Color.black);
      final int MB=30;
      final float bp=0.8f; // fraction of MB which are inliers
      final float snr1=0.01f;
      final float snr2=0.25f;
      float[][] xy=gendata(MB,bp,snr1,snr2);
      drawpts(xy);
      _g.setColor(Color.red);
      // least median fit
      final int MC=200;// montecarlo size
      Lmedian2(xy,MC,(float)(snr2/2.));
      // least square fit
      LSfit(xy);
    } catch(Exception e) {
      zliberror.die(e);
    }
  }
}
