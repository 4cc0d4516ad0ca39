/*
 * Presents one 8-bit channel of packed ARGB int pixels as a 12-bit gray plane. Several grImage
 * instances share one pixel array and differ only in bit shift and clearing mask. Reads scale
 * 0..255 up to 0..4095 and writes scale back down, so channel values always pass through these two
 * conversions. The nested store holds one pixel array, four channel views indexed red, green,
 * blue, alpha, and an AWT Image that rebuild regenerates from the current pixels.
 */
package GR;

import IF.imageUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import zlib.zliberror;

/**
A wrapper around the java image class which allows it to look (partially)
like a gr.
*/
public final class grImage
implements gr {
	static final int verbose = 0;

	/**
	 * _shift is the channel's lowest bit position; _nmask has zeros exactly over that channel's 8
	 * bits and ones elsewhere.
	 */
	int _shift, _nmask;
	int[] _pixels;
	int _xres, _yres;
	String _name;
	
	public final String name() { return _name; }

	
	public final int xres( ) { return _xres; }
	public final int yres( ) { return _yres; }

	public final boolean isvisible(int x, int y) {
		return x >= 0 && x < _xres && y >= 0 && y < _yres;
	}

	public final short[] allocrow() { 
		return new short[_xres];
	}

	public final void print() {
		System.out.println(_name + " " + _xres + " " + _yres);
	}
	
	/**
	 * For example, 255 * SCALE8to12 gives 4095, and 2048 * SCALE12to8 gives about 127.5, which the
	 * int casts truncate to 127.
	 */
	static final float SCALE8to12 = 4095f/255f;
	static final float SCALE12to8 = 255f/4095f;

	public final int rd(int x, int y) {
		int off = y*_xres + x;
		int pixel = _pixels[off];
		// Example with shift 16: pixel 0x80FF4000 shifted right 16 and masked gives 0xFF, which is
		// 255 and scales to 4095.
		return (int)(((pixel >> _shift) & 0xff) *SCALE8to12);
	}

	public final void wr(int x, int y, int z) {
		int off = y*_xres + x;
		int sample = (int)(z * SCALE12to8);
		// Clearing the channel bits first keeps the old sample from being ORed together with the
		// new one; the other three channels are preserved.
		_pixels[off] &= _nmask;
		_pixels[off] |= sample << _shift;
	}

	public final void rdblk(
	int left, int top, int right, int bottom, short[] buf) {
		// Bounds are inclusive and buf is filled row-major, with boff carried across rows. buf
		// needs (right-left+1)*(bottom-top+1) entries.
		for (int y = top, boff = 0;  y <= bottom;  y++) {
			int off = y*_xres + left;
			for (int x = left;  x <= right; x++) {
				int pixel = _pixels[off];
				int sample = ((pixel >> _shift) & 0xff);
				buf[boff] = (short) (sample*SCALE8to12);
				off++; boff++;
			}
		}
	}

	public final void wrblk(
	int left, int top, int right, int bottom, short[] buf) {
		for (int y = top, boff = 0;  y <= bottom;  y++) {
			int off = y*_xres + left;
			for (int x = left;  x <= right; x++) {
				int sample = (int)(buf[boff] * SCALE12to8);
				_pixels[off] &= _nmask;
				_pixels[off] |= sample << _shift;
				off++; boff++;
			}
		}
	}

	public final void setblk(
	int left, int top, int right, int bottom, short val) {
		// The 12-to-8 conversion is done once here because every pixel gets the same sample.
		int sample = (int)(val * SCALE12to8);
		for (int y = top;  y <= bottom;  y++) {
			int off = y*_xres + left;
			for (int x = left;  x <= right; x++) {
				_pixels[off] &= _nmask;
				_pixels[off] |= sample << _shift;
				off++;
			}
		}
	}

	/**
	 * Only four channels are accepted. The new array starts all zero, and the views come back in
	 * the order r, g, b, a over that shared array.
	 */
	public final gr[] make(String name, int xres, int yres, int nchannels) {
		zliberror.assert_(nchannels == 4);
		int pixels[] = new int[xres * yres];
		java.awt.image.MemoryImageSource m = new java.awt.image.MemoryImageSource(
			xres, yres, pixels, 0, xres);
		Toolkit.getDefaultToolkit().createImage(m);
		grImage[] garr = new grImage[4];
		// The shift/mask pairs place red at bits 16-23, green at 8-15, blue at 0-7 and alpha at
		// 24-31.
		garr[0] = new grImage(name + ".r", pixels, xres, yres, 16, 0xff00ffff);
		garr[1] = new grImage(name + ".g", pixels, xres, yres,  8, 0xffff00ff);
		garr[2] = new grImage(name + ".b", pixels, xres, yres,  0, 0xffffff00);
		garr[3] = new grImage(name + ".a", pixels, xres, yres, 24, 0x00ffffff);
		return garr;
	}

	public grImage(
	String name, int[] pixels, int xres, int yres, int shift, int nmask) {
		_shift = shift; _nmask = nmask;
		_name = name;
		_pixels = pixels;
		_xres = xres; _yres = yres;
	}

/**
* This is a single store which contains all four components and their image.
*/
public static class store {
	public grImage[] _gr = new grImage[4];
	int[] _pixels;
	int _xres, _yres;
	Image _img;
	
	public grImage getComponent(int i) {
		zliberror.assert_(i >= 0 && i < 4);
		return _gr[i];
	}
	public Image getImage() { return _img; }
	private final static Image create(int[] pixels, int xres, int yres) {
		MemoryImageSource m = new MemoryImageSource(
			xres, yres, pixels, 0, xres);
		Image img = Toolkit.getDefaultToolkit().createImage(m);
		return img;
	}

/** Recompute the image. */
	public void rebuild() { 
		java.awt.image.MemoryImageSource m = 
					new java.awt.image.MemoryImageSource(
			_xres, _yres, _pixels, 0, _xres);
		Toolkit t = Toolkit.getDefaultToolkit();
		_img = t.createImage(m);
	/* start the actual conversion */
		t.prepareImage(_img, -1, -1, null);
	/* poll until all bits of the image are available */
		while((t.checkImage(_img, -1, -1, null) &
				java.awt.image.ImageObserver.ALLBITS) 
					!= 
				java.awt.image.ImageObserver.ALLBITS) {
			// Polls every 10 ms until checkImage reports ALLBITS. An interrupt is swallowed and
			// polling continues.
			try {Thread.sleep(10);  
			System.out.println("prepareImage sleep"); } catch(InterruptedException e) {}
		}
	}

	public store(String name, Image img) {
		_img = img;
		_pixels = imageUtil.getPixels(img);
		_xres = img.getWidth(null);
		_yres = img.getHeight(null); 

		_gr[3] = new grImage(name + ".a", _pixels, _xres, _yres, 24, 0x00ffffff);
		_gr[0] = new grImage(name + ".r", _pixels, _xres, _yres, 16, 0xff00ffff);
		_gr[1] = new grImage(name + ".g", _pixels, _xres, _yres,  8, 0xffff00ff);
		_gr[2] = new grImage(name + ".b", _pixels, _xres, _yres,  0, 0xffffff00);
	}

	/**
	 * The caller's array is stored by reference, so later writes through the channel views modify
	 * it directly.
	 */
	public store(String name, int[] pixels, int xres, int yres) {
		_pixels = pixels;
		_xres = xres; _yres = yres;

		_gr[3] = new grImage(name + ".a", _pixels, _xres, _yres, 24, 0x00ffffff);
		_gr[0] = new grImage(name + ".r", _pixels, _xres, _yres, 16, 0xff00ffff);
		_gr[1] = new grImage(name + ".g", _pixels, _xres, _yres,  8, 0xffff00ff);
		_gr[2] = new grImage(name + ".b", _pixels, _xres, _yres,  0, 0xffffff00);
		_img = create(_pixels, _xres, _yres);
	}
}
}
