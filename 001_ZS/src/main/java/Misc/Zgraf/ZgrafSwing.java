package Misc.Zgraf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

import zlib.zlib_2;

/**A Swing window that plots a float array as a curve, scaled to fit:
 * x is the index across the window, y runs from the array's min to its max.
 * Each grafarr() call shows the new array.
 */
public class ZgrafSwing extends JPanel {

  private float[] _data;

  public ZgrafSwing (String title) {
    setPreferredSize(new Dimension(600, 300));
    setBackground(Color.white);
    JFrame frame = new JFrame(title);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().add(this);
    frame.pack();
    frame.setVisible(true);
  }

  /** plot arr (copied) and repaint */
  public void grafarr (float[] arr) {
    synchronized(this) {
      _data = (float[])arr.clone();
    }
    repaint();
  }//grafarr()

  protected void paintComponent (Graphics g) {
    super.paintComponent(g);
    float[] data;
    synchronized(this) {
      data = _data;
    }
    if (data == null || data.length == 0) return;

    int n = data.length;
    float min = zlib_2.min(data), max = zlib_2.max(data);
    if (max == min) { min -= 1; max += 1; }

    int m = 10;
    int w = getWidth() - 2*m, h = getHeight() - 2*m;
    float ys = h / (max - min);
    float xs = (n > 1) ? (float)w / (n-1) : 0;

    g.setColor(Color.blue);
    int px = m, py = m + (int)((max - data[0]) * ys);
    for (int i = 1; i < n; i++) {
      int x = m + (int)(i * xs);
      int y = m + (int)((max - data[i]) * ys);
      g.drawLine(px, py, x, y);
      px = x; py = y;
    }
  }//paintComponent()

} //class
