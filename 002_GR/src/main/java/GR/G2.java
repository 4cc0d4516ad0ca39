/*
 * Provides 2D geometry helpers: point-in-polygon tests, line and segment intersection, vector
 * projection, and small vector and bounding-box types. The concave test casts a long segment from
 * the query point and counts crossings through intersectseg, which calls intersect twice with the
 * two lines swapped. These instance methods reuse scratch arrays held in fields, so one G2
 * instance must not run them from two threads at once.
 */
package GR;

import ZS.rnd;

import zlib.zliberror;

public final class G2{
	static final boolean verbose=false,verbose2=false;

	/**
	 * point in convex poly test
	 * Assumes vertices in CW order.
	 */
	public static final boolean pointInPoly(int n,float[][] v,float[] p){
		// Rejects p once the cross product of p's offset and an edge is positive; points on an
		// edge give zero and pass. For (0,0),(1,0),(1,1),(0,1) and p=(0.5,0.5) every cross is
		// -0.5, so the result is true.
		float ex=v[0][0]; float ey=v[0][1];
		for(int i=0;i<n;i++){
			int j=i+1; if(j==n) j=0;
			float fx=v[j][0]; float fy=v[j][1];
			float dx=fx-ex; float dy=fy-ey;
			float px=p[0]-ex; float py=p[1]-ey;
			float cross=px*dy-py*dx;
			if(cross>0.0f) return(false);
			ex=fx; ey=fy;
		}
		return(true);
	}

	// counts intersections from p. If odd, then
	// the point 'p' is inside the polygon.
	// vx and vy hold the x and y coordinates of the polygon's vertices.
	public final boolean pointInConcavePoly(int n,float vx[],float vy[],float xp,float yp){
		int count=0;
		picpL[0]=xp; picpL[1]=yp;
		// The segment runs 100000 units in x with a y tilt of 1000*rnd.rndf(), which makes an
		// exact hit on a vertex unlikely.
		picpDL[0]=100000.0f; picpDL[1]=1000.0f*rnd.rndf();
		for(int i=0;i<n;i++){
			int j=i+1; if(j==n) j=0;
			float x=vx[i],y=vy[i];
			picpM[0]=x; picpM[1]=y;
			picpDM[0]=vx[j]-x; picpDM[1]=vy[j]-y;
			if(intersectseg(picpL,picpDL,picpM,picpDM,picpI)){
				count++;
			}
		}
		return(count%2==1);
	}

	private float[] picpL=new float[2],picpDL=new float[2];
	private float[] picpM=new float[2],picpDM=new float[2];
	private float[] picpI=new float[2];
	private double[] nL=new double[2];
	private float[] intersection2=new float[2];

	public final Float intersect(float[] L,float[] dL,
			float[] M,float[] dM,float[] intersection){
		// Solves for t where M+t*dM meets the infinite line through L with normal nL; t does not
		// depend on the length of nL. For L=(0,0), dL=(1,0), M=(0.5,-1), dM=(0,2): d=-2, t=0.5,
		// point (0.5,0).
		nL[0]=dL[1]; nL[1]=-dL[0];		// normalized when |dL|=1
		double Lc=-(nL[0]*L[0]+nL[1]*L[1]);
		double d=(nL[0]*dM[0]+nL[1]*dM[1]);
		// Parallel lines have d zero and return null, leaving intersection untouched.
		if(d==0.0) return(null);
		double t=-(Lc+nL[0]*M[0]+nL[1]*M[1])/d;
		intersection[0]=(float)(M[0]+t*dM[0]);
		intersection[1]=(float)(M[1]+t*dM[1]);
		return(new Float(t));
	}

	public final boolean intersectseg(float[] L,float[] dL,
			float[] M,float[] dM,float[] intersection){
		// The first call gives t along M, and the swapped call gives t along L. Both must lie
		// strictly between 0 and 0.99999, so touching at a start point or at the far end does not
		// count, and parallel segments never intersect. intersection receives the point on M
		// whenever the lines are not parallel.
		final float oneepsilon=0.99999f;
		Float i1=intersect(L,dL,M,dM,intersection);
		Float i2=intersect(M,dM,L,dL,intersection2);
		float t1=(i1!=null) ? i1.floatValue() : 0.0f;
		float t2=(i2!=null) ? i2.floatValue() : 0.0f;
		boolean intersects=(i1==null || i2==null) ? false :
			(t1>0.0f && t1<oneepsilon && t2>0.0f && t2<oneepsilon);
		return(intersects);
	}

	/**
	 * Get the component of vector dc perpendicular to dir.
	 */
	public static final Vec2d perpNorm(Vec2d dc,Vec2d dir){
		// dir must be unit length for the subtraction to remove exactly its component: dc=(3,4)
		// with dir=(1,0) gives (0,4).
		float lx=dc.x;
		float ly=dc.y;
		float dot=lx*dir.x+ly*dir.y;
		lx-=dot*dir.x;
		ly-=dot*dir.y;
		return(new Vec2d(lx,ly));
	}
	/**
	 * Projection of v onto dir (dot product).
	 */
	public static final float projectOnNorm(Vec2d v,Vec2d dir){
		return(v.x*dir.x+v.y*dir.y);
	}

	/**
	 * Bounds are inclusive pixel indices; clear leaves min above max so the first extendBy sets
	 * both ends.
	 */
	public static final class ibbox implements Cloneable{	// integer bbox
		public int xmin,xmax,ymin,ymax;
		public final Object clone()throws CloneNotSupportedException{ return(super.clone());}
		public final void clear(){ymin=xmin=Integer.MAX_VALUE; ymax=xmax=Integer.MIN_VALUE;}
		public final boolean isEmpty(){return(xmin>xmax || ymin>ymax); }
		/**
		 * Counts pixels inclusively: xmin 2 and xmax 5 give 4.
		 */
		public final float xsize(){return(1+xmax-xmin);}
		public final float ysize(){return(1+ymax-ymin);}
		public final void extendBy(int x,int y){
			if(x<xmin) xmin=x; if(x>xmax) xmax=x;
			if(y<ymin) ymin=y; if(y>ymax) ymax=y;
		}
		public final void extendBy(ibbox o){
			if(o.xmin<xmin) xmin=o.xmin;
			if(o.ymin<ymin) ymin=o.ymin;
			if(o.xmax>xmax) xmax=o.xmax;
			if(o.ymax>ymax) ymax=o.ymax;
		}
		public final void clipTo(int x1,int y1,int x2,int y2){
			if(xmin<x1) xmin=x1;
			if(xmax>x2) xmax=x2;
			if(ymin<y1) ymin=y1;
			if(ymax>y2) ymax=y2;
		}
		/**
		 * Clamps to 0..xres-1 and 0..yres-1; a box wholly outside ends with min above max, so
		 * isEmpty is true.
		 */
		public final void clipToGR(gr g){
			if(xmin<0) xmin=0;
			if(xmax>=g.xres()) xmax=g.xres()-1;
			if(ymin<0) ymin=0;
			if(ymax>=g.yres()) ymax=g.yres()-1;
		}
		public final void growBy(int d){
			xmin-=d; ymin-=d;
			xmax+=d; ymax+=d;
		}
		public final boolean isInside(int x,int y){
			return(x>=xmin && x<=xmax && y>=ymin && y<=ymax);
		}
		public final String toString(){
			return("bbox["+xmin+".."+xmax+", "+ymin+".."+ymax+"]");
		}
		public final void print(){
			System.out.println(toString());
		}
		public ibbox(){ clear();}
		public ibbox(int _xmin,int _xmax,int _ymin,int _ymax){
			zliberror.assert_(_xmax>=_xmin);
			zliberror.assert_(_ymax>=_ymin);
			xmin=_xmin; ymin=_ymin;
			xmax=_xmax; ymax=_ymax;
		}
	}

	public static final class Vec2d{
		public float x,y;
		public final void set(Vec2d v){
			this.x=v.x; this.y=v.y;
		}
		/**
		 * Returns the length before dividing; a zero vector gets NaN components.
		 */
		public final float normalize(){
			float len=this.x*this.x+this.y*this.y;
			len=(float)Math.sqrt(len);
			this.x/=len;
			this.y/=len;
			return(len);
		}
		public final float length(){
			float len=this.x*this.x+this.y*this.y;
			return((float)Math.sqrt(len));
		}
		public static final float pointDist(Vec2d point1,Vec2d point2){
			float dx=point2.x-point1.x;
			float dy=point2.y-point1.y;
			return((float)Math.sqrt(dx*dx+dy*dy));
		}
		public final void add(Vec2d v){
			this.x+=v.x; this.y+=v.y;
		}
		public final void sub(Vec2d v){
			this.x-=v.x; this.y-=v.y;
		}
		public final void scale(float s){
			this.x*=s; this.y*=s;
		}
		public final String toString(){
			return("["+x+","+y+"]");
		}
		public Vec2d(float _x,float _y){ this.x=_x; this.y=_y;}
		public Vec2d(Vec2d v){this.x=v.x; this.y=v.y;}
	}

	public static final class bbox{
		public float xmin,xmax,ymin,ymax;
		public final void clear(){ymin=xmin=Float.POSITIVE_INFINITY; ymax=xmax=Float.NEGATIVE_INFINITY;}
		/**
		 * Uses >=, so a box of zero width or height, such as one holding a single point, counts as
		 * empty, unlike ibbox.
		 */
		public final boolean isEmpty(){return(xmin>=xmax || ymin>=ymax); }
		public final float xsize(){return(xmax-xmin);}
		public final float ysize(){return(ymax-ymin);}
		public final void extendBy(float x,float y){
			if(x<xmin) xmin=x; if(x>xmax) xmax=x;
			if(y<ymin) ymin=y; if(y>ymax) ymax=y;
		}
		public final void extendBy(bbox o){
			if(o.xmin<xmin) xmin=o.xmin;
			if(o.ymin<ymin) ymin=o.ymin;
			if(o.xmax>xmax) xmax=o.xmax;
			if(o.ymax>ymax) ymax=o.ymax;
		}
		public final void clipTo(float x1,float y1,float x2,float y2){
			if(xmin<x1) xmin=x1;
			if(xmax>x2) xmax=x2;
			if(ymin<y1) ymin=y1;
			if(ymax>y2) ymax=y2;
		}
		public final boolean isInside(float x,float y){
			return(x>=xmin && x<=xmax && y>=ymin && y<=ymax);
		}
		public final String toString(){
			return("bbox["+xmin+".."+xmax+", "+ymin+".."+ymax+"]");
		}
		public final void print(){
			System.out.println(toString());
		}
		public bbox(){ clear();}
		public bbox(float _xmin,float _xmax,float _ymin,float _ymax){
			zliberror.assert_(_xmax>=_xmin);
			zliberror.assert_(_ymax>=_ymin);
			xmin=_xmin; ymin=_ymin;
			xmax=_xmax; ymax=_ymax;
		}
	}
}
