package testutil;

import java.awt.*;
import java.io.File;
import java.util.function.Consumer;
import javax.swing.*;

/** Drives Swing windows in a test as a user would: menu items, modal dialogs, file choosers. */
public class SwingDrive {

   /** The showing frame with this title. */
   public static JFrame frame(String title) {
      for (Frame f : Frame.getFrames())
         if (f.isShowing() && title.equals(f.getTitle())) return (JFrame)f;
      throw new AssertionError("no window " + title);
   }

   /** Clicks the menu item with this text in the frame's menu bar, on the event thread. */
   public static void menu(JFrame f, String text) throws Exception {
      JMenuItem mi = find(f.getJMenuBar(), text);
      if (mi == null) throw new AssertionError("no menu item " + text);
      // invokeAndWait returns only after the item's listeners have run.
      SwingUtilities.invokeAndWait(mi::doClick);
   }

   private static JMenuItem find(MenuElement m, String text) {
      for (MenuElement e : m.getSubElements()) {
         // JMenu is itself a JMenuItem, so submenus are excluded from matching but still searched.
         if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem)e).getText())) return (JMenuItem)e;
         JMenuItem r = find(e, text);
         if (r != null) return r;
      }
      return null;
   }

   /** The n-th component of class k in c's tree (depth first). */
   public static <T> T part(Container c, Class<T> k, int n) {
      // A one-element array shares the countdown across the recursion; n = 0 is the first match.
      int[] left = { n };
      T t = part(c, k, left);
      if (t == null) throw new AssertionError("no " + k.getSimpleName() + " " + n);
      return t;
   }

   private static <T> T part(Container c, Class<T> k, int[] left) {
      for (Component x : c.getComponents()) {
         // A component counts before its children; one that matches with left above zero is still
         // searched below.
         if (k.isInstance(x) && left[0]-- == 0) return k.cast(x);
         if (x instanceof Container) {
            T t = part((Container)x, k, left);
            if (t != null) return t;
         }
      }
      return null;
   }

   /** Answers the next modal dialog titled so with a, on the event thread (start before opening it). */
   public static void answer(String title, Consumer<JDialog> a) {
      // Polls on its own thread, because the caller blocks while a modal dialog is open.
      Thread t = new Thread(() -> {
         // 200 tries 50 ms apart, about 10 seconds; after that the thread ends and the dialog is
         // left unanswered.
         for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
               if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
                  // The modal dialog's own event loop runs this on the event thread.
                  SwingUtilities.invokeLater(() -> a.accept((JDialog)w));
                  return;
               }
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
         }
      });
      // Daemon, so a dialog that never shows does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
   }

   /** Answers the next file chooser with file f. */
   public static void choose(File f) {
      // Only a chooser whose dialog is titled "Open" is answered.
      answer("Open", d -> {
         JFileChooser fc = part(d, JFileChooser.class, 0);
         fc.setSelectedFile(f);
         fc.approveSelection();
      });
   }

   /** Answers the next dialog titled so: fills its text fields in order, then presses OK. */
   public static void fill(String title, String... fields) {
      answer(title, d -> {
         // Values go to the text fields in depth-first order.
         for (int i = 0; i < fields.length; i++) part(d, JTextField.class, i).setText(fields[i]);
         // No bound: part throws an AssertionError on the event thread when no OK button is left.
         for (int i = 0; ; i++) {
            JButton b = part(d, JButton.class, i);
            if ("OK".equals(b.getText())) { b.doClick(); return; }
         }
      });
   }
}
