package GR;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.swing.JFrame;
import org.junit.Test;

/** J37: GRJPanel.show and DebugPanel put a GR picture on the screen (needs a display: xvfb-run). */
public class J37GrWindowsTest {
   /** 60x40: left half black, right half mid grey */
   static GR_2 picture() {
      GR_2 g = new GR_2("pic.pgm", 60, 40, -1);
      // 2048 of 4095 appears on screen as grey 127.
      for (int y = 0; y < 40; y++) for (int x = 0; x < 60; x++) g.wr(x, y, x < 30 ? 0 : 2048);
      return g;
   }

   /** grey level on screen at (x,y) of c, waiting up to 3 s for it to become want */
   static int screen(Component c, int x, int y, int want) throws Exception {
      Robot r = new Robot();
      int v = -1;
      // Polls up to 30 times, 100 ms apart, since window painting finishes asynchronously.
      for (int i = 0; i < 30 && v != want; i++) {
         Toolkit.getDefaultToolkit().sync();
         // The location is read again each time, in case the window is still being placed.
         Point p = c.getLocationOnScreen();
         v = r.getPixelColor(p.x + x, p.y + y).getGreen();
         if (v != want) Thread.sleep(100);
      }
      return v;
   }

   @Test
   public void showOpensAWindowNamedForThePicture() throws Exception {
      GRJPanel.show(new gr[]{picture()});
      JFrame f = null;
      // The window is found by the picture's name without its extension.
      for (Frame fr : Frame.getFrames()) if ("pic".equals(fr.getTitle())) f = (JFrame)fr;
      assertNotNull(f);
      try {
         Component panel = f.getContentPane().getComponent(0);
         assertEquals(0, screen(panel, 10, 20, 0));
         assertEquals(127, screen(panel, 50, 20, 127));
      } finally { f.dispose(); }
   }

   @Test
   public void debugPanelDrawsCaptionedPictures() throws Exception {
      JFrame f = new JFrame("debug");
      DebugPanel dp = new DebugPanel(300, 300, 60, 40);
      f.getContentPane().add(dp);
      f.setSize(300, 300);
      f.setVisible(true);
      InputStream in = System.in;
      // An empty stream reports end of input at once, so the wait returns.
      System.setIn(new ByteArrayInputStream(new byte[0]));   // more() waits for a key
      try {
         // Waits for the panel background (238) to show before drawing; the value is not checked.
         screen(dp, 150, 150, 238);
         GR_2 g = picture();
         dp.captionDraw(g, 2f, "main");           // scaled x2 at the top left
         // Scaled x2, the picture is 120x80: x=50 falls in the black half and x=110 in the grey
         // half.
         assertEquals(0, screen(dp, 50, 70, 0));
         assertEquals(127, screen(dp, 110, 70, 127));
         dp.captionDrawOff(g, "next");            // the next slot down: below a 40-row slot and its caption
         assertEquals(0, screen(dp, 20, 60 + 20, 0));
         assertEquals(127, screen(dp, 50, 60 + 20, 127));
      } finally { System.setIn(in); f.dispose(); }
   }
}
