package GR;

import static org.junit.Assert.*;

import com.ellanix.ImageFrame.ImageFrame;
import com.ellanix.ImageFrame.ImagePanel;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** J36: in the grPerspWarp window, dragging a corner warps the picture point under the press to the release. */
public class GrPerspWarpTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Pulls one 8-bit channel out of a pixel: shift 16 gives red, 8 green, 0 blue. Shift binds
    * tighter than &, so the shifted value is masked.
    */
   static int rgb(BufferedImage b, int x, int y, int shift) { return b.getRGB(x, y) >> shift & 0xff; }

   @Test
   public void aDragMovesTheCornerUnderTheMouse() throws Exception {
      BufferedImage src = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
      // Each pixel's colour encodes its position: red is 2x and green is 2y, so (50,50) is red
      // 100, green 100. Values stay below 240, within 8 bits.
      for (int y = 0; y < 120; y++)
         for (int x = 0; x < 120; x++) src.setRGB(x, y, 2 * x << 16 | 2 * y << 8);
      File jpg = new File(tmp.getRoot(), "in.jpg");
      // JPEG is lossy, which is why the colour checks below allow a difference of 2.
      ImageIO.write(src, "jpg", jpg);

      grPerspWarp.main(new String[] { jpg.getPath() });
      ImageFrame f = null;
      // Takes the showing ImageFrame that main opened; if there is none, f stays null and the next
      // line throws.
      for (Frame w : Frame.getFrames()) if (w instanceof ImageFrame && w.isShowing()) f = (ImageFrame)w;
      ImagePanel p = f.getImagePanel();
      BufferedImage before = f.getImage();
      // Mouse events are in panel coordinates, offset from image coordinates by the border.
      int B = ImagePanel.BORDER;
      // corners start 50 in from the sides: (50,50) (70,50) (70,70) (50,70); drag (50,50) to (20,20)
      SwingUtilities.invokeAndWait(() -> {
         p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 50 + B, 50 + B, 1, false, MouseEvent.BUTTON1));
         p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, 20 + B, 20 + B, 1, false, MouseEvent.BUTTON1));
      });
      BufferedImage after = f.getImage();
      BufferedImage marks = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
      // Painting into an offscreen image lets the drawn corner marks be read back pixel by pixel.
      SwingUtilities.invokeAndWait(() -> p.paint(marks.createGraphics()));
      f.dispose();

      for (int s = 8; s <= 16; s += 8) {
         assertEquals(rgb(before, 50, 50, s), rgb(after, 20, 20, s), 2);   // the dragged corner
         assertEquals(rgb(before, 70, 70, s), rgb(after, 70, 70, s), 2);   // a corner left alone
      }
      // Guards the first check: the source at (20,20) is red 40, far from the corner's red 100.
      assertTrue(rgb(before, 20, 20, 16) < 50);
      // a red X on the new place, the black cross on the old one
      assertTrue(rgb(marks, 24 + B, 16 + B, 16) > 150 && rgb(marks, 24 + B, 16 + B, 8) < 100);
      // Five pixels below the old corner lies on the black cross, so it must be pure black.
      assertEquals(0, marks.getRGB(50 + B, 50 + B + 5) & 0xffffff);
   }
}
