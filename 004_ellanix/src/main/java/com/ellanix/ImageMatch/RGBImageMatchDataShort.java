/*
 * Adapts a short-valued pixel provider as match data, dividing each sample by maxValue to scale it
 * to a float. ensureData copies the provider's whole data array in one pass, while getPixel asks
 * the provider for one sample at absolute coordinates. cropTo copies a region into a new
 * BasicPixelProviderShort, takes over its position and size, and clears floatData so the next
 * ensureData rebuilds it.
 */
package com.ellanix.ImageMatch;

import com.ellanix.BasicPixelProviderShort;
import com.ellanix.IPixelProviderShort;
import com.ellanix.IRectangularImageRegion;

public class RGBImageMatchDataShort extends ImageMatchData
{
   private IPixelProviderShort ip;
   private float maxValue;

   protected final void ensureData()
   {
      if (floatData != null)
         return;

      floatData = new float[w * h];

      // getData must hold at least w*h samples, in the same order as floatData.
      short[] rgbs = ip.getData();
      for (int i = 0; i < floatData.length; i++)
      {
         // For example, a sample of 2048 with maxValue 4095 gives about 0.5.
         floatData[i] = rgbs[i] / maxValue;
      }
   }

   public final float getPixel(int x, int y)
   {
      // The provider takes absolute coordinates here, so col and row are not subtracted.
      return ip.getPixel(x, y) / maxValue;
   }

   public Object clone()
   {
      // The clone shares the same provider, and its col, row, w and h come from that provider.
      RGBImageMatchDataShort ret = new RGBImageMatchDataShort(ip, maxValue);

      if (floatData != null)
         ret.floatData = (float[]) floatData.clone();

      return ret;
   }

   public void cropTo(IRectangularImageRegion bounds)
   {
      // The new provider starts at the bounds origin, so setPixel below is given absolute
      // coordinates.
      BasicPixelProviderShort bpps =
         new BasicPixelProviderShort(bounds.getCol(), bounds.getRow(), bounds.getW(),
                                     bounds.getH());

      for (int x = 0; x < bounds.getW(); x++)
      {
         int xp = x + bounds.getCol();
         for (int y = 0; y < bounds.getH(); y++)
         {
            int yp = y + bounds.getRow();
            bpps.setPixel(xp, yp, ip.getPixel(xp, yp));
         }
      }

      col = bounds.getCol();
      row = bounds.getRow();
      w = bounds.getW();
      h = bounds.getH();

      // maxValue is kept from before, so scaling stays the same after the crop.
      ip = bpps;

      floatData = null;
   }

   public RGBImageMatchDataShort(BasicPixelProviderShort bpps)
   {
      this(bpps, bpps.maxValue);
   }

   public RGBImageMatchDataShort(IPixelProviderShort ip, float maxValue)
   {
      super(ip.getCol(), ip.getRow(), ip.getW(), ip.getH());
      this.ip = ip;
      this.maxValue = maxValue;
   }
}
