package IF;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** writes an Image as a JPEG at quality 0..100; hands on to javax.imageio */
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
      bi.setRGB(0, 0, xres, yres, pixels, 0, xres);

      ImageWriter w = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam p = w.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      p.setCompressionQuality(_quality / 100f);
      ImageOutputStream ios = ImageIO.createImageOutputStream(_out);
      w.setOutput(ios);
      w.write(null, new IIOImage(bi, null, null), p);
      ios.close();
      w.dispose();
   }
}
