/*
 * Drives the ImageFrame viewer on three small JPEGs generated in the temporary folder. One test
 * runs it in a child JVM with a missing file name and checks the error exit. The other runs main
 * in this JVM, fetches its window through SwingDrive, and works it through SwingDrive's menu
 * helper, a java.awt.Robot for keys and the mouse, and choose ahead of each save. The steps depend
 * on one another: the current image, the scale and the copied picture carry from one step to the
 * next. Saved JPEGs are compared with diff under a tolerance, because JPEG is lossy.
 */
package com.ellanix.ImageFrame;

import static org.junit.Assert.*;
import static testutil.SwingDrive.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J47: the viewer's Scale, Save, Edit and Image menus, its keys and its pixel readout. */
public class ImageFrameViewerTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** Mean absolute difference of the RGB samples of two same-sized pictures. */
   static double diff(BufferedImage a, BufferedImage b) {
      assertEquals(a.getWidth(), b.getWidth());
      assertEquals(a.getHeight(), b.getHeight());
      double s = 0;
      // Shifts of 0, 8 and 16 select the blue, green and red bytes of the packed int; bits from 24
      // up are never read.
      for (int y = 0; y < a.getHeight(); y++)
         for (int x = 0; x < a.getWidth(); x++)
            for (int sh = 0; sh < 24; sh += 8)
               s += Math.abs((a.getRGB(x, y) >> sh & 255) - (b.getRGB(x, y) >> sh & 255));
      // The sum is divided by three samples per pixel; for two 16 x 12 pictures differing by 30 in
      // a single red sample, the result is 30 / 576 ≈ 0.052.
      return s / (3 * a.getWidth() * a.getHeight());
   }

   String[] pictures() throws Exception {
      String[] names = new String[3];
      for (int k = 0; k < 3; k++) {
         BufferedImage b = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
         // Each picture has a white 4 x 4 block at the top left and a black block at x 12..15, y
         // 8..11; elsewhere red is 0x28 ORed with 60 * k (40, 60, 120) and blue is 200 - 50 * k,
         // so the three pictures differ from one another.
         for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++)
               b.setRGB(x, y, x < 4 && y < 4 ? 0xffffff : x > 11 && y > 7 ? 0 : (60 * k) << 16 | 0x2800c8 - 50 * k);
         names[k] = new File(tmp.getRoot(), "p" + k + ".jpg").getPath();
         // Because the pictures are written as JPEG, the loaded pixels may differ from b; later
         // checks compare against the viewer's own loaded images instead.
         ImageIO.write(b, "jpg", new File(names[k]));
      }
      return names;
   }

   @Test
   public void aPictureThatCannotBeLoadedEndsTheViewerWithAnError() throws Exception {
      String[] p = pictures();
      // A child JVM lets the test read the viewer's exit status without ending the test JVM.
      Jvm r = Jvm.run(tmp.getRoot(), 30, "com.ellanix.ImageFrame.ImageFrame", p[0], "nosuch.jpg");
      assertEquals(r.out, 1, r.exit);
      assertTrue(r.out, r.out.contains("Can't load image: nosuch.jpg"));
   }

   /** Real key presses and mouse moves, as a user types into the focused frame under Xvfb. */
   Robot robot;

   /**
    * waitForIdle lets the event queue handle the key before the next assertion reads the text
    * fields.
    */
   void key(int code) throws Exception {
      robot.keyPress(code);
      robot.keyRelease(code);
      robot.waitForIdle();
   }

   @Test(timeout = 30000)
   public void menusKeysReadoutAndSaves() throws Exception {
      ImageFrame.main(pictures());
      ImageFrame f = (ImageFrame)frame("");
      try {
         // Field 0 is the pixel readout and field 1 is the image counter, as the assertions below
         // use them.
         JTextField value = part(f.getContentPane(), JTextField.class, 0);
         JTextField number = part(f.getContentPane(), JTextField.class, 1);
         BufferedImage[] im = f.getImages();
         robot = new Robot();
         // The Robot pauses 50 ms after every event it generates.
         robot.setAutoDelay(50);
         ImagePanel p = f.getImagePanel();
         Point at = p.getLocationOnScreen();
         // Clicking 3 pixels past the border lands on the picture itself, not on the panel's
         // frame.
         robot.mouseMove(at.x + ImagePanel.BORDER + 3, at.y + ImagePanel.BORDER + 3);
         robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);    // a click on the picture focuses the frame
         robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
         robot.waitForIdle();
         assertEquals("Image 1 of 3", number.getText());

         menu(f, "Next");
         assertEquals("Image 2 of 3", number.getText());
         assertSame(im[1], f.getCurrentImage());
         menu(f, "Previous");
         // Two steps back from image 2 wrap around: 2, then 1, then 3.
         menu(f, "Previous");
         assertEquals("Image 3 of 3", number.getText());
         menu(f, "Image 2");
         assertSame(im[1], f.getCurrentImage());
         // Down moves forward and Up moves back: 2 to 3, then 3 to 2 to 1.
         key(KeyEvent.VK_DOWN);
         assertEquals("Image 3 of 3", number.getText());
         key(KeyEvent.VK_UP);
         key(KeyEvent.VK_UP);
         assertEquals("Image 1 of 3", number.getText());
         // A digit key selects that image by number; 9 is out of range, so image 3 stays current.
         key(KeyEvent.VK_3);
         assertEquals("Image 3 of 3", number.getText());
         key(KeyEvent.VK_9);     // there is no image 9
         assertSame(im[2], f.getCurrentImage());

         // the readout names the pixel under the mouse, past the panel's border
         robot.mouseMove(at.x + ImagePanel.BORDER + 13, at.y + ImagePanel.BORDER + 2);
         robot.waitForIdle();
         int rgb = im[2].getRGB(13, 2);
         assertEquals("(13,2): " + (rgb >> 16 & 255) + " " + (rgb >> 8 & 255) + " " + (rgb & 255) + " (255)", value.getText());

         // Item 1 of menu 0 is the Decrease scale entry; it is disabled at scale 1, so scale 1 is
         // the smallest.
         JMenuItem decrease = (JMenuItem)f.getJMenuBar().getMenu(0).getMenuComponent(1);
         assertFalse(decrease.isEnabled());
         menu(f, "Increase scale");
         // The picture is 16 pixels wide, so 32 at scale 2, plus one border on each side.
         assertEquals(2 * ImagePanel.BORDER + 32, p.getPreferredSize().width);
         // Save current at scale 2 writes the whole picture as shown, twice as big
         choose(new File(tmp.getRoot(), "big"));
         menu(f, "Save current");
         // The reference is im[2] drawn at twice its size; a tolerance of 5 allows for JPEG loss
         // and for a different scaling filter.
         BufferedImage twice = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
         twice.createGraphics().drawImage(im[2], 0, 0, 32, 24, null);
         assertTrue(diff(twice, ImageIO.read(new File(tmp.getRoot(), "big.jpg"))) < 5);
         assertTrue(decrease.isEnabled());
         menu(f, "Decrease scale");
         // The picture is 12 pixels high at scale 1.
         assertEquals(2 * ImagePanel.BORDER + 12, p.getPreferredSize().height);
         assertFalse(decrease.isEnabled());

         // Save current writes the shown picture, unshifted
         choose(new File(tmp.getRoot(), "cur"));
         menu(f, "Save current");
         assertTrue(diff(im[2], ImageIO.read(new File(tmp.getRoot(), "cur.jpg"))) < 3);

         // Copy picture 3, paste it over picture 1
         menu(f, "Copy");
         menu(f, "Image 1");
         menu(f, "Paste");
         assertEquals("Image 1 of 3", number.getText());
         // The tolerance is exactly 0: the paste copies the in-memory picture with no JPEG round
         // trip.
         assertEquals(0, diff(im[2], f.getCurrentImage()), 0);

         choose(new File(tmp.getRoot(), "all.jpg"));
         // Save all writes all1.jpg to all3.jpg, inserting the number before the extension; now is
         // read after the paste, so picture 1 is the pasted copy.
         menu(f, "Save all");
         BufferedImage[] now = f.getImages();
         for (int k = 0; k < 3; k++)
            assertTrue(diff(now[k], ImageIO.read(new File(tmp.getRoot(), "all" + (k + 1) + ".jpg"))) < 3);
      } finally {
         // The window is disposed in finally, even if an assertion fails.
         f.dispose();
      }
   }
}
