/*
 * Loads a numbered frame sequence, two artwork images and a mask, all enlarged by an integer scale
 * factor, and shows them in windows. The user clicks points in the first frame, and each is
 * tracked through every later frame by an ImageSequenceMatcher; dragging a point in a later frame
 * re-tracks it from that frame on. For each consecutive pair of frames, a least-squares affine
 * transform is fitted to the point lists. The transforms are wrapped in a TransformSequence and
 * passed to SpotRemoval and Transformer, which render composite, blended-artwork and
 * transformed-mask frames that can be saved as JPEGs, or the sequence can be serialized.
 * selectedPoints holds one Vector per frame, and index k in every Vector is the same trajectory,
 * so every add or remove must touch all frames at the same index. go must run before any menu or
 * mouse callback, because it creates the panels, the matcher and the point lists.
 */
package com.ellanix.ImageTransform;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;
import VisualNumerics.math.MathException;

import com.ellanix.DQFile;
import com.ellanix.ImageFrame.DragEvent;
import com.ellanix.ImageFrame.DragEventListener;
import com.ellanix.ImageFrame.F2D;
import com.ellanix.ImageFrame.ImageFrame;
import com.ellanix.ImageFrame.ImagePanel;
import com.ellanix.ImageFrame.ImagePoint;
import com.ellanix.ImageFrame.SelectionEvent;
import com.ellanix.ImageFrame.SelectionEventListener;
import com.ellanix.ImageMatch.ImageSequenceMatcher;
import com.ellanix.ImageMatch.NormCorrCost;
import com.ellanix.ImageMatch.RGBImageMatchData;
import com.ellanix.ImageMatch.TrajectoryResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * This class serves as the main driver for the interpolation tool.
 *
 */
public class InterpMatch
    implements
    ImageObserver,
    DragEventListener,
    SelectionEventListener,
    ActionListener {
    /**
     * 24-bit RGB with no alpha (red in bits 16-23, green in 8-15, blue in 0-7); getMIS uses it to
     * turn packed int pixels into a MemoryImageSource.
     */
    static DirectColorModel dcm = new DirectColorModel(24, 0xff0000, 0xff00,
                                                       0xff);
    Transform t;
    /**
     * Per-frame grey planes indexed [frame][y][x], filled in go from the green channel of each
     * scaled frame.
     */
    int[][][] imageData;
    /**
     * Set by imageUpdate under this object's monitor, followed by notifyAll, so a thread waiting
     * on this object can wake once an image has fully arrived.
     */
    boolean imageDrawn = false;
    ImageFrame transformedFrame = null;
    ImageFrame blendFrame = null;
    ImageFrame compositeFrame = null;
    ImageFrame origFrame = null;
    ImageFrame maskImageFrame = null;
    NormCorrCost mc = null;
    ImageSequenceMatcher ism = null;
    TransformSequence tseq = null;
    ImagePanel[] imagePanels;
    /**
     * One Vector of ImagePoint per frame; element k of every frame's Vector is the same tracked
     * feature, which calculateTransform relies on when it pairs points by index.
     */
    Vector[] selectedPoints;
    int nImages;
    int width, height;
    int[] pointSelected;
    /**
     * Side, in scaled pixels, of the square correlation window; setMatchSize keeps it in sync with
     * mc.
     */
    private int matchSize = 21;
    /**
     * Side of the square search area, in scaled pixels; setSearchSize keeps it in sync with ism.
     */
    private int searchSize = 21;
    private Image initialArtworkImage, finalArtworkImage;
    private BufferedImage bufferedInitialArtworkImage, bufferedFinalArtworkImage;
    private InterpMatchParams params = null;
    private float blendFactor = 1.0f; //blend factor for retouching.
    /**
     * Passed unchanged to SpotRemoval in showTransformed.
     */
    private boolean blendDC = false;
    private Mask mask;
    /**
     * {x, y} of every pure-white pixel in the current mask; this is the pool autoSelectPoint draws
     * random seeds from.
     */
    int[][] maskPoints = null;
    double[] filt = null;
    /**
     * These per-frame arrays are sized to nImages in go; the last four are filled by
     * showTransformed.
     */
    private BufferedImage[] sourceImages;
    private BufferedImage[] compositeImages;
    private BufferedImage[] maskImages;
    private BufferedImage[] blendedArtworkImages;
    private BufferedImage[] blendedMaskedArtworkImages;
    private Random rnd = new Random();
    /**
     * Number of trajectories added by one Autoselect command.
     */
    public int nAutoPoints = 10;
    /**
     * Maximum number of failed tries for one autoselected point before it is skipped.
     */
    public int retries = 5;
    /**
     * A tracked trajectory is rejected when its worstCost is above this value.
     */
    public double maxError = 0.05;
    /**
     * Enabled only after a successful warp, because the images it saves are filled by
     * showTransformed.
     */
    private JMenuItem MIsave; //menu item used to save the  overlays
    private JMenuItem MIsaveseq; //menu item used to save the sequence

    public static void main(String[] args) throws Exception {
        new InterpMatch().go(args);
    }

    /**
     * Parses arguments (and exits with a usage line on failure), loads and scales all images, sets
     * up the mask windows, the matcher and the Warp menu, and registers the mouse listeners last,
     * once the point lists and panels exist.
     */
    public void go(String[] args) throws Exception {
        try {
            params = new InterpMatchParams(args);
        }
        catch (Exception e) {
            System.err.println(e);
            System.err.println(
                "Usage: InterpMatch file.####-####.jpg -i initialArtwork.jpg -f finalArtwork.jpg -m mask.jpg [-s scalingFactor]");
            System.exit(1);
        }
        nImages = params.nImages;
        sourceImages = new BufferedImage[nImages];
        compositeImages = new BufferedImage[nImages];
        maskImages = new BufferedImage[nImages];
        blendedArtworkImages = new BufferedImage[nImages];
        blendedMaskedArtworkImages = new BufferedImage[nImages];
        // The enumeration order sets the frame index j used for every per-frame array, so it must
        // match the numbering used later when saving.
        Enumeration enumeration = params.sourceFiles.getFullPathsOfAllFrames();
        int j=0;
        while (enumeration.hasMoreElements()) {
                String filename= (String)enumeration.nextElement();
                // Every image goes through getRescaled with the same factor, so points, the
                // matcher and the mask all work in the same enlarged coordinates.
                sourceImages[j]= getRescaled(filename, params.scaleFactor);
                j++;
        }
        bufferedInitialArtworkImage = getRescaled(params.initialArtworkFile,
                                                  params.scaleFactor);
        bufferedFinalArtworkImage = getRescaled(params.finalArtworkFile,
                                                params.scaleFactor);
        mask = new Mask(getRescaled(params.maskFile, params.scaleFactor), 8);

        //display the mask and one with alpha information encoded
        maskImageFrame = new ImageFrame(mask.getBI());
        maskImageFrame.setTitle("Current mask");
        maskImageFrame.setVisible(true);
        ImageProducer ip = mask.getBI().getSource();
        ImageProducer[] ips = new ImageProducer[3];
        ips[0] = ip;
        ips[1] = ip;
        ips[2] = ip;
        new AlphaMaskImageFrame(this,ips).setVisible(true);
        // Seed points are taken from the scaled mask, so they are in the same coordinates as the
        // scaled frames.
        maskPoints = getMaskPoints(mask);
        origFrame = new ImageFrame(
                sourceImages);
        // Match data is built from the scaled frames, so the trajectories come back in the same
        // coordinates as the panels.
        RGBImageMatchData[] md = new RGBImageMatchData[nImages];
        for (int i = 0; i < nImages; i++) {
            md[i] = new RGBImageMatchData(sourceImages[i]);
        }
        mc = new NormCorrCost(matchSize, 0.0f);
        // mc and ism must exist before the menu is built, because the parameter dialogs call
        // setMatchSize and setSearchSize, which use them.
        ism = new ImageSequenceMatcher(md, mc, true);
        ism.setSearchRange(searchSize);
        JMenuBar menuBar = origFrame.getJMenuBar();

        //Create a menu used to warp images
        JMenu menu = new JMenu("Warp");
        JMenuItem MIclear = new JMenuItem("Clear points");
        MIclear.addActionListener(this);
        JMenuItem MIwarp = new JMenuItem("Warp images");
        MIwarp.addActionListener(this);
        JMenuItem MImatchParams = new JMenuItem("Match parameters");
        MImatchParams.addActionListener(this);
        JMenuItem MIblendParams = new JMenuItem("Blend parameters");
        MIblendParams.addActionListener(this);

        //Create an autoselection sub-menu
        JMenu autoMenu = new JMenu("Autoselect points");
        MIsave = new JMenuItem("Save overlays");
        MIsave.addActionListener(this);
        // Saving stays off until "Warp images" has filled blendedArtworkImages and maskImages;
        // before that they hold nulls.
        MIsave.setEnabled(false);
        MIsaveseq = new JMenuItem("Save sequence");
        MIsaveseq.addActionListener(this);

        //Add the menu and the sub-menu
        menu.add(MIwarp);
        menu.add(MIclear);
        menu.add(MImatchParams);
        menu.add(MIblendParams);
        menu.add(autoMenu);
        menu.add(MIsave);
        menu.add(MIsaveseq);
        menuBar.add(menu);

        //Add items to the new sub-menu.
        JMenuItem MIparams = new JMenuItem("Parameters");
        MIparams.addActionListener(this);
        autoMenu.add(MIparams);
        JMenuItem MIautoselect = new JMenuItem("Autoselect");
        MIautoselect.addActionListener(this);
        autoMenu.add(MIautoselect);

        origFrame.setTitle("Original Images");
        origFrame.setVisible(true);
        imagePanels = origFrame.getImagePanels();
        BufferedImage[] images = origFrame.getImages();
        // The size comes from the first frame; the loop below reads every frame with this size, so
        // a smaller frame would make getRGB throw.
        width = images[0].getWidth(null);
        height = images[0].getHeight(null);
        selectedPoints = new Vector[nImages];
        imageData = new int[nImages][][];

        //Load the image data into an array
        for (int i = 0; i < nImages; i++) {
            selectedPoints[i] = new Vector();
            imageData[i] = new int[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only the green byte (0-255) is kept, so imageData is a single grey plane per
                    // frame.
                    imageData[i][y][x] =
                        toData( (images[i].getRGB(x, y) & 0xff00) >> 8);
                }
            }
        }
        // Only the first panel starts or deletes trajectories by click; later panels get drag
        // events that move an existing point.
        imagePanels[0].addSelectionEventListener(this);
        for (int i = 1; i < nImages; i++) {
            imagePanels[i].addDragEventListener(this);
        }
    }

    /**
     * Exhaustive search: every offset in a searchSize × searchSize square around (x1, y1) in data2
     * is scored with getMatchVal, and the lowest score wins. Ties keep the first offset found,
     * scanning x in the outer loop. For example, with searchSize 21 the offsets run from -10 to
     * +10. The result holds the best location in data2 and its score.
     */
    private CorrespondenceResult findCorresponding(int[][] data1, int x1, int y1,
                                                   int[][] data2) {
        double minErr = 0;
        boolean first = true;
        int loc0 = 0, loc1 = 0;
        int[] p1 = new int[2];
        int[] p2 = new int[2];
        p1[0] = x1;
        p1[1] = y1;
        for (int dx = 0; dx < searchSize; dx++) {
            p2[0] = x1 + (dx - searchSize / 2);
            for (int dy = 0; dy < searchSize; dy++) {
                p2[1] = y1 + (dy - searchSize / 2);
                double val = getMatchVal(data1, p1, data2, p2, matchSize);
                if (first) {
                    first = false;
                    minErr = val;
                    loc0 = p2[0];
                    loc1 = p2[1];
                }
                else {
                    if (val < minErr) {
                        minErr = val;
                        loc0 = p2[0];
                        loc1 = p2[1];
                    }
                }
            }
        }
        int[] ret = new int[2];
        ret[0] = loc0;
        ret[1] = loc1;
        CorrespondenceResult corrRet = new CorrespondenceResult();
        corrRet.loc = ret;
        corrRet.matchError = minErr;
        return corrRet;
    }

    /**
     * Returns false, which tells AWT to stop sending updates, only when flags is exactly ALLBITS;
     * any other flag combination, including ALLBITS with extra bits, is printed and updates keep
     * coming.
     */
    public boolean imageUpdate(Image img, int flags,
                               int x, int y,
                               int w, int h) {
        if (flags == ImageObserver.ALLBITS) {
            synchronized (this) {
                imageDrawn = true;
                notifyAll();
            }
            return false;
        }
        System.out.println("GOT: " + flags);
        return true;
    }

    /**
     * Replaces the mask and recomputes maskPoints, so later autoselection draws seeds only from
     * the new white pixels.
     */
    public void setMaskImage(BufferedImage bi) {
        mask = new Mask(bi);
        maskPoints = getMaskPoints(mask);
        maskImageFrame.setImage(bi);
    }

    public void setMatchSize(int matchSize) {
        this.matchSize = matchSize;
        // mc is created in go, so this must not be called before go.
        mc.setMatchSize(matchSize);
    }

    public void setSearchSize(int searchSize) {
        this.searchSize = searchSize;
        ism.setSearchRange(this.searchSize);
    }

    public void setBlendFactor(float f) {
        // Values outside [0, 1] are reported and ignored, and the previous factor is kept.
        if (f < 0 || f > 1.0)
            System.err.println("Bad blend factor: " + f);
        else
            blendFactor = f;
    }

    public void setBlendDC(boolean b) {
        blendDC = b;
    }

    //############### methods for matching.
    private static double getMatchVal(int [][] im1, int[] p1, int[][] im2,
                                      int[] p2, int size) {
        // Scores a size × size window centred on p1 in im1 against one centred on p2 in im2: it is
        // the root mean square of (dv1 - dv2) divided by their mean, over pixels where at least
        // one value is non-zero. For example, dv1 = 100 and dv2 = 80 give (20/90)² ≈ 0.049. When
        // no pixel counts, the score is 0, the same as a perfect match.
        double ret = 0.0;
        int i, j;
        int x1 = p1[0];
        int y1 = p1[1];
        int x2 = p2[0];
        int y2 = p2[1];
        int nok = 0;
        int h1= im1.length;
        int w1= im1[0].length;
        int h2= im2.length;
        int w2= im2[0].length;
        for (j = 0; j < size; j++) {
            // The outer loop walks columns (x offsets); the arrays are indexed [y][x].
            int dx = j - size / 2;
            //offsets before the image start are skipped, offsets past the end stop the scan
            if ( (x1 + dx < 0) || (x2 + dx < 0)) continue;
            if ( (x1 + dx >= w1) || (x2 + dx >= w2)) break;
            for (i = 0; i < size; i++) {
                int dy = i - size / 2;
                if ( (y1 + dy < 0) || (y2 + dy < 0)) continue;
                // For rows, break leaves only the inner loop, so the remaining columns are still
                // scanned.
                if ( (y1 + dy >= h1) || (y2 + dy >= h2)) break;
                double dv1 = im1[y1 + dy][x1 + dx];
                double dv2 = im2[y2 + dy][x2 + dx];
                if ( (dv2 != 0) || (dv1 != 0)) {
                    ret += sqr( (dv1 - dv2) / ( (dv1 + dv2) / 2));
                    nok++;
                }
            }
        }
        if (nok != 0) ret = Math.sqrt(ret / nok);
        else ret = 0;
        return ret;
    }

    private static double sqr(double x) {
        return x * x;
    }

    /** Transform the data to int.*/
    private static int toData(int x) {
        return x;
    }
    public void recompute() {
    }


//################## Methods for transforming and making transforms


    public static int[][] doTransform(Transform transform, int[][] im1, int w, int h)
    throws MathException {
        // Inverse mapping with nearest-neighbour sampling. The forward map is x2 = m·x1 + offset,
        // where offset = toOrigin + translation - m·fromOrigin. Each output pixel is pulled back
        // through the inverse of m. For example, with m = I, fromOrigin = (10, 10), toOrigin =
        // (12, 10) and zero translation, offset is (2, 0) and output (5, 5) reads input (3, 5).
        // Output pixels whose source falls outside w × h stay 0, so im1 must be at least h rows by
        // w columns.
        int[][] ret = new int[h][w];
        double[][] m = transform.getM();

        //m takes im1 to im2: translate(to)*m*translate(-from)*im1
        double[][] im = DoubleMatrix.inverse(m);

        //Sometime I should initialize just the points that have values using getIndexed...
        for (int y2 = 0; y2 < h; y2++) {
            for (int x2 = 0; x2 < w; x2++) {
                ret[y2][x2] = 0;
            }
        }
        double[] x1 = new double[2];
        double[] pos2 = new double[2];
        double[] v= add(transform.getToOrigin(), transform.getTranslation());
        double[] offset = subtract(v, DoubleMatrix.multiply(m, transform.getFromOrigin()));
        for (int y2 = 0; y2 < h; y2++) {
            for (int x2 = 0; x2 < w; x2++) {
                x1[0] = x2;
                x1[1] = y2;
                x1 = DoubleMatrix.multiply(im, subtract(x1, offset));
                //Transform x2 to position x1 in im1
                int i1 = (int) (x1[1] + .5);
                int j1 = (int) (x1[0] + .5);
                if (j1 >= 0 && i1 >= 0 && j1 < w && i1 < h)
                    ret[y2][x2] = im1[i1][j1];
            }
        }
        return ret;
    }

    private static boolean inBox(int x, int y, int boxSize, int centerx,
                                 int centery) {
        // The box spans centre - r to centre + r2. For boxSize 5, r = 1 and the span is c-1..c+1
        // (3 pixels); for boxSize 4, r = r2 + 1 = 1 and the span is c-1..c (2 pixels).
        int r = boxSize / 2 - 1;
        int r2 = r;
        if (boxSize % 2 == 0) r2--;
        return ! (x < (centerx - r) || x > (centerx + r2) ||
                  y < (centery - r) ||
                  y > (centery + r2));
    }

    /** Find the transformatation between the from data set and the to data
     * set. */
    public static Transform findTransform(int[][] fromData, int[][] toData,
                                          int w, int h, int boxSize,
                                          int sx1,int sy1,int sx2,int sy2)
        throws MathException {
        // Matches two blobs by their moments. Non-zero pixels inside the box around (sx1, sy1) in
        // fromData and the box around (sx2, sy2) in toData are weighted by value. The method takes
        // each blob's centroid and covariance, whitens each blob with its SVD, then finds the
        // rotation between them from whitened fourth-order moments. M maps centred
        // from-coordinates to centred to-coordinates, and the two origins are set to the
        // centroids. Intermediate values are printed.
        double[] xFrom = new double[2];
        double[] xTo = new double[2];
        int nFrom = 0;
        int nTo= 0;
        // Index names for the x and y components of the mean vectors.
        int x= 0;
        int y= 1;
        double[][] xCFrom = new double[2][2];
        double[][] xCTo = new double[2][2];
        for (int i = 0; i < 2; i++) {
            xFrom[i] = 0;
            xTo[i]= 0;
            for (int j = 0; j < 2; j++) {
                xCFrom[i][j] = 0;
                xCTo[i][j] = 0;
            }
        }
        double smFrom = 0;
        double smTo= 0;
        int ii;
        // First pass: weighted sums of position and of the second moments x², xy, y² for each
        // blob.
        for (int iY = 0; iY < h; iY++) {
            for (int iX = 0; iX < w; iX++) {
                int xx = iX * iX;
                int yy = iY * iY;
                int xy = iX * iY;
                int valFrom = fromData[iY][iX];
                int valTo = toData[iY][iX];
                if (valFrom != 0 && inBox(iX, iY,boxSize,sx1,sy1)) {
                    smFrom += valFrom;
                    xFrom[x] += (iX * valFrom);
                    xFrom[y] += (iY * valFrom);

                    xCFrom[0][0] += xx * valFrom;
                    xCFrom[1][0] += xy * valFrom;
                    xCFrom[0][1] += xy * valFrom;
                    xCFrom[1][1] += yy * valFrom;
                    nFrom++;
                }
                if (valTo != 0 && inBox(iX, iY,boxSize,sx2,sy2)) {
                    smTo += valTo;
                    xTo[x] += (iX * valTo);
                    xTo[y] += (iY * valTo);
                    xCTo[0][0] += xx * valTo;
                    xCTo[1][0] += xy * valTo;
                    xCTo[0][1] += xy * valTo;
                    xCTo[1][1] += yy * valTo;
                    nTo++;
                }
            }
        }
        // Turns the sums into weighted means; if a box holds no non-zero pixel, the weight sum is
        // 0 and the means become NaN.
        for (ii = 0; ii < 2; ii++) {
            xFrom[ii] /= smFrom;
            xTo[ii] /= smTo;
        }
        showVec(xFrom,"From mean: ");
        showVec(xTo, "To mean: ");
        // Covariance is the weighted E[p pᵀ] minus mean·meanᵀ.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                xCFrom[i][j] = xCFrom[i][j] / smFrom - xFrom[i] * xFrom[j];
                xCTo[i][j] = xCTo[i][j] / smTo - xTo[i]*xTo[j];
            }
        }
        DoubleSVD svd1 = new DoubleSVD(xCFrom);
        showMatrix(DoubleMatrix.transpose(svd1.U()),"fromrot");
        // rot and rot2 map each blob's centred points to coordinates with identity covariance.
        double rot[][]= getWhiten(svd1);
        double[][] fromRot= DoubleMatrix.transpose(svd1.U());
        DoubleSVD svd2 = new DoubleSVD(xCTo);
        showMatrix(DoubleMatrix.transpose(svd2.U()),"torot");
        double rot2[][]= getWhiten(svd2);
        showMatrix(DoubleMatrix.multiply(svd2.U(), fromRot),"result");

        double xCFrom1[][]=new double[2][2];
        double xCTo1[][]=new double[2][2];
        for (ii = 0; ii < 2; ii++)
            for (int j = 0; j < 2; j++)
                xCFrom1[ii][j] = xCTo1[ii][j] = 0;
        double[] t= new double[2];
        //Weighted higher-order moments of the whitened, mean-centred points
        for (int iY = 0; iY < h; iY++) {
            for (int iX = 0; iX < w; iX++) {
                int valFrom = fromData[iY][iX];
                int valTo = toData[iY][iX];
                if (valFrom != 0 && inBox(iX, iY,boxSize,sx1,sy1)) {
                    t[0]= iX-xFrom[x];
                    t[1]= iY-xFrom[y];
                    // multiply returns a new vector, which replaces t, so the reuse of t across
                    // pixels does not mix values.
                    t=DoubleMatrix.multiply(rot, t);
                    double xx= t[0]*t[0]+t[1]*t[1];
                    xCFrom1[0][0] += t[0]*t[0]*xx*valFrom;
                    xCFrom1[1][0] += t[0]*t[1]*xx*valFrom;
                    xCFrom1[0][1] += t[0]*t[1]*xx*valFrom;
                    xCFrom1[1][1] += t[1]*t[1]*xx*valFrom;
                }
                if (valTo != 0 && inBox(iX, iY,boxSize,sx2,sy2)) {
                    t[0]= iX-xTo[x];
                    t[1]= iY-xTo[y];
                    t= DoubleMatrix.multiply(rot2, t);
                    double xx= t[0]*t[0]+t[1]*t[1];
                    xCTo1[0][0] += t[0]*t[0]*xx*valTo;
                    xCTo1[1][0] += t[0]*t[1]*xx*valTo;
                    xCTo1[0][1] += t[0]*t[1]*xx*valTo;
                    xCTo1[1][1] += t[1]*t[1]*xx*valTo;
               }
            }
        }
        // These matrices are weighted by |t|²; after whitening their principal axes are what still
        // tells two blobs' orientations apart.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                xCFrom1[i][j] = xCFrom1[i][j]/smFrom;
                xCTo1[i][j] = xCTo1[i][j]/smTo;
            }
        }
        svd1 = new DoubleSVD(xCFrom1);
        svd2 = new DoubleSVD(xCTo1);
        showVec(svd1.S(),"From");
        showVec(svd2.S(),"To");
        // rot3 turns the from-blob's fourth-moment axes onto the to-blob's axes.
        double[][] rf=DoubleMatrix.transpose(svd1.U());
        double[][] rt= svd2.U();
        double[][] rot3= DoubleMatrix.multiply(rt, rf);
        Transform trans = new Transform();
        // The full map is: whiten the from-points, rotate their axes onto the to-blob's axes, then
        // undo the to-blob's whitening.
        trans.setM(DoubleMatrix.multiply(DoubleMatrix.inverse(rot2),DoubleMatrix.multiply(rot3,rot)));//put things together
        trans.setFromOrigin(xFrom);
        trans.setToOrigin(xTo);
        return trans;
    }

    /**
     * The result has x1's length; x2 must be at least as long.
     */
    public static double[] subtract(double[] x1, double[] x2) {
        double[] ret = new double[x1.length];
        for (int i = 0; i < x1.length; i++)
            ret[i] = x1[i] - x2[i];
        return ret;
    }

    /**
     * The result has x1's length; x2 must be at least as long.
     */
    public static double[] add(double[] x1, double[] x2) {
        double[] ret = new double[x1.length];
        for (int i = 0; i < x1.length; i++)
            ret[i] = x1[i] + x2[i];
        return ret;
    }

    /*************** Image format converters ********************/

    /** Convert image data to pixels. */
    private int[] getPix(int[][] data, int w, int h, int shift) {
        // Flattens row-major into packed pixels, shifting each value into one channel (for example
        // shift 8 puts 0-255 into green). Values above 255 spill into the next channel up.
        int[] ret = new int[w * h];
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                ret[k] = data[i][j] << shift;
                k++;
            }
        }
        return ret;
    }

    /** Convert image data to pixels. */
    private void addToPix(int[] pix, int[][] data, int w, int h, int shift) {

        // ORs into pixels that already exist, so calls with shifts 16, 8 and 0 build an RGB pixel
        // from three planes; pix must hold w*h entries.
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                pix[k] |= data[i][j] << shift;
                k++;
            }
        }
    }

    /** "Composite" image data into the pixels. */
    private void composite(int[] pix, int[][] data, int w, int h, int shift) {
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Only values above 1 overwrite, and they replace the whole pixel; 0 and 1 leave
                // the pixel below showing.
                if (data[i][j] > 1) pix[k] = data[i][j] << shift;
                k++;
            }
        }
    }

    /** Convert image data to pixels. */
    private int[] getPix(int[][] data, int w, int h) {
        int[] ret = new int[w * h];
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Multiplying by 0x10101 copies one byte into red, green and blue, for example
                // 0x80 becomes grey 0x808080.
                ret[k] = data[i][j] *0x10101;
                k++;
            }
        }
        return ret;
    }

    /** "Composite" image data into the pixels. */
    private void composite(int[] pix, int[][] data, int w, int h) {
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Same rule as above: values of 0 or 1 are treated as see-through, and larger
                // values become a grey pixel.
                if (data[i][j] > 1) pix[k] = data[i][j]*0x10101;
                k++;
            }
        }
    }

    private static MemoryImageSource getMIS(int[] pix, int w, int h) {
        // Offset 0 and scanline stride w, so pix must hold at least w*h entries in row-major
        // order.
        return new MemoryImageSource(w, h, dcm, pix, 0, w);
    }

    /**
     * The rows of Uᵀ are the covariance's principal axes. Scaling each axis by 1/√s (the singular
     * values of this symmetric matrix are its eigenvalues) gives unit variance. For example, s =
     * (4, 1) scales the axes by 0.5 and 1. A zero singular value gives infinite entries.
     */
    private static double[][] getWhiten(DoubleSVD svd1) throws MathException {
        double[][] rot = DoubleMatrix.transpose(svd1.U());
        double[] s = svd1.S(); //these are the eigenvalues
        double[][] ecm = new double[2][2];
        ecm[0][0] = 1 / Math.sqrt(s[0]);
        ecm[1][1] = 1 / Math.sqrt(s[1]);
        ecm[1][0] = ecm[0][1] = 0;
        return DoubleMatrix.multiply(ecm, rot);
    }

    public static void showVec(double[]x, String name) {
        System.out.print(name+": ");
        for (int i=0; i<x.length; i++)
            System.out.print(x[i]+" ");
        System.out.println();
    }

    /**
     * Prints only the top-left 2×2 block.
     */
    public static void showMatrix(double[][] m, String name) {
        System.out.println(name+":");
        for (int i=0; i<2; i++) {
            for (int j=0; j<2; j++)
                System.out.print(m[i][j]+"   ");
            System.out.println();
        }
        System.out.println();
    }
    //************* SelectionEventListener methods ***************

    public void selectionEvent(SelectionEvent e) {
        //Get the point the user has selected and toggle the selection
        imagePanels[0].deselectPixel();
        // Clicking an existing point in frame 0 deletes its whole trajectory from every frame;
        // otherwise a new trajectory is tracked from the click and appended.
        ImagePoint ip = new ImagePoint(e.getX(), e.getY(), getColor(0));
        int loc = findMatchingPoint(ip, selectedPoints[0]);
        if (loc != -1) {
            removeTrajectory(0, loc);
            return;
        }
        //Add an image point to the selected trajectory.
        TrajectoryResult r= matchPointsInImages(0, new Point(ip.m_x, ip.m_y));
        addTrajectory(r, 0, -1);
    }

    private TrajectoryResult matchPointsInImages(int startIm, Point p0){
        // Delegates to the sequence matcher; the returned trajectory is indexed by frame number.
        return ism.getBestTrajectoryGreedy(p0, startIm, 0, 0);
    }

    /**
     * Writes trajectory positions for frames startIm onward, truncating to int. k = -1 appends;
     * otherwise the point is inserted at k, so a re-tracked point keeps the same index in every
     * frame. Frames before startIm are left untouched.
     */
    private void addTrajectory(TrajectoryResult r, int startIm, int k) {
        for (int j = startIm; j < nImages; j++) {
            ImagePoint ip2 = new ImagePoint(
                (int) r.trajectory[j].x, (int) r.trajectory[j].y, getColor(j));
            if (k == -1) selectedPoints[j].addElement(ip2);
            else selectedPoints[j].insertElementAt(ip2, k);
            imagePanels[j].addImagePoint(ip2);
        }
    }

    /**
     * Removes index loc from frame startIm onward, the counterpart of addTrajectory at the same
     * startIm, which keeps the per-frame lists aligned.
     */
    private void removeTrajectory(int startIm, int loc) {
        for (int j = startIm; j < nImages; j++) {
            ImagePoint ip2 = (ImagePoint) selectedPoints[j].elementAt(loc);
            selectedPoints[j].removeElementAt(loc);
            imagePanels[j].removeImagePoint(ip2);
        }
    }

    //********* Action performed (menu) handling code ***********************************

    public void actionPerformed(ActionEvent e) {
        // No action commands are set on the items, so the command is the menu label; these strings
        // must match the JMenuItem texts exactly.
        String command = e.getActionCommand();
        if (command.equals("Autoselect")) {
            autoSelectPoints(nAutoPoints);
        }
        else if (command.equals("Parameters")) {
            new AutomatchParamsDialog(this, origFrame, nAutoPoints, retries,
                                      maxError);
        }
        else if (command.equals("Match parameters")){
           new MatchParamsDialog(this, origFrame, matchSize, searchSize);
        }
        else if (command.equals("Blend parameters")) {
            new BlendParamsDialog(this, origFrame, blendFactor, blendDC);
        }
        //Calculate transform, apply it, and display the results
        else if (command.equals("Warp images")) {
            // The affine fit inverts the point covariance, which is singular with fewer than three
            // points (and also with three or more points on one line).
            if (selectedPoints[0].size() < 3) {
                System.err.println("Must select at least 3 points!");
                return;
            }
            try {
                // A successful warp computes the transforms, renders all frames and only then
                // enables overlay saving.
                Transform[] trans= calculateTransform();
                tseq = new TransformSequence(trans);
                showTransformed();
                MIsave.setEnabled(true);
            }
            catch (MathException ex) {
                System.err.println(ex);
            } catch(Exception ex) {
                System.err.println(ex);
            }
        }
        else if (command.equals("Clear points")) {
            clearAllPoints();
        }
        else if (command.equals("Save overlays")){
            JFileChooser fc= new JFileChooser();
            // The chosen path becomes the base path of a copy of the source numbering, so output
            // frames are numbered like the inputs. The mask frames use the same base path with
            // "Alpha" appended.
            int ret= fc.showOpenDialog(origFrame);
            if (ret==JFileChooser.APPROVE_OPTION) {
                String file= fc.getSelectedFile().getPath();
                DQFile dqf= (DQFile)params.sourceFiles.clone();
                dqf.setExtension("jpg");
                dqf.setBasePath(file);
                DQFile maskFiles= (DQFile) dqf.clone();
                maskFiles.setBasePath(maskFiles.getBasePath()+"Alpha");
                int i=0;
                String current;
                Enumeration enumeration= dqf.getFullPathsOfAllFrames();
                while (enumeration.hasMoreElements()) {
                    current= (String)enumeration.nextElement();
                    // Index i assumes the copied pattern lists exactly nImages frames, in the same
                    // order as in go.
                    ImageFrame.saveImageAsJPG(blendedArtworkImages[i], current);
                    System.out.println("Saved: "+current);
                    i++;
                }
                i= 0;
                enumeration= maskFiles.getFullPathsOfAllFrames();
                while (enumeration.hasMoreElements()) {
                    current= (String)enumeration.nextElement();
                    ImageFrame.saveImageAsJPG(maskImages[i], current);
                    System.out.println("Saved: "+current);
                    i++;
                }
            }
        }
        else if (command.equals("Save sequence")){
            try {
                // Transforms are recomputed from the current points, so the saved sequence
                // reflects the latest edits even without a new warp.
                Transform[] trans= calculateTransform();
                tseq = new TransformSequence(trans);
            }
            catch (MathException ex) {
                System.err.println(ex);
                return;
            }
            JFileChooser fc= new JFileChooser();
            int ret= fc.showOpenDialog(origFrame);
            if (ret==JFileChooser.APPROVE_OPTION) {
                String file= fc.getSelectedFile().getPath();
                ObjectOutputStream oos;
                try {
                    oos= new ObjectOutputStream(new FileOutputStream(file));
                    // The transforms are fitted in enlarged coordinates; scaling by 1/scaleFactor
                    // returns them to the original image size (for example, halving them for
                    // factor 2).
                    oos.writeObject(tseq.getScaled(1/(double)params.scaleFactor));
                    oos.close();
                    System.out.println("Wrote "+file);
                }
                catch (Exception ex) {
                    System.err.println(ex);
                }
           }
        }
    }


    /**
     * Reports the mean number of failed tries per point; with nPoints 0 this is 0/0, which prints
     * NaN.
     */
    private void autoSelectPoints(int nPoints) {
        double avgRetries=0;
        for (int i=0; i<nPoints; i++) {
            avgRetries+=autoSelectPoint(retries, maxError);
        }
        System.out.println("Average of "+avgRetries/(double)nPoints+
                           " retries per point.");
    }

    /**
     * Picks random white mask pixels in frame 0 and tracks each one until a trajectory's worstCost
     * is at most maxError, then appends it. Returns the number of failed tries. With retries 5,
     * the fifth failure gives up without adding anything.
     */
    private int autoSelectPoint(int retries, double maxError) {
        boolean badMatch=false;
        double worstError=0;
        int k=0;
        int nTries=0;
        ImagePoint ip1= null;
        TrajectoryResult r;
        do {
            int l= Math.abs(rnd.nextInt())%maskPoints.length;
            int x= maskPoints[l][0];
            int y= maskPoints[l][1];
            ip1= new ImagePoint(x,y,getColor(0));
            Point p= new Point(x,y);
            r= matchPointsInImages(0,p);
            badMatch= r.worstCost>maxError;
            //only failed attempts count as retries
            if (badMatch && ++nTries>=retries) {
                System.err.println("Unable to find good match");
                return nTries;
            }
        } while (badMatch);
        addTrajectory(r, 0, -1);
        return nTries;
    }

    /**
     * Empties both the drawn points and the lists in every frame, keeping them aligned at length
     * 0.
     */
    private void clearAllPoints() {
        for (int i = 0; i < nImages; i++) {
            imagePanels[i].removeImagePoints();
            selectedPoints[i].removeAllElements();
        }
    }

    //calculates transform from one frame to next
    private Transform[] calculateTransform() throws MathException {
        // trans[i] maps frame i to frame i+1, so there are nImages-1 entries, and none for a
        // single frame.
        Transform[] trans= new Transform[nImages-1];
        for (int i=0; i<nImages-1; i++)
            trans[i]= calculateTransform(i);
        return trans;
    }

    private Transform calculateTransform(int i) throws MathException {
        double[][] xx= new double[2][2];
        double[][] xy= new double[2][2];
        double[] xto= new double[2];
        double[] xfrom= new double[2];
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 2; k++)
                xx[j][k] = xy[j][k] = 0;
            xfrom[j] = xto[j] = 0;
        }
        // n comes from frame 0's list; this relies on every frame's list having the same length.
        int n = selectedPoints[0].size();
        for (int j = 0; j < n; j++) {
            ImagePoint p= (ImagePoint) selectedPoints[i].elementAt(j);
            int px = p.m_x;
            int py = p.m_y;
            p= (ImagePoint) selectedPoints[i+1].elementAt(j);
            int cx = p.m_x;
            int cy = p.m_y;

            xto[0] += cx;
            xto[1] += cy;

            xfrom[0] += px;
            xfrom[1] += py;

            xy[0][0] += px * cx;
            xy[0][1] += px * cy;
            xy[1][0] += py * cx;
            xy[1][1] += py * cy;
            xx[0][0] += px * px;
            xx[0][1] += px * py;
            xx[1][0] += px * py;
            xx[1][1] += py * py;
        }
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 2; k++) {
                xy[j][k] /= n;
                xx[j][k] /= n;
            }
            xto[j] /= n;
            xfrom[j] /= n;
        }
        double[][] xxc = new double[2][2];
        double[][] xyc = new double[2][2];
        for (int j = 0; j < 2; j++)
            for (int k = 0; k < 2; k++) {
                xxc[j][k] = xx[j][k] - xfrom[j] * xfrom[k];
                xyc[j][k] = xy[j][k] - xfrom[j] * xto[k];
            }
        // This inverse fails when the points are all collinear or fewer than three.
        xx = DoubleMatrix.inverse(xxc);
        //Use xy to store the final transformation matrix
        xyc = DoubleMatrix.transpose(xyc);
        xy = DoubleMatrix.multiply(xyc, xx);
        double[] yp = new double[2];
        yp = DoubleMatrix.multiply(xy, xfrom);
        for (int k = 0; k < 2; k++) {
            yp[k] = xto[k] - yp[k];
        }
        Transform tr = new Transform();
        tr.setM(xy);
        tr.setDx(yp[0]);
        tr.setDy(yp[1]);
        //Calculate the error
        double err = 0;
        double[] v = new double[2];
        for (int k = 0; k < n; k++) {
            ImagePoint p= (ImagePoint) selectedPoints[i].elementAt(k);
            int px = p.m_x;
            int py = p.m_y;
            p= (ImagePoint) selectedPoints[i+1].elementAt(k);
            int cx = p.m_x;
            int cy = p.m_y;
            v[0] = cx - xy[0][0] * px - xy[0][1] * py - yp[0];
            v[1] = cy - xy[1][0] * px - xy[1][1] * py - yp[1];
            err += v[0] * v[0] + v[1] * v[1];
        }
        err = Math.sqrt(err / n);
        System.out.println("RMS displacement (image "+i+"): " + err);
        return tr;
    }

    private void showTransformed() throws Exception {
        // SpotRemoval gets the artwork at its original size and the mask scaled back, so the
        // sequence fitted in enlarged coordinates is scaled by 1/scaleFactor unless the factor is
        // 1.
        SpotRemoval rs= new SpotRemoval(params.sourceFiles,
                (Transformer.loadBufferedImage(params.initialArtworkFile)),
                (Transformer.loadBufferedImage(params.finalArtworkFile)),
                mask.getScaled(1/(double)params.scaleFactor),
                null, blendFactor, blendDC);
        rs.setTseq(params.scaleFactor==1 ? tseq : tseq.getScaled(1/(double)params.scaleFactor));
        Transformer tr= new Transformer(rs);
        for (int i=0; i<nImages; i++) {
            // Per frame, the result holds the composite, blended artwork and transformed mask, in
            // that order.
            BufferedImage[] ret= tr.doTransformForImage(i);
            compositeImages[i]= ret[0];
            blendedArtworkImages[i]= ret[1];
            maskImages[i]= ret[2];
        }
        // The windows are created on the first warp and reused afterwards, so repeated warps
        // refresh them instead of opening new ones.
        if (blendFrame == null) {
            blendFrame = new ImageFrame(blendedArtworkImages);
            blendFrame.setTitle("Blend");
            blendFrame.setVisible(true);
        }
        else {
            blendFrame.setImages(blendedArtworkImages);
        }
        if (compositeFrame==null) {
            compositeFrame= new ImageFrame(compositeImages);
            compositeFrame.setTitle("Composite");
            compositeFrame.setVisible(true);
        }
        else {
            compositeFrame.setImages(compositeImages);
        }
        if (transformedFrame==null) {
            transformedFrame= new ImageFrame(maskImages);
            transformedFrame.setTitle("Transformed Mask");
            transformedFrame.setVisible(true);
        }
        else {
            transformedFrame.setImages(maskImages);
        }
    }

    /**
     * Bicubic interpolation is set for the scaling in getRescaled.
     */
    private static void setupGraphics(Graphics2D g2D) {
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Frame 0 points are drawn yellow and all others green.
     */
    private Color getColor(int i) {
        if (i == 0) return Color.yellow;
        return Color.green;
    }


    /**
     * The press position finds which existing point is being moved in the dragged panel. Its
     * trajectory is removed from that frame onward, re-tracked from the release position, and
     * inserted at the same index. Earlier frames keep their old positions.
     */
    public void mouseDragged(DragEvent e) {
        ImagePoint ip = new ImagePoint(e.getMPX(), e.getMPY(),
                                       getColor(0));
        int i = 1;
        while ( (i < nImages) && (imagePanels[i] != e.getWho())) i++;
        // The program exits if the event comes from no later-frame panel.
        if (i == nImages) { //shouldn't happen
            System.err.println("Can't find corresponding image.");
            System.exit(1);
        }
        int loc = findMatchingPoint(ip, selectedPoints[i]);
        if (loc == -1) return;
        removeTrajectory(i, loc);
        ImagePoint ip2 = new ImagePoint(e.getMRX(), e.getMRY(),
                                        getColor(i));
        TrajectoryResult r= matchPointsInImages(i, new Point(e.getMRX(), e.getMRY()));
        addTrajectory(r, i, loc);
    }

    /**
     * Returns the first index whose point has the same location as ip, or -1 if none does.
     */
    private int findMatchingPoint(ImagePoint ip, Vector v) {
        for (int i = 0; i < v.size(); i++) {
            if (ip.sameLocation( (ImagePoint) v.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls every 100 ms until the size is known, exiting if loading fails, then draws the image
     * into an ARGB image enlarged by the integer factor. For example, 640×480 with factor 2
     * becomes 1280×960.
     */
    private BufferedImage getRescaled(String filename, int scaleFactor) {
        System.out.println("Loading image: "+filename);
        ImageIcon icon= new ImageIcon(filename);
        Image source= icon.getImage();
        while (source.getWidth(null)==-1 ||
               source.getHeight(null)==-1) {
            if (icon.getImageLoadStatus()==MediaTracker.ERRORED) {
                System.err.println("Can't load image: "+filename);
                System.exit(1);
            }
            try {Thread.sleep(100);}
            catch (InterruptedException ex1) {}
        }
        try {Thread.sleep(500);}
        catch (InterruptedException ex1) {}
        Image image = source;
        int h= image.getHeight(null);
        int w= image.getWidth(null);
        BufferedImage bi= new BufferedImage(w*scaleFactor,
                                            h*scaleFactor,
                                            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D= bi.createGraphics();
        setupGraphics(g2D);
        g2D.transform(AffineTransform.getScaleInstance(scaleFactor, scaleFactor));
        g2D.drawImage(image, null, null);
        return bi;
    }

    //conversion of F2D to image source
    static private MemoryImageSource getMIS(F2D data) {
         // Real-space data is shown directly; otherwise the complex magnitude is shown.
         if (data.isRealSpace()) return getMISRealSpace(data);
         return getMISFourierSpace(data);
    }

    /**
     * Magnitudes are scaled so the largest becomes 255; for example, magnitudes 2 and 4 become
     * 127.5 and 255. If all are zero, 255/0 is infinite, the products are NaN, and toIntData turns
     * NaN into 0, so the image shows black.
     */
    static private MemoryImageSource getMISFourierSpace(F2D data) {
         double[] cmplx = data.getComplex();
         double[] m = new double[cmplx.length / 2];
         double max = 0;
         for (int i = 0; i < m.length; i++) {
             double re = cmplx[2 * i];
             double im = cmplx[2 * i + 1];
             m[i] = Math.sqrt(re * re + im * im);
             if (m[i] > max) max = m[i];
         }
         for (int i = 0; i < m.length; i++) {
             m[i] *= 255 / max;
             if (m[i] < 0) m[i] = 0;
         }
         return getMIS(m, data.getWidth(), data.getHeight());
    }

    static private MemoryImageSource getMISRealSpace(F2D data) {
         return getMIS(data.getReal(), data.getWidth(), data.getHeight());
    }

    /**
     * Clamps each value to 0-255 and replicates it into red, green and blue; px must not be longer
     * than w*h.
     */
    static private MemoryImageSource getMIS(double[] px, int w, int h) {
         int[] intData = new int[h * w];
         for (int i = 0; i < px.length; i++)
             intData[i] = toIntData(px[i]);
         for (int i = 0; i < intData.length; i++) {
            int z= intData[i]&0xff;
            intData[i] = (z<<16) | (z<<8) | z;
         }
         return getMIS(intData, w, h);
    }

    /**
     * Clamps, then truncates: 254.9 becomes 254, 300 becomes 255 and -3 becomes 0.
     */
    static private int toIntData(double d) {
         if (d > 255) d = 255;
         else if (d < 0) d = 0;
         return (int) d;
    }

    //############## Methods for mask manipulations #############

    static private int[][] getMaskPoints(Mask mask) {
        // Scans the mask row by row and keeps only pixels whose RGB is exactly 0xffffff (alpha is
        // ignored), which is the seed pool for autoselection.
        int h = mask.getBI().getHeight(null);
        int w = mask.getBI().getWidth(null);
        Vector v= new Vector();
        int[] pix = new int[w * h];
        mask.getBI().getRGB(0, 0, w, h, pix, 0, w);
        int k = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ( (pix[k++] & 0xffffff) == 0xffffff) v.addElement(new int[] {x,y});
            }
        }
        System.out.println("Mask contains "+v.size()+" points.");
        int[][] pts= new int[v.size()][];
        v.copyInto(pts);
        return pts;
    }

    /** Get BufferedImage as grayscale */
    static private BufferedImage getMaskAsGrayscale(BufferedImage mask) {
        // A pixel is dark when the top five bits of all three channels are zero: 0x070707 becomes
        // opaque black, while 0x080000 becomes opaque white.
        int h= mask.getHeight(null);
        int w= mask.getWidth(null);
        BufferedImage bi= new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                if ((mask.getRGB(x, y)&0xf8f8f8)==0) //blank the mask where it's dark
                    bi.setRGB(x,y, 0xff000000);
                else
                    bi.setRGB(x,y, 0xffffffff);
            }
        }
        return bi;
    }

    static private String showRGBA(int c) {
        // The unsigned shift keeps alpha in 0-255 instead of going negative.
        return ((c&0xff000000)>>>24)+" "+
            ((c&0xff0000)>>16)+" "+
            ((c&0xff00)>>8)+" "+
            (c&0xff);
    }
    /**
     * Builds 32 characters, most significant bit first, by testing the top bit and shifting left.
     */
    static private String showbits(int c) {
        StringBuffer sb= new StringBuffer();
        for (int i=0; i<32; i++) {
            if ((c&0x80000000) != 0) sb.append("1");
            else sb.append("0");
            c= c<<1;
        }
        return sb.toString();
    }
}
