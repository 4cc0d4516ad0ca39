/*
 * Reads, writes, converts and combines grids of float values (grf), sometimes paired with grids of
 * short values (gr). It saves grids to a binary format and loads them back, exports 8-bit PGM
 * images, converts to and from 2D arrays, and converts float grids to short grids with optional
 * scaling. Other methods add, subtract, mask, resample with bilinear interpolation, find min and
 * max, and draw a grid for debugging. Nearly every method moves data one row at a time: it gets a
 * buffer from allocrow and reads or writes columns 0..xres-1 of one row with rdblk and wrblk.
 * Methods that rescale values first call stats to get the grid's min and max.
 */
package GR;

import IF.imageUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import zlib.zlib_2;
import zlib.zliberror;

public final class grfUtil
{

/**
 * Tag that save writes first and that load and print check; a file whose first int differs is
 * rejected.
 */
final static int GRFMAGIC = 0x7D7B;
private static final boolean trace = true;

/**
 * Layout is four big-endian ints (tag, xres, yres, 1) followed by xres*yres floats, row 0 first
 * and each row left to right; a 3x2 grid gives 16 + 24 = 40 bytes.
 */
public static final void save(grf g, String path ) throws IOException
{
   final DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
   dout.writeInt(GRFMAGIC);		// magic id
   dout.writeInt(g.xres		());	// xres, yres, & number of components (must be = 1)
   dout.writeInt(g.yres		());
   dout.writeInt(1			);
   final int xres = g.xres		();
   // One row buffer is reused for every row; rdblk fills it with row iy before its floats are
   // written.
   final float[] buf = g.allocrow();

   for (int iy = 0; iy < g.yres(); iy++)
      {
      // read a row...
      g.rdblk( 0,iy,xres-1,iy,buf);
      for (int ix = 0; ix < xres; ix++) dout.writeFloat(buf[ix]);
      }
   // Closing flushes the buffered stream, so without it the last bytes may never reach the file.
   dout.close();
}

/**
 * Reads the layout written by save into a new grFloat named by the path, whatever grf type was
 * saved; a short file fails with an EOFException from readInt or readFloat.
 */
public static final grf load(String path ) throws IOException // factory
{
   final DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
   // The stream is closed before the bad-tag exception is thrown.
   final int tag = din.readInt(); if (tag != GRFMAGIC) { din.close(); throw new IOException("bad magic, this is not .flt file"); }
   final int xres = din.readInt();
   final int yres = din.readInt();
   // Only single-component files are accepted, matching the 1 that save always writes.
   final int ncomp = din.readInt(); zliberror.assert_(ncomp == 1);
   final grf g = new grFloat(path,xres,yres);

   float[] buf = g.allocrow();

   // Floats arrive row-major, so each row is filled completely and stored with wrblk before the
   // next row is read.
   for (int iy = 0; iy < yres; iy++)
      {
      for (int ix = 0; ix < xres; ix++)
	 {
	 final float f = din.readFloat();
	 buf[ix] = f;
	 }
      g.wrblk(0, iy, xres-1, iy, buf);
      }
   din.close();
   return g;
}

/**
 *  
 * @param path path of the .flt file
 * @param out stream to write to
 * @return 'true' on success, 'false' on failure
 */
public static final boolean print(String path, PrintWriter out) throws IOException
{
   // Prints the header and only the values near the corners, not the whole grid.
   final DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
   final int tag = din.readInt();
   if (tag != GRFMAGIC)
      {
      out.println("this does not look like a .flt file:");
      out.println("wanted tag "+GRFMAGIC+", got "+tag);
      out.flush();
      din.close();
      return false;
      }
   final int xres = din.readInt();
   final int yres = din.readInt();
   final int ncomp = din.readInt(); zliberror.assert_(ncomp == 1);

   out.println(".flt file "+path);
   out.println("res "+xres+" "+yres);

   for (int iy = 0; iy < yres; iy++)
      {
      // read a row...
      for (int ix = 0; ix < xres; ix++)
	 {
	 final float f = din.readFloat();
	 // With a 10x10 grid, rows 0, 1, 2, 8 and 9 qualify, and in each of them columns 0, 1 and 2
	 // and 7, 8 and 9 print; every float is still read, so the stream stays aligned for the
	 // following rows.
	 if  (   (iy <= 2 || iy >= yres-2) // first or last rows,
	       &&(ix <= 3 || ix >= xres-3) // first or last entries of the row
	     )
	    {
	    // Column 3 always passes the column test, and it prints the ellipsis in place of its
	    // value.
	    if (ix == 3) out.println(" ... ");
	    else out.println(f);
	    }
	 }
      // Every row ends with a blank line, even rows that printed no values.
      out.println();
      }
   din.close();
   out.flush();
   return true;
}

/** min, max, the four corners and the center value */
public static final float[] signature(grf g)
{
   // Seven entries: min, max, the values at (0,0), (xres-1,0), (xres-1,yres-1) and (0,yres-1),
   // then the center at integer halves; for a 5x4 grid the center is (2,2).
   final float[] sig = new float[7];
   final int xres = g.xres();
   final int yres = g.yres();
   int xcen = xres/2;
   int ycen = yres/2;
   // A null message makes stats fill minmax without printing anything.
   final float[] minmax = new float[2]; stats(null,g,minmax);
   int i = 0;
   sig[i++] = minmax[0];
   sig[i++] = minmax[1];
   sig[i++] = g.rd(       0,      0);
   sig[i++] = g.rd(xres - 1,      0);
   sig[i++] = g.rd(xres - 1,yres - 1);
   sig[i++] = g.rd(       0,yres - 1);
   sig[i++] = g.rd(xcen, ycen);
   return sig;
}

/**
 * Writes a binary P5 greyscale image, stretching values linearly so that the grid's min maps to 0
 * and its max to 255.
 */
static public final void saveppm(grf g, String path) throws IOException
{
   final int yres = g.yres();
   final int xres = g.xres();
   float[] fbuf = g.allocrow();

   // compute scale for contrast...
   final float[] minmax = new float[2];
   stats(null,g,minmax);

   float scale = 1.0f; // leave alone
   // With min 10 and max 20 the scale is 25.5, so 15 becomes (int)(0.5 + 127.5) = 128; a constant
   // grid keeps scale 1, and every pixel becomes 0.
   if (minmax[1] > minmax[0]) scale = 255 / (minmax[1] - minmax[0]);
   final float min = minmax[0];
   final BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(path));
   // The buffer holds at least 64 bytes, but only its first xres bytes are written per row.
   byte[] buf = new byte[Math.max(xres,64)];
   zlib_2.writeString(f,new String("P5\n"));	// write a P5 (pgm) header
   zlib_2.writeString(f,new String("# grfArrUtil pgm\n"));
   String s = ""+xres+" "+yres+"\n";
   zlib_2.writeString(f,s);
   zlib_2.writeString(f,new String("255\n"));
   for (int y = 0;  y <  yres;  y++)
      {
      g.rdblk( 0,y,xres-1,y,fbuf);
      for (int x = 0; x < xres; x++)
         {
         // Adding 0.5 before truncating rounds the non-negative scaled value to the nearest
         // integer.
         int v = (int)(0.5f + scale * (fbuf[x] - min));
         // Shifts 128..255 into -128..-1, so the byte keeps the same unsigned value; 200 becomes
         // -56, which is stored as 0xC8.
         if (v > 127) v -= 256;
	 buf[x] = (byte)v;
         }
      f.write(buf,0,xres);
      }
   f.close();
}

/** convert to array of arrays of floats */
static public final float[][] toFloat(grf src)
{
   final int yres = src.yres();
   final int xres = src.xres();
   // The result is indexed [y][x]: row first, then column.
   final float[][]arr = new float[yres][xres];
   float[]buf = src.allocrow();
   for (int y = 0; y < yres; y++)
      {
      src.rdblk( 0, y, xres - 1, y, buf);
      for (int x = 0; x < xres; x++) arr[y][x] = buf[x];
      }
   return arr;
}

/** convert to array of arrays of doubles */
static public final double[][] toDouble(grf src)
{
   final int yres = src.yres();
   final int xres = src.xres();
   final double[][]arr = new double[yres][xres];
   float[]buf = src.allocrow();
   for (int y = 0; y < yres; y++)
      {
      src.rdblk( 0, y, xres - 1, y, buf);
      // Each float widens to a double exactly.
      for (int x = 0; x < xres; x++) arr[y][x] = buf[x];
      }
   return arr;
}

/** convert to grf */
static public final grf fromFloat(String name, float[][] arr)
{
   // Size comes from the row count and the length of row 0; an empty outer array throws, and a row
   // shorter than row 0 throws ArrayIndexOutOfBoundsException.
   final int yres = arr.length;
   final int xres = arr[0].length;
   final grf g = new grFloat(name,xres,yres);
   float[] buf = g.allocrow();
   for (int y = 0; y < yres; y++)
      {
      float[] arry = arr[y];
      for (int x = 0; x < xres; x++) buf[x] = arry[x];
      g.wrblk( 0, y, xres - 1, y, buf);
      }
   return g;
}
/** convert to grf */
static public final grf fromDouble(String name, double[][] arr)
{
   final int yres = arr.length;
   final int xres = arr[0].length;
   final grf g = new grFloat(name,xres,yres);
   float[] buf = g.allocrow();
   for (int y = 0; y < yres; y++)
      {
      double[] arry = arr[y];
      // The narrowing cast rounds to float precision, and magnitudes beyond the float range become
      // infinity.
      for (int x = 0; x < xres; x++) buf[x] = (float)arry[x];
      g.wrblk( 0, y, xres - 1, y, buf);
      }
   return g;
}

public static final grf[] copyof( String name, grf[] src)
{
   // Every destination grid takes src[0]'s size, so each source must match it, or the size asserts
   // in copy fail; an empty src throws.
   final grf[] dst = src[0].make(name,src[0].xres(),src[0].yres(),src.length);
   copy(src,dst);
   return dst;
}

public static final grf copyof( String name, grf src)
{
   // make is asked for a single grid, and that grid is returned on its own.
   final grf[] dst = src.make(name,src.xres(),src.yres(),1);
   copy(src,dst[0]);
   return dst[0];
}

/** copy data */
public static final void copy(grf[] src, grf[] dst)
{
   final int ncomp = src.length;
   // Pairs grids by index, and both arrays must have the same length.
   zliberror.assert_(dst.length == ncomp);
   for (int ic = 0; ic < ncomp; ic++)
      {
      copy(src[ic],dst[ic]);
      }
}

/** copy data. src & dst must be equal dims. */
public static final void copy(grf src, grf dst)
{
   final int xres = src.xres();
   final int yres = src.yres();
   zliberror.assert_(dst.xres() == xres);
   zliberror.assert_(dst.yres() == yres);
   // The buffer comes from src, so dst must accept a float row of src's width.
   final float[]buf = src.allocrow();
   for (int iy = 0; iy < yres; iy++)
      {
      src.rdblk(0,iy,xres-1,iy,buf);
      dst.wrblk(0,iy,xres-1,iy,buf);
      }
}

public static final gr getgr(grf src)
{
   // The new grShort keeps src's name and size, and values are truncated toward zero by copy(grf,
   // gr).
   gr rval = new grShort( src.name(), src.xres(), src.yres());
   copy(src,rval);
   return rval;
   }

public static final gr getgr(grf src, float scale, float offset)
{
   gr rval = new grShort( src.name(), src.xres(), src.yres());
   // A scale of 0 makes the copy derive its scale and offset from src's value range.
   copy(src,rval, scale, offset);
   return rval;
   }

public static final gr[] getgr(grf[] src, float scale, float offset)
{
   gr[] rval = new gr[src.length];
   for(int ic = 0; ic < src.length; ic++)
      {
      rval[ic] = new grShort( src[ic].name(), src[ic].xres(), src[ic].yres());
      // Each component gets its own grShort sized like that component, using the same scale and
      // offset.
      copy(src[ic],rval[ic], scale, offset);
      }
   return rval;
   }

public static final gr[] getgr(grf[] src)
{
   gr[] rval = new gr[src.length];
   for(int ic = 0; ic < src.length; ic++)
      {
      rval[ic] = new grShort( src[ic].name(), src[ic].xres(), src[ic].yres());
      copy(src[ic],rval[ic]);
      }
   return rval;
   }

/** copy data */
public static final void copy(grf[] src, gr[] dst)
{
   final int ncomp = src.length;
   zliberror.assert_(dst.length == ncomp);
   for (int ic = 0; ic < ncomp; ic++)
      {
      copy(src[ic],dst[ic]);
      }
}

/** copy from array to array, (scaled and biased) */
public static final void copy(grf[] src, gr[] dst, float scale, float offset)
{
   final int ncomp = src.length;
   zliberror.assert_(dst.length == ncomp);
   for (int ic = 0; ic < ncomp; ic++)
      {
      copy(src[ic],dst[ic], scale, offset);
      }
}

/** copy data. src & dst must be equal dims. */
public static final void copy(grf src, gr dst)
{
   final int xres = src.xres();
   final int yres = src.yres();
   zliberror.assert_(dst.xres() == xres);
   zliberror.assert_(dst.yres() == yres);
   float[]srcbuf = src.allocrow();
   short[]dstbuf = dst.allocrow();

   float scale = 1.0f; //  leave as is
   for (int iy = 0; iy < yres; iy++)
      {
      src.rdblk( 0, iy, xres - 1, iy, srcbuf);
      // copy values
      for (int ix = 0; ix < xres; ix++) dstbuf[ix] = (short)(scale * srcbuf[ix]);
      dst.wrblk( 0, iy, xres - 1, iy, dstbuf);
      }
}

/** copy data to dst, but prescale in */
public static final void copyscalein(grf src, gr dst)
{
   final int xres = src.xres();
   final int yres = src.yres();
   zliberror.assert_(dst.xres() == xres);
   zliberror.assert_(dst.yres() == yres);
   float[]srcbuf = src.allocrow();
   short[]dstbuf = dst.allocrow();
   float[] minmax = new float[2];
   // The min and max found here set the stretch below.
   stats(null,src,minmax);

   float scale = 1.f/1.f; //  leave as is
   // With min -2 and max 6 the scale is 511.875, so 2 becomes (short)2047.5 = 2047; a constant
   // grid keeps scale 1, and every value becomes 0.
   if (minmax[1] > minmax[0]) scale = 4095.f / (minmax[1] - minmax[0]); // map the value range onto 0...4095
   final float min = minmax[0];
   for (int iy = 0; iy < yres; iy++)
      {
      src.rdblk( 0, iy, xres-1, iy, srcbuf);
      // copy values, filling the available scale
      for (int ix = 0; ix < xres; ix++) dstbuf[ix] = (short)(scale * (srcbuf[ix] - min));
      dst.wrblk( 0, iy, xres-1, iy, dstbuf);
      }
}

/** copy data. src & dst must be equal dims. */
public static final void copy(grf src, gr dst, float scale, float offset)
{
   final int xres = src.xres();
   final int yres = src.yres();
   zliberror.assert_(dst.xres() == xres);
   zliberror.assert_(dst.yres() == yres);
   float[]srcbuf = src.allocrow();
   short[]dstbuf = dst.allocrow();
   // A scale of 0 asks for auto-ranging: the caller's offset is replaced by the grid min, and the
   // range is stretched onto 0..4095; any other scale is used as given, so scale 2 with offset 1
   // maps 3.6 to (short)5.2 = 5.
   if (scale == 0)
      {
      float[] minmax = new float[2];
      stats(null,src,minmax);
      offset = minmax[0];
      if (minmax[1] > minmax[0]) scale = 4095.f / (minmax[1] - minmax[0]);
      else scale = 1;
      }
   // Prints the scale actually used on every call.
   System.out.println("grfUtil.copy scale: "+scale);
   for (int iy = 0; iy < yres; iy++)
      {
      src.rdblk( 0, iy, xres-1, iy, srcbuf);
      for (int ix = 0; ix < xres; ix++) dstbuf[ix] = (short)(scale * (srcbuf[ix] - offset));
      dst.wrblk( 0, iy, xres-1, iy, dstbuf);
      }
}

/** copy an array of gr to a new array of grf */
public static final grf[] copy(gr[] src)
{
   final int ncomp = src.length;
   final grf[] dst = new grf[ncomp];
   for (int ic = 0; ic < ncomp; ic++)
      {
      // Each grFloat is built by its constructor that takes a gr, so the array holds new grids
      // rather than the sources.
      dst[ic] = new grFloat(src[ic]);
      }
   return dst;
}

/** copy data */
public static final void copy(gr[] src, grf[] dst)
{
   final int ncomp = src.length;
   zliberror.assert_(dst.length == ncomp);
   for (int ic = 0; ic < ncomp; ic++)
      {
      copy(src[ic],dst[ic]);
      }
}

/** copy data. src & dst must be equal dims. */
public static final void copy(gr src, grf dst)
{
   final int xres = src.xres();
   final int yres = src.yres();
   zliberror.assert_(dst.xres() == xres);
   zliberror.assert_(dst.yres() == yres);
   short[]srcbuf = src.allocrow();
   float[]dstbuf = dst.allocrow();

   float scale = 1.0f; //  leave as is
   for (int iy = 0; iy < yres; iy++)
      {
      src.rdblk( 0, iy, xres - 1, iy, srcbuf);
      // copy values
      for (int ix = 0; ix < xres; ix++) dstbuf[ix] = scale * srcbuf[ix];
      dst.wrblk( 0, iy, xres - 1, iy, dstbuf);
      }
}

/** assert two grfs have the same dimensions */
public static final void assertCongruent(grf g1, grf g2)
{
   zliberror.assert_( g1.xres() == g2.xres() && g1.yres() == g2.yres());
}

/** assert three grfs have the same dimensions */
public static final void assertCongruent(grf g1, grf g2, grf g3)
{
   // Checking g1 against g2 and then g2 against g3 is enough to give all three the same size.
   assertCongruent(g1, g2);
   assertCongruent(g2, g3);
}

public static final void add(grf g1, grf g2, grf result)
{
   assertCongruent(g1, g2, result);
   final int xres = g1.xres();
   final int yres = g1.yres();
   final float[]buf1 = g1.allocrow();
   // The second buffer comes from g1, which the size check makes the same width as g2.
   final float[]buf2 = g1.allocrow();
   for (int y = 0; y < yres; y++)
      {
      g1.rdblk( 0, y, xres - 1, y, buf1);
      g2.rdblk( 0, y, xres - 1, y, buf2);
      // The sum accumulates in buf1, and that row is written to result only after both inputs'
      // rows are read.
      for (int x = 0; x < xres; x++) buf1[x] += buf2[x];
      result.wrblk( 0, y, xres - 1, y, buf1);
      }
}

/** result = g1(short) - g2(short) */
public static final void sub(gr g1, gr g2, grf result)
{
   // No size check is made here; the loop bounds come from g1 only.
   final int xres = g1.xres();
   final int yres = g1.yres();
   final short[]buf1 = g1.allocrow();
   final short[]buf2 = g1.allocrow();
   final float[]bufr = result.allocrow();
   for (int y = 0; y < yres; y++)
      {
      g1.rdblk( 0, y, xres - 1, y, buf1);
      g2.rdblk( 0, y, xres - 1, y, buf2);
      // The shorts subtract as ints, so the difference can't wrap; 100 - 30000 gives -29900, and
      // any such difference fits a float exactly.
      for (int x = 0; x < xres; x++) bufr[x] = buf1[x] - buf2[x];
      result.wrblk( 0, y, xres - 1, y, bufr);
      }
}

/** result = g1 - g2 */
public static final void sub(grf g1, grf g2, grf result)
{
   // All three grids must have the same size before any row is read.
   assertCongruent(g1, g2, result);
   final int xres = g1.xres();
   final int yres = g1.yres();
   final float[]buf1 = g1.allocrow();
   final float[]buf2 = g1.allocrow();
   final float[]bufr = result.allocrow();
   for (int y = 0; y < yres; y++)
      {
      g1.rdblk( 0, y, xres - 1, y, buf1);
      g2.rdblk( 0, y, xres - 1, y, buf2);
      for (int x = 0; x < xres; x++) bufr[x] = buf1[x] - buf2[x];
      result.wrblk( 0, y, xres - 1, y, bufr);
      }
}

public static final void alphamul(grf g, grf mask, grf result)
{
   // mask values in 0..4095 weight g's values; a mask of 4095 keeps a value, and 1024 keeps about
   // a quarter of it (8 becomes about 2.0005).
   assertCongruent(g, mask, result);
   final int xres = g.xres();
   final int yres = g.yres();
   float[]gbuf = g.allocrow();
   float[]mbuf = g.allocrow();
   for (int y = 0; y < yres; y++)
      {
      g.rdblk( 0, y, xres - 1, y, gbuf);
      mask.rdblk( 0, y, xres - 1, y, mbuf);
      for (int x = 0; x < xres; x++)
         {
         // get 0...1 from (0...4095)
	 final float m = mbuf[x] / 4095.f;
	 gbuf[x] = m * gbuf[x];
         }
      // The weighted row is written to result, and g itself is left unchanged.
      result.wrblk( 0, y, xres - 1, y, gbuf);
      }
}

/** sample using bilinear interpolation, clamping at the edges.
 */
static public final float bilerp(grf g, float x, float y)
{
   // The cast truncates toward zero, and fx and fy keep the fractional offsets taken before the
   // indices are clamped.
   int ix = (int) x;  // index of LHT pixel
   int iy = (int) y;
   float fx = x - ix;
   float fy = y - iy;
   final int xres = g.xres();
   final int yres = g.yres();
   if (ix < 0) ix = 0;
   if (iy < 0) iy = 0;
   if (ix >= xres) ix = xres - 1;
   if (iy >= yres) iy = yres - 1;
   // At the last column both x samples are the same pixel, so fx has no effect; x = 12.5 on a
   // 10-wide grid clamps ix to 9 and returns column 9's value.
   int ix1 = ix + 1; if (ix1 == xres) ix1 = xres - 1;  // clamp to the last pixel
   int iy1 = iy + 1; if (iy1 == yres) iy1 = yres - 1;

   // For x = 2.25 and y = 1.5 these read (2,1), (3,1), (2,2) and (3,2), with fx = 0.25 and fy =
   // 0.5.
   float i00 = g.rd( ix, iy);
   float i10 = g.rd( ix1, iy);
   float i01 = g.rd( ix, iy1);
   float i11 = g.rd( ix1, iy1);
   // interp in x
   final float top = i00 +  fx * (i10 - i00);
   final float bot = i01 + fx * (i11 - i01);
   // interp in y
   return top + fy * (bot - top);
}

/** scale v1 to be as large as v2, using bilerp interpolation.
 * Does not preserve contrast. */
static public final void upresOpen(grf v1, grf v2)
{
   final int yres = v1.yres();
   final int xres = v1.xres();
   final int yres2 = v2.yres();
   final int xres2 = v2.xres();
   float[] buf = v2.allocrow();
   // The step is the ratio of the source size to the target size: going 4 wide to 8 wide gives
   // 0.5, so target x = 7 samples 3.5, and that clamps to the last source column.
   final float yscale = (float)yres / (float)yres2;
   final float xscale = (float)xres / (float)xres2;
   for (int y = 0; y < yres2; y++)
      {
      final float yf = yscale * y;
      for (int x = 0; x < xres2; x++)
         {
         final float xf = xscale * x;
         buf[x] = bilerp(v1, xf, yf);
         }
      v2.wrblk(0, y, xres2 - 1, y, buf);
      }
}

/** scale v1 to be as large as v2, mapping first and last samples onto each other. DOES NOT preserve contrast. */
static public final void upresClosed(grf v1, grf v2)
{
   final int yres = v1.yres();
   final int xres = v1.xres();
   final int yres2 = v2.yres();
   final int xres2 = v2.xres();
   float[] buf = v2.allocrow();
   // The step is (n-1)/(n2-1), so the last target sample lands exactly on the last source sample:
   // going 4 wide to 7 wide gives 0.5, and x = 6 samples 3.0.
   final float yscale = (float)(yres - 1) / (float)(yres2 - 1);
   final float xscale = (float)(xres - 1) / (float)(xres2 - 1);
   for (int y = 0; y < yres2; y++)
      {
      final float yf = yscale * y;
      for (int x = 0; x < xres2; x++)
         {
         final float xf = xscale * x;
         buf[x] = bilerp(v1, xf, yf);
         }
      v2.wrblk(0, y, xres2 - 1, y, buf);
      }
}

/** multiply each element of g by 'scale'
 */
static public final void scale(grf g, float scale)
{
   // Rows are rewritten in place in g.
   final int xres = g.xres();
   float[] buf = g.allocrow();
   for (int y = 0; y < g.yres(); y++)
      {
      g.rdblk( 0, y, xres-1, y, buf);
      for (int x = 0; x < xres; x++) buf[x] = scale * buf[x];
      g.wrblk( 0, y, xres-1, y, buf);
      }
}

/** scale & bias each component into (0 ... 4095).
*/
static public final void scalein(grf g)
{
   final float[] minmax = new float[2];
   // The label makes stats print the grid's min and max before scaling.
   stats( "org minmax", g, minmax);

   // Integer division gives 1, so a constant grid keeps scale 1, and every value becomes 0.
   float scale = 1/1; // leave as is...
   // The grid min maps to 0 and its max maps to grf.DTMAX.
   if (minmax[1] > minmax[0]) scale = grf.DTMAX / (minmax[1] - minmax[0]); // map the value range onto 0...4095
   final float min = minmax[0];
   System.out.println("scale = "+scale);
   final int xres = g.xres();
   final float buf[] = g.allocrow();
   for (int y = 0; y < g.yres(); y++)
      {
      g.rdblk( 0, y, xres - 1, y, buf);
      for (int x = 0; x < xres; x++) buf[x] = scale * (buf[x] - min);
      g.wrblk( 0, y, xres - 1, y, buf);
      }
}

/** get smallest value of all elements in g.
 */
static public final float min(grf g)
{
   // Starts at positive infinity, so an empty grid returns infinity; NaN never compares smaller,
   // so NaN values are ignored.
   float min = Float.POSITIVE_INFINITY;
   final float[] buf = g.allocrow();
   int xres = g.xres();
   for (int y = 0; y < g.yres(); y++)
      {
      g.rdblk( 0, y, g.xres() - 1, y, buf);
      for (int x = 0; x < g.xres(); x++)
	 {
	 if (buf[x] < min) min = buf[x];
	 }
      }
   return min;
}

/** get largest value of all elements in g.
 */
static public final float max(grf g)
{
   // Starts at negative infinity, so an empty grid returns negative infinity, and NaN values never
   // win the comparison.
   float max = Float.NEGATIVE_INFINITY;
   final float[] buf = g.allocrow();
   int xres = g.xres();
   for (int y = 0; y < g.yres(); y++)
      {
      g.rdblk( 0, y, xres - 1, y, buf);
      for (int x = 0; x < xres; x++)
	 {
	 if (buf[x] > max) max = buf[x];
	 }
      }
   return max;
}

static public final void stats(String msg, grf g, float[] minmax)
{
   // Finds min and max in one pass; an empty grid leaves them at positive and negative infinity.
   float min = Float.POSITIVE_INFINITY;
   float max = Float.NEGATIVE_INFINITY;
   final float[] buf = g.allocrow();

   for (int y = 0; y < g.yres(); y++)
      {
      g.rdblk( 0, y, g.xres()-1, y,  buf);
      for (int x = 0; x < g.xres(); x++)
	 {
	 if (buf[x] > max) max = buf[x];
	 if (buf[x] < min) min = buf[x];
	 }
      }
   // minmax may be null when only the printed message is wanted.
   if (minmax != null) {
      minmax[0] = min;
      minmax[1] = max;
      }
   // A null msg suppresses printing, which is how signature, saveppm and the copy methods use
   // stats silently.
   if (msg != null)
      {
      System.out.println("                "+msg+" "+min+" ... "+max);
      }
}

/**
 * Renders the grid as an opaque grey image at the origin of gawt, mapping each value to (voff +
 * value) * scale.
 */
public static final void dbgdraw( grf g, float scale, float voff, Graphics gawt, String msg, ImageObserver o)
{
   System.out.println("dbgdraw "+msg+" scale="+scale+", off="+voff);
   final int yres = g.yres();
   final int xres = g.xres();
   final int[] pixels = new int[xres*yres];
   int poff = 0;
   final float buf[] = g.allocrow();

   int badmax = 0;
   for (int y = 0; y < yres; y++)
      {
      g.rdblk( 0, y, xres-1, y, buf);
      for (int x = 0; x < xres; x++)
	 {
	 // With scale 2 and voff 10, the value 50 becomes 120.
	 int v = (int)((voff + buf[x]) * scale);
	 // badmax records the largest magnitude outside 0..255, and it is reported once after the
	 // loop.
	 if (v < 0 || v > 255)
	    {
	    if (v > badmax) badmax = v;
	    else if (-v > badmax) badmax = -v;
	    }
	 // The same v goes into the red, green and blue bytes, with alpha fixed at 0xFF.
	 pixels[poff++] = 0xFF000000 | ((v) << 16) | ((v) << 8) | (v);
	 }
      }
   if (badmax > 0) System.out.println("warning grf dbgdraw1 WRONG SCALE: "+badmax);
   Image img = imageUtil.create(pixels,xres,yres);
   System.out.println(msg);
   // The clip limits drawing to the image's own width and height.
   gawt.setClip(0,0,img.getWidth(null),img.getHeight(null));
   gawt.drawImage(img,0,0,Color.green,o);
}

}
