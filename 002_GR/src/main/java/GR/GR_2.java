/*
 * A single component image buffer holding short values in 0..DTMAX, stored row after row in one
 * array. It offers pixel, span, row and block copies as both static and instance methods, a
 * factory that builds named r/g/b/a components, and exports: an 8-bit binary PGM file, JPEG via
 * GRDisp pixels, and GR_2.flush, which merges a component into a GRDisp ARGB array by its
 * component index. The filling constructor marks a diagonal, and test draws a stripe and ramp
 * pattern.
 */
package GR;

import IF.JpegEncoder;

import ZS.rnd;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zlib.zliberror;

public final class GR_2 implements gr {

  /**
   * Full-scale pixel value; exporters scale by 255/4095 to reach 8 bits.
   */
  public static final short DTMAX = 4095; // max pixel value

  public static final int MAXCOMP = 4;
  static final boolean debug = true;
  static final boolean debug2 = false;
  public static final void init() {
  }
  public static final void finit() {
  }
  /**
   * Throws Error, which is unchecked, so it ends the caller unless something catches Error
   * explicitly.
   */
  static final void error(String s) {
    String gs = new String("GR error: "+s);
    throw new Error(gs);
  }
  //--------------------------------------------------------------------------
  // instantiated buffer
  //--------------------------------------------------------------------------
  String _name;
  int _xres, _yres;
  /**
   * Component index: make passes 0, 1, 2, ... and the empty constructor sets -1; flush treats -1
   * as monochrome and 0..2 as red, green and blue.
   */
  int _icomp;
  /**
   * Length xres*yres, pixel (x,y) at index y*_xres+x.
   */
  short[]  _data;

  //--------------------------------------------------------------------------
  // interface queries
  //--------------------------------------------------------------------------
  public final int  xres() {return _xres;}
  public final int  yres() {return _yres;}
  public final String name() {return _name;}
  public final boolean isvisible(int x, int y) {
    return x >= 0 && x < _xres && y >= 0 && y < _yres;
  }
  //--------------------------------------------------------------------------
  // simple primitives
  //--------------------------------------------------------------------------
  public static final int xres(GR_2 g) {return g._xres;}
  public static final int yres(GR_2 g) {return g._yres;}
  public static final String name(GR_2 g) {return g._name;}
  public static final boolean isvisible(GR_2 g, int x, int y) {
    return x >= 0 && x < g._xres && y >= 0 && y < g._yres;
  }
  public final short[] allocrow() {
    return new short [_xres];
  }
  public static final void print(GR_2 g) {
    System.out.print("GR buffer "+g.name());
    System.out.print(" "+g.xres()+", "+g.yres());
    System.out.println("");
  }
  public final void print() {
    System.out.print(name());
    System.out.print(" "+xres()+", "+yres());
    System.out.println("");
  }
  //--------------------------------------------------------------------------
  // simple read write
  //--------------------------------------------------------------------------
  public static final int rd(GR_2 g, int x, int y) {
    // No bounds check on x: with x equal to _xres and y 0 this reads pixel (0,1), and only offsets
    // past the array end throw ArrayIndexOutOfBoundsException.
    int off = y*g._xres+x;
    return (int)(g._data[off]);
  }
  public static final void wr(GR_2 g, int x, int y, int z) {
    int off = y*g._xres+x;
    // Values are narrowed to short, e.g. 40000 is stored as -25536.
    g._data[off] = (short)z;
  }
  public final int rd(int x, int y) {
    int off = y*_xres+x;
    return (int)(_data[off]);
  }
  public final void wr(int x, int y, int z) {
    int off = y*_xres+x;
    _data[off] = (short)z;
  }
  //--------------------------------------------------------------------------
  // block read write
  //--------------------------------------------------------------------------
  public static final void rdblk(GR_2 g, int left, int top, int right, int bottom, short[] buf) {
    int off,y,x,boff;
    boff=0;
    for(y=top;y<=bottom;y++) {
      off = y*g._xres+left;
      for(x=left;x<=right;x++) {
        buf[boff] = g._data[off];
        off++;
        boff++;
      }
    }
  }
  public static final void wrblk(GR_2 g, int left, int top, int right, int bottom, short[] buf) {
    int off,y,x,boff;
    boff=0;
    for(y=top;y<=bottom;y++) {
      off = y*g._xres+left;
      for(x=left;x<=right;x++) {
        g._data[off] = buf[boff];
        off++;
        boff++;
      }
    }
  }
  public final void rdblk(int left, int top, int right, int bottom, short[] buf) {
    int off,y,x,boff;
    boff=0;
    for(y=top;y<=bottom;y++) {
      off = y*_xres+left;
      for(x=left;x<=right;x++) {
        buf[boff] = _data[off];
        off++;
        boff++;
      }
    }
  }
  public final void wrblk(int left, int top, int right, int bottom, short[] buf) {
    int off,y,x,boff;
    boff=0;
    for(y=top;y<=bottom;y++) {
      off = y*_xres+left;
      for(x=left;x<=right;x++) {
        _data[off] = buf[boff];
        off++;
        boff++;
      }
    }
  }
  //--------------------------------------------------------------------------
  // span read write
  //--------------------------------------------------------------------------
  public static final void rdspan(GR_2 g, int y, int left, int right, short[] buf) {
    int off,roff,boff;
    boff=0;
    // roff is the absolute offset of the rightmost pixel, so right-left+1 values are copied into
    // buf from index 0.
    off = y*g._xres; roff = off+right;
    off += left;
    short[] d = g._data;
    while(off <= roff) buf[boff++] = d[off++];
  }
  public static final void wrspan(GR_2 g, int y, int left, int right, short[] buf) {
    int off,roff,boff;
    boff=0;
    off = y*g._xres; roff = off+right;
    off += left;
    short[] d = g._data;
    while(off <= roff) d[off++] = buf[boff++];
  }
  //--------------------------------------------------------------------------
  // row read write
  //--------------------------------------------------------------------------
  public static final void rdrow(GR_2 g, int y, short[] buf) {
    // buf must hold at least _xres values, e.g. an array from allocrow.
    rdblk(g,0,y,g._xres-1,y,buf);
  }
  public static final void wrrow(GR_2 g, int y, short[] buf) {
    wrblk(g,0,y,g._xres-1,y,buf);
  }
  public static final void setblk(GR_2 g, int left, int top, int right, int bottom, short c) {
    int off,y,x;
    for(y=top;y<=bottom;y++) {
      off = y*g._xres+left;
      for(x=left;x<=right;x++) {
        g._data[off] = c;
        off++;
      }
    }
  }
  public final void setblk(int left, int top, int right, int bottom, short c) {
    int off,y,x;
    for(y=top;y<=bottom;y++) {
      off = y*_xres+left;
      for(x=left;x<=right;x++) {
        _data[off] = c;
        off++;
      }
    }
  }
  public static final void clr(GR_2 g, short c) {
    setblk(g,0,0,g._xres-1,g._yres-1,c);
  }

  //-------------------------------------------------------------------------
  // create an array of simple subbands (components)
  // named name.r, name.g, name.b, name.a, then name.<i>
  //-------------------------------------------------------------------------
  private static String [] _rgba = {".r",".g",".b",".a"};
  /**
   * Builds new buffers without using this instance's fields; e.g. make("img",w,h,5) gives img.r,
   * img.g, img.b, img.a, img.4 with indexes 0..4, and flush accepts only indexes up to 2.
   */
  public final gr[] make(String name, int xres, int yres, int ncomp) {
    GR_2[] garr = new GR_2 [ncomp];
    int i;
    for(i = 0;i<ncomp;i++) {
      String n = name;
      if(i < MAXCOMP) n = n+_rgba[i]; else n = n+"."+i;
      garr[i] = new GR_2(n,xres,yres,i);
    }
    return garr;
  }
  //-------------------------------------------------------------------------
  // save to files
  // PPMSV writes a single component as pgm
  //-------------------------------------------------------------------------
  static final void writeString(BufferedOutputStream f, String s) {
    byte[]buf = s.getBytes();
    try {
      f.write(buf, 0, s.length());
    } catch (IOException e) {
      error("writeString failed");
    }
  }
  /**
   * Writes a binary PGM: P5, a comment line, width and height, maxval 255, then one byte per pixel
   * row after row; the assert allows only ncomp 1.
   */
  public static final void ppmsv(GR_2[] gr, int ncomp, String path) {
    System.out.println("GR.PPMSV OBSOLETE, use grUtil.ppmsv");
    BufferedOutputStream out=null;
    byte[] buf = new byte [Math.max(gr[0].xres(),64)];
    short[] gbuf = new short [gr[0].xres()];
    try {
      out = new BufferedOutputStream(new FileOutputStream(path));

      boolean ok = false;
      if(ncomp == 1) ok = true;
      zliberror.assert_(ok);

      writeString(out,new String("P5\n"));
      writeString(out,new String("# GRjava pgm\n"));
      String s = new String("" + gr[0].xres()+" "+gr[0].yres()+"\n");
      writeString(out,s);
      writeString(out,new String("255\n"));

    } catch (IOException e) {
      // error throws, so the loop below runs only with an open stream.
      error("could not open "+path);
    }
    int x,y,v,xres;
    float scale;
    for(y = 0;y < gr[0].yres();y++) {
      xres = gr[0].xres();
      scale = 255f/4095f;
      rdrow(gr[0],y,gbuf);
      for(x = 0;x < xres;x++) {
        // Rounds to nearest: 4095 maps to 255 and 2048 to 0.5+127.53, i.e. 128.
        v  = (int)(0.5f+gbuf[x]*scale);
        // 200 becomes -56, a byte with the same bit pattern, so the file still holds the unsigned
        // value 200.
        if(v > +127) v += -256; // wrap to signed byte
        buf[x] = (byte)v;
      }
      try {
        out.write(buf, 0, xres);
      } catch (IOException e) {
        error("ppmsv - could not write "+path);
      }
    }
    try {
      out.close();
    } catch (IOException e) {
      System.err.println("ppmsv - problem closing file");
    }
  }
  public static final void jpgsv(GRDisp gd, String path) {
    try {
      Image img;
      MemoryImageSource src = new MemoryImageSource(gd._xres,gd._yres,gd._pixels,0,gd._xres);
      img = Toolkit.getDefaultToolkit().createImage(src);
      BufferedOutputStream dataOut = new BufferedOutputStream(new FileOutputStream(path));
      JpegEncoder encoder = new JpegEncoder(img,90,dataOut);
      encoder.Compress();
      dataOut.close();
    }
    catch (IOException e) {
      System.err.println(e);
    }
  }
  //--------------------------------------------------------------------------
  // GR (visual, grey) to GRDisp (RGB)
  //--------------------------------------------------------------------------
  public static final void flush(GR_2 gr, GRDisp disp) {
    // The same offset indexes both arrays, so disp must be at least xres*yres pixels and share
    // this buffer's width.
    int x,y;
    int off,gpix,pix;
    off = 0;
    float scale255 = 255f/4095f;
    for(y=0;y<gr._yres;y++) {
      for(x=0;x<gr._xres;x++) {
        // Truncating scale, e.g. 2048 * 255/4095 gives 127.
        gpix = (int)(scale255*gr._data[off]);        // map to byte 0..255
        pix = disp._pixels[off];
        // Monochrome overwrites the pixel; colour components OR into it, so flushing 0, 1 and 2
        // into a cleared display builds one RGB pixel, e.g. red 127 gives 0xff7f0000.
        if(gr._icomp == -1) {                        // monochrome, replicate
          pix = (0xff<<24)|(gpix<<16)|(gpix<<8)|(gpix);
        } else if(gr._icomp == 0) {                  // red
          pix = pix|((0xff<<24)|(gpix<<16));
        } else if(gr._icomp == 1) {
          pix = pix|((0xff<<24)|(gpix<<8));          // green
        } else if(gr._icomp == 2) {
          pix = pix|((0xff<<24)|(gpix));             // blue
        } else {
          // Index 3 and above, such as the alpha component from make, raise an error here.
          error("flush");
        }
        disp._pixels[off] = pix;
        off += 1;
      }
    }
  }
  //-------------------------------------------------------------------------
  // test routines
  //-------------------------------------------------------------------------
  public static final void test(GR_2 gr) {
    int x,y,off,xr,yr;
    float yfrac;
    int yv;
    boolean state;
    short color;
    // Fills with alternating 20-pixel stripes of one random colour and a vertical ramp, then
    // writes a 64 by 8 horizontal ramp at rows 40..47, so the buffer must be at least 64 wide and
    // 48 tall.
    color = (short)(4095f*rnd.rndf());
    off = 0;
    for(y=0;y<gr._yres;y+=1) {
      // With yres 101, row 50 gives yfrac 0.5 and yv 2047.
      yfrac = (float)y/(gr.yres()-1); // -1 forces exact 0..1 endpoints
      yv = (int)(4095f*yfrac);
      state = false;
      for(x=0;x<gr._xres;x+=1) {
        // Toggles on columns 0, 20, 40, ..., so columns 0..19 get the colour and 20..39 the ramp.
        if(x % 20 == 0) state = !state;
        if(state) {
          gr._data[off] = color;
        } else {
          gr._data[off] = (short)yv;
        }
        off += 1;
      }
    }
    xr = 64; yr = 8;
    short[] buf = new short [xr*yr];
    off = 0;
    for(y=0;y<yr;y++) {
      for(x=0;x<xr;x++) {
        // Values run from 2048 at x=0 to 2552 at x=63.
        buf[off++] = (short)(2048+(x*8));
      }
    }
    wrblk(gr,0,40,xr-1,40+yr-1,buf);
  }
  
  //-------------------------------------------------------------------------
  // constructors
  //-------------------------------------------------------------------------
  public GR_2() {
    // No data is allocated, so pixel access on this buffer fails until fields are set.
    _name = "uninitializedGRbuffer"; _xres = -1; _yres = -1;
    _icomp = -1; _data = null;
  }
  public GR_2(String name, int xres, int yres, int icomp) {
    _name = name; _xres = xres; _yres = yres;
    _icomp = icomp; _data = new short [xres*yres];
    int x,y,off;
    for(y=0;y<yres;y++) {
      // Rows past the last column mark the last column, e.g. xres 4 and yres 6 set (3,3), (3,4)
      // and (3,5).
      x=y; if(x >= xres) x = xres-1;
      off = y*xres+x;
      _data[off] = DTMAX;  // diagonal
    }
  }
}
