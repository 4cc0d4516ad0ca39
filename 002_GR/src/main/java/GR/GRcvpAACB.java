/*
 * Antialiasing span callback for GRcvp: for each pixel of a span it estimates the fraction inside
 * the exact polygon held in _cvs, then blends the interpolated colour into the existing image row
 * by that fraction. Coverage is computed once per pixel and reused for every colour channel. Each
 * channel's row is read with rdspan, blended, and written back with wrspan.
 */
package GR;

import ZS.rnd;

import zlib.zliberror;

public final class GRcvpAACB extends GRcvpCB
{
    private static final int rndtablen = 997;
    /**
     * Shared table of jitter offsets; rndidx walks it cyclically across calls, so successive
     * samples get different offsets.
     */
    private static final float[] rndtab = new float[rndtablen];
    static
	{
	    for(int i=0; i<rndtablen; i++)
		rndtab[i] = .5f*rnd.rndf11();
	}

    int _ncomp;
    GR_2[] _gr;
    float[][] _cvs;	// xyz coords of polygon
    short[] _buf;
    float[] _coverage;

    final float[] _pipBuf = new float[2];
    private int rndidx = 0;

    /**
     * Tests nsamp*nsamp jittered points around (x,y); e.g. nsamp 4 gives 16 samples, and 12 inside
     * returns 0.75. If the first six samples are all inside, it returns 1 at once.
     */
    final float pipRndSample(float[][] cvs, int ncvs, float x, float y, int nsamp)
    {
	nsamp *= nsamp;
	int sum = 0;
	int stopearly = 5;
	for(int i=0; i<nsamp; i++)
	{
	    _pipBuf[0] = x+rndtab[rndidx]; rndidx = ++rndidx%rndtablen;
	    _pipBuf[1] = y+rndtab[rndidx]; rndidx = ++rndidx%rndtablen;

	    if(G2.pointInPoly(ncvs, cvs, _pipBuf))
	    {
		if(i==stopearly)
		{
		    if(sum == stopearly)
			return 1.0f;
		}
		sum++;
	    }
	}
	return (float)sum/nsamp;
    }
    /**
     * Regular-grid alternative: nsamp=2 gives d=0.5 and offsets of -0.25 and +0.25 on each axis,
     * spread over the unit square centred on (x,y).
     */
    final float pipRegSample(float[][] cvs, int ncvs, float x, float y, int nsamp)
    {
	int sum=0;

	// figure out if we should be matching centers or what
	float d = 1.0f/nsamp;

	float do2 = d*0.5f;
	for(int iy=0; iy<nsamp; iy++)
	{
	    _pipBuf[1] = y+do2+iy*d-.5f;
	    for(int ix=0; ix<nsamp; ix++)
	    {
		_pipBuf[0] = x+do2+ix*d-.5f;
		if(G2.pointInPoly(ncvs, cvs, _pipBuf))
		    sum++;
	    }
	}
	return (float)sum/(nsamp*nsamp);
    }

    float[] C = new float[GRcvp.maxcom];
    float[] DC = new float[GRcvp.maxcom];
    public final void scanline(GRcvp cvp, int nc, float[] L, float[] R, int y)
    {
	if(y<cvp._window.ymin || y>cvp._window.ymax)
	    return;

	// see if there's anything in this scan line segment
	int lx = (int)Math.ceil(L[GRcvp.Sx]);
	int rx = (int)Math.floor(R[GRcvp.Sx]);
	if(lx<cvp._window.xmin)
	    lx = cvp._window.xmin;
	if(rx>cvp._window.xmax)
	    rx = cvp._window.xmax;
	if(lx>rx)
	    return;

	float dx = R[Sx]-L[Sx];
	if(dx==0) dx = 1;
	// frac moves the interpolated colours from the fractional left edge to the first whole pixel
	// lx.
	float frac=lx-L[Sx];
	for(int i=GRcvp.Vr; i<nc; i++)
	{
	    DC[i] = (R[i]-L[i])/dx;
	    C[i] = L[i]+DC[i]*frac;
	}

	int len = 1+(rx-lx);
	// The components after x and y must match the number of channels being written.
	zliberror.assert_(nc-2== _ncomp);
	// compute coverage fractions
	for(int i=0; i<len; i++)
	{
	    int x = lx+i;
	    _coverage[i] = pipRndSample(_cvs, cvp._ncvs, x, y, 4);
	}

	// fill a row in memory and stomp the memory in the span
	boolean markermode=false;
	float markerfrac = gr.DTMAX-C[GRcvp.Vr];
	int max = gr.DTMAX;
	for(int ic=0; ic<_ncomp; ic++)
	{
	    int vic=GRcvp.Vr+ic;
	    GR_2.rdspan(_gr[ic], y, lx, rx, _buf);
	    for(int i=0; i<len; i++)
	    {
		float a = _coverage[i];
		float c = C[vic];
		// Full coverage writes the colour directly; otherwise v moves toward c by the coverage
		// fraction, e.g. v=1000, c=3000, a=0.25 gives 1500, capped at DTMAX.
		if(a>=0.999f)
		    _buf[i] = (short)c;
		else
		{
		    int v;
		    v = _buf[i];
		    v += (int)(a*(c-v));
		    if(v > max)
			v = max;
		    _buf[i] = (short)v;
		}
		// The colour is stepped per pixel, separately for each channel.
		C[vic] += DC[vic];
	    }
	    GR_2.wrspan(_gr[ic], y, lx, rx, _buf);
	}
    }
    GRcvpAACB(GR_2 gr,
	float[][] cvs
	)
    {
	_ncomp = 1;
	_gr = new GR_2[1];
	_gr[0] = gr;
	_cvs = cvs;
	// The row buffers each hold one full image row.
	_buf = new short[gr.xres()];	// fixed row storage
	_coverage = new float[gr.xres()];
	System.out.println("new GRcvpAACB");
    }
    GRcvpAACB(
	GR_2[] gr,
	int ncomp,
	float[][] cvs
	)
    {
	_ncomp = ncomp;
	_gr = new GR_2[ncomp];
	for(int i=0; i<ncomp; i++)
	    _gr[i] = gr[i];

	_cvs = cvs;

	_buf = new short[gr[0].xres()];	// fixed row storage
	_coverage = new float[gr[0].xres()];
	System.out.println("new GRcvpAACB");
    }
}
