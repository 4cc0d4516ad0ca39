package IF;

import java.io.IOException;
import java.io.RandomAccessFile;

import zlib.zliberror;

/** SGI picture file (.sgi/.rgb), read or written one scanline of one channel
    at a time.  Rows are counted from the bottom, as they lie in the file.
    Reads RLE and verbatim files of one or two bytes per channel (a scanline
    is xres*bpc bytes, big-endian); writes verbatim files.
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

   /** create an SGI file for writing; storage must be 103 (verbatim) */
   public ImageFileSGI(int mode, String path, int xres, int yres, int nchan,
		       int storage, int bpc) throws IOException {
      zliberror.assert_(mode == constants.Write);
      zliberror.assert_(storage == VERBATIM, "ImageFileSGI writes verbatim files only");
      this.path = path;
      this.storage = storage;
      this.bpc = (bpc == SHORT) ? 2 : 1;
      this.xres = xres;
      this.yres = yres;
      this.zres = nchan;
      f = new RandomAccessFile(path, "rw");
      f.setLength(0);
      f.writeShort(MAGIC);
      f.writeByte(0);				// verbatim
      f.writeByte(this.bpc);
      f.writeShort((nchan == 1) ? 2 : 3);	// dimension
      f.writeShort(xres);
      f.writeShort(yres);
      f.writeShort(nchan);
      f.writeInt(0);				// pinmin
      f.writeInt((this.bpc == 1) ? 255 : 65535);	// pinmax
      f.write(new byte[HEADER - 20]);		// name "", colormap 0 (normal)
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

   /** write row y (from the bottom) of channel chan from buf (xres*bpc bytes) */
   public void putScanline(int chan, int y, byte buf[]) throws IOException {
      int n = xres * bpc;
      f.seek(HEADER + ((long)chan * yres + y) * n);
      f.write(buf, 0, n);
   }

   public void close() throws IOException {
      f.close();
   }

   public String toString() {
      return "ImageFileSGI " + path + " " + xres + "x" + yres + "x" + zres
	 + ((storage == RLE) ? " RLE" : " verbatim") + ", " + bpc + " byte(s) per channel";
   }
}
