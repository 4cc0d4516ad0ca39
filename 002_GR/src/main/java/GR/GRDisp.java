/*
 * Bridges GR buffers and AWT. Each GRDisp owns an ARGB pixel array sized at construction.
 * GR_2.flush fills that array, and the flush methods or toImage wrap it in a MemoryImageSource to
 * draw it or return it as an Image. Image2GR goes the other way, scaling the 8-bit pixels of an
 * AWT image into 12-bit values in a GR buffer.
 */
package GR;

import IF.imageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import zlib.zliberror;

//-----------------------------------------------------------------------------
// copy GR buffers to AWT for fast display
//-----------------------------------------------------------------------------
public class GRDisp {

  static boolean debug = false;

  /**
   * One packed ARGB int per pixel, stored row after row with _xres ints per row, so index
   * y*_xres+x; GR_2.flush and GR_2.jpgsv use the same layout.
   */
  public int[] _pixels;

  //-----------------------------------------------------------------------------
  // flush to AWT
  //-----------------------------------------------------------------------------
  public final void flush(java.awt.Graphics g) {
    System.out.println("GRDisp.flush");
    zliberror.assert_(g != null);
    if(debug) System.out.println("GRDisp res "+_xres+" "+_yres);
    // Offset 0 and scan width _xres make the source read _pixels as one tightly packed frame of
    // _xres by _yres using the default RGB colour model.
    MemoryImageSource src = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Image img = toolkit.createImage(src);
    zliberror.assert_(img != null);
    g.drawImage(img,0,0,null);
    img.flush();
  }
  public final void flush(java.awt.Graphics g, java.awt.Component comp) {
    System.out.println("GRDisp.flush: "+g+" "+comp);
		Exception ex = new Exception("just a stacktrace");
		ex.printStackTrace();
    zliberror.assert_(g != null);
    zliberror.assert_(comp != null);
    if(debug) System.out.println("GRDisp res "+_xres+" "+_yres);
    MemoryImageSource src = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
    Image img = Toolkit.getDefaultToolkit().createImage(src);
    zliberror.assert_(img != null);
    g.drawImage(img,0,0,null);
    img.flush();
		System.out.println("GRDISP - need dispose");
		System.out.println("GRDISP - component/applet?");
    if(debug) {
      Color red = new Color(255,0,0);
      g.setColor(red); // quick check on g presence (is it the right thread?)
      g.drawLine(0,0,_xres-1,_yres-1);
    }
  }
  /**
   * Blocks the caller: prepareImage starts production, then checkImage is polled every 100 ms
   * until ALLBITS is set; an interrupt is ignored and polling continues.
   */
  public final Image toImage() {
    MemoryImageSource src = new MemoryImageSource(_xres,_yres,_pixels,0,_xres);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Image img = toolkit.createImage(src);
    zliberror.assert_(img != null);
    toolkit.prepareImage(img, -1, -1, null);
    // wait until the image is fully prepared
    while((toolkit.checkImage(img, -1,-1,null) & ImageObserver.ALLBITS) != ImageObserver.ALLBITS) {
      try { Thread.sleep(100); System.out.println("prepareImage sleep"); } catch (InterruptedException ex) {}
    }
    return img;
  }
  //--------------------------------------------------------------------------
  // convert AWT image to gr buffer
  //--------------------------------------------------------------------------
  public static final void Image2GR(Image img, GR_2[] gr) {
    int ixres = img.getWidth(null);
    int iyres = img.getHeight(null);
    int gxres = gr[0].xres();
    int gyres = gr[0].yres();
    int xres = Math.min(ixres,gxres);
    int yres = Math.min(iyres,gyres);
    int[] pixels = imageUtil.getPixels(img);
    short[] rbuf = gr[0].allocrow();
    short[] gbuf = gr[0].allocrow();
    short[] bbuf = gr[0].allocrow();
    short[] abuf = gr[0].allocrow();
    // Widens 8-bit samples to the 0..4095 range, e.g. 128 * 16.058823 = 2055.5, truncated to 2055.
    float scale = 16.058823f; // 4095/255
    for(int y=0;y<yres;y++) {
      // Rows are indexed with the image width, not the clipped width, so only the top-left
      // min(width) by min(height) area is copied when sizes differ.
      int off = y*ixres;
      if(gr.length == 1) {
        for(int x=0;x<xres;x++) {
          int p = pixels[off++];
          // Only the green byte is kept, which equals the grey level when all three channels
          // match.
          p = (p >> 8) & 0xff; // green channel
          p = (int)((float)p*scale);
          rbuf[x] = (short)p;
        }
        GR_2.wrrow(gr[0],y,rbuf);
      } else {
        zliberror.error("GRDISP other cases not implemented yet");
      }
    }
  }
  //-------------------------------------------------------------------------
  // constructor
  //-------------------------------------------------------------------------
  int _xres, _yres;
  public GRDisp(int xres, int yres) {
    _pixels = new int[xres*yres];
    _xres = xres;
    _yres = yres;
  }
}
