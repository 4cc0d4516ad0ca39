/*
 * Holds a float image as _yres row arrays of _xres floats each, so rd and wr index _data[y][x] and
 * the block methods fetch one row array for each y. Block reads and writes cover an inclusive
 * rectangle and walk buf row-major, from the top row down. An image can start zero-filled from a
 * size or be copied from a gr row by row. It can also wrap a caller's float[][] through wrap or
 * the two-argument constructor, and then the image and the caller share the same row arrays.
 */
package GR;

import zlib.zliberror;

/** float image stored as an array of rows. implements grf. 
    */
public final class grFloatArr implements grf {
    static final int verbose = 1;
    private static String[] _rgba = {".r", ".g", ".b", ".a"};
    String _name;
    int _xres;
    int _yres;
    float[][] _data;  
    public final String toString() { return "grFloatArr[" + _name + " " + _xres + "," + _yres + "]"; }
    public final String name() { return _name; }
    public final int xres() { return _xres; }
    public final int yres() { return _yres; }
    public final boolean isvisible(int x,int y) {
	return (x >= 0 && x < _xres && y >=0 && y < _yres);
    }
    public final float[] allocrow() { return new float[_xres]; }
    public final void print() { System.out.println("grf[" + _xres + "," + _yres + "]"); }
    /**
     * The index order is [y][x], row first, unlike the x,y order of the arguments.
     */
    public final float rd(int x, int y) { return _data[y][x]; }
    public final void wr(int x, int y, float z) { _data[y][x] = z; }
    /**
     * Inclusive bounds; buf is filled row-major, e.g. left=0, right=1, top=3, bottom=4 fills
     * buf[0..1] from row 3 and buf[2..3] from row 4. The row reference is fetched once per y.
     */
    public final void rdblk(int left, int top, int right, int bottom, float[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	// optimization: read in array order.
	for (int y=top; y <= bottom; y++) {
	    float[] row = _data[y];
	    for (int x=left; x <= right; x++) {
		buf[off++] = row[x];
	    }
	}
    }
    /**
     * The inverse of rdblk: it takes buf in the same row-major order and writes the pixels.
     */
    public final void wrblk(int left, int top, int right, int bottom, float[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	for (int y=top; y <= bottom; y++) {
	    float[] row = _data[y];
	    for (int x=left; x <= right; x++) {
		row[x] = buf[off++];
	    }
	}
    }
    /**
     * Sets every pixel of the inclusive rectangle to val.
     */
    public final void setblk(int left, int top, int right, int bottom, float val) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	// optimization: write in array order.
	for (int y=top; y <= bottom; y++) {
	    float[] row = _data[y];
	    for (int x=left; x <= right; x++) {
		row[x] = val;
	    }
	}
    }
    /** convert short to float */
    public final void wrblk(int left, int top, int right, int bottom, short[] buf) {
	zliberror.assert_(top <= bottom); zliberror.assert_(left <= right);
	int off = 0;
	float scale = 1;
	for (int y=top; y <= bottom; y++) {
	    float[] row = _data[y];
	    for (int x=left; x <= right; x++) {
		row[x] = (scale*buf[off++]);
	    }
	}
    }
    /**
     * Gives ncomp zero-filled images of the given size; this image's data and size are not used.
     * Channels 0..3 end in .r .g .b .a and later ones in "." plus the index.
     */
    public final grf[] make(String name, int xres, int yres, int ncomp) { 
	final grf[] g = new grf[ncomp];
	for (int i = 0; i < ncomp; i++) {
	    String n = name;
	    if (i < 4) n = n + _rgba[i]; else n = n + "." + i;
	    g[i] = new grFloatArr(n, xres, yres);
	}
	return g;
    }
    /**
     * Returns the row array itself, so writing into a row, or replacing a row, changes this image.
     */
    public final float[][] getData() { return _data; }
    // static make methods.
    public static final grf[] makechannels(String name, int xres, int yres, int ncomp) { 
	final grf[] g = new grf[ncomp];
	for (int i = 0; i < ncomp; i++) {
	    String n = name;
	    if (i < 4) n = n + _rgba[i]; else n = n + "." + i;
	    g[i] = new grFloatArr(n, xres, yres);
	}
	return g;
    }
    /**
     * Uses arr without copying: yres is arr.length and xres is arr[0].length, so arr must not be
     * empty, and later rows shorter than the first fail when an index reaches past their end. The
     * fields are set directly on an instance made by the private no-argument constructor.
     */
    public static final grf wrap(String name, float[][] arr) {
	grFloatArr g = new grFloatArr();
	g._name = name;
	g._xres = arr[0].length;
	g._yres = arr.length;
	g._data = arr;
	return g;
    }
    /**
     * The size comes from g[0] alone and the channels are named name.0, name.1 and so on; an empty
     * g fails at g[0].
     */
    public static final grf[] makecongruent(String name, gr[] g) {
	int ncomp = g.length;
	int xres = g[0].xres();
	int yres = g[0].yres();
	grf[] copy = new grf[ncomp];
	for (int ic = 0; ic < ncomp; ic++) { 
	    copy[ic] = new grFloatArr(name + "." + ic, xres, yres);
	}
	return copy;
    }

    /**
     * All zeros; the rows are allocated as [yres][xres].
     */
    public grFloatArr(String name, int xres, int yres) { 
	_name = name;
	_xres = xres;
	_yres = yres;
	_data = new float[yres][xres];
    }
    /** wrapper constructor: uses arr directly, without copying. */
    public grFloatArr(String name, float[][] arr ) { 
	_name = name;
	_xres = arr[0].length;
	_yres = arr.length;
	_data = arr;
    }
    public grFloatArr(String name, int xres, int yres, int icomp) { 
	System.out.println("WARNING remove icomp arg from grFloatArr constructor");
	_name = name;
	_xres = xres;
	_yres = yres;
	_data = new float[yres][xres];
    }
    public grFloatArr(gr g, int icomp) { 
	System.out.println("WARNING remove icomp arg from grFloatArr constructor");
	_name = g.name();
	_xres = g.xres();
	_yres = g.yres(); 
	_data = new float[_yres][_xres];
	short[] sbuf = g.allocrow();
	float scale = 1.0f;
	System.out.println("grFloatArr(gr) scale " + scale);
	for (int y=0; y < _yres; y++) {
	    g.rdblk(0,y, _xres-1,y, sbuf);
	    float[] row = _data[y];
	    for (int x2=0; x2 < _xres; x2++) {
		row[x2] = scale * sbuf[x2];
	    }
	}
    }
    /**
     * For each row y it calls g.rdblk with sbuf and copies the shorts into _data[y] as floats
     * times scale, which is 1.0.
     */
    public grFloatArr(gr g) { 
	_name = g.name();
	_xres = g.xres();
	_yres = g.yres(); 
	_data = new float[_yres][_xres];
	short[] sbuf = g.allocrow();
	float scale = 1.0f;
	System.out.println("grFloatArr(gr) scale " + scale);
	for (int y=0; y < _yres; y++) {
	    g.rdblk(0,y, _xres-1,y, sbuf);
	    float[] row = _data[y];
	    for (int x2=0; x2 < _xres; x2++) {
		row[x2] = scale * sbuf[x2];
	    }
	}
    }
    /**
     * Leaves every field unset; only wrap uses it, and wrap fills all four fields.
     */
    private grFloatArr() { }
}
