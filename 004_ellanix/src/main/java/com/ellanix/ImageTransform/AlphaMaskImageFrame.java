/*
 * Swing image frame for editing a mask image and handing it back to an InterpMatch parent. Its
 * menu commands all go through actionPerformed: invert the grey levels, blur with a cone kernel,
 * or pass the current image to the parent with setMaskImage. The blur size is changed in a
 * BlurParamsDialog, which calls back setBlurSize, and that rebuilds blurConv. blurConv must exist
 * before any Blur command, so the constructor builds it first.
 */
package com.ellanix.ImageTransform;

import com.ellanix.ImageFrame.ImageFrame;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageProducer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

class AlphaMaskImageFrame extends ImageFrame
{
   private InterpMatch parent;
   private int nPanels;
   private ConvolveOp blurConv;
   private int blurSize = 10;

   public void actionPerformed(ActionEvent e)
   {
      // The superclass handles its own menu commands first; this method then checks for the mask
      // commands.
      super.actionPerformed(e);

      String action = e.getActionCommand();

      if (action.equals ("Set mask"))
      {
         parent.setMaskImage(getImage());
         return;
      }

      if (action.equals ("Invert"))
      {
         BufferedImage cpyTarget = getImage();
         int w = cpyTarget.getWidth(null);
         int h = cpyTarget.getHeight(null);
         for (int yf = 0; yf < h; yf++)
         {
            for (int xf = 0; xf < w; xf++)
            {
               // Takes the blue byte as the grey level and inverts it into all three channels at
               // full opacity; for example, blue 200 becomes 55, written as 0xff373737.
               int greyVal = 255 - (cpyTarget.getRGB(xf, yf) & 0x000000ff);
               cpyTarget.setRGB(xf, yf, 0xff000000 | (greyVal << 16) | (greyVal << 8) | greyVal);
            }
         }
         setImage(cpyTarget);
         this.repaint();
      }

      if (action.equals("Blur parameters"))
      {
         // The dialog is modal; on OK it calls setBlurSize, which replaces blurConv.
         new BlurParamsDialog(this, blurSize);
         return;
      }

      if (action.equals("Blur"))
      {
         BufferedImage img = getImage();
         // Passing null as the destination lets ConvolveOp create a new image for the result.
         setImage(blurConv.filter(img,null));
         this.repaint();

      }
   }

   private BufferedImage createBufferedImage(ImageProducer imgProd)
   {
      Image img = createImage(imgProd);
      // wait until the image dimensions are known
      for (int i = 0,w = -1, h = -1; (w = img.getWidth(null)) == -1 || (h = img.getHeight(null)) == -1;)
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException ex)
         {
         }

      }

      // TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost when it is
      // drawn here.
      BufferedImage bufferedImg =
         new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);

      bufferedImg.createGraphics().drawImage(img, 0, 0, null);
      return bufferedImg;
   }

   public void setBlurSize(int blurSize)
   {
      this.blurSize = blurSize;
      // The kernel is rebuilt each time the size changes, so the Blur command always uses the
      // latest size.
      blurConv = ConeBlur.getConeBlur(this.blurSize);
   }

   AlphaMaskImageFrame(InterpMatch parent, ImageProducer[] imgProds)
   {
      super(imgProds);
      this.setTitle("Mask editor");
      this.parent = parent;
      this.nPanels = imgProds.length;

      // Builds blurConv from the default size of 10 before any menu item can trigger a Blur.
      setBlurSize(blurSize);

      JMenuBar menubar = getJMenuBar();

      JMenu maskMenu = new JMenu("Mask");
      menubar.add(maskMenu);

      JMenuItem item = new JMenuItem("Invert");
      item.addActionListener(this);
      maskMenu.add(item);

      JMenu blurMenu = new JMenu("Blur");
      maskMenu.add(blurMenu);

      JMenuItem item2 = new JMenuItem("Blur");
      item2.addActionListener(this);
      blurMenu.add(item2);

      JMenuItem item3 = new JMenuItem("Blur parameters");
      item3.addActionListener(this);
      blurMenu.add(item3);

      JMenuItem item4 = new JMenuItem("Set mask");
      item4.addActionListener(this);
      maskMenu.add(item4);
   }
}
