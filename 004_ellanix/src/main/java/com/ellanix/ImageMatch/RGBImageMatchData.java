/*
 * Wraps a BufferedImage as match data whose samples are its green channel scaled to 0..1, placed
 * at absolute position col,row. ensureData converts the whole image to floatData at once and only
 * when floatData is null, while getPixel reads one sample on demand. cropTo swaps in a copy of a
 * region, moves the position and size, and clears floatData so the next ensureData rebuilds it
 * from the new image.
 */
package com.ellanix.ImageMatch;

import com.ellanix.IRectangularImageRegion;

import java.awt.image.BufferedImage;

public class RGBImageMatchData extends ImageMatchData
{
   private BufferedImage bi;

   /**
    * Returns at once if floatData is already filled, so the conversion runs only after
    * construction or after cropTo sets floatData to null.
    */
   protected final void ensureData()
   {
      if (floatData != null)
         return;

      int[] rgbs = new int[w * h];
      bi.getRGB(0, 0, w, h, rgbs, 0, w);

      floatData = new float[rgbs.length];
      for (int i = 0; i < floatData.length; i++)
      {
         // Keeps only the green byte; for example 0xFF3080C0 has green 0x80 = 128, and 128 / 255
         // gives about 0.502.
         floatData[i] = ((rgbs[i] & 0x00ff00) >> 8) / 255.0f;
      }
   }

   public final float getPixel(int x, int y)
   {
      // x and y are absolute; col and row are subtracted to index the stored image.
      return ((bi.getRGB(x - col, y - row) & 0x00ff00) >> 8)/ 255.0f;
   }

   public Object clone()
   {
      // The new object shares the same BufferedImage, and its w and h come from that image through
      // the constructor.
      RGBImageMatchData ret = new RGBImageMatchData(bi);
      ret.col = col;
      ret.row = row;

      if (floatData != null)
         ret.floatData = (float[]) floatData.clone();

      return ret;
   }

   public void cropTo(IRectangularImageRegion bounds)
   {
      BufferedImage newImg =
         new BufferedImage(bounds.getW(), bounds.getH(), BufferedImage.TYPE_INT_ARGB);

      int[] rgbs = new int[bounds.getW() * bounds.getH()];

      int i = 0;
      for (int y = 0; y < bounds.getH(); y++)
      {
         int yp = y + bounds.getRow();
         for (int x = 0; x < bounds.getW(); x++)
         {
            int xp = x + bounds.getCol();
            // Any part of the requested bounds that lies outside the current data is filled with
            // opaque black.
            if (!this.contains(xp, yp))
            {
               rgbs[i] = 0xff000000;
            }
            else
            {
               rgbs[i] = bi.getRGB(xp - col, yp - row);
            }

            i++;
         }
      }

      newImg.setRGB(0, 0, bounds.getW(), bounds.getH(), rgbs, 0, bounds.getW());

      // The position changes only after the copy above is done, because contains and getRGB still
      // need the old col and row.
      col = bounds.getCol();
      row = bounds.getRow();
      w = bounds.getW();
      h = bounds.getH();
      bi = newImg;

      floatData = null;
   }

   public RGBImageMatchData(BufferedImage bi)
   {
      super(0, 0, bi.getWidth(), bi.getHeight());
      this.bi = bi;
   }
}
