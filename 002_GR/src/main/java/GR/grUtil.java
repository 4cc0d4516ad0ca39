/*
 * Converts between sets of per-channel gr rasters and AWT images or image files (JPEG through the
 * toolkit and JPEGCodec, PPM/PGM, SGI, Cineon, BMP), and adds raster helpers such as copy,
 * arithmetic, bilinear sampling, normalized correlation and line drawing. The bulk of the routines
 * work one row at a time: a buffer from allocrow is filled by rdblk over the span 0..xres-1 of row
 * y, transformed, and handed to wrblk, so only one row per channel is held at once. Channel values
 * are taken to run 0..4095, as the 255/4095 and 4095/255 factors applied whenever data crosses to
 * or from 8-bit pixels show. loadByExt and saveByExt choose a loader or saver from the filename
 * extension, and the whole-image helpers expect congruent inputs, checked through assertCongruent.
 */
package GR;

import IF.ImageFileSGI;
import IF.ImageFileSGI.constants;
import IF.imageUtil;

import com.ellanix.Cineon;
import com.ellanix.RGBCineonHeader;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import zlib.zlib_2;
import zlib.zliberror;

/*-----------------------------------------------
  GR
  ** 2D image processing utilities
  -----------------------------------------------*/
public final class grUtil {

static final int verbose = 1;
/*----------------------------------------------------------------------------
  toImage .. translate 12 bit image to 8 bit image (using Image)
 ------------------------------------------------------------------*/
public static final Image toImage(gr r, gr g, gr b) {
  // Only r's xres and yres drive the loops below, so the three channels must share one size or the
  // g and b reads would cover the wrong span.
  assertCongruent(r,g,b);
  int xres = r.xres();
  int yres = r.yres();
  int pixels[] = new int[xres*yres];
  // All three row buffers come from r.allocrow; congruence makes them fit g and b as well.
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  // Maps the 0..4095 range onto 0..255 with truncation: 4095 gives 255, 2048 gives 127.5 and so
  // 127.
  float scale = 255.0f/4095.0f;
  for (int y = 0; y < yres; y++) { 
    r.rdblk(0,y,xres-1,y, rbuf);
    g.rdblk(0,y,xres-1,y, gbuf);
    b.rdblk(0,y,xres-1,y, bbuf);
    // The pixel array is row-major with stride xres, so row y starts at y*xres; off then advances
    // once per column.
    int off = y*xres;
    for (int x = 0; x < xres; x++) { 
      int ir = (int) (rbuf[x] * scale);
      int ig = (int) (gbuf[x] * scale);
      int ib = (int) (bbuf[x] * scale);
      // Alpha is forced to 0xff (opaque); for r=4095, g=0, b=2048 the packed pixel is 0xffff007f.
      pixels[off] = 0xff000000 | (ir << 16) | (ig << 8) | ib;
      off++;
    }
  }
  // Offset 0 and scansize xres tell the source to read the array row by row, matching how off
  // filled it; the default RGB color model interprets each int as ARGB.
  MemoryImageSource m = new MemoryImageSource(xres,yres,
    pixels,0,xres);
  // The toolkit builds the Image from the producer; pixels stays referenced by the
  // MemoryImageSource rather than being reread here.
  Image img =
    Toolkit.getDefaultToolkit().createImage(m);
  return img;
}
/*----------------------------------------------------------------------------
  toImage .. translate 12 bit image to 8 bit image (using Image)
 ------------------------------------------------------------------*/
public static final Image toImage(gr r, gr g, gr b, gr a) {
  assertCongruent(r,g,b);
  // Chaining b against a after r,g,b against each other makes all four channels the same size.
  assertCongruent(b,a);
  int xres = r.xres();
  int yres = r.yres();
  int pixels[] = new int[xres*yres];
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  short abuf[] = r.allocrow();
  float scale = 255.0f/4095.0f;
  for (int y = 0; y < yres; y++) { 
    r.rdblk(0,y,xres-1,y, rbuf);
    g.rdblk(0,y,xres-1,y, gbuf);
    b.rdblk(0,y,xres-1,y, bbuf);
    a.rdblk(0,y,xres-1,y, abuf);
    int off = y*xres;
    for (int x = 0; x < xres; x++) { 
      int ir = (int) (rbuf[x] * scale);
      int ig = (int) (gbuf[x] * scale);
      int ib = (int) (bbuf[x] * scale);
      // Alpha gets the same 0..4095 to 0..255 scaling as the colours, so an alpha value of 0 gives
      // a fully transparent pixel and 4095 a fully opaque one.
      int ia = (int) (abuf[x] * scale);
      // With ia = 255 the shift sets the sign bit, which is only a bit pattern here and still
      // reads as alpha 0xff.
      pixels[off] = (ia << 24) | (ir << 16) | (ig << 8) | ib;
      off++;
    }
  }
  MemoryImageSource m = new MemoryImageSource(xres,yres,
    pixels,0,xres);
  Image img =
    Toolkit.getDefaultToolkit().createImage(m);
  return img;
}
/*----------------------------------------------------------------------------
  toImage .. translate array of gr's (presumably RGB or A) to 8 bit image
  ** handles 4 (RGBA), 3 (RGB) or 1 (gray) channels
 ------------------------------------------------------------------*/
public static final Image toImage(gr g[])
 { if (g.length==4) return toImage(g[0],g[1],g[2],g[3]);
   else if (g.length==3) return toImage(g[0],g[1],g[2]);
   else if (g.length==1) return toImage(g[0],g[0],g[0]);
   else zliberror.error("toImage: bad # of channels");
   // Reached only for channel counts other than 4, 3 or 1 (for example 2 or 5), and only if
   // zliberror.error returns; a single channel is shown as gray by passing the same gr as red,
   // green and blue.
   return null;
 }
/*----------------------------------------------------------------------------
  toImage .. create Java BS Image object from 8bpp (12 bit) r,g,b gr's
  ** pretty dumb, makes a copy of data
 ------------------------------------------------------------------*/
public static final Image toImage(gr _r, gr _g, gr _b, G2.ibbox bound) {
// The bound is inclusive on both ends: xmin=10, xmax=19 gives a width of 10.
int  xsize = 1+bound.xmax-bound.xmin;
int  ysize = 1+bound.ymax-bound.ymin;
  int pixels[] = new int[xsize*ysize];
  // Each rdblk call below fills the span xmin..xmax of one row into the buffer starting at index
  // 0, which is why the inner loop keeps a separate index i alongside x.
  short rbuf[] = _r.allocrow();
  short gbuf[] = _r.allocrow();
  short bbuf[] = _r.allocrow();
  float scale12to8 = 255.0f/4095.0f;
  // The output image is exactly xsize wide, so off runs on without resetting per row and ends at
  // xsize*ysize.
  int off = 0;
  for(int y = bound.ymin; y<=bound.ymax; y++) {
    _r.rdblk(bound.xmin,y,bound.xmax,y,rbuf);
    _g.rdblk(bound.xmin,y,bound.xmax,y,gbuf);
    _b.rdblk(bound.xmin,y,bound.xmax,y,bbuf);
    for(int i=0,x = bound.xmin; x<=bound.xmax; x++,i++) {
      int r = (int)(scale12to8*rbuf[i]);
      int g = (int)(scale12to8*gbuf[i]);
      int b = (int)(scale12to8*bbuf[i]);
      // The nested shifts amount to (r<<16)|(g<<8)|b with opaque alpha, the same packing as the
      // whole-image toImage.
      int c = 0xff000000 | (((r << 8) | g) << 8) | b;
      pixels[off] = c;
      off++;
    };
  };
  Image img = imageUtil.create(pixels,xsize,ysize);
  return img;
};
/*----------------------------------------------------------------------------
  toBufferedImage .. translate 12 bit image to 8 bit image
 ------------------------------------------------------------------*/
public static final BufferedImage toBufferedImage(gr r, gr g, gr b) {
  // A TYPE_INT_RGB image has no alpha channel, so this path drops any transparency.
  assertCongruent(r,g,b);
  int xres = r.xres();
  int yres = r.yres();
  BufferedImage image = new BufferedImage(xres,yres,BufferedImage.TYPE_INT_RGB);
  // The four-argument overload does the pixel work, writing into the freshly sized image.
  toBufferedImage(r,g,b,image);
  return image;
}
/*----------------------------------------------------------------------------
  toBufferedImage .. translate 12 bit image to 8 bit image
 ------------------------------------------------------------------*/
public static final void toBufferedImage(gr r, gr g, gr b, BufferedImage image) { 
  int xres = r.xres();
  int yres = r.yres();
  // The target image must already match the gr size exactly; the caller allocates it.
  zliberror.assert_(image.getWidth()==xres);
  zliberror.assert_(image.getHeight()==yres);
  // One row of packed pixels is reused for every y, so memory use is a single row rather than the
  // whole image.
  int pixels[] = new int[xres];
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  float scale = 255.0f/4095.0f;
  for (int y = 0; y < yres; y++) { 
    r.rdblk(0,y,xres-1,y, rbuf);
    g.rdblk(0,y,xres-1,y, gbuf);
    b.rdblk(0,y,xres-1,y, bbuf);
    int off = y*xres;
    for (int x = 0; x < xres; x++) { 
      int ir = (int) (rbuf[x] * scale);
      int ig = (int) (gbuf[x] * scale);
      int ib = (int) (bbuf[x] * scale);
      // collect the row, write it in one setRGB call
      pixels[x] = (ir<<16)|(ig<<8)|ib;
      off++;
    }
    // Writes xres pixels of row y from pixels[0] with scansize xres; on a TYPE_INT_RGB target the
    // top byte left at zero is ignored.
    image.setRGB(0,y, xres,1, pixels,0,xres);
  }
}
/*----------------------------------------------------------------------------
  toBufferedImage .. translate 12 bit image to 8 bit image, looking into open gr
 ------------------------------------------------------------------*/
public static final void toBufferedImageScaledOpen(gr r, gr g, gr b, BufferedImage image) { 
  // Resamples the gr set to whatever size the target image has, rather than requiring a match, by
  // bilinear sampling at fractional source positions.
  int gxres = r.xres();
  int gyres = r.yres();
  int iyres = image.getHeight();
  int ixres = image.getWidth();
  int pixels[] = new int[ixres];
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  float scale = 255.0f/4095.0f;
  // Source rows per output row: gyres=1000 into iyres=500 gives yscale 2, so output row 10 samples
  // source row 20.
  float yscale = (float)gyres / (float)iyres;
  System.out.println("scaling "+gyres+" to "+iyres+" scale="+yscale);
  for (int y = 0; y < iyres; y++) { 
    float fy = y * yscale;
    // Horizontal step computed the same way from the widths; it does not change across rows.
    float xscale = (float) gxres / (float) ixres;
    for (int x = 0; x < ixres; x++) { 
      float fx = x * xscale;
      // bilerp returns an interpolated value in the source range, scaled to 0..255 here and
      // truncated by the int casts when packed.
      float ir = scale * bilerp(r,fx,fy);
      float ig = scale * bilerp(g,fx,fy);
      float ib = scale * bilerp(b,fx,fy);
      // RGB ..
      pixels[x] = ((int) ir<<16)|((int) ig<<8)|(int) ib;
    }
    // One setRGB call per output row, same as the unscaled converter.
    image.setRGB(0,y,ixres,1,pixels,0,ixres);
  }
}
/*----------------------------------------------------------------------------
  toBufferedImage .. scale 12 bit image to new size in 8 bit image .. lousy
 ------------------------------------------------------------------*/
public static final void toBufferedImageScaled(gr r, gr g, gr b, BufferedImage image, 
float scale) { 
  // Unlike the Open variant, the step comes from the caller's scale and not from the size ratio,
  // so the image size only sets how many samples are taken.
  int gxres = r.xres();
  int gyres = r.yres();
  int iyres = image.getHeight();
  int ixres = image.getWidth();
  int pixels[] = new int[ixres];
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  float dscale = 255.0f/4095.0f;
  // Output pixel x samples source position x/scale: scale 0.5 steps two source pixels per output
  // pixel; positions past the source edge are clamped inside bilerp.
  float yscale = 1.0f / scale;
  System.out.println("scaling "+gyres+" to "+iyres+" scale="+yscale);
  for (int y = 0; y < iyres; y++) { 
    float fy = y * yscale;
    float xscale = 1.0f / scale;
    for (int x = 0; x < ixres; x++) { 
      float fx = x * xscale;
      // dscale is the same 255/4095 conversion used elsewhere, kept apart from the geometric scale
      // argument.
      float ir = dscale * bilerp(r,fx,fy);
      float ig = dscale * bilerp(g,fx,fy);
      float ib = dscale * bilerp(b,fx,fy);
      pixels[x] = ((int) ir<<16)|((int) ig<<8)|(int) ib;
    }
    // Rows are pushed to the image one at a time as in the other converters.
    image.setRGB(0,y, ixres,1, pixels,0,ixres);
  }
}
/*----------------------------------------------------------------------------
  fromImage .. create gr's from Java BS Image object
  ** pretty dumb, makes a copy of data
 ------------------------------------------------------------------*/
public static final gr[] fromImage(Image img) {
  // Image.getWidth and getHeight return -1 while the size is still unknown, so the image must
  // already be loaded; imgld waits for that before calling here.
  int xres = img.getWidth(null);
  int yres = img.getHeight(null);
  // Four channels are always made, so the alpha from the image is kept and the two-argument
  // overload sees length 4.
  gr gR = new grShort("awtimg.r",xres,yres);
  gr gg = new grShort("awtimg.g",xres,yres);
  gr gb = new grShort("awtimg.b",xres,yres);
  gr ga = new grShort("awtimg.a",xres,yres);
  gr gpic[] = new grShort[4];
     gpic[0] = gR;
     gpic[1] = gg;
     gpic[2] = gb;
     gpic[3] = ga;
  // Filling happens in the overload, which writes the alpha channel because gpic has more than
  // three entries.
  fromImage(gpic,img);
  return gpic;
}
/*----------------------------------------------------------------------------
  fromImage .. create gr's from Java BS Image object
  ** pretty dumb, makes a copy of data
  ** last channel is alpha (presumed) if gpic.len>3
 ------------------------------------------------------------------*/
public static final void fromImage(gr gpic[], Image img) {
  // download image
  int ixres = img.getWidth(null);
  int iyres = img.getHeight(null);
  // The array is indexed as y*ixres+x below, so it is taken as row-major with the image width as
  // stride.
  int m_pix[] = imageUtil.getPixels(img);
  // At least red, green and blue targets are needed; a fourth receives alpha.
  zliberror.assert_(gpic.length>=3);
  boolean hasalpha = gpic.length>3;
  
  // convert it
  int gxres = gpic[0].xres();
  int gyres = gpic[0].yres();
  // Only the overlap of image and gr sizes is written: a 640x480 image into 800x400 gr's fills
  // 640x400 and leaves the rest untouched.
  int xres = Math.min(gxres,ixres);
  int yres = Math.min(gyres,iyres);
  
  // Alpha is unpacked for every pixel even when no alpha channel is present; it is only written
  // when hasalpha holds.
  short buf[][] = new short[4][xres];
  // Expands 8 bits to the 0..4095 range: 255 gives 4095, 128 gives about 2055.5, truncated to
  // 2055.
  float scale = 4095.0f / 255.0f;
  
  
  for(int y = 0; y < yres; y++) {
    for(int x = 0; x<xres; x++) { 
      int pixel     = m_pix[y*ixres+x];
      // Unpacks the ARGB int with alpha in the top byte, then red, green and blue.
      int a = ((pixel >> 24) & 0xff);
      int r = ((pixel >> 16) & 0xff);
      int g = ((pixel >> 8) & 0xff);
      int b = ((pixel) & 0xff);
      buf[0][x] = (short) (scale * r);
      buf[1][x] = (short) (scale * g);
      buf[2][x] = (short) (scale * b);
      buf[3][x] = (short) (scale * a);
    };
    // The first three channels always receive red, green and blue in that order.
    for(int ic = 0; ic<3; ic++) {
       gpic[ic].wrblk(0,y,xres-1,y, buf[ic]);
    };
    // A fourth channel is written from alpha; any further channels are left untouched.
    if (hasalpha) 
       gpic[3].wrblk(0,y,xres-1,y, buf[3]);
  };
}
/*----------------------------------------------------------------------------
  jpgld .. load jpg file, return gr's
 ------------------------------------------------------------------*/
public static final gr[] jpgld(String path)
{ System.out.println("GR.jpgld renamed to imgld");
  // Delegates to imgld, which handles any format the toolkit can decode, not only JPEG.
  return imgld(path);
}  
/*----------------------------------------------------------------------------
  imgld .. load image file, return gr's
 ------------------------------------------------------------------*/
public static final gr[] imgld(String path)
{ System.out.println("grUtil.imgld "+path);
  // Toolkit.getImage returns at once and loads in the background, hence the polling that follows.
  Image img = Toolkit.getDefaultToolkit().getImage(path);
  // let's wait for it to load until it's usable
  try
  { int loopcount = 0;
    // Polls every 100 ms until the width is known; checkImage with a null observer reports ERROR
    // or ABORT flags when decoding fails, and then zliberror.error is called.
    while(img.getWidth(null)==-1)
    { if ((Toolkit.getDefaultToolkit().checkImage(img,-1,-1,null) & (ImageObserver.ERROR|ImageObserver.ABORT))!=0)
        zliberror.error("grUtil.imgld could not load "+path);
      Thread.sleep(100);
      // The loop counter starts reporting from the sixth wait, about half a second in, and prints
      // on each pass after that.
      if (++loopcount>5) System.out.println("looping waiting for .jpg");
    };
    // Height is polled as well because it can become known after the width.
    while(img.getHeight(null)==-1)
      Thread.sleep(100);
  }
  catch(InterruptedException e) { }
  // An interrupt ends the waiting and falls through to the conversion with whatever size is known.
  return fromImage(img);  
}
/*----------------------------------------------------------------------------
  jpgld .. load jpg into supplied gr's
 ------------------------------------------------------------------*/
public static final void jpgld(gr gpic[], String path)
{ System.out.println("GR.jpgld renamed to imgld");
  // Same delegation as the returning variant, but filling caller-supplied channels.
  imgld(gpic,path);
}
/*----------------------------------------------------------------------------
  imgld .. load jpg into supplied gr's
 ------------------------------------------------------------------*/
public static final void imgld(gr gpic[], String path)
{ Image img = Toolkit.getDefaultToolkit().getImage(path);
  // let's wait for it to load until it's usable
  try
  { int loopcount = 0;
    // Same wait-for-size loop as the returning imgld, using the ERROR and ABORT flags to detect
    // failure.
    while(img.getWidth(null)==-1)
    { if ((Toolkit.getDefaultToolkit().checkImage(img,-1,-1,null) & (ImageObserver.ERROR|ImageObserver.ABORT))!=0)
        zliberror.error("grUtil.imgld could not load "+path);
      Thread.sleep(100);
      // Progress message after more than five sleeps of 100 ms each.
      if (++loopcount>5) System.out.println("looping waiting for .jpg");
    };
    while(img.getHeight(null)==-1)
      Thread.sleep(100);
  }
  catch(InterruptedException e) { }
  // Writes into the supplied gr's, so only the overlap of the file image and the gr size is
  // filled.
  fromImage(gpic,img);  
}
/*----------------------------------------------------------------------------
  jpgsv .. save gr's as jpg (quality argument is not used)
 ------------------------------------------------------------------*/
public static final void jpgsv(gr g[], int quality, String path)
 throws IOException
{ 
  BufferedImage img;
  // Fewer than three channels are saved as gray from g[0]; an empty array fails at g[0] with an
  // ArrayIndexOutOfBoundsException.
  if (g.length>=3)
    img = grUtil.toBufferedImage(g[0],g[1],g[2]);
  else
    img = grUtil.toBufferedImage(g[0],g[0],g[0]);

  BufferedOutputStream bout = new BufferedOutputStream( new FileOutputStream(path));
  // The encoder writes to the buffered stream, which is flushed only by the close below.
  JPEGImageEncoder ie = JPEGCodec.createJPEGEncoder(bout);
  
  // Default encoding parameters are derived from the image, then quality is set to the top value
  // 1.0 with forceBaseline false.
  JPEGEncodeParam ep = JPEGCodec.getDefaultJPEGEncodeParam(img);
  ep.setQuality(1.0f, false);
  
  ie.encode(img,ep);

  // Closing flushes the buffered JPEG bytes to the file; without it the tail of the file could be
  // lost.
  bout.close();
}
/*----------------------------------------------------------------------------
  ppmld .. load ppm file, return gr[1|3]
 ------------------------------------------------------------------*/
public static final gr[] ppmld(String path)
 throws IOException
 {
   // Reads only the header to size the channels, closes the stream, and lets the two-argument
   // ppmld reopen the file to load pixels.
   BufferedInputStream f = new BufferedInputStream(new FileInputStream(path));
   // The first line is the magic: P5 is single-channel gray, P6 is interleaved RGB.
   String line  = zlib_2.InputStreamReadLine(f);
   // only a single # comment line is skipped
   if (line.equals("P5"))
   {
     line = zlib_2.InputStreamReadLine(f);
     // Only one line starting with # is skipped; a second comment line would be parsed as the size
     // line.
     if (line.startsWith("#")) line = zlib_2.InputStreamReadLine(f);
     f.close();
     StringTokenizer st = new StringTokenizer(line);
     // Width and height are the first two tokens of that line, for example "640 480".
     int pxres = Integer.parseInt(st.nextToken());
     int pyres = Integer.parseInt(st.nextToken());
     System.out.println("ppmld "+pxres+","+pyres);
     // A P5 file yields a one-element array with a single grShort.
     grShort gs[] = new grShort[1];
     gs[0] = new grShort("ppm",pxres,pyres);
     // The overload rereads the header and fills gs; its size matches the file so the whole image
     // loads.
     ppmld(gs,path);
     return gs;
   }
   else if (line.equals("P6"))
   {
     line = zlib_2.InputStreamReadLine(f);
     if (line.startsWith("#")) line = zlib_2.InputStreamReadLine(f);
     f.close();
     StringTokenizer st = new StringTokenizer(line);
     int pxres = Integer.parseInt(st.nextToken());
     int pyres = Integer.parseInt(st.nextToken());
     // A P6 file yields three channels named ppm.r, ppm.g and ppm.b.
     grShort gs[] = new grShort[3];
     gs[0] = new grShort("ppm.r",pxres,pyres);
     gs[1] = new grShort("ppm.g",pxres,pyres);
     gs[2] = new grShort("ppm.b",pxres,pyres);
     ppmld(gs,path);
     return gs;
   }
   else
   { f.close();
     // Returns null only if zliberror.error returns.
     zliberror.error("unrecognized ppm file in "+path+": "+line);
     return null;
   }
 }
/*----------------------------------------------------------------------------
  ppmld .. load ppm file into supplied gr's
  ** loads the overlap of the file and the gr size
 ------------------------------------------------------------------*/
public static final void ppmld(gr gpic[], String path)
 {
   // The gr size given by gpic[0] limits how much of the file is loaded; all channels are taken to
   // share that size.
   int gxres = gpic[0].xres();
   int gyres = gpic[0].yres();
   short rbuf[] = gpic[0].allocrow();
   short gbuf[] = gpic[0].allocrow();
   short bbuf[] = gpic[0].allocrow();
   // Converts 8-bit file samples to the 0..4095 range: 255 gives 4095.
   float scale = 4095.0f / 255.0f;

   BufferedInputStream f = null;
   boolean ppmldtrace = false;
   try 
   {
     // A 10000-byte buffer cuts down on small reads while pulling rows.
     f = new BufferedInputStream( new FileInputStream(path), 10000);
     String line = zlib_2.InputStreamReadLine(f);
     if (line.equals("P5"))
     {
       line = zlib_2.InputStreamReadLine(f);
       if (line.startsWith("#")) line = zlib_2.InputStreamReadLine(f);
       StringTokenizer st = new StringTokenizer(line);
       int pxres = Integer.parseInt(st.nextToken());
       int pyres = Integer.parseInt(st.nextToken());
       
       // The byte buffer holds a full file row, so each read stays aligned to the file's rows even
       // when the gr is narrower than the file.
       byte buf[] = new byte[pxres];
       int xres = Math.min(gxres,pxres);
       int yres = Math.min(gyres,pyres);
       // skip the maxval line
       line = zlib_2.InputStreamReadLine(f);
       // Only yres rows are read; when the gr is shorter than the file, later rows are left unread
       // before close.
       for(int y = 0; y < yres; y++)
       { 
         int n = 0;
         // read can return fewer bytes than asked, so it loops until the row is full; k<0 means
         // end of file and stops the loop with the rest of buf unchanged.
         while(n<pxres)
         { int k = f.read(buf,n,pxres-n);
           if (k<0) break;
           n+=k;
         }
         for(int x = 0; x<xres; x++)
         {
           // Java bytes are signed, so samples 128..255 arrive as -128..-1 and are shifted back:
           // -1 becomes 255.
           int pval= buf[x];
           if (pval<0) pval = 256+pval;
           gbuf[x] = (short) (scale * pval);
         }
         // The same gray row goes to every supplied channel, so a three-channel set gets equal
         // red, green and blue.
         for(int ic = 0; ic<gpic.length; ic++)
            gpic[ic].wrblk(0,y,xres-1,y, gbuf);
       };
     }
     else if (line.equals("P6"))
     { line = zlib_2.InputStreamReadLine(f);
       if (line.startsWith("#")) line = zlib_2.InputStreamReadLine(f);
       StringTokenizer st = new StringTokenizer(line);
       int pxres = Integer.parseInt(st.nextToken());
       int pyres = Integer.parseInt(st.nextToken());
       // P6 rows are interleaved, three bytes per pixel.
       byte buf[] = new byte[3*pxres];
       int xres = Math.min(gxres,pxres);
       int yres = Math.min(gyres,pyres);
       // skip the maxval line
       line = zlib_2.InputStreamReadLine(f);
       for(int y = 0; y < yres; y++)
       { 
         int n = 0;
         while(n<3*pxres)
         { int k = f.read(buf,n,3*pxres-n);
           if (k<0) break;
           n+=k;
         }
         for(int x = 0; x<xres; x++)
         {
           // Pixel x starts at byte 3*x, in red, green, blue order.
           int ix = 3*x;
           int red   = buf[ix];
           int green = buf[ix+1];
           int blue  = buf[ix+2];
           // --------
           if (red<0) red = 256+red;
           // Same signed-byte correction as for red.
           if (green<0) green = 256+green;
           if (blue<0) blue = 256+blue;
           // convert to 12 .. THIS IS NOT CORRECT, ASSUMES 8BIT VALUES IN
           rbuf[x] = (short) (scale * red);
           gbuf[x] = (short) (scale * green);
           bbuf[x] = (short) (scale * blue);
         }
         // Each colour is written only if the caller supplied that channel, so a short gpic array
         // is tolerated.
         if (gpic.length>0) gpic[0].wrblk(0,y,xres-1,y, rbuf);
         if (gpic.length>1) gpic[1].wrblk(0,y,xres-1,y, gbuf);
         if (gpic.length>2) gpic[2].wrblk(0,y,xres-1,y, bbuf);
         // A fourth channel is filled along the row with gr.DTMAX via setblk, since PPM carries no
         // alpha.
         if (gpic.length>3) gpic[3].setblk(0,y,xres-1,y, (short)gr.DTMAX);
       };
     }
     else
     { zliberror.error("unrecognized ppm file in "+path+": "+line);
     };
     // The stream is closed only on the success path; an IOException is reported instead.
     f.close();
   }
   catch(IOException ex)
   { ex.printStackTrace();
     // Failures are printed rather than thrown, so the caller gets no signal and the gr's keep
     // whatever was written so far.
     System.err.println("ppmld could not open "+path);
     System.err.println(ex.getMessage());
   }
 }
/*----------------------------------------------------------------------------
  writeString .. buffers a string to a file stream
 ------------------------------------------------------------------*/
private static final void writeString(BufferedOutputStream f, String s)
 throws IOException
 { byte buf[] = s.getBytes();
   // Writes s.length() bytes from getBytes; the headers passed here are ASCII, so byte and
   // character counts agree.
   f.write(buf,0,s.length());
 }
 
// scale 12-bit image to 256 levels, rounding
// --- output an RGB rendition of the first three channels
public static final void ppmsv(gr g[], String path) 
 throws IOException
 {
   // Writes binary P6 with maxval 255 from the first three channels.
   System.out.println("ppmsv");
   // A single channel goes to the PGM overload instead.
   if (g.length==1) { ppmsv(g[0],path); return; };
   
   int nchan = g.length;
   // Holds one interleaved output row of 3*xres bytes, with at least 64 bytes.
   byte buf[] = new byte[Math.max(3*g[0].xres(),64)];
   short rbuf[] = g[0].allocrow();
   short gbuf[] = g[0].allocrow();
   short bbuf[] = g[0].allocrow();
   BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(path));
   // Header is magic, a comment line, "xres yres" and the maxval 255, each ending in a newline.
   writeString(f,new String("P6\n"));
   writeString(f,new String("# GRjava ppm\n"));
   String s = ""+g[0].xres()+" "+g[0].yres()+"\n";
   writeString(f,s);
   writeString(f,new String("255\n"));
 
   // subtract 256 if greater than 127 to fit a signed byte
   // scale is 4096 levels to 256 levels
   int xres = g[0].xres();
   for (int y = 0; y < g[0].yres(); y++) 
   { 
     // Rounds to the nearest 8-bit level: 4095 gives 255.5 and so 255; 2048 gives about 128.03 and
     // so 128.
     float scale = 255.0f/4095.0f;
     g[0].rdblk(0,y,xres-1,y, rbuf);
     g[1].rdblk(0,y,xres-1,y, gbuf);
     // With exactly two channels the blue buffer is not reread from any gr.
     if (nchan>2) g[2].rdblk(0,y,xres-1,y, bbuf);
     int off = 0;
     for (int x = 0; x < xres; x++)
     {
       // After rounding, 128 becomes -128, which stores as byte 0x80 and reads back as 128.
       int ir = (int)(0.5f + scale*rbuf[x]);
       if (ir>127) ir -= 256;
       int ig = (int)(0.5f + scale*gbuf[x]);
       if (ig>127) ig -= 256;
       int ib = (int)(0.5f + scale*bbuf[x]);
       if (ib>127) ib -= 256;
       buf[off++] = (byte) ir;
       buf[off++] = (byte) ig;
       buf[off++] = (byte) ib;
     };
     // Writes exactly 3*xres bytes per row, matching the P6 row length regardless of the buffer's
     // larger minimum size.
     f.write(buf,0,3*xres);
   };
   f.close();
 }  

/**
 * Writes a single gr as binary P5 gray with maxval 255.
 */
public static final void ppmsv(gr g, String path) 
 throws IOException
 { 
   // bare bones PGM saver
   byte buf[] = new byte[Math.max(g.xres(),64)];
   // One row buffer, refilled from the gr for each y.
   short gbuf[] = g.allocrow();
   BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(path));
   // Same header layout as the P6 writer, with magic P5.
   writeString(f,new String("P5\n"));
   writeString(f,new String("# GRjava pgm\n"));
   String s = ""+g.xres()+" "+g.yres()+"\n";
   writeString(f,s);
   writeString(f,new String("255\n"));
 
   for (int y = 0; y < g.yres(); y++) 
   { 
     int xres = g.xres();
     float scale = 255.0f/4095.0f;
     g.rdblk(0,y,g.xres()-1,y, gbuf);
     for (int x = 0; x < xres; x++)
     {
       // Same rounded 0..4095 to 0..255 mapping as the colour saver, folded into the signed byte
       // range.
       int v = (int)(0.5f + scale*gbuf[x]);
       if (v>127) v-=256;
       buf[x] = (byte) v;
     }     
    // Exactly xres bytes per row, one per pixel.
    f.write(buf,0,xres);
  };
  f.close();
} 
/*----------------------------------------------------------------------------
   sgild
  ------------------------------------------------------------------*/
public static final gr[] sgild(String path)
 throws IOException
{
  // ImageFileSGI opened for reading; the header gives width, height, channel count and sample
  // size.
  ImageFileSGI fin = new ImageFileSGI(ImageFileSGI.constants.Read,path);
  System.out.println(""+fin);
  int xres = fin.getXres();
  int yres = fin.getYres();
  // The channel count comes from the file, so gray, RGB and RGBA files all return that many gr's.
  int ncomp = fin.getZres();
  gr g[] = new gr[ncomp];
  short gbuf[] = new short[xres];
  // One byte per sample for byte files, two for wider ones.
  byte buf[] = new byte[fin.isByte() ? xres : 2*xres];
  
  // Maps file samples to 0..4095: 8-bit 255 gives 4095; 16-bit 65535 gives 4095 and 32768 gives
  // 2048 after rounding.
  float scale = 1.0f;
  if (fin.isByte()) 
    scale = 4095f/255f;
  else 
    scale = 4095f/65535f;
  
  for(int ic = 0; ic<ncomp; ic++)
    g[ic] = new grShort(path+"."+ic,xres,yres);
    
  // Rows are the outer loop and channels the inner one, so every channel is done for a row before
  // the next row.
  for(int y = 0; y < yres; y++)
     for(int ic = 0; ic<ncomp; ic++)
     {
       // sgi are upside down
       int ys = yres-1-y;
       // gr row y comes from file scanline yres-1-y: with yres 480, row 0 reads scanline 479.
       if (!fin.getScanline(ic,ys,buf)) 
       { System.err.println("read of scanline failed: "+y);
         // A failed scanline stops the whole process instead of returning a partial result.
         System.exit(1);
       }
       for(int x = 0; x<xres; x++)
       { 
         // Signed byte correction for 8-bit samples.
         int gpix     = buf[x];
         if (gpix<0) gpix = 256+gpix;
         // 16-bit samples are big-endian pairs and replace the byte value: bytes 0x12, 0x34 give
         // 0x1234 = 4660.
         if (!fin.isByte()) gpix = ((buf[2*x]&0xff)<<8) | (buf[2*x+1]&0xff);
         // Adds 0.5 before the cast so the conversion rounds to nearest.
         gbuf[x]  = (short) (0.5f+scale*gpix);
       }
       // Each channel row is written as soon as its scanline is converted.
       g[ic].wrblk(0,y,xres-1,y, gbuf);
  };
  // Closes the SGI file after all scanlines are read.
  fin.close();
  return g;
};
/*----------------------------------------------------------------------------
   sgisv
   quick sgi "bare" saver
  ------------------------------------------------------------------*/
public static final void sgisv(gr g[], String path)
 throws IOException
{
 boolean rle = false;
 boolean sixteenbit = false;
 // Defaults to an 8-bit file with rle false.
 sgisv(g,path,false,false);
};
public static final void sgisv(gr g[], String path, boolean rle, boolean sixteenbit)
 throws IOException
{
  int xres = g[0].xres();
  int yres = g[0].yres();
  int ncomp = g.length;
  int compressMode = (rle) ? 102 : 103;
  // The sample-size code is chosen from sixteenbit and passed to the ImageFileSGI constructor.
  int nbytes = (sixteenbit) ? 105 : 104;
  
  ImageFileSGI fout = new ImageFileSGI(ImageFileSGI.constants.Write,path,
     xres,yres,
     ncomp,
     103,
     nbytes);

  System.out.println("writing "+fout);
  
  // The row buffer comes from g[0]; every channel is read at g[0]'s width.
  short gbuf[] = g[0].allocrow();
  // Two bytes per sample when writing 16-bit, one otherwise.
  byte buf[] = new byte[sixteenbit ? 2*xres : xres];

  float scale = 1.0f;
  // 8-bit output uses 255/4095, so 4095 gives 255.5, cast to 255 and stored as byte 0xff; the
  // 16-bit path uses its own fixed factor.
  if (sixteenbit) scale = 16.003662f;
                     else scale = 255.0f/4095.0f;

  for(int y = 0; y < yres; y++)
     for(int c = 0; c<ncomp; c++)
     {
       // sgi are upside down
       int ys = yres-1-y;
       // gr row y is written to file scanline yres-1-y, the same flip the loader undoes.
       g[c].rdblk(0,y,xres-1,y, gbuf);
       for(int x = 0; x<xres; x++)
         if (sixteenbit) { int v = (int) (0.5f+scale*gbuf[x]); buf[2*x] = (byte) (v>>8); buf[2*x+1] = (byte) v; }
         else buf[x] = (byte) (0.5f+scale*gbuf[x]);
       // Scanlines are put in row-then-channel order, the same order sgild reads them.
       fout.putScanline(c,ys,buf);
  };
  // Closing finishes the SGI file.
  fout.close();
};
/*----------------------------------------------------------------------------
   cineonld
  ------------------------------------------------------------------*/
public static final gr[] cineonld(String path)
 throws IOException
{
  // Loads a Cineon file into three channels, rescaling 10-bit samples to the 0..4095 range.
  System.out.println("loading Cineon "+path);
  Cineon cin = new Cineon(path,true);
  int xres = cin.getWidth();
  int yres = cin.getHeight();
  System.out.println(""+path+" "+xres+" "+yres);
  gr g[] = new gr[3];
  File f = new File(path);
  // Only the file name, without directories, is used in the channel names, for example shot.cin.r.
  String name = f.getName();
  g[0] = new grShort(name+".r",xres,yres);
  g[1] = new grShort(name+".g",xres,yres);
  g[2] = new grShort(name+".b",xres,yres);
  short rbuf[] = new short[xres];
  short gbuf[] = new short[xres];
  short bbuf[] = new short[xres];
  // 10 bit Cineon to 12 bit
  float scale = 4095.0f/1023.0f;
  // The file's Y offset is added to each row index passed to readRow, so gr row 0 reads file row
  // getOffsetY().
  int yoff = cin.getOffsetY();
  for(int y = 0; y < yres; y++)
  { cin.readRow(y+yoff,rbuf,gbuf,bbuf,0);
    // The compound multiply casts back to short after the float product: 1023 times 4095/1023
    // gives 4095.
    for(int x = 0; x<xres; x++)
    { rbuf[x] *= scale; gbuf[x] *= scale; bbuf[x] *= scale; }
    // Each converted row goes straight into its channel.
    g[0].wrblk(0,y,xres-1,y, rbuf);
    g[1].wrblk(0,y,xres-1,y, gbuf);
    g[2].wrblk(0,y,xres-1,y, bbuf);
  };
  return g;
}
/*----------------------------------------------------------------------------
   cineonsv
  ------------------------------------------------------------------*/
public static final void cineonsv(gr garr[], String name)
 throws IOException
{
  // Only the first three channels are saved, as red, green and blue.
  gr r = garr[0];
  gr g = garr[1];
  gr b = garr[2];
  int xres = r.xres();
  int yres = r.yres();
  Cineon c = new Cineon(name,false);
  // An RGB Cineon header sized to the gr's is attached before any rows are written.
  RGBCineonHeader h = new RGBCineonHeader(xres,yres);
  c.setHeader(h);
  // One interleaved row of 3*xres samples in red, green, blue order.
  short buf[] = new short[3*xres];
  short rbuf[] = r.allocrow();
  short gbuf[] = r.allocrow();
  short bbuf[] = r.allocrow();
  // Maps 0..4095 to 10 bits with truncation: 4095 gives 1023, 2048 gives 511.75 and so 511.
  float scale = 1023.0f/4095.0f;
  
  for(int y = 0; y < yres; y++)
  { 
    r.rdblk(0,y,xres-1,y, rbuf);
    g.rdblk(0,y,xres-1,y, gbuf);
    b.rdblk(0,y,xres-1,y, bbuf);
    int off = 0;
    for (int x = 0; x < xres; x++) 
    { 
      buf[off++] = (short) (scale * rbuf[x]);
      buf[off++] = (short) (scale * gbuf[x]);
      buf[off++] = (short) (scale * bbuf[x]);
    }
    // Writes interleaved row y from offset 0 of buf.
    c.writeRow(y,buf,0);
  };
  // Closes the Cineon file after the last row.
  c.close();
}
/*----------------------------------------------------------------------------
  load .. convenience stub for loadByExt
 ------------------------------------------------------------------*/
public static final gr[] load(String path)
throws IOException
{ return loadByExt(path); }
/*----------------------------------------------------------------------------
  loadByExt .. load from a file, dispatch on extension
 ------------------------------------------------------------------*/
public static final gr[] loadByExt(String path)
throws IOException
{ System.out.println("loadByExt "+path);
  // The extension includes its dot, as the comparisons show, and matching is case-sensitive: .JPG
  // and .BMP are listed but .PNG is not.
  String ext = zlib_2.getExtension(path);
  if (ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".JPG") ||
      ext.equals(".gif") || ext.equals(".png"))
    return imgld(path);
  else if (ext.equals(".ppm") || ext.equals(".pnm"))
    return ppmld(path);
  else if (ext.equals(".cin"))
    return cineonld(path);
  else if (ext.equals(".sgi") || ext.equals(".rgb"))
    return sgild(path);
  else if (ext.equals(".bmp") || ext.equals(".BMP"))
    return grBMP.load(path);
  else
    zliberror.error("grUtil.loadByExt bad extension "+ext+", want one of .jpg .cin .ppm");
  // Returns null only when the extension is unknown and zliberror.error returns.
  return null;
}
/*----------------------------------------------------------------------------
  saveByExt .. save gr's to a file, dispatch on extension
 ------------------------------------------------------------------*/
public static final void saveByExt(gr g[], String path)
throws IOException
{ String ext = zlib_2.getExtension(path);
  // A path without an extension is reported before any comparison on ext.
  if (ext==null)
    zliberror.error("grUtil.saveByExt needs extension, want one of .jpg .cin .ppm");
  // JPEG saving passes 95 as the quality argument.
  if (ext.equals(".jpg") || ext.equals(".jpeg"))
    jpgsv(g,95,path);
  else if (ext.equals(".ppm") || ext.equals(".pnm"))
    ppmsv(g,path);
  else if (ext.equals(".cin"))
    cineonsv(g,path);
  else if (ext.equals(".sgi") || ext.equals(".rgb"))
    sgisv(g,path);
  else
    zliberror.error("grUtil.saveByExt bad extension "+ext+", want one of .jpg .cin .ppm");
}
/*----------------------------------------------------------------------------
  saveByExt .. save a single gr to a file, dispatch on extension
 ------------------------------------------------------------------*/
public static final void saveByExt(gr g, String path)
throws IOException
{
  // Wraps the single gr in a one-element array so the array dispatcher applies; one channel
  // becomes PGM or gray JPEG.
  gr gg[] = new gr[1];
  gg[0] = g;
  saveByExt(gg,path);
}
/*----------------------------------------------------------------------------
  copy .. wrapper for copying gr's to gr's
 ------------------------------------------------------------------*/
public static final void copy(gr src[], gr dst[])
{ int ncomp = src.length;
  // Channel counts must agree; per-channel sizes are checked by the single-gr copy.
  zliberror.assert_(dst.length == ncomp);
  for(int ic = 0; ic<ncomp; ic++)
    copy(src[ic],dst[ic]);
}
/*----------------------------------------------------------------------------
  copy .. create and fill gr's from old
 ------------------------------------------------------------------*/
public static final gr[] copy(String name, gr src[])
{ int ncomp = src.length;
  // Every new channel takes src[0]'s size and is named name.0, name.1 and so on.
  gr dst[] = new gr[ncomp];
  for(int ic = 0; ic<ncomp; ic++)
    dst[ic] = new grShort(name+"."+ic,src[0].xres(),src[0].yres());
  zliberror.assert_(dst.length == ncomp);
  for(int ic = 0; ic<ncomp; ic++)
    copy(src[ic],dst[ic]);
  return dst;
}
/*----------------------------------------------------------------------------
  copy .. create gr's with specified names as copies of the src gr's
 ------------------------------------------------------------------*/
public static final gr [] copyof(String name, gr src[])
{ gr dstv[] = new gr[src.length];
  // Unlike copy(String, gr[]), names get no dot: name "tmp" gives tmp0, tmp1.
  for(int ic = 0; ic<src.length; ic++)
  { gr dst = new grShort(name+ic,src[0].xres(),src[0].yres());
    copy(src[ic],dst);
    dstv[ic] = dst;
  }
  return dstv;
}
/*----------------------------------------------------------------------------
  copy .. create a gr as copy of the src gr
 ------------------------------------------------------------------*/
public static final gr copyof(String name, gr src)
{ gr dst = new grShort(name,src.xres(),src.yres());
  // Creates a same-size grShort and copies all rows into it.
  copy(src,dst);
  return dst;
}
/*----------------------------------------------------------------------------
  copy .. copy from src to dst
 ------------------------------------------------------------------*/
public static final void copy(gr src, gr dst)
{ 
  // Source and destination must match in size, since one row buffer and one span serve both.
  assertCongruent(src,dst);
  int xres = src.xres();
  int yres = src.yres();
  // One row buffer, reused for every row read from src and written to dst.
  short buf[] = src.allocrow();
  for(int y = 0; y<yres; y++)
  { src.rdblk(0,y,xres-1,y, buf);
    // Rows are copied one at a time through the shared buffer.
    dst.wrblk(0,y,xres-1,y, buf);
  }
}
/*----------------------------------------------------------------------------
  makecongruent .. create new gr's of the same size as old
 ------------------------------------------------------------------*/
public static final gr[] makecongruent(String name, gr g[])
{ int ncomp = g.length;
  // Allocates new channels with g[0]'s size and names name.0, name.1, without copying any pixel
  // data.
  int xres = g[0].xres();
  int yres = g[0].yres();
  gr copy[] = new gr[ncomp];
  for(int ic = 0; ic<ncomp; ic++)
    copy[ic] = new grShort(name+"."+ic,xres,yres);
  return copy;
}
/*----------------------------------------------------------------------------
  makecongruent .. create a new gr of the same size as old
 ------------------------------------------------------------------*/
public static final gr makecongruent(String name, gr g)
{ int xres = g.xres();
  int yres = g.yres();
  // Only the size is taken from g; the contents are not copied.
  gr copy = new grShort(name,xres,yres);
  return copy;
}
/*----------------------------------------------------------------------------
  upres .. blow one guy up into the next guy
 ------------------------------------------------------------------*/
public static final void upres(gr coarse, gr fine, float scale)
{ int yres  = coarse.yres();
  int xres  = coarse.xres();
  int hyres = fine.yres();
  int hxres = fine.xres();
  // With scale 2 fine pixel 5 samples coarse position 2.5; the result is truncated, not rounded,
  // when stored.
  float oscale = 1.0f/scale;
  short buf[] = fine.allocrow();
  for(int iy = 0; iy<hyres; iy++)
  { 
    float yf = oscale*iy;
    for(int ix = 0; ix<hxres; ix++)
    { float xf = oscale*ix;
      buf[ix] = (short) bilerp(coarse,xf,yf);
    };
    // Each fine row is written once it is fully computed.
    fine.wrblk(0,iy,hxres-1,iy, buf);
  };
};
/*----------------------------------------------------------------------------
  projectOpen .. project one (low res) image to another of double size
 ------------------------------------------------------------------*/
private static final void projectOpen(gr v1, gr v2)
{ int yres = v1.yres();
  int xres = v1.xres();
  int nyres = v2.yres();
  int nxres = v2.xres();
  // Requires the target to be exactly twice the source size in both directions.
  zliberror.assert_(yres*2==nyres);
  zliberror.assert_(xres*2==nxres);	  
  short v2buf[] = v2.allocrow();
  for(int y = 0; y<nyres; y++)
  { 
    float yf = 0.5f*y;
    for(int x = 0; x<nxres; x++)
    { float xf = 0.5f*x;
      // Samples at half coordinates and rounds: v2 pixel 3 takes v1 position 1.5, midway between
      // v1 pixels 1 and 2.
      v2buf[x] = (short) (0.5f+bilerp(v1,xf,yf));
    };
    // Writes each doubled row as soon as it is complete.
    v2.wrblk(0,y,nxres-1,y, v2buf);
  };
};
/*----------------------------------------------------------------------------
  assertCongruent .. see if two sets are all the same size.
  **
 ------------------------------------------------------------------*/
public static final void assertCongruent(gr g1[], gr g2[], String msg)
{
  int ncomp = g1.length;
  // Channel counts must match before per-channel sizes are compared.
  zliberror.assert_(g2.length == ncomp);
  for(int ic = 0; ic<ncomp; ic++)
    assertCongruent(g1[ic],g2[ic],msg);
}
/*----------------------------------------------------------------------------
  assertCongruent .. see if two sets are all the same size.
  **
 ------------------------------------------------------------------*/
public static final void assertCongruent(gr g1[], gr g2[])
{
  // Same check as the message variant, without a message.
  int ncomp = g1.length;
  zliberror.assert_(g2.length == ncomp);
  for(int ic = 0; ic<ncomp; ic++)
    assertCongruent(g1[ic],g2[ic]);
}
/*----------------------------------------------------------------------------
  assertCongruent .. see if two are the same size.
  **
 ------------------------------------------------------------------*/
public static final void assertCongruent(gr g1, gr g2, String msg)
 { zliberror.assert_( (g1.xres()==g2.xres() && g1.yres()==g2.yres()),msg);
 }
/*----------------------------------------------------------------------------
  assertCongruent .. see if two are the same size.
  **
 ------------------------------------------------------------------*/
public static final void assertCongruent(gr g1, gr g2)
 { zliberror.assert_( (g1.xres()==g2.xres() && g1.yres()==g2.yres()));
 }
/*----------------------------------------------------------------------------
  assertCongruent .. see if 3 are the same size.
  **
 ------------------------------------------------------------------*/
public static final void assertCongruent(gr g1, gr g2, gr g3)
 { assertCongruent(g1,g2);
   // Checking g1 against g2 and then g2 against g3 makes all three the same size.
   assertCongruent(g2,g3);
 }
/*----------------------------------------------------------------------------
  add..
  ** 
 ------------------------------------------------------------------*/
public static final void add(gr g1, gr g2, gr result)
 { assertCongruent(g1,g2,result);
   // All three must be congruent, so g1's size drives the loops for every image.
   int xres = g1.xres();
   int yres = g1.yres();
   short buf1[] = g1.allocrow();
   // Both buffers come from g1.allocrow; congruence makes them fit g2.
   short buf2[] = g1.allocrow();
   for(int y = 0; y<yres; y++)
   { g1.rdblk(0,y,xres-1,y, buf1);	  
     g2.rdblk(0,y,xres-1,y, buf2);	  
     // Sums are not clamped: 3000 plus 2000 stores 5000, and results past the short range wrap.
     for(int x = 0; x<xres; x++)
       buf1[x] += buf2[x];	  
     // Each row is read in full before being written, so result may be the same gr as g1 or g2.
     result.wrblk(0,y,xres-1,y, buf1);
   };
 }
/*----------------------------------------------------------------------------
  subtract..
  ** 
 ------------------------------------------------------------------*/
public static final void sub(gr g1, gr g2, gr result)
 { assertCongruent(g1,g2,result);
   int xres = g1.xres();
   int yres = g1.yres();
   short buf1[] = g1.allocrow();
   short buf2[] = g1.allocrow();
   for(int y = 0; y<yres; y++)
   { g1.rdblk(0,y,xres-1,y, buf1);	  
     g2.rdblk(0,y,xres-1,y, buf2);	  
     // Differences can go negative: 100 minus 300 stores -200.
     for(int x = 0; x<xres; x++)
       buf1[x] -= buf2[x];	  
     // As in add, result may alias either input.
     result.wrblk(0,y,xres-1,y, buf1);
   };
 }
/*----------------------------------------------------------------------------
  alphamul..
  ** scale g by mask and store in result
 ------------------------------------------------------------------*/
public static final void alphamul(gr g, gr mask, gr result)
 { assertCongruent(g,mask,result);
   int xres = g.xres();
   int yres = g.yres();
   short gbuf[] = g.allocrow();
   short mbuf[] = g.allocrow();
   for(int y = 0; y<yres; y++)
   { g.rdblk(0,y,xres-1,y, gbuf);	  
     mask.rdblk(0,y,xres-1,y, mbuf);	  
     for(int x = 0; x<xres; x++)
     { 
       // The mask is normalized by 4095, so mask 4095 keeps the value, 2048 roughly halves it, and
       // 0 clears it.
       float m = (float)(mbuf[x])/4095.0f;
       // Truncates toward zero: g 1000 with mask 2048 gives 500.
       gbuf[x] = (short) (m * gbuf[x]);	  
     };
     result.wrblk(0,y,xres-1,y, gbuf);
   };
 }
/*----------------------------------------------------------------------------
  bilerp .. sample an image at float positions x,y
 ------------------------------------------------------------------*/
public static final float bilerp(gr g,float x, float y)
{ // convert to coordinates and fractions in x and y
  // Splits each coordinate into integer cell and fraction: x = 2.75 gives ix 2, fx 0.75.
  int   ix = (int)x;
  int   iy = (int)y;
  float fx = x-(float)ix;
  float fy = y-(float)iy;
  int xres = g.xres();
  int yres = g.yres();
  // constrain address
  if (ix>=xres) ix = xres-1;
  // Positions past the right or bottom edge snap to the last column or row; the fraction is kept,
  // but dx or dy below becomes 0 there, so it blends a value with itself.
  if (iy>=yres) iy = yres-1;
  // Negative positions snap to the first pixel with zero fraction; otherwise x = -0.5 would
  // truncate to 0 and give a negative fx that extrapolates.
  if (x<0) { ix = 0; fx = 0; }
  if (y<0) { iy = 0; fy = 0; }
  // bump up ix or iy offset 1 or 0 respectively
  int dx = 0,dy=0;
  // The right and lower neighbours are used only when they exist, so reads never go past the last
  // column or row.
  if (ix<(xres-1)) dx = 1;
  if (iy<(yres-1)) dy = 1;
  // fetch surrounding pixel values
  float i00 = g.rd(ix,iy);
  // The four corners are rd at (ix,iy), (ix+dx,iy), (ix,iy+dy) and (ix+dx,iy+dy).
  float i10 = g.rd(ix+dx,iy);
  float i01 = g.rd(ix,iy+dy);
  float i11 = g.rd(ix+dx,iy+dy);
  // interpolate
  float top = i00 + fx*(i10-i00);
  // Blends horizontally, then vertically: corners 100, 200, 300, 400 with fx 0.25 and fy 0.5 give
  // top 125, bottom 325, result 225.
  float bot = i01 + fx*(i11-i01);
  return top + fy*(bot-top);
}
/*----------------------------------------------------------------------------
  normcorrelate .. normalized correlation of two windows
 ------------------------------------------------------------------*/
public static final float normcorrelate(gr lg, int lcx, int lcy, 
					gr rg, int rcx, int rcy,
					int win2, float varthresh,
					boolean trace)
{ 
  boolean traceme=false;
  int yres = lg.yres();
  // Both images are bounded by lg's size, so lg and rg are expected to be the same size.
  int xres = lg.xres();
  // Returns 0 when either window, of half-width win2, lies entirely left, above, right or below
  // the image.
  if ((lcx+win2)<0) { return 0.0f; };
  if ((rcx+win2)<0) { return 0.0f; };
  if ((lcy+win2)<0) { return 0.0f; };
  if ((rcy+win2)<0) { return 0.0f; };
  if ((lcx-win2)>xres) { return 0.0f; };
  if ((rcx-win2)>xres) { return 0.0f; };
  if ((lcy-win2)>yres) { return 0.0f; };
  if ((rcy-win2)>yres) { return 0.0f; };
  
  // compute means
  float lsum = 0.0f; float rsum = 0.0f;
  // count includes only offsets where both the left and right pixel lie inside the image, so the
  // two means use the same set of pairs.
  int count = 0;
  // Values are normalized to 0..1 before summing, so varthresh is in those units.
  float pscale = 1.0f/4095.0f;
  // w = 1 -> 3x3, 2 -> 5x5, 3 -> 7x7
  for(int dy = -win2; dy<=win2; dy++)
  { int ly = lcy+dy;
    int ry = rcy+dy; 
    // A whole offset row is skipped when either window's row is outside, keeping the pairs
    // aligned.
    if (ly<0||ry<0||ly>=yres||ry>=yres) continue; 	   
    for(int dx = -win2; dx<=win2; dx++)
    { int lx=lcx+dx;
      int rx=rcx+dx;
      if (lx<0||rx<0||lx>=xres||rx>=xres) continue;
      float lp = lg.rd(lx,ly);
      float rp = rg.rd(rx,ry);
      lp *= pscale;
      rp *= pscale;
      lsum += lp;
      rsum += rp;
      count++;
    }
  }       
  float lmean = lsum/count;
  float rmean = rsum/count;
  
  // compute correlation
  lsum = 0.0f; rsum = 0.0f;
  float sum = 0.0f;
  for(int dy = -win2; dy<=win2; dy++)
  { int ly=lcy+dy;
    int ry=rcy+dy;
    if (ly<0||ry<0||ly>=yres||ry>=yres) continue;      
    for(int dx = -win2; dx<=win2; dx++)
    { int lx=lcx+dx;
      int rx=rcx+dx;
      if (lx<0||rx<0||lx>=xres||rx>=xres) continue;
      float lp = lg.rd(lx,ly);
      float rp = rg.rd(rx,ry);
      // Each pixel becomes its deviation from its window mean, making the score independent of
      // brightness offset.
      lp = lp*pscale - lmean;
      rp = rp*pscale - rmean;
      sum += lp*rp;
      lsum += lp*lp;
      rsum += rp*rp;
    }
  };       
  // compute final result
  float den = (float) (Math.sqrt(lsum) * Math.sqrt(rsum));
  if (den == 0) 
  { return 0.0f; }
  // Flat or low-contrast windows, whose den is below varthresh, score 0 instead of an unstable
  // ratio.
  if (den < varthresh) 
  { return 0.0f; }

  // Returns the normalized correlation for the overlapping window pairs.
  return (sum/den);
 
}
/*----------------------------------------------------------------------------
  linedraw ..
  ** flag c == -1 means the pixels along the line are inverted
 ------------------------------------------------------------------*/
public static final void linedraw(gr g, int x1, int y1, int x2, int y2, int c)
{ linedraw(g,x1,y1,x2,y2,c,false,true);
}
/*----------------------------------------------------------------------------
  linedraw ..
  ** flag c == -1 means the pixels along the line are inverted
  ** add adds c to the pixels, clamped to 0..4095
 ------------------------------------------------------------------*/
public static final void linedraw(gr g, int x1, int y1, int x2, int y2, int c, 
 boolean add, boolean end)
{ int xdel = x2-x1;
  int ydel = y2-y1;
  // A zero-length line draws nothing.
  if (xdel==0&&ydel==0) return;
  // Step of +1 or -1 per axis; an axis with no change gets -1, which is never applied because its
  // accumulator never reaches 1.
  int dx = (xdel>0)?1:-1;
  int dy = (ydel>0)?1:-1;
  int x = x1;
  int y = y1;
  // Starting the accumulator at 0.5 rounds the minor coordinate to the nearest pixel rather than
  // truncating.
  float rem = 0.5f;
  // The axis with the larger change is stepped once per pixel; the other advances when the
  // accumulated slope reaches 1.
  if (Math.abs(xdel)>Math.abs(ydel))
  { int steps = Math.abs(xdel);
    // Slope is at most 1, so the minor coordinate moves by at most one pixel per step.
    float slope = (float)Math.abs(ydel) / (float)Math.abs(xdel);
    // Draws |xdel| pixels starting at (x1,y1) and stops before the far end: (0,0) to (4,2) marks
    // (0,0), (1,1), (2,1), (3,2).
    for(int i = 0; i<steps; i++)
    { if (g.isvisible(x,y))
      {
	// Value -1 selects inversion: the bitwise complement of rd at that pixel is written back with
	// wr.
	if (c==-1) 
	 g.wr(x,y,~g.rd(x,y));	
	else if (add)
	{ int z = (int)g.rd(x,y);
	  z += c;
	  // Additive drawing clamps the sum between 0 and gr.DTMAX.
	  if (z>gr.DTMAX) z = gr.DTMAX;
          if (z<0) z = 0;
	  g.wr(x,y,z);
	}
	else
	  g.wr(x,y,c);
      }
      // Pixels outside isvisible are skipped, yet the walk still advances so the rest of the line
      // lands in the right place.
      x += dx;
      rem += slope;
      // When the accumulated slope crosses 1 the minor coordinate moves one pixel and the carry is
      // kept.
      if (rem>=1.0f) { y += dy; rem -= 1.0f; };
    };
  }
  else
  { int steps = Math.abs(ydel);
    // Steep case: y is the major axis and x follows the accumulated slope, mirroring the branch
    // above.
    float slope = (float)Math.abs(xdel) / (float)Math.abs(ydel);
    for(int i = 0; i<steps; i++)
    { if (g.isvisible(x,y))
      {
	if (c==-1) 
	 g.wr(x,y,~g.rd(x,y));	
	else if (add)
	{ int z = (int)g.rd(x,y);
	  z += c;
	  if (z>gr.DTMAX) z = gr.DTMAX;
          if (z<0) z = 0;
	  g.wr(x,y,z);
	}
	else
	  g.wr(x,y,c);  
      }
      // One step along y per pixel, for |ydel| pixels in all.
      y += dy;
      rem += slope;
      // x moves when the accumulator passes 1, the same rounding as the shallow case.
      if (rem>=1.0f) { x += dx; rem -= 1.0f; };
    }; 
  };}

/*----------------------------------------------------------------------------
  scalein .. scale in an array of gr's .. determines min,max across all arrays
 ------------------------------------------------------------------*/
public static final void scalein(gr g[])
{ int max =  Integer.MIN_VALUE;
  // min and max are taken over all channels together so relative levels between channels survive
  // the rescale.
  int min =  Integer.MAX_VALUE;
  for(int ic = 0; ic<g.length; ic++)
  {
    int min1 = min(g[ic]);
    if (min1<min) min = min1;
    int max1 = max(g[ic]);
    if (max1>max) max = max1;
  }
  // Prints the range before rescaling.
  System.out.println("scalein "+min+".."+max);  
  float scale = 1.0f;
  // Maps min..max to 0..4095: range 100..2100 gives scale 2.0475, and 1100 becomes 2048 after
  // rounding; if all values are equal the scale stays 1 and the values just shift to 0.
  if (max>min)
    scale = 4095.0f/(max-min);
  
  for(int ic = 0; ic<g.length; ic++)
    grUtil.scaleoffset(g[ic],scale,min);
}
/*----------------------------------------------------------------------------
  scalein .. scale in a gr .. determines min,max of arrays
 ------------------------------------------------------------------*/
public static final void scalein(gr g)
{ 
  // determine min and max
  short minmax[] = new short[2];
  // stats fills minmax[0] with the minimum and minmax[1] with the maximum, and prints them under
  // the message.
  grUtil.stats("org minmax",g, minmax);
  
  float scale = 1.0f;
  // Same stretch as the array version, applied to one gr with its own range.
  if (minmax[1]>minmax[0])
    scale = 4095.0f/(minmax[1]-minmax[0]);
  int min = minmax[0];
  System.out.println("scale = "+scale);
  // scale the image
  grUtil.scaleoffset(g,scale,min); 
}
/*----------------------------------------------------------------------------
  scaleoffset .. scale and offset 
 ------------------------------------------------------------------*/
public static final void scaleoffset(gr g[],float scale, int min)
{
  for(int ic = 0; ic<g.length; ic++)
    scaleoffset(g[ic],scale,min);
}
/*----------------------------------------------------------------------------
  scaleoffset .. scale and offset 
 ------------------------------------------------------------------*/
public static final void scaleoffset(gr g, float scale, int min)
{
  int xres = g.xres();
  short buf[] = g.allocrow();
  for(int y = 0; y <g.yres(); y++)
  { g.rdblk(0,y,xres-1,y, buf);
    for(int x = 0; x<xres; x++)
      buf[x] = (short) (0.5f+scale*(buf[x]-min));
    g.wrblk(0,y,xres-1,y, buf);
  }
}
/*----------------------------------------------------------------------------
  scale .. scale up/down
 ------------------------------------------------------------------*/
public static final void scale(gr g[],float scale)
{
  // All channels are assumed to have g[0]'s size; one row buffer serves every channel.
  int yres = g[0].yres();
  int xres = g[0].xres();
  int nc = g.length;
  short gbuf[] = new short[xres];
  for(int y = 0; y<yres; y++)
    for(int ic = 0; ic<nc; ic++)
    { g[ic].rdblk(0,y,xres-1,y, gbuf);
      for(int x = 0; x<xres; x++)
      { short s = gbuf[x];
        // Multiplies and truncates without rounding or clamping: 1000 times 1.5 gives 1500.
        s = (short) (s*scale);
        gbuf[x] = s;
      }
      g[ic].wrblk(0,y,xres-1,y, gbuf);
    }
}
/*----------------------------------------------------------------------------
  add ..
 ------------------------------------------------------------------*/
public static final void add(gr g, int off)
{int xres = g.xres();
  short buf[] = g.allocrow();
  for(int y = 0; y <g.yres(); y++)
  { g.rdblk(0,y,xres-1,y, buf);
    for(int x = 0; x<xres; x++)
      buf[x] += off;
    g.wrblk(0,y,xres-1,y, buf);
  }
}
/*----------------------------------------------------------------------------
  min ..
 ------------------------------------------------------------------*/
public static final int min(gr g)
{ int min = Integer.MAX_VALUE;
  // On an empty gr no comparison runs and Integer.MAX_VALUE is returned.
  short buf[] = g.allocrow();
  int xres = g.xres();
  for(int y = 0; y <g.yres(); y++)
  { g.rdblk(0,y,g.xres()-1,y, buf);
    for(int x = 0; x<g.xres(); x++)
      if (buf[x]<min) min = buf[x];
  }
  return min;
}
/*----------------------------------------------------------------------------
  max ..
 ------------------------------------------------------------------*/
public static final int max(gr g)
{ int max = Integer.MIN_VALUE;
  // On an empty gr Integer.MIN_VALUE is returned.
  short buf[] = g.allocrow();
  int xres = g.xres();
  for(int y = 0; y <g.yres(); y++)
  { g.rdblk(0,y,g.xres()-1,y, buf);
    for(int x = 0; x<xres; x++)
      if (buf[x]>max) max = buf[x];
  }
  return max;
}
/*----------------------------------------------------------------------------
  stats .. messages min,max to stdout .. optionally fills min,max into array
 ------------------------------------------------------------------*/
public static final void stats(String msg, gr g, short minmax[])
{ int min = Integer.MAX_VALUE;
  // Minimum and maximum are gathered in a single pass over all rows.
  int max = Integer.MIN_VALUE;
  int xres = g.xres();
  short buf[] = g.allocrow();

  for(int y = 0; y<g.yres(); y++)
  { g.rdblk(0,y,g.xres()-1,y, buf);
    for(int x = 0; x<xres; x++)
    { if (buf[x]>max) max = buf[x];
      if (buf[x]<min) min = buf[x];
    }
  }
  // Passing null for minmax skips the fill; the values are narrowed to short, which holds any
  // stored pixel value.
  if (minmax!=null)
  { minmax[0] = (short)min;
    minmax[1] = (short)max;
  }
  // Passing null for msg suppresses the printed line.
  if (msg!=null)
    System.out.println("                "+msg+" "+min+" ... "+max);
}
/*----------------------------------------------------------------------------
  compare..
  ** could return some summary values. for now let's print em
  ** prints each differing pixel if diff is null
 ------------------------------------------------------------------*/
public static final void compare(String msg, gr f1, gr f2, int diff[])
{ int yres = f1.yres();
  // Only f1's size is used, so f2 must be at least that large.
  int xres = f1.xres();
  int d;
  int mindiff = Integer.MAX_VALUE;
  int maxdiff = Integer.MIN_VALUE;
  short f1buf[] = f1.allocrow();
  short f2buf[] = f2.allocrow();
  for(int iy = 0; iy<yres; iy++)
  {
    f1.rdblk(0,iy,xres-1,iy, f1buf);
    f2.rdblk(0,iy,xres-1,iy, f2buf);
    for(int ix = 0; ix<xres; ix++)
    { d = f2buf[ix] - f1buf[ix];
      if (d<mindiff) mindiff = d;
      if (d>maxdiff) maxdiff = d;
      // With no diff array each nonzero difference is printed as [row,col] with the f2 value
      // first.
      if (diff==null && Math.abs(d)>0)
      System.out.println("["+iy+","+ix+"]: "+f2buf[ix]+"   vs   "+f1buf[ix]);
    };
  }
  // A diff array needs at least two entries; it receives the smallest and largest difference.
  if (diff!=null) { diff[0] = mindiff; diff[1] = maxdiff; };
  if (msg!=null)
    System.out.println(msg+"mindiff="+mindiff+", maxdiff="+maxdiff);
}
/*----------------------------------------------------------------------------
  dbgdraw .. draws in Java canvas frame
  ** renders 12 bit gray to 8 bit gray at the origin, unscaled
 ------------------------------------------------------------------*/
public static final void dbgdraw(gr g, Graphics gawt, String msg, ImageObserver o)
{ int yres = g.yres();
  int xres = g.xres();
  // The whole image is packed into one array before drawing, unlike the row-wise converters.
  int pixels[] = new int[xres*yres];
  int off = 0, v = 0;
  short buf[] = g.allocrow();
  float scale = 255.0f/4095.0f;

  for(int y = 0; y <yres; y++)
  { g.rdblk(0,y,xres-1,y, buf);
    for(int x = 0; x<xres; x++)
    { v     = buf[x];
      v     = (int) (scale*v);
      // The gray value goes into red, green and blue with opaque alpha.
      pixels[off++] = 0xff000000|(v<<16)|(v<<8)|v;
    }
  }
  Image img = imageUtil.create(pixels,xres,yres);  
  
  System.out.println(msg);
  // clip blit to image size
  gawt.setClip(0,0,img.getWidth(null),img.getHeight(null));
  // Drawn at (0,0) with green as background colour; progress goes to the supplied observer o.
  gawt.drawImage(img, 
    0, 
    0, 
    Color.green, 
    o);  
         
}
/*----------------------------------------------------------------------------
  fileCopyTestPNM .. 
 ------------------------------------------------------------------*/
public static final void fileCopyTestPNM(String args[])
 throws IOException
 { gr gbufs[] = ppmld(args[0]);
   // Round trip: loads a PPM or PGM, copies it into new channels, and writes _tmp_deriv.ppm in the
   // working directory.
   gr dbufs[] = makecongruent("gcopy",gbufs);
   copy(gbufs,dbufs);
   ppmsv(dbufs,"_tmp_deriv.ppm");
 }
/*----------------------------------------------------------------------------
  fileCopyTestSGI .. 
 ------------------------------------------------------------------*/
public static final void fileCopyTestSGI(String args[])
 throws IOException
 { 
   // Round trip: loads an SGI file and writes it back as 8-bit _tmp.sgi in the working directory.
   gr gbufs[] = sgild(args[0]);
   sgisv(gbufs,"_tmp.sgi");
 };
 
/*----------------------------------------------------------------------------
  main
 ------------------------------------------------------------------*/
public static final void main(String args[])
 { try {
   // Only the SGI round trip runs; any exception is passed to zliberror.die.
   fileCopyTestSGI(args);
   }
   catch(Exception x)
   { zliberror.die(x);         
   }   
 }

};
