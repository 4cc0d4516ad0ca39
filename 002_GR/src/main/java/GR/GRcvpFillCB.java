/*
 * Span callback for GRcvp that writes interpolated values over each clipped span without blending.
 * In z-buffered mode, a depth in component 5 decides for each pixel whether it is overwritten.
 * Otherwise each value is truncated to short, either plainly or after adding a random offset when
 * _dither is set. Both constructors require exactly one channel.
 */
package GR;

import ZS.rnd;

import zlib.zliberror;

public final class GRcvpFillCB extends GRcvpCB
{
    static final int Sx=GRcvp.Sx;
    static final int Sy=GRcvp.Sy;
    static final int Vr=GRcvp.Vr;

    int _ncomp;
    GR_2[] _gr;
    short[] _buf;

    public boolean _dither;
    float[][] _zbuf;    // if non-null, z buffered

    private final float[] C = new float[GRcvp.maxcom];
    private final float[] DC = new float[GRcvp.maxcom];
    public final void scanline(GRcvp cvp, int nc, float[] L, float[] R, int y)
    {
	if(y<cvp._window.ymin || y>cvp._window.ymax)
	    return;

	// see if there's anything in this scan line segment
	int lx = (int)Math.ceil(L[Sx]);
	int rx = (int)Math.floor(R[Sx]);
	if(lx<cvp._window.xmin)
	    lx = cvp._window.xmin;
	if(rx>cvp._window.xmax)
	    rx = cvp._window.xmax;
	if(lx>rx)
	    return;

	float dx = R[Sx]-L[Sx];
	if(dx==0) dx = 1;
	float frac=lx-L[Sx];
	for(int i=Vr; i<nc; i++)
	{
	    DC[i] = (R[i]-L[i])/dx;
	    C[i] = L[i]+DC[i]*frac;
	}

	int len = rx-lx+1;
	// Z mode reads the row first, so pixels that fail the depth test keep their old values.
	if(_zbuf != null)
	{
	    zliberror.assert_(_ncomp==1);
	    GR_2.rdspan(_gr[0], y, lx, rx, _buf);
	    for(int x=0; x<len; x++)
	    {
		for(int ic=0; ic<nc; ic++)
		    C[ic] += DC[ic];


		int xx = x+lx;
		// component 5 holds the depth
		if(C[5] < _zbuf[y][xx])
		{
		    _zbuf[y][xx] = C[5];
		    _buf[x] = (short)C[GRcvp.Vg];
		}
	    }
	    GR_2.wrspan(_gr[0], y, lx, rx, _buf);
	}
	else if(!_dither)
	{
	    for(int ic=0; ic<_ncomp; ic++)
	    {
		int vic = Vr+ic;
		for(int x=0; x<len; x++)
		{
		    _buf[x] = (short)C[vic];
		    C[vic] += DC[vic];
		}
		GR_2.wrspan(_gr[ic], y, lx, rx, _buf);
	    }
	}
	else
	{
	    for(int ic=0; ic<_ncomp; ic++)
	    {
		int vic = Vr+ic;
		for(int x=0; x<len; x++)
		{
		    // The random offset added before the cast makes fractional values round up at random,
		    // e.g. 10.3 becomes 11 for offsets of 0.7 or more.
		    _buf[x] = (short)(C[vic] + rnd.rndf());
		    C[vic] += DC[vic];
		}
		GR_2.wrspan(_gr[ic], y, lx, rx, _buf);
	    }
	}
    }
    public GRcvpFillCB(GR_2[] gr)
    {
	_gr = gr;
	_ncomp = gr.length;
	_buf = new short[gr[0].xres()];	// fixed row storage
	_dither = false;
	_zbuf = null;
	zliberror.assert_(_ncomp==1);
    }
    public GRcvpFillCB(GR_2[] gr, float[][] zbuf)
    {
	_gr = gr;
	_ncomp = gr.length;
	_buf = new short[gr[0].xres()];	// fixed row storage
	_dither = false;
	_zbuf = zbuf;
	zliberror.assert_(_ncomp==1);
    }
}
