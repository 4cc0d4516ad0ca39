/*
 * Stores one image channel as a row-major short array, with pixel (x, y) at index y*_xres+x. The
 * block methods walk an inclusive rectangle row by row and pack it with no gaps, so a buffer needs
 * (right-left+1)*(bottom-top+1) entries. makechannels builds a multichannel image as an array of
 * separate grShort objects.
 */
package GR;

/** 
	grShort is a simple gr implementation which is fairly compact and speedy for
working with non-compressed images. Useful as a temporary workspace.
*/
public final class grShort implements gr {
	static final int verbose = 0;
	/**
	 * Suffixes for the first four channels; later channels get their index.
	 */
	private static String [] _rgba = {".r",".g",".b",".a"};
	short []_pixels;
	int _xres, _yres;
	String _name;
	
	public final String toString() { return "grShort["+_name+" "+_xres+","+_yres+"]"; }
	public final String name() { return _name;}
	public final int xres() { return _xres;}
	public final int yres() { return _yres;}
	public final boolean isvisible(int x, int y) { return x>=0 && x<_xres && y>=0 && y<_yres;}
	public final short[] allocrow() { return new short[_xres];}
	public final void print() { System.out.println(_name+" "+_xres+" "+_yres); }
	
	public final int rd(int x, int y) {
		// No clipping is done. An x past the row end reads the next row, and only indexes outside
		// the whole array fail.
		int off = y*_xres+x;
		return _pixels[off];
	}
	public final void wr(int x, int y, int z) {
		int off = y*_xres+x;
		// The cast keeps the low 16 bits, so for example 40000 is stored as -25536.
		_pixels[off] = (short) z;
	}
	public final void rdblk (int left, int top, int right, int bottom, short buf[]) {
		int off,boff=0;
		for (int y=top;y<=bottom;y++) {
			off = y*_xres+left;
			for (int x=left;x<=right;x++) buf[boff++] = _pixels[off++];
		}
	}
	public final void wrblk (int left, int top, int right, int bottom, short buf[]) {
		int off,boff=0;
		for (int y=top;y<=bottom;y++) {
			off = y*_xres+left;
			for (int x=left;x<=right;x++) _pixels[off++] = buf[boff++];
		}
	}
	public final void setblk (int left, int top, int right, int bottom, short val) {
		int off;
		for (int y=top;y<=bottom;y++) {
			off = y*_xres+left;
			for (int x=left;x<=right;x++) _pixels[off++] = val;
		}
	}
	public final gr[] make(String name, int xres, int yres, int nchannels) {
		return makechannels(name,xres,yres,nchannels);
	}
	/**
	 * Returns the live array, not a copy, so writes to it change the image.
	 */
	public final short[] getData() { return _pixels; } // direct access
	// factory:
	static public final gr[] makechannels(String name, int xres, int yres, int ncomp) {
		gr[] g = new gr[ncomp];
		String n;
		for (int i=0;i<ncomp;i++) {
			n=name;
			// For example, "dst" yields "dst.r", "dst.g", and so on, and a fifth channel is named
			// "dst.4".
			if (i<4) n = n + _rgba[i];
			else n = n + "." + i;
			g[i] = new grShort(n,xres,yres);
		}
		return g;
	}
	public grShort(String name, int xres, int yres) {
		_name=name;
		_xres=xres; 
		_yres=yres;
		_pixels=new short[xres*yres];
	}

}
