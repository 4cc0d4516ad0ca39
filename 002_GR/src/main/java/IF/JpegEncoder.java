/*
 * Encodes an Image as a JPEG: Compress copies its pixels into an RGB BufferedImage and writes it,
 * at the stored quality, to the stream given to the constructor.
 */
package IF;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

/** writes an Image as a JPEG at quality 0..100, as grUtil.jpgsv does */
public class JpegEncoder {
   Image _img;
   int _quality;
   OutputStream _out;

   public JpegEncoder(Image img, int quality, OutputStream out) {
      _img = img;
      _quality = quality;
      _out = out;
   }

   public void Compress() throws IOException {
      int[] pixels = imageUtil.getPixels(_img);
      int xres = _img.getWidth(null);
      int yres = _img.getHeight(null);
      BufferedImage bi = new BufferedImage(xres, yres, BufferedImage.TYPE_INT_RGB);
      // TYPE_INT_RGB ignores the alpha byte of each ARGB pixel; the scan width xres matches
      // getPixels' row layout.
      bi.setRGB(0, 0, xres, yres, pixels, 0, xres);

      JPEGImageEncoder ie = JPEGCodec.createJPEGEncoder(_out);
      JPEGEncodeParam ep = JPEGCodec.getDefaultJPEGEncodeParam(bi);
      // Quality 0..100 is scaled to the encoder's 0..1 range, so 75 becomes 0.75.
      ep.setQuality(_quality / 100f, false);
      ie.encode(bi, ep);
   }
}
