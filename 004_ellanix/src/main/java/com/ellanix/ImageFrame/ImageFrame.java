/*
 * Shows one or more equal-sized images in a window, one at a time, with menus and keys to step
 * between them, zoom, copy one image's pixels over another and save them as JPEG files. Every
 * constructor first turns its input into ARGB BufferedImages in m_bimages and then calls startup,
 * which checks the sizes, builds one ImagePanel and one JScrollPane per image and wires the menus.
 * The index m_displayed picks the image whose scroll pane sits in the content panel, and it is the
 * state that navigation, Copy, Paste, Save current and the pixel readout all share. Menu clicks go
 * to actionPerformed, which tells them apart only by their label text.
 */
package com.ellanix.ImageFrame;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ImageFrame extends JFrame implements ImageObserver, ActionListener, KeyListener {
    
    /**
     * Each entry is an ARGB copy made by convertToARGBBufferedImage, so the caller's own Image is
     * not the one drawn or edited.
     */
    private BufferedImage[] m_bimages;    // original images - don't draw directly on these!
    /**
     * Zoom factor passed to every panel by setImageSize; the Decrease item is disabled at 1, so
     * the menus keep it at 1 or more.
     */
    private int m_scale;
    /**
     * After startup these hold the size of the last image checked, which startup forces to equal
     * the size of every other image.
     */
    private int m_width;    // entire image, unscaled
    private int m_height;   // entire image, unscaled
    private ImagePanel[] m_ips;
    // content panel holding the scroll pane of the current image
    private JPanel m_cp;
    // 2 text fields
    private JTextField m_valueField;
    private JTextField m_imageNumberField;
    // m_displayed = index of the current image
    private int m_displayed;
    private int m_numImages;
    // one JScrollPane per image, swapped in and out by showImage
    private JScrollPane[] m_sps;
    
    /**
     * Set by Copy; Paste is only enabled once a Copy has run, so this is non-null whenever the
     * Paste item can fire.
     */
    private ImageProducer copiedImageProducer = null;
    
    // kept as fields so they can be enabled & disabled when necessary
    private JMenuItem increase;
    private JMenuItem decrease;
    private JMenuItem MIprev;
    private JMenuItem MInext;
    private JMenuItem MIpaste;
    private JMenuItem[] MIimgs;


    
    public static void main(String[] args) {
        new ImageFrame(args).setVisible(true);
    }

    /**
     * Must run after m_bimages is filled, since every array built here is sized from it, and it
     * must finish before any show or set method is used.
     */
    private void startup() {

        m_numImages = m_bimages.length;

        // get width and height; make sure they're all the same
        int w = 0;
        int h = 0;
        for (int i = 0; i < m_numImages; i++) {
            // An image whose size is not known yet reports -1, so each dimension is polled every
            // 100 ms until it is known.
            try {
                while ((m_width = m_bimages[i].getWidth(null)) == -1) Thread.sleep(100);
                while ((m_height = m_bimages[i].getHeight(null)) == -1) Thread.sleep(100);
                // The first image fixes the required size; any later mismatch ends the program,
                // because showImage carries scroll positions from one image to the next and
                // expects them to match.
                if (w == 0) {
                    w = m_width;
                    h = m_height;
                }
                if (m_width != w || m_height != h) {
                    System.err.println("Widths and heights must all be the same.");
                    System.exit(1);
                }
            } catch (InterruptedException e) {}
        }

        m_displayed = 0;
        
        // create ImagePanels
        m_ips = new ImagePanel[m_bimages.length];
        m_sps = new JScrollPane[m_bimages.length];
        for (int i = 0; i < m_ips.length; i++) {
            m_ips[i] = new ImagePanel(m_bimages[i], this);
            m_sps[i] = new JScrollPane(m_ips[i]);
        }

        // set up the content pane
        m_cp = new JPanel(new BorderLayout());
        setContentPane(m_cp);
        m_cp.add(m_sps[0], BorderLayout.CENTER);    // start off showing 1st image
        // add text fields for location/RGB value, and for image number/count
        JPanel tfp = new JPanel(new BorderLayout());
        tfp.add(m_valueField = new JTextField(15), BorderLayout.WEST);
        tfp.add(m_imageNumberField = new JTextField(8), BorderLayout.EAST);
        m_imageNumberField.setHorizontalAlignment(JTextField.RIGHT);
        // Neither text field can take the keyboard focus, so key presses keep reaching the frame's
        // own key listener.
        m_valueField.setFocusable(false);
        m_imageNumberField.setFocusable(false);
        m_cp.add(tfp, BorderLayout.NORTH);
        // set image size
        m_scale = 1;
        setImageSize();
        setImageNumberText();

        /* MENUBAR */
        JMenuBar mbar = new JMenuBar();
        // scale menu
        JMenu scalem = new JMenu("Scale");
        mbar.add(scalem);
        // save menu
        JMenu savem = new JMenu("Save");
        mbar.add(savem);
        JMenu editm = new JMenu("Edit");
        mbar.add(editm);
        // image menu with fixed stuff as well as added images
        JMenu imagem = new JMenu("Image");
        mbar.add(imagem);
        
        // scale menu
        increase = new JMenuItem("Increase scale");
        decrease = new JMenuItem("Decrease scale");
        increase.addActionListener(this);
        decrease.addActionListener(this);
        scalem.add(increase);
        scalem.add(decrease);
        
        // image menu - fixed stuff
        MIprev = new JMenuItem("Previous");
        MIprev.addActionListener(this);
        MInext = new JMenuItem("Next");
        MInext.addActionListener(this);
        imagem.add(MIprev);
        imagem.add(MInext);
        // image menu - images
        MIimgs = new JMenuItem[m_numImages];
        for (int i = 0; i < m_numImages; i++) {
            // The label is also the action command, so actionPerformed must build exactly the same
            // "Image n" text for this item to be recognised.
            MIimgs[i] = new JMenuItem(new StringBuffer("Image ").append(i + 1).toString());
            MIimgs[i].addActionListener(this);
            imagem.add(MIimgs[i]);
        }

        // other menu items
        JMenuItem MIfile;
        MIfile = new JMenuItem("Save current");
        savem.add(MIfile);
        MIfile.addActionListener(this);
        MIfile = new JMenuItem("Save all");
        savem.add(MIfile);
        MIfile.addActionListener(this);

        MIfile = new JMenuItem("Copy");
        MIfile.addActionListener(this);
        editm.add(MIfile);

        // Starts disabled because nothing has been copied yet.
        MIfile = new JMenuItem("Paste");
        MIfile.setEnabled(false);
        editm.add(MIfile);
        MIpaste = MIfile;
        MIpaste.addActionListener(this);
        
        setJMenuBar(mbar);
        
        checkEnablement();
        
        this.addKeyListener(this);
        
        this.pack();
    }


    /* CONSTRUCTORS */
    
    // arg: filename of image
    public ImageFrame(String a) {
        // Loads the file through ImageIcon, then polls every 100 ms until width and height are
        // known, ending the program if the load status becomes ERRORED.
        ImageIcon icon = new ImageIcon(a);
        Image i = icon.getImage();
        // busy-wait until the image dimensions are known
        while (i.getWidth(null) == -1 || i.getHeight(null) == -1) {
            exitIfNotLoaded(icon, a);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {}
        }
        m_bimages = new BufferedImage[1];
        m_bimages[0] = convertToARGBBufferedImage(i);
        startup();
    }
    
    // arg: ImageProducer
    public ImageFrame(ImageProducer ip) {
        // No waiting happens here, so the produced image's width and height must already be known
        // when convertToARGBBufferedImage reads them.
        BufferedImage bi = convertToARGBBufferedImage(createImage(ip));
        m_bimages = new BufferedImage[1];
        m_bimages[0] = bi;
        startup();
    }
    
    // args: an actual image
    public ImageFrame(Image i) {
        m_bimages = new BufferedImage[1];
        m_bimages[0] = convertToARGBBufferedImage(i);
        startup();
    }
    
    // args: a.length filenames of images
    public ImageFrame(String[] a) {
        m_bimages = new BufferedImage[a.length];
        for (int i = 0; i < a.length; i++) {
            ImageIcon icon = new ImageIcon(a[i]);
            Image im = icon.getImage();
            while (im.getWidth(null) == -1 || im.getHeight(null) == -1) {
                exitIfNotLoaded(icon, a[i]);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {}
            }
            m_bimages[i] = convertToARGBBufferedImage(im);
        }
        startup();
    }
    
    // args: length = number of producers
    public ImageFrame(ImageProducer[] a) {
        m_bimages = new BufferedImage[a.length];
        for (int i = 0; i < a.length; i++) {
            Image im = createImage(a[i]);
            m_bimages[i] = convertToARGBBufferedImage(im);
        }
        startup();
    }
    
    // args: length = number of images
    public ImageFrame(Image[] a) {
        m_bimages = new BufferedImage[a.length];
        for (int i = 0; i < a.length; i++) {
            m_bimages[i] = convertToARGBBufferedImage(a[i]);
        }
        startup();
    }
    
    public ImageFrame(BufferedImage[] bi) {
        // Cloning the array means later replacements through setImage do not change the caller's
        // array, though the BufferedImage objects themselves are shared with the caller.
        m_bimages = (BufferedImage[]) bi.clone();
        startup();
    }
    
    /* *************** */

    
    public void setImage(Image i) { setCurrentImage(i); }
    
    /**
     * Replaces the stored copy and hands the new copy to the panel, so the panel and m_bimages
     * keep pointing at the same image.
     */
    public void setCurrentImage(Image i) {
        m_bimages[m_displayed] = convertToARGBBufferedImage(i);
        m_ips[m_displayed].setImage(m_bimages[m_displayed]);
        this.repaint();
    }
    
    public void setIP(ImageProducer ip) { setImage(this.createImage(ip)); }
    
    // arguments: same as above + int IMAGENUMBER (leftmost == 0)
    // Exits if a bad image number is passed (see exitIfBadImageNumber method)
    public void setImage(Image i, int n) {
        // An index outside 0 to m_numImages - 1 ends the program instead of throwing.
        exitIfBadImageNumber(n);
        m_bimages[n] = convertToARGBBufferedImage(i);
        m_ips[n].setImage(m_bimages[n]);
        this.repaint();
    }
    
    public void setIP(ImageProducer ip, int n) { setImage(this.createImage(ip), n); }

    /**
     * Index i of the argument replaces image i, so an array longer than the number of images ends
     * the program at the first index past the end.
     */
    public void setImages(BufferedImage[] ai) {
        for (int i = 0; i < ai.length; i++) {
            setImage(ai[i], i);
        }
    }
    
    public void setIPs(ImageProducer[] aip) {
        for (int i = 0; i < aip.length; i++) {
            setIP(aip[i], i);
        }
    }
    
    private void exitIfBadImageNumber(int n) {
        if (!imageNumberOK(n)) {
            System.err.println(new StringBuffer("Bad image number: ").append(n).toString());
            System.exit(1);
        }
    }
    
    private static void exitIfNotLoaded(ImageIcon icon, String filename) {
        if (icon.getImageLoadStatus() == MediaTracker.ERRORED) {
            System.err.println(new StringBuffer("Can't load image: ").append(filename).toString());
            System.exit(1);
        }
    }
    
    private boolean imageNumberOK(int n) {
        // For 3 images, n = 3 or n = -1 gives false and 0, 1 or 2 gives true.
        return ((n < 0 || n >= m_numImages) ? false : true);
    }
    
    private void setImageNumberText() {
        // The shown number is one-based, so m_displayed 0 reads "Image 1 of 3".
        m_imageNumberField.setText(new StringBuffer().append("Image ").
            append(m_displayed + 1).append(" of ").append(m_numImages).toString());
    }
    
    /* Checks the requested image number, swaps the scroll pane of the current image for the
     * one of the requested image, and carries the scroll bar positions over.
     */
    public void showImage(int n) {
        exitIfBadImageNumber(n);

        // Here, I keep track of where the scroll bars are on a certain image, then
        // replace the old image with the image I want.
        // This wouldn't be accurate if the picture sizes are different.
        
        // remove old panel
        m_cp.remove(m_sps[m_displayed]);
        // get scrollbar values
        int old_left = m_sps[m_displayed].getHorizontalScrollBar().getValue();
        // These are read after the old pane has left the content panel, since only its layout
        // changes and its scroll bars keep their values.
        int old_up = m_sps[m_displayed].getVerticalScrollBar().getValue();
        // reset m_displayed
        m_displayed = n;
        // add new panel
        m_cp.add(m_sps[m_displayed], BorderLayout.CENTER);
        // initialize scroll bar positions
        m_sps[m_displayed].getHorizontalScrollBar().setValue(old_left);
        // Because startup made all images the same size, the same offsets show the same region of
        // the new image; a JScrollBar keeps values inside its own range.
        m_sps[m_displayed].getVerticalScrollBar().setValue(old_up);

        // validate is needed after removing and adding children, or the new pane is not laid out.
        validate();
        // update image number text field.
        setImageNumberText();
        repaint();
        
    }
    
    public void showNextImage() {
        int nh = m_displayed + 1;
        // Wraps around: with 3 images, going forward from index 2 gives 3, which becomes 0.
        if (nh == m_numImages) nh = 0;
        showImage(nh);
    }
    
    public void showPreviousImage() {
        int nh = m_displayed - 1;
        // Going back from index 0 wraps to the last index, m_numImages - 1.
        if (nh < 0) nh = m_numImages - 1;
        showImage(nh);
    }
    
    // shows the position and RGB (alpha) value of the pixel under the mouse
    public void mouseMoved(int x, int y) {
        // getRGB throws for coordinates outside the current image, so x and y must be image pixels
        // in range.
        int rgb = m_bimages[m_displayed].getRGB(x, y);
        // Splits the packed ARGB int into channels: 0x80FF4020 at (5,7) shows "(5,7): 255 64 32
        // (128)". The unsigned shift >>> keeps alpha in 0 to 255.
        m_valueField.setText(new StringBuffer().append("(").append(x).append(",").append(y).
            append("): ").append((rgb & 0xff0000) >> 16).append(" ").append((rgb & 0xff00) >> 8).
            append(" ").append(rgb & 0xff).append(" (").
            append((rgb & 0xff000000) >>> 24).append(")").toString());
    }
    
    public ImagePanel getImagePanel() { return m_ips[m_displayed]; }
    
    public ImagePanel getImagePanel(int index) { return m_ips[index]; }
    
    public ImagePanel[] getImagePanels() { return (ImagePanel[]) m_ips.clone(); }

    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        // Every branch matches the menu item's label, so renaming an item in startup without
        // changing the text here makes its clicks do nothing.
        if ("Increase scale".equals(s)) {
            m_scale++;
            // checkEnablement runs after the scale changes so Decrease is disabled as soon as the
            // scale is back at 1.
            checkEnablement();
            setImageSize();
            this.repaint();
            validate();
            return;
        }
        if ("Decrease scale".equals(s)) {
            m_scale--;
            checkEnablement();
            setImageSize();
            this.repaint();
            validate();
            return;
        }
        if ("Previous".equals(s)) {
            showPreviousImage();
            return;
        }
        if ("Next".equals(s)) {
            showNextImage();
            return;
        }
        if ("Copy".equals(s)) {
            // Stores the current image's producer; Paste later builds an image from it with
            // createImage and converts it like any other setImage input.
            copiedImageProducer = m_bimages[m_displayed].getSource();
            MIpaste.setEnabled(true);
            return;
        }
        if ("Paste".equals(s)) {
            setIP(copiedImageProducer, m_displayed);
            return;
        }
        // Goes through the "Image n" labels made in startup; a match for n shows index n - 1.
        for (int i = 0; i < m_numImages; i++) {
            if (new StringBuffer("Image ").append(i + 1).toString().equals(s)) {
                showImage(i);
                return;
            }
        }
        if ("Save current".equals(s)) {
            String ss = getChosenFilename();
            if (ss == null) {
                return;
            } else {
                // The current image is saved under the chosen name, with ".jpg" added unless the
                // name already ends with it.
                ss = ensureExtension(ss, "jpg");
                saveImageAsJPG(m_displayed, ss);
                System.out.println(new StringBuffer("Saved ").append(ss).toString());
            }
            return;
        }
        if ("Save all".equals(s)) {
            String ss = getChosenFilename();
            if (ss == null) {
                return;
            } else {
                // With "shots.jpg" chosen and 2 images, the files written are "shots1.jpg" and
                // "shots2.jpg".
                ss = removeExtension(ss, ".jpg");
                for (int i = 0; i < m_numImages; i++) {
                    String sss = new StringBuffer().append(ss).append(i + 1).append(".jpg").toString();
                    saveImageAsJPG(i, sss);
                    System.out.println(new StringBuffer("Saved ").append(sss).toString());
                }
            }
            return;
        }
    }
    
    private String ensureExtension(String a, String b) {
        // The check is case sensitive, so "out" becomes "out.jpg" and "out.JPG" becomes
        // "out.JPG.jpg".
        if (!a.endsWith(".jpg")) return new StringBuffer().append(a).append(".jpg").toString();
        else return a;
    }
    
    private String removeExtension(String a, String b) {
        // Removes four characters only when the name ends with lower-case ".jpg"; any other name
        // is returned as it is.
        if (a.endsWith(".jpg")) return a.substring(0, a.length() - 4);
        else return a;
    }

    /**
     * Saves what the panel returns from getRendered rather than the stored copy, converted to RGB
     * with alpha dropped and encoded at quality 1.0. An IOException is printed and not passed on.
     */
    public void saveImageAsJPG(int index, String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
            BufferedImage bi = convertToRGBBufferedImage(m_ips[index].getRendered());
            JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(bi);
            param.setQuality((float) 1.00, false);
            encoder.encode(bi, param);
            bos.close();
        } catch (IOException e) {
            System.err.println(new StringBuffer("Exception saving image: ").append(e).toString());
        }
    }

    /**
     * Writes the given image itself, with no panel involved, so it works without any ImageFrame.
     */
    public static void saveImageAsJPG(BufferedImage i, String filename) {
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
            BufferedImage bi = convertToRGBBufferedImage(i);
            JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(bi);
            param.setQuality((float) 1.00, false);
            encoder.encode(bi, param);
            bos.close();
        } catch (IOException e) {
            System.err.println(new StringBuffer("Exception saving image: ").append(e).toString());
        }
    }
    
    private String getChosenFilename() {
        JFileChooser fc = new JFileChooser();
        int i = fc.showOpenDialog(this);
        // Returns the chosen path, or null when the dialog is cancelled or closed, and both Save
        // actions then write nothing.
        if (i == JFileChooser.APPROVE_OPTION) return fc.getSelectedFile().getPath();
        else return null;
    }
    
    private void checkEnablement() {
        // Only Decrease is ever disabled; Increase stays enabled at every scale.
        if (m_scale == 1) decrease.setEnabled(false);
        else decrease.setEnabled(true);
    }
    
    private void setImageSize() {
        for (int i = 0; i < m_ips.length; i++) {
            m_ips[i].setImageScale(m_scale);
        }
    }
    
    // repaint once the image is completely loaded
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // The flags must equal ALLBITS exactly, with no other bits set, before a repaint happens;
        // returning false then asks for no more updates on that image.
        if (infoflags == ALLBITS) {
            repaint();
            return false;
        }
        return true;
    }
    
    public BufferedImage getImage() { return getCurrentImage(); }
    
    public BufferedImage getCurrentImage() { return m_bimages[m_displayed]; }
    
    /**
     * A shallow copy: the array belongs to the caller, but the images in it are the frame's own
     * copies.
     */
    public BufferedImage[] getImages() { return (BufferedImage[]) m_bimages.clone(); }
    
    /* KEYLISTENER STUFF */
    
    public void keyPressed(KeyEvent e) {
        // Down moves to the next image and Up to the previous one, each wrapping around at the
        // ends.
        switch(e.getKeyCode()) {
        case KeyEvent.VK_DOWN:
            showNextImage();
            break;
        case KeyEvent.VK_UP:
            showPreviousImage();
            break;
        default:
            char c = e.getKeyChar();
            if (c >= '0' && c <= '9') {
                // Digit keys pick a one-based image number: '3' gives index 2, and '0' gives -1,
                // which imageNumberOK rejects, so nothing happens.
                int i = (c - '0') - 1;
                if (imageNumberOK(i)) showImage(i);
            }
        }
    }

    public void keyReleased(KeyEvent e) {}
    
    public void keyTyped(KeyEvent e) {}
    
    private static BufferedImage convertToRGBBufferedImage(Image i) {
        return convertToBufferedImage(i, BufferedImage.TYPE_INT_RGB);
    }
    
    private static BufferedImage convertToARGBBufferedImage(Image i) {
        return convertToBufferedImage(i, BufferedImage.TYPE_INT_ARGB);
    }

    // args: any Image, BufferedImage type of the copy
    private static BufferedImage convertToBufferedImage(Image i, int type) {
        // Reads the dimensions with no observer, so the image must already be fully sized; a -1
        // width or height makes the BufferedImage constructor throw.
        BufferedImage bi = new BufferedImage(i.getWidth(null), i.getHeight(null), type);
        Graphics2D g2 = bi.createGraphics();
        // A null transform draws the source at the origin at its own size, so the copy has the
        // same pixels in the requested type.
        g2.drawImage(i, null, null);
        return bi;
    }


}
