package GR;

public abstract class GRcvpCB
{
    protected final int Sx=GRcvp.Sx;
    protected final int Sy=GRcvp.Sy;
    protected final int Vr=GRcvp.Vr;
    /**
     * Called once per scan line with L[Sx] <= R[Sx], as GRcvp.scan orders them.
     */
    public abstract void scanline(GRcvp cvp, 
	int nc,	    // number of components
	float[]	L,	// [x,y,c1,c2,... ] left side coordinate
	float[] R,	// [x,y,c1,c2,... ] right side coordinate
	int y           // current scan line.
	);
}
