package GR;

import zlib.zliberror;

/*
	convex polygon scan converter
*/
public final class GRcvp
{
    /**
     * Size of each vertex vector: x and y plus up to four interpolated values.
     */
    public static final int maxcom = 6;

    // +2 because _cvs & compos packed into same vertex vector.
    static final int Sx = 0;
    static final int Sy = 1;
    static final int Vr = 2;
    static final int Vg = 3;
    static final int Vb = 4;

    public final G2.ibbox _window = new G2.ibbox();

    // master vertex array
    float[][] _cvs;
    int _ncvs;

    float[] L = new float[maxcom];
    float[] R = new float[maxcom];
    float[] DL = new float[maxcom];
    float[] DR = new float[maxcom];

    public static final void print(int nv, float[][] p)
    {
	for(int i=0; i<nv; i++)
	    System.out.println(
		"vertex "+i+" "+p[i][GRcvp.Sx]+" "+p[i][GRcvp.Sy]);
    }

    /**
     * Walks the left chain backwards and the right chain forwards from the topmost vertex, and
     * each edge consumed decrements rem. in=true rounds to scan lines inside an edge's span; false
     * rounds to lines that touch it.
     */
    public final void scan(int n,  // # vertices
	    	 int nc,  // # components (minimum 1 - projection coords)
		 float[][] VTX,
		 GRcvpCB cb,
		 boolean in)
    {
	// VTX is a list of vertices in clockwise order
	_cvs = VTX;
	_ncvs = n;

	// find topmost vertex
	int top = -1;
	float ymin = 1e15f;
	for(int i=0; i<n; i++)
	    if(VTX[i][Sy] < ymin)
	    {
		ymin = VTX[i][Sy];
		top = i;
	    }
	// Only reached when no y is below 1e15 or all are NaN; the vertices are printed before the
	// assert fails.
	if(top < 0)
	    print(n, VTX); 
	zliberror.assert_(top>=0);

	int ri = top;	// right vertex
	int li = top;   // left vertex
	int rem = n;	// # vertices remaining
	int y = in ? (int)(Math.ceil(ymin)) : (int)(Math.floor(ymin));
	int ry,ly;
	// Starting one line above y forces both sides to fetch their first edge.
	ry = ly = y-1;	// # of scan line currently up to on each side
	while(rem > 0)
	{
	    // make y equal to topmost scan line we can calculate
	    int i;	// index of next vertex
	    while(ly < y && rem > 0)
	    {
		rem--;
		i = li-1;
		if(i< 0)
		    i = n-1;
		ly = scanedge(nc, VTX[li], VTX[i], L, DL, y, ly, in);
		li = i;
	    }
	    while(ry < y && rem > 0)
	    {
		rem--;
		i = ri+1;
		if(i >= n)
		    i = 0;
		ry = scanedge(nc, VTX[ri], VTX[i], R, DR, y, ry, in);
		ri = i;
	    }
	    while(y<=ly && y<=ry)
	    {
		// Callbacks always receive the span with the smaller x first.
		if(L[0] <= R[0])
		    cb.scanline(this, nc, L, R, y);
		else
		    cb.scanline(this, nc, R, L, y);
		y++;
		for(i=0; i<nc; i++)
		{
		    L[i] += DL[i];
		    R[i] += DR[i];
		}
	    }
	}
    }

    // compute per scan line variation of coordinates
    final int scanedge(
     	int nc,	    // # coordinates
	float[] V1, float[] V2, // coords of endpoints
	float[] P, float[] DP,  // current & delta coords
	int y,	    // starting scan line
	// (compute P for this scanline. compute DP as dP/dy)
	int ey,
	boolean in)
    {
	// Returns the last scan line the edge covers. A skipped near-horizontal edge returns ey
	// unchanged, so the caller moves on to the next vertex.
	float dy = V2[Sy] - V1[Sy];

	// horizontal (or nearly horizontal) edges are skipped
	if(dy==0) return ey;
	if(dy>-1e-5f && dy<1e-5f) return ey;
	    
	// E.g. V1.y=2.3 and y=3 give frac=0.7, so P starts 0.7 of a line along the edge.
	float frac = y-V1[Sy];
	for(int i=0; i<nc; i++)
	{
	    DP[i] = (V2[i] - V1[i])/dy;
	    P[i] = V1[i] + DP[i]*frac;
	}

	if(in)
	    return (int)(Math.floor(V2[Sy]));
	else
	    return (int)(Math.ceil(V2[Sy]));
    }

    GRcvp(int x1, int y1, int x2, int y2)
    {
	_window.xmin = x1;
	_window.ymin = y1;
	_window.xmax = x2;
	_window.ymax = y2;
    }
    /**
     * Window bounds are inclusive, hence xres-1, and only the first component's size is used.
     */
    public GRcvp(gr[] g)
    {
	_window.xmin = 0;
	_window.ymin = 0;
	_window.xmax = g[0].xres()-1;
	_window.ymax = g[0].yres()-1;
	System.out.println("new GRcvp");
    }
    public GRcvp(GR_2[] gr)
    {
	_window.xmin = 0;
	_window.ymin = 0;
	_window.xmax = gr[0].xres()-1;
	_window.ymax = gr[0].yres()-1;
	System.out.println("new GRcvp");
    }
    public GRcvp(gr g)
    {
	_window.xmin = 0;
	_window.ymin = 0;
	_window.xmax = g.xres()-1;
	_window.ymax = g.yres()-1;
	System.out.println("new GRcvp");
    }

    public GRcvp(GR_2 gr)
    {
	_window.xmin = 0;
	_window.ymin = 0;
	_window.xmax = gr.xres()-1;
	_window.ymax = gr.yres()-1;
	System.out.println("new GRcvp");
    }
}
