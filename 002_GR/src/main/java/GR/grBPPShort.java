package GR;

import com.ellanix.BasicPixelProviderShort;

/**
 * wrapper for BasicPixelProviderShort (com.ellanix) providing gr interface
 */
public final class grBPPShort implements gr {

    static final int verbose = 0;
    BasicPixelProviderShort _bpp;
    float _scale;//scale from stored value to gr value
    float _invscale;//scale from gr value to stored value
    short[] _pixels;
    int _xres;
    int _yres;
    String _name;

    public final String name() {
        return _name;
    }

    public final int xres() {
        return _xres;
    }

    public final int yres() {
        return _yres;
    }

    /**
     * rd and wr skip this bounds test.
     */
    public final boolean isvisible(int x, int y) {
        return (x >= 0 && x < _xres && y >= 0 && y < _yres);
    }

    public final short[] allocrow() {
        return new short[_xres];
    }

    public final void print() {//print info
        System.out.println(_name + " " + _xres + " " + _yres);
    }

    /**
     * read one. No checking of bounds
     */
    public final int rd(int x, int y) {
        // Pixels are row-major.
        int off = y * _xres + x;
        // Result is truncated toward zero.
        return (int) (_scale * _pixels[off]);
    }

    /**
     * write one. No checking of bounds
     */
    public final void wr(int x, int y, int z) {
        int off = y * _xres + x;
        _pixels[off] = (short) (_invscale * z);
    }

    /**
     * read values from rect into row
     */
    public final void rdblk(int left, int top, int right, int bottom, short[] buf) {
        // buf is filled row after row, so it must hold (right-left+1)*(bottom-top+1) values.
        int off;
        int boff;
        boff = 0;
        for (int y = top; y <= bottom; y++) {
            off = y * _xres + left;
            for (int x = left; x <= right; x++) {
                buf[boff] = (short) (_scale * _pixels[off]);
                off++;
                boff++;
            }
        }
    }

    /**
     * write values from buf into rect
     */
    public final void wrblk(int left, int top, int right, int bottom, short[] buf) {
        int off;
        int boff;
        boff = 0;
        for (int y = top; y <= bottom; y++) {
            off = y * _xres + left;
            for (int x = left; x <= right; x++) {
                _pixels[off] = (short) (_invscale * buf[boff]);
                off++;
                boff++;
            }
        }
    }

    /**
     * set values in rect
     */
    public final void setblk(int left, int top, int right, int bottom, short val) {
        int off;
        // Compound assignment casts the scaled value back to short. Example: with maxValue 1023,
        // 4095 becomes 1023.
        val *= _invscale;
        for (int y = top; y <= bottom; y++) {
            off = y * _xres + left;
            for (int x = left; x <= right; x++) {
                _pixels[off] = val;
                off++;
            }
        }
    }


    /** make grBPPShort for each component of file
     */
    public final gr[] make(String name, int xres, int yres, int ncomp) {
        grBPPShort[] garr = new grBPPShort[ncomp];
        for (int ic = 0; ic < ncomp; ic++) {
            garr[ic] = new grBPPShort(new BasicPixelProviderShort(0, 0, xres, yres), name + ic);
        }
        return garr;
    }
    /**
     * copy gr to a new BasicPixelProviderShort
     */

    public static final BasicPixelProviderShort getbpp(gr g) {
        int yres = g.yres();
        int xres = g.xres();
        BasicPixelProviderShort bpp = new BasicPixelProviderShort(0, 0, xres, yres);
        short[] data = bpp.getData();
        short[] buf = g.allocrow();
        // Output always uses the 0..1023 range: 4095 gives 1023 and 2048 gives 511.
        float scale = 1023f / 4095f;
        int off = 0;
        for (int y = 0; y < yres; y++) {
            g.rdblk(0, y, xres - 1, y, buf);
            for (int x = 0; x < xres; x++) {
                data[off++] = (short) (scale * buf[x]);
            }
        }
        return bpp;
    }

    /** constructor from BasicPixelProviderShort
     */
    public grBPPShort(BasicPixelProviderShort src, String name) {
        _bpp = src;
        _name = name;
        _xres = _bpp.getW();
        _yres = _bpp.getH();
        _pixels = _bpp.getData();
 
        // Example: with maxValue 1023, stored 1023 reads as 4095.
        _scale = 4095f/_bpp.maxValue;//maps stored max value to gr max 4095
        _invscale = _bpp.maxValue/4095f;//maps gr max 4095 to stored max value
        System.out.println("grBPPShort bppmaxvale = " + _bpp.maxValue);
    }
}
