/*
 * Holds a float image in one array, row after row: row y starts at offset y*_xres, so pixel (x,y)
 * sits at index y*_xres + x, and rd, wr and the block methods all use that rule. The block methods
 * cover an inclusive rectangle and walk buf from the rectangle's top row down, left to right in
 * each row. An image can start zero-filled from a size, be copied from a gr row by row, or be made
 * as a set of named channels by make, makechannels or makecongruent.
 */
package GR;

import zlib.zliberror;

/** float image, stored row by row in a single array. implements grf. */
public final class grFloat implements grf {
    static final int verbose = 1;
    private static String[] _rgba = {".r", ".g", ".b", ".a"};
    String _name;
    int _xres;
    int _yres;
    // stored row by row in 1 array.
    float[] _data;  

    /**
     * Takes name and size from g, then for each row y calls g.rdblk over columns 0.._xres-1 with
     * sbuf and stores each short into _data as a float times scale; scale is 1.0, so a short of
     * 4095 becomes 4095.0f.
     */
    private final void setupFromGr(gr g) {
	_name = g.name();
	_xres = g.xres();
	_yres = g.yres(); 
	_data = new float[_xres*_yres];
	short[] sbuf = g.allocrow();
	int off = 0;
	float scale = 1.0f;
	System.out.println("setupFromGr scale " + scale);
	for (int y=0; y < _yres; y++) {
	    g.rdblk(0,y, _xres-1,y, sbuf);
	    for (int x2=0; x2 < _xres; x2++) {
		_data[off++] = scale * sbuf[x2];
	    }
	}
    }
    public final String toString() { return "grFloat[" + _name + " " + _xres + "," + _yres + "]"; }
    public final String name() { return _name; }
    public final int xres() { return _xres; }
    public final int yres() { return _yres; }
    public final boolean isvisible(int x,int y) {
	return (x >= 0 && x < _xres && y >=0 && y < _yres);
    }
    public final float[] allocrow() { return new float[_xres]; }
    public final void print() { System.out.println("grf[" + _xres + "," + _yres + "]"); }
    public final float rd(int x, int y) { return _data[y*_xres + x]; }
    public final void wr(int x, int y, float z) { _data[y*_xres + x] = z; }
    /**
     * Bounds are inclusive and buf is filled row-major over the rectangle: for left=2, right=4,
     * top=1, bottom=2 it takes 6 values, buf[0..2] from row 1 and buf[3..5] from row 2, so buf
     * needs at least (right-left+1)*(bottom-top+1) slots.
     */
    public final void rdblk(int left, int top, int right, int bottom, float[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	int rowoff;
	// optimization: read in array order.
	for (int y=top; y <= bottom; y++) {
	    rowoff = y*_xres;
	    for (int x=left; x <= right; x++) {
		buf[off++] = _data[rowoff+x];
	    }
	}
    }
    /**
     * Same walk as rdblk, but it reads buf in that order and writes the pixels.
     */
    public final void wrblk(int left, int top, int right, int bottom, float[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	int rowoff;
	for (int y=top; y <= bottom; y++) {
	    rowoff = y*_xres;
	    for (int x=left; x <= right; x++) {
		_data[rowoff+x] = buf[off++];
	    }
	}
    }
    /**
     * Sets every pixel of the inclusive rectangle to val; no buffer is used.
     */
    public final void setblk(int left, int top, int right, int bottom, float val) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int rowoff;
	// optimization: write in array order.
	for (int y=top; y <= bottom; y++) {
	    rowoff = y*_xres;
	    for (int x=left; x <= right; x++) {
		_data[rowoff+x] = val;
	    }
	}
    }
    /** convert short to float */
    public final void wrblk(int left, int top, int right, int bottom, short[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	float scale = 1;
	int rowoff;
	for (int y=top; y <= bottom; y++) {
	    rowoff = y*_xres;
	    for (int x=left; x <= right; x++) {
		_data[rowoff+x] = (scale*buf[off++]);
	    }
	}
    }
    /**
     * Gives ncomp new zero-filled images of the given size and ignores this image's own size and
     * data; channels 0..3 get the suffixes .r .g .b .a and later ones "." plus the index, e.g.
     * "img" with ncomp 5 gives img.r, img.g, img.b, img.a, img.4.
     */
    public final grf[] make(String name, int xres, int yres, int ncomp) { 
	final grf[] g = new grf[ncomp];
	for (int i = 0; i < ncomp; i++) {
	    String n = name;
	    if (i < 4) n = n + _rgba[i]; else n = n + "." + i;
	    g[i] = new grFloat(n, xres, yres);
	}
	return g;
    }
    /**
     * Returns the backing array itself, so writes through it change this image.
     */
    public final float[] getData() { return _data; }
    // static make methods.
    public static final grf[] makechannels(String name, int xres, int yres, int ncomp) { 
	final grf[] g = new grf[ncomp];
	for (int i = 0; i < ncomp; i++) {
	    String n = name;
	    if (i < 4) n = n + _rgba[i]; else n = n + "." + i;
	    g[i] = new grFloat(n, xres, yres);
	}
	return g;
    }
    /**
     * Only the size is taken from g; the new image is all zeros, since Java fills a new float
     * array with 0.
     */
    public static final grf makecongruent(String name, grf g) {
	int xres = g.xres();
	int yres = g.yres();
	grf copy = new grFloat(name, xres, yres);
	return copy;
    }
    /**
     * The size comes from g[0] alone, and the channels are named name.0, name.1 and so on, not
     * with the rgba suffixes make uses; an empty g fails at g[0].
     */
    public static final grf[] makecongruent(String name, grf[] g) {
	int ncomp = g.length;
	int xres = g[0].xres();
	int yres = g[0].yres();
	grf[] copy = new grf[ncomp];
	for (int ic = 0; ic < ncomp; ic++) { 
	    copy[ic] = new grFloat(name + "." + ic, xres, yres);
	}
	return copy;
    }
    public static final grf[] makecongruent(String name, gr[] g) {
	int ncomp = g.length;
	int xres = g[0].xres();
	int yres = g[0].yres();
	grf[] copy = new grf[ncomp];
	for (int ic = 0; ic < ncomp; ic++) { 
	    copy[ic] = new grFloat(name + "." + ic, xres, yres);
	}
	return copy;
    }

    public grFloat(String name, int xres, int yres, int icomp) { 
	System.out.println("WARNING remove icomp arg from grFloat constructor");
	_name = name;
	_xres = xres;
	_yres = yres;
	_data = new float[xres*yres];
    }
    /**
     * The new image is all zeros.
     */
    public grFloat(String name, int xres, int yres) { 
	_name = name;
	_xres = xres;
	_yres = yres;
	_data = new float[xres*yres];
    }
    public grFloat(gr g, int icomp) { 
	System.out.println("WARNING remove icomp arg from grFloat constructor");
	setupFromGr(g);
    }
    /**
     * Copies every pixel of g, through setupFromGr.
     */
    public grFloat(gr g) { setupFromGr(g); }
}
