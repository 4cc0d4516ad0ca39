/*
 * Saves gr channels as uncompressed BMP files and loads such files back into gr channels,
 * converting between gr values of 0..4095 and 8-bit samples. save writes one channel as 8-bit grey
 * through a ramp palette, or more channels as 24-bit BGR, then writes rows bottom-up, each padded
 * to 4 bytes. load accepts only a 40-byte info header, 1 to 8 bits a pixel and no compression, and
 * expands palette indices into three grShort channels. The Backwards calls carry BMP's
 * little-endian fields.
 */
package GR;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zlib.zlib_2;
import zlib.zliberror;

/** BMP I/O
 */
public class grBMP {

    /** save grs as BMP
     */
    public static void save(gr[] pp, String filename) throws IOException {
        DOutputStream dos = new DOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
        //-------------------------------------------------- BITMAPFILEHEADER
        dos.write(66); //B
        dos.write(77); //M
        int w = pp[0].xres();
        int h = pp[0].yres();
        int nc = pp.length;
        int bpp = (nc > 1) ? 3 : 1;//bytes a pixel: 24-bit BGR, or 8-bit grey through the palette
        // For example, w=5 with bpp=3 gives 15 bytes, 15%4=3, so pad=1; a row already on a 4-byte
        // multiple gives pad 0 through the outer modulo.
        int pad = (4 - (w * bpp) % 4) % 4;//rows are padded to a multiple of 4 bytes
        int headerSize = 14;
        int bitmapHeaderSize = 40;
        int colorMapSize = (nc > 1) ? 0 : 1024;
        // Each of the h rows counts its padding, so w=5, bpp=3, h=2 gives (15+1)*2 = 32 bytes.
        int imageDataSize = (w * bpp + pad) * h;
        int totalSize = headerSize + bitmapHeaderSize + colorMapSize+imageDataSize;
        dos.writeIntBackwards(totalSize);
        dos.writeIntBackwards(0);//unused space
        dos.writeIntBackwards(headerSize + bitmapHeaderSize + colorMapSize);
        //------------------------------------------------- BITMAPINFO
        dos.writeIntBackwards(bitmapHeaderSize);
        //------------------------------------------------- BITMAPINFOHEADER
        dos.writeIntBackwards(w);//biWidth
        dos.writeIntBackwards(h);//biHeight
        dos.writeShortBackwards((short) 1);//biPlanes
        dos.writeShortBackwards((short) (8 * bpp));//biBitCount
        dos.writeIntBackwards(0);//biCompression BI_RGB(0)
        dos.writeIntBackwards(imageDataSize);//biSizeImage
        dos.writeIntBackwards(0);//biXPelsPerMeter
        dos.writeIntBackwards(0);//biYPelsPerMeter
        dos.writeIntBackwards(0);//biClrUsed
        dos.writeIntBackwards(0);//biClrImportant
        //-------------------------------------------------- RGBQUAD
        for (int i = 0; i < colorMapSize / 4; i++) {
            byte b = (byte) i;
            dos.writeByte(b);//rgbBlue
            dos.writeByte(b);//rgbGreen
            dos.writeByte(b);//rgbRed
            dos.writeByte(0);//reserved
        }
        //------------------------------------------------- image data
        short[] rbuf = pp[0].allocrow();
        short[] gbuf = pp[0].allocrow();
        short[] bbuf = pp[0].allocrow();
        // Maps the gr maximum 4095 to 255; 2048 gives 127.5, which the byte cast truncates to 127.
        float scale = 255f / 4095f;
        byte v;
        // Rows go out from y=h-1 down to 0 because a positive biHeight stores the bottom row
        // first.
        for (int y = h - 1; y >= 0; y--) {
            pp[0].rdblk(0, y, w - 1, y, rbuf);
            if (nc >= 3) {
                pp[1].rdblk(0, y, w - 1, y, gbuf);
                pp[2].rdblk(0, y, w - 1, y, bbuf);
            }
            for (int x = 0; x < w; x++) {
                // Values above 127 become negative bytes, but only the low 8 bits are written, so
                // the file still holds 0..255.
                v = (byte) (scale * (nc > 1 ? bbuf[x] : rbuf[x]));//BMP order is BGR
                dos.writeByte(v);
                if (nc > 1) {

                    v = (byte) (scale * gbuf[x]);
                    dos.writeByte(v);

                    v = (byte) (scale * rbuf[x]);
                    dos.writeByte(v);
                }
            }
            for (int p = 0; p < pad; p++) dos.writeByte(0);
        }
        dos.close();
    }

    /** load BMP as grs
     */
    public static gr[] load(String filename) throws IOException {
        gr[] g;
        DInputStream dis = new DInputStream(new BufferedInputStream(new FileInputStream(filename)));

        //-------------------------------------------------- BITMAPFILEHEADER
        char c1 = (char)dis.readByte();
        char c2 = (char) dis.readByte();
        if (c1 != 'B' || c2 != 'M') {
            dis.close();
            throw new IOException("File does not start with 'BM'");
        }
        // These header fields are read only to advance the stream; pixel data is then read
        // straight after the palette.
        dis.readIntBackwards();//total size
        dis.readInt();//reserved, skip
        dis.readIntBackwards();//data offset
        //------------------------------------------------- BITMAPINFO
        int infosize = dis.readIntBackwards();
        if (infosize != 40) {
            dis.close();
            throw new IOException("Cannot process this type of BMP");
        }
        //-------------------------------------------------- BITMAPINFOHEADER
        int width = dis.readIntBackwards();
        int height = dis.readIntBackwards();
        // The product is taken in long so that a large width times height cannot overflow int
        // before the check.
        if (width <= 0 || height <= 0 || (long) width * (long) height > Integer.MAX_VALUE) {
            dis.close();
            throw new IOException("Invalid BMP dimensions " + width + " x " + height);
        }
        short nc = dis.readShortBackwards();//planes
        if (nc < 1 || nc > 3) {
            dis.close();
            throw new IOException("Invalid BMP planes " + nc);
        }
        // always allocate at least three channels
        int nc3 = nc < 3 ? 3 : (int) nc;
        g = new gr[nc3];
        for (int ic = 0; ic < nc3; ic++) {
            g[ic] = new grShort(zlib_2.getRoot(filename) + ic, width, height);
        }
        short bitCount = dis.readShortBackwards();
        if (bitCount < 1 || bitCount > 8) {
            dis.close();
            throw new IOException("Cannot process BMP with bit count " + bitCount);
        }
        // For example, 4 bits gives 16 entries; a smaller nonzero biClrUsed below shortens the
        // palette read from the file.
        int colorMapSize = 1 << bitCount;
        int compression = dis.readIntBackwards();
                if (compression != 0) {
                    dis.close();
                    throw new IOException("Compression must be 0");
                }
        dis.readIntBackwards();//biSizeImage
        dis.readIntBackwards();//biXPelsPerMeter
        dis.readIntBackwards();//biYPelsPerMeter
        int clrUsed = dis.readIntBackwards();//biClrUsed
        if (clrUsed > 0 && clrUsed < colorMapSize) colorMapSize = clrUsed;//a shorter palette
        dis.readIntBackwards();//biClrImportant
        
        byte[][] colorMap = new byte[colorMapSize][3];
        for (int i = 0; i < colorMapSize; i++) {
            for (int q = 0; q < 3; q++) {
                // Storing at 2-q reverses the BGR bytes, so index 0 is red and index 2 is blue.
                colorMap[i][2 - q] = dis.readByte();//in BMP order is BGR
            }
            dis.readByte();//reserved
        }
        //------------------------------------------------- image data
        short[] rbuf = g[0].allocrow();
        short[] gbuf = g[0].allocrow();
        short[] bbuf = g[0].allocrow();
        float scale = 4095f / 255f;
        for (int y = height - 1; y >= 0; y--) { //BMP is upside down, need to flip here.
            int off = y * width;
            // The bit state is reset on each row, so every row starts on a byte boundary.
            int bits = 0, cur = 0;//bits of the last byte read not yet used
            for (int x = 0; x < width; x++) {
                if (nc == 1) {
                    // With bitCount 4 and byte 0xAB, the first pixel takes bits to 4 and gives
                    // 0xAB>>4 = 0xA; the second takes bits to 0 and gives 0xAB masked by 0xF =
                    // 0xB; the next pixel reads a new byte.
                    if (bits < bitCount) { cur = dis.readByte() & 0xff; bits = 8; }//1, 4 or 8 bits a pixel, high bits first
                    bits -= bitCount;
                    int v8bit = cur >> bits;
                    v8bit &= (1 << bitCount) - 1;//this pixel's bits, unsigned
                    // An index can pass the end only when biClrUsed has shortened the palette,
                    // since the mask keeps it below 1<<bitCount.
                    if (v8bit >= colorMapSize) {
                        dis.close();
                        throw new IOException("BMP pixel value outside color map");
                    }
                    // The & 0xff makes the palette byte unsigned; 255 times 4095/255 gives 4095.
                    rbuf[x] = (short) (scale * (colorMap[v8bit][0] & 0xff));
                    gbuf[x] = (short) (scale * (colorMap[v8bit][1] & 0xff));
                    bbuf[x] = (short) (scale * (colorMap[v8bit][2] & 0xff));
                } else {
                    zliberror.assert_(false, "grBMP 3channel case not implemented.");
                }
            }
            // The row length is rounded up to whole bytes before padding; for example, width 5 at
            // 4 bits is 20 bits, which is 3 bytes, so 1 byte is skipped.
            dis.skipBytes((4 - (width * bitCount + 7) / 8 % 4) % 4);//rows are padded to a multiple of 4 bytes
            // Writing row y of the channels while reading the file from height-1 downward turns
            // the bottom-up BMP rows into top-down gr rows.
            g[0].wrblk(0, y, width - 1, y, rbuf);
            g[1].wrblk(0, y, width - 1, y, gbuf);
            g[2].wrblk(0, y, width - 1, y, bbuf);
        }//for y
        dis.close();
        return g;
    }
}
