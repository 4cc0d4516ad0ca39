package com.ellanix;

import java.io.*;

/** Small Cineon frames for the tests, written and read through the toolkit's own Cineon class. */
public class CineonFrames {
   /**
    * The value is cast to short when written, so it must fit a short.
    */
   public interface Px { int at(int x, int y); }

   /** Writes a w x h RGB frame at (col,row), all three channels px(x,y). */
   public static File write(File f, int col, int row, int w, int h, Px px) throws Exception {
      BasicPixelProviderShort p = new BasicPixelProviderShort(col, row, w, h);
      // The loops run in frame coordinates, offset by col and row, which is what setPixel takes.
      for (int y = row; y < row + h; y++)
         for (int x = col; x < col + w; x++) p.setPixel(x, y, (short)px.at(x, y));
      Cineon.writeAsRGBCineon(p, f.getPath());
      return f;
   }

   /** The three channels of a Cineon file, each 0 outside the frame. */
   public static BasicPixelProviderShort[] load(File f) throws IOException {
      // pps holds one provider per channel, indexed 0..2.
      return Cineon.loadRGBCineon(f.getPath()).pps;
   }

   /** The big-endian 4-byte word at a byte offset of the file (header fields). */
   public static int word(File f, int offset) throws IOException {
      try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
         r.seek(offset);
         return r.readInt();
      }
   }
}
