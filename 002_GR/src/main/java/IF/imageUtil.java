package IF;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/** pixels out of and into java.awt.Image */
public class imageUtil {

   /** ARGB pixels of img, row-major with the width as stride;
       waits until the image has delivered them. */
   public static int[] getPixels(Image img) {
      PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
      try {
	 pg.grabPixels();
      } catch (InterruptedException e) {
	 throw new RuntimeException("imageUtil.getPixels interrupted");
      }
      return (int[])pg.getPixels();
   }

   /** an image of xres*yres ARGB pixels (row-major); its size is known at once */
   public static Image create(int[] argb, int xres, int yres) {
      BufferedImage img = new BufferedImage(xres, yres, BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, xres, yres, argb, 0, xres);
      return img;
   }
}
