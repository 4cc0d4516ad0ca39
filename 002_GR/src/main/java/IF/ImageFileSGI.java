package IF;

import java.io.IOException;
import java.io.RandomAccessFile;

import zlib.zliberror;

/** SGI picture file (.sgi/.rgb), read or written one scanline of one channel
    at a time.  Rows are counted from the bottom, as they lie in the file.
    Reads and writes RLE and verbatim files of one or two bytes per channel
    (a scanline is xres*bpc bytes, big-endian).
    Codes: storage 102 RLE, 103 verbatim; 104 one byte, 105 two bytes per channel.
 */
public class ImageFileSGI {

   public interface constants {
      int Read  = 100;
      int Write = 101;
   }

   private static final int RLE = 102;
   private static final int VERBATIM = 103;
   private static final int SHORT = 105;
   private static final int MAGIC = 474;
   private static final int HEADER = 512;

   private RandomAccessFile f;
   private String path;
   private int storage;
   private int bpc;		// bytes per channel, 1 or 2
   private int xres, yres, zres;
   private int starttab[], lengthtab[];	// RLE rows, at y + chan*yres
   private byte rlebuf[];
   private boolean writing;

   /** open an SGI file for reading */
   public ImageFileSGI(int mode, String path) throws IOException {
      zliberror.assert_(mode == constants.Read);
      this.path = path;
      f = new RandomAccessFile(path, "r");
      if (f.readShort() != MAGIC) {
	 f.close();
	 throw new IOException(path + ": not an SGI picture");
      }
      storage = (f.readByte() == 1) ? RLE : VERBATIM;
      bpc = f.readByte();
      int dim = f.readUnsignedShort();
      xres = f.readUnsignedShort();
      yres = f.readUnsignedShort();
      zres = f.readUnsignedShort();
      if (dim < 2) yres = 1;
      if (dim < 3) zres = 1;
      if (storage == RLE) {
	 int nrows = yres * zres;
	 starttab = new int[nrows];
	 lengthtab = new int[nrows];
	 f.seek(HEADER);
	 for (int i = 0; i < nrows; i++) starttab[i] = f.readInt();
	 for (int i = 0; i < nrows; i++) lengthtab[i] = f.readInt();
      }
   }

   /** create an SGI file for writing; storage 102 (RLE) or 103 (verbatim) */
   public ImageFileSGI(int mode, String path, int xres, int yres, int nchan,
		       int storage, int bpc) throws IOException {
      zliberror.assert_(mode == constants.Write);
      zliberror.assert_(storage == VERBATIM || storage == RLE, "ImageFileSGI storage 102 or 103");
      this.path = path;
      this.storage = storage;
      this.bpc = (bpc == SHORT) ? 2 : 1;
      this.xres = xres;
      this.yres = yres;
      this.zres = nchan;
      writing = true;
      f = new RandomAccessFile(path, "rw");
      f.setLength(0);
      f.writeShort(MAGIC);
      f.writeByte((storage == RLE) ? 1 : 0);	// RLE or verbatim
      f.writeByte(this.bpc);
      f.writeShort((nchan == 1) ? 2 : 3);	// dimension
      f.writeShort(xres);
      f.writeShort(yres);
      f.writeShort(nchan);
      f.writeInt(0);				// pinmin
      f.writeInt((this.bpc == 1) ? 255 : 65535);	// pinmax
      f.write(new byte[HEADER - 20]);		// name "", colormap 0 (normal)
      if (storage == RLE) {			// row tables, filled in at close
	 starttab = new int[yres * nchan];
	 lengthtab = new int[yres * nchan];
	 f.write(new byte[8 * yres * nchan]);
      }
   }

   public int getXres() { return xres; }
   public int getYres() { return yres; }
   /** number of channels */
   public int getZres() { return zres; }
   public boolean isByte() { return bpc == 1; }

   /** read row y (from the bottom) of channel chan into buf; false when it fails */
   public boolean getScanline(int chan, int y, byte buf[]) {
      int n = xres * bpc;
      if (buf.length < n) return false;
      try {
	 if (storage == VERBATIM) {
	    f.seek(HEADER + ((long)chan * yres + y) * n);
	    f.readFully(buf, 0, n);
	    return true;
	 }
	 int row = y + chan * yres;
	 int len = lengthtab[row];
	 if (rlebuf == null || rlebuf.length < len) rlebuf = new byte[len];
	 f.seek(starttab[row] & 0xffffffffL);
	 f.readFully(rlebuf, 0, len);
	 return unpack(rlebuf, len, buf, n);
      }
      catch (IOException x) {
	 return false;
      }
   }

   /** expand one RLE row of len bytes into n bytes of buf; counts and
       values are bpc bytes wide */
   private boolean unpack(byte in[], int len, byte buf[], int n) {
      int i = 0, o = 0;
      while (i + bpc <= len) {
	 int c = in[i + bpc - 1] & 0xff;	// low byte holds the count
	 i += bpc;
	 int count = c & 0x7f;
	 if (count == 0) break;
	 int nb = count * bpc;
	 if (o + nb > n) return false;
	 if ((c & 0x80) != 0) {			// count values follow
	    if (i + nb > len) return false;
	    System.arraycopy(in, i, buf, o, nb);
	    i += nb;
	    o += nb;
	 }
	 else {					// one value, count times
	    if (i + bpc > len) return false;
	    for (int k = 0; k < count; k++)
	       for (int b = 0; b < bpc; b++)
		  buf[o++] = in[i + b];
	    i += bpc;
	 }
      }
      return o == n;
   }

   /** pack n bytes of buf into one RLE row in out; returns its length */
   private int pack(byte buf[], int n, byte out[]) {
      int w = n / bpc, x = 0, o = 0;
      while (x < w) {
	 int k = 1;
	 if (x + 1 < w && same(buf, x, x + 1)) {	// one value, k times
	    while (x + k < w && k < 127 && same(buf, x, x + k)) k++;
	    o = count(out, o, k);
	    System.arraycopy(buf, x * bpc, out, o, bpc);
	    o += bpc;
	 }
	 else {					// k values, up to the next run
	    while (x + k < w && k < 127 && !(x + k + 1 < w && same(buf, x + k, x + k + 1))) k++;
	    o = count(out, o, 0x80 | k);
	    System.arraycopy(buf, x * bpc, out, o, k * bpc);
	    o += k * bpc;
	 }
	 x += k;
      }
      return count(out, o, 0);
   }

   private boolean same(byte buf[], int a, int b) {
      for (int i = 0; i < bpc; i++)
	 if (buf[a * bpc + i] != buf[b * bpc + i]) return false;
      return true;
   }

   private int count(byte out[], int o, int c) {
      if (bpc == 2) out[o++] = 0;
      out[o++] = (byte) c;
      return o;
   }

   /** write row y (from the bottom) of channel chan from buf (xres*bpc bytes) */
   public void putScanline(int chan, int y, byte buf[]) throws IOException {
      int n = xres * bpc;
      if (storage == RLE) {
	 if (rlebuf == null) rlebuf = new byte[2 * n + 2 * bpc];
	 int row = y + chan * yres;
	 starttab[row] = (int) f.length();
	 lengthtab[row] = pack(buf, n, rlebuf);
	 f.seek(starttab[row]);
	 f.write(rlebuf, 0, lengthtab[row]);
	 return;
      }
      f.seek(HEADER + ((long)chan * yres + y) * n);
      f.write(buf, 0, n);
   }

   public void close() throws IOException {
      if (writing && storage == RLE) {
	 f.seek(HEADER);
	 for (int i = 0; i < starttab.length; i++) f.writeInt(starttab[i]);
	 for (int i = 0; i < lengthtab.length; i++) f.writeInt(lengthtab[i]);
      }
      f.close();
   }

   public String toString() {
      return "ImageFileSGI " + path + " " + xres + "x" + yres + "x" + zres
	 + ((storage == RLE) ? " RLE" : " verbatim") + ", " + bpc + " byte(s) per channel";
   }
}
