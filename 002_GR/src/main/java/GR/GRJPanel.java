package GR;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JPanel;

import zlib.zlib_2;

//-----------------------------------------------------------------------------
// a simple panel to display a GR buffer. GRJPanel.show is a simple
// static method which creates the viewer on the fly.
//-----------------------------------------------------------------------------
public class GRJPanel extends JPanel {

  gr[] _img;

  public void paint(java.awt.Graphics g) {
    // The image is rebuilt from every component on each repaint.
    Image img = grUtil.toImage(_img);
    g.drawImage(img,0,0,this);
  }
  public static void show(gr[] imgs) {
    int xres = imgs[0].xres();
    int yres = imgs[0].yres();
    JFrame frame = new JFrame(zlib_2.getRoot(imgs[0].name()));
    GRJPanel panel = new GRJPanel(imgs);
    frame.getContentPane().add(panel);
    // The frame takes its size from the first component only, with 20 pixels added on each axis.
    frame.setSize(xres+20,yres+20);
    frame.setVisible(true);
  }
  //----------------------------------------------------------------------------
  // constructor
  //----------------------------------------------------------------------------
  public GRJPanel(gr[] img) {
    _img = img;
  }
}
