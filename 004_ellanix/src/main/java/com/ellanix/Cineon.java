package com.ellanix;

import com.ellanix.ImageFrame.ImageFrame;
import com.ellanix.ImageTransform.ConeBlur;
import com.ellanix.ImageTransform.Transform;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class Cineon {

    private CineonHeader header = null;
    private RandomAccessFile raf;
    private boolean readonly;
    private String file;
    private byte[] tempArray = new byte[0];
    
    
    
    /**
     * test stuff
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception{
        if(args.length < 1){
            System.err.println("Usage: Cineon (\"create\" | \"display\" | \"munge\" | \"art\" | \"mask\" | \"header\" ) filename");
            System.exit(1);
        }
        
        if(args[0].equals("create")){
            // Create random data and blur it.
            int w = 256;
            int h = 256;
            BasicPixelProviderShort background = new BasicPixelProviderShort(0,0,w,h);
            BasicPixelProviderShort original = new BasicPixelProviderShort(0,0,w,h);
            short[] data = original.getActualData();
            Random r = new Random();
            for(int i = 0; i < data.length; i++){
                // The remainder keeps every value in 0 to 1023, the 10-bit range the packer
                // accepts. Even Math.abs(Integer.MIN_VALUE), which stays negative, gives a
                // remainder of 0.
                data[i] = (short)(Math.abs(r.nextInt()) % 1024);
            }
            original = original.convolve(ConeBlur.getConeBlur(8).getKernel());
            // Write 11 frames, each shifted further along x.
            int frames = 11;
            Transform t = new Transform();
            DQFile dqf = new DQFile(args[1]);
            
            original.setInterpolation(0);
                for(int i = 1; i < frames+1; i++){
                    // Frame 1 has no shift and each later frame moves 3.5 pixels more, so frame 11
                    // is shifted 35.
                    t.setDx(((float)(i-1))*3.5f);
                    // The background is cleared each frame, so pixels shifted out of the old
                    // position do not linger.
                    background.clear();
                    background.write((BasicPixelProviderShort)original.getTransformed(t));
                    writeAsRGBCineon(background, dqf.getFullPathOfFrame(i));
                    System.out.println("Frame " + i + " written.");
                }
            return;
        }
        if(args[0].equals("display")){
            // Display the passed-in and/or created frames.
            int len = args.length - 1;
            // Every argument after the command is read as a frame. Only the first file's header is
            // printed.
            BufferedImage[] frames = new BufferedImage[len];
            for(int i = 0; i < len; i++){
                Cineon c = new Cineon(args[i + 1],true);
                if(i == 0){
                    System.out.println(c.getHeader());
                }
                frames[i] = c.getBufferedImage();
            }
            (new ImageFrame(frames)).setVisible(true);
            return;
        }
        if(args[0].equals("header")){
            System.out.println(new Cineon(args[1],true).getHeader());
        }else if(args[0].equals("munge")){
            // Read in an image, blur it, and write it back out.
            Cineon c = new Cineon(args[1],false);
            System.out.println(c.getHeader());
            BasicPixelProviderShort[] ppsa = c.readRect(c.getOffsetX(),c.getOffsetY(),c.getWidth(),c.getHeight());
            int w = 8;
            int h = 8;
            float[] temp = new float[w*h];
            // An 8x8 box kernel where every weight is 1/64, so the weights sum to 1 and overall
            // brightness is kept.
            float s = 1f / (float)(w*h);
            for(int i = 0; i < temp.length; i++){
                temp[i] = s;
            }
            Kernel k = new Kernel(w,h,temp);
            MultiPixelProviderShort mpps = new MultiPixelProviderShort(ppsa);
            mpps = mpps.convolve(k);
            c.writeRect(mpps.pps);
            c.close();
            return;
        }else if(args[0].equals("art")){
            // Create the test artwork.
            BasicPixelProviderShort initialFrame = new BasicPixelProviderShort(0,0,256,256);
            
            // Write initial frame
            int x = 100;
            int y = 100;
            int s = 50;
            int r = 35;
            for(int ii = x; ii < x + s; ii++){
                for(int jj = y; jj < y + s; jj++){
                    initialFrame.setPixel(ii,jj, (short)1023);
                }
            }
            
            int dotSize = 1;
            int cx = x + s/2;
            int cy = x + s/2;
            for(int ii = -dotSize; ii <= dotSize; ii++){
                for(int jj = -dotSize; jj <= dotSize; jj++){
                    initialFrame.setPixel(cx + ii,cy + jj, (short)0);
                }
            }
            writeAsRGBCineon(initialFrame,"initialArtwork.cin");
            System.out.println("written");
            
            // Write final frame
            initialFrame.clear();
            x += r;
            cx += r;
            // This dot is covered by the square drawn next. The later pass at the same spot is
            // what leaves it visible.
            for(int ii = -dotSize; ii <= dotSize; ii++){
                for(int jj = -dotSize; jj <= dotSize; jj++){
                    initialFrame.setPixel(cx + ii,cy + jj, (short)0);
                }
            }
            for(int ii = x; ii < x + s; ii++){
                for(int jj = y; jj < y + s; jj++){
                    initialFrame.setPixel(ii,jj, (short)1023);
                }
            }
            for(int ii = -dotSize; ii <= dotSize; ii++){
                for(int jj = -dotSize; jj <= dotSize; jj++){
                    initialFrame.setPixel(cx + ii,cy + jj, (short)0);
                }
            }
            writeAsRGBCineon(initialFrame,"finalArtwork.cin");
            System.out.println("written");
            
            return;
        }else if(args[0].equals("mask")){
            // Create test mask.
            int width = 256;
            int height = 256;
            int x = 100;
            int y = 100;
            int s = 50;
            int dx = 35;
            // The provider sits at (x,y) with size s, so the written file is a 50x50 image with
            // header offsets 100,100, not a full 256x256 frame.
            BasicPixelProviderShort initialFrame = new BasicPixelProviderShort(x,y,s,s);
            for(int ii = x; ii < x + s; ii++){
                for(int jj = y; jj < y + s; jj++){
                    initialFrame.setPixel(ii,jj, (short)1023);
                }
            }
            writeAsRGBCineon(initialFrame,"initialMask.cin");
            System.out.println("written");
            
            BasicPixelProviderShort finalFrame = new BasicPixelProviderShort(x+dx,y,s,s);
            for(int ii = x + dx; ii < x + dx + s; ii++){
                for(int jj = y; jj < y+ s; jj++){
                    finalFrame.setPixel(ii,jj, (short)1023);
                }
            }
            
            writeAsRGBCineon(finalFrame,"finalMask.cin");
            System.out.println("written");
            return;
        }else{
            System.out.println("Unknown command: " + args[0]);
            System.exit(1);
        }
    }
    
    
    
    /**
     * Ensure that a CineonHeader has been created. If not, read it from file
     * and create the object.
     * @throws IOException
     */
    private void ensureHeader() throws IOException{
        if(header != null) return;
        byte[] bytes = new byte[CineonHeader.HEADER_SIZE];
        raf.seek(0);
        if(raf.read(bytes) != bytes.length){
            throw new IOException("Could not read entire Cineon header.");
        }
        header = new CineonHeader(bytes);
        // The cached header is cleared before each throw, so a later call reads and checks it
        // again instead of using a rejected header.
        if(!canHandle(header)){
            header = null;
            throw new IOException("Can't handle Cineon of this type.");
        }
        if(!imageFitsInFile(header)){
            header = null;
            throw new IOException("Cineon image dimensions do not match file length.");
        }
    }
    
    
    /**
     * Check that the image described by the header is contained in the file.
     * @param aHeader CineonHeader read from file.
     * @return true if the pixel data described by the header lies within the file.
     * @throws IOException
     */
    private boolean imageFitsInFile(CineonHeader aHeader) throws IOException{
        long w = aHeader.getChannelSpecifier(0).getPixelsPerLine();
        long h = aHeader.getChannelSpecifier(0).getLinesPerImage();
        long userHeaderLength = aHeader.getUserHeaderLength();
        // Negative header fields would make the length test below pass wrongly, so they reject the
        // file outright.
        if(w < 0 || h < 0 || userHeaderLength < 0){
            return false;
        }
        // A 3-short-per-pixel array is indexed by int, so w*h*3 must fit in an int. The data
        // itself takes 4 bytes per pixel after the header and the user header. For example,
        // 256x256 with no user header needs HEADER_SIZE + 262144 bytes.
        long pixels = w * h;
        if(pixels * 3 > Integer.MAX_VALUE){
            return false;
        }
        long startOfData = CineonHeader.HEADER_SIZE + userHeaderLength;
        return startOfData + pixels * 4 <= raf.length();
    }
    
    
    /**
     * @return the data header
     * @throws IOException
     */
    public final CineonHeader getHeader() throws IOException{
        // Make sure header was read from file.
        ensureHeader();
        return header;
    }
    
    
    /**
     * Write a CineonHeader to file.
     * @param aHeader
     * @throws IOException
     */
    public final void setHeader(CineonHeader aHeader) throws IOException{
        // Make sure CineonHeader can be handled.
        if(!canHandle(aHeader)){
            throw new IOException("Can't handle Cineon of this type.");
        }
        header = aHeader;
        raf.seek(0);
        raf.write(header.getBytes());
    }
    
    
    /**
     * Locate the file system pointer at the specified coordinate.
     * NOT bounds checked.
     * @param x
     * @param y
     * @throws IOException
     */
    private void seekToPixel(int x, int y) throws IOException{
        ensureHeader();
        // Pixel data follows the 2048-byte header and the user header.
        long startOfData = CineonHeader.HEADER_SIZE + header.getUserHeaderLength();
        int bytesPerPixel = 4; // 4 bytes to 1 pixel. (3 colors packed into 32 bits).
        int bytesPerRow = getWidth() * bytesPerPixel;
        // x and y are image coordinates, so the header offsets are taken off first. For example,
        // with width 256 and offset (0,0), pixel (10,2) is 2*1024 + 10*4 = 2088 bytes into the
        // pixel data.
        long pos = startOfData + (long)(((y - getOffsetY()) * bytesPerRow) + (x - getOffsetX()) * bytesPerPixel );
        raf.seek(pos);
    }
    
    
    /**
     * Locate the file system pointer at the specified row.
     * NOT bounds checked.
     * @param y
     * @throws IOException
     */
    private void seekToRow(int y) throws IOException{
        ensureHeader();
        long startOfData = CineonHeader.HEADER_SIZE + header.getUserHeaderLength();
        int bytesPerPixel = 4;
        // y is an image coordinate, so passing getOffsetY() seeks to the first stored row.
        int bytesPerRow = getWidth() * bytesPerPixel * (y - getOffsetY());
        long pos = startOfData + (long)bytesPerRow;
        raf.seek(pos);
    }
    
    /**
     * Write all the rows image. The data array must be the width x height x 3
     * @param data RGB data with values from 0 to 1023 inclusive. It must be width x height x 3 length.
     * @throws IOException
     */
    public final void writeAllRows(short[] data) throws IOException{
        int width = getWidth();
        int height = getHeight();
        // Only the lower bound is checked, so a larger array is accepted and only its first
        // width*height*3 entries are written.
        if(data.length < width * height * 3){
            throw new IOException("Array not big enough.");
        }
        // Rows are stored back to back, so one seek followed by sequential writeNextRow calls
        // fills the whole image.
        seekToRow(getOffsetY());
        for(int i = 0; i < height; i++){
            writeNextRow(data, i * width * 3);
        }
    }
    
    
    /**
     * Write the data at Y = Y.
     * @param y Y coordinate starting from 0 to image height - 1.
     * @param data RGB data with values from 0 to 1023 inclusive. The length must be the width x 3.
     * @param offset starting position to read in the data array.
     * @throws IOException
     */
    public final void writeRow(int y, short[] data, int offset) throws IOException{
        seekToRow(y);
        writeNextRow(data,offset);
    }
    
    
    /**
     * Write the data at the current position in the file.
     * @param data RGB data with values from 0 to 1023 inclusive. The length must be the width x 3 if offset = 0;
     * @param offset starting position to read in the data array.
     * @throws IOException
     */
    public final void writeNextRow(short[] data, int offset) throws IOException{
        int width = getWidth();
        ensureTempArraySize(width * 4);
        for(int n = 0; n < width; n++){
            // Java evaluates these three offset++ reads left to right, so they take red, green and
            // blue in that order. Each pixel uses three consecutive shorts.
            int temp = (data[offset++] << 22) | (data[offset++] << 12) | (data[offset++] << 2);
            ByteArrayUtils.writeInt(temp,tempArray,n*4);
        }
        raf.write(tempArray);
    }
    
    
    /**
     * Write all the rows image. The data array must be the width x height
     * @param red Must be width x height length.
     * @param green Must be width x height length. Values from 0 to 1023 inclusive.
     * @param blue Must be width x height length. Values from 0 to 1023 inclusive.
     * @throws IOException
     */
    public final void writeAllRows(short[] red, short[] green, short[] blue) throws IOException{
        seekToRow(getOffsetY());
        int width = getWidth();
        int height = getHeight();
        int offset = 0;
        for(int i = 0; i < height; i++){
            writeNextRow(red,green,blue,offset);
            offset += width; 
        }
    }
    
    /**
     * Write the data at Y = Y.
     * @param y Y coordinate starting from 0 to image height - 1.
     * @param red Array of red values. Values from 0 to 1023 inclusive.
     * @param green Array of green values. Values from 0 to 1023 inclusive.
     * @param blue Array of blue values. Values from 0 to 1023 inclusive.
     * @param offset Starting position in arrays to read from.
     * @throws IOException
     */
    public final void writeRow(int y, short[] red, short[] green, short[] blue, int offset) throws IOException{
        seekToRow(y);
        writeNextRow(red,green,blue,offset);
    }
    
    /**
     * Write the data at the current position.
     * @param red Array of red values. Values from 0 to 1023 inclusive.
     * @param green Array of green values. Values from 0 to 1023 inclusive.
     * @param blue Array of blue values. Values from 0 to 1023 inclusive.
     * @param offset Starting position in arrays to read from.
     * @throws IOException
     */
    public final void writeNextRow(short[] red, short[] green, short[] blue, int offset) throws IOException{
        int width = getWidth();
        ensureTempArraySize(width * 4);
        for(int n = 0; n < width; n++){
            // Only the blue term moves offset forward. Red and green are evaluated first, so all
            // three read the same index.
            int temp = (red[offset] << 22) | (green[offset] << 12) | (blue[offset++] << 2);
            ByteArrayUtils.writeInt(temp,tempArray,n*4);
        }
        raf.write(tempArray);
    }
    
    
    /** 
     * Read all the rows image. The data array must be the width x height x 3 or null to have one created for you.
     * @param data null or an array of width x height x 3 length. Values from 0 to 1023 inclusive.
     * @throws IOException
     */
    public final short[] readAllRows(short[] data) throws IOException{
        int width = getWidth();
        int height = getHeight();
        if(data == null){
            // With null, a new array is made. A short array is rejected before anything is read.
            data = new short[width*height * 3];
        }else if(data.length < width * height * 3){
            throw new IOException("Array not big enough.");
        }
        seekToRow(getOffsetY());
        for(int i = 0; i < height; i++){
            readNextRow(data, i * width * 3);
        }
        return data;
    }
    
    
    /**
     * Read the data at Y = Y.
     * @param y Y coordinate starting from 0 to image height - 1.
     * @param data Must be width x 3 length. Values from 0 to 1023 inclusive.
     * @param offset Starting position in data array to place the colors.
     * @throws IOException
     */
    public final void readRow(int y, short[] data, int offset) throws IOException{
        seekToRow(y);
        readNextRow(data,offset);
    }
    
    
    /**
     * Read the data at the current position.
     * @param data Must be width x 3 length. Values from 0 to 1023 inclusive.
     * @param offset Starting position in data array to place the colors.
     * @throws IOException
     */
    public final void readNextRow(short[] data, int offset) throws IOException{
        int width = getWidth();
        ensureTempArraySize(width * 4);
        raf.readFully(tempArray);
        for(int n = 0; n < width; n++){
            // Get byte data and convert to a single integer (or raw data).
            int temp = ByteArrayUtils.readInt(tempArray,4*n);
            short a,b,c;     
            a = unpackRed(temp);
            b = unpackGreen(temp);
            c = unpackBlue(temp);            
            data[offset++] = a;
            data[offset++] = b;
            data[offset++] = c;
        }
        
    }
    
    
    /** 
     * Read all the rows image. The arrays must be width x height length.
     * @param red Must be width x height length. Values from 0 to 1023 inclusive.
     * @param green Must be width x height length. Values from 0 to 1023 inclusive.
     * @param blue Must be width x height length. Values from 0 to 1023 inclusive.
     * @throws IOException
     */
    public final void readAllRows(short[] red, short[] green, short[] blue) throws IOException{
        seekToRow(getOffsetY());
        // seekToRow has already called ensureHeader, so header is non-null here. Moving these
        // lines above the seek would break a fresh instance.
        int width = header.getChannelSpecifier(0).getPixelsPerLine();
        int height = header.getChannelSpecifier(0).getLinesPerImage();
        int offset = 0;
        for(int i = 0; i < height; i++){
            readNextRow(red,green,blue,offset);
            offset += width;
        }        
    }
    
    
    /**
     * Read the data at Y = Y into the corresponding red, green, blue arrays.
     * @param y Y coordinate starting from 0 to image height - 1.
     * @param red Must be width length. Values from 0 to 1023 inclusive.
     * @param green Must be width length. Values from 0 to 1023 inclusive.
     * @param blue Must be width length. Values from 0 to 1023 inclusive.
     * @param offset Starting position in data arrays to place the colors.
     * @throws IOException
     */
    public final void readRow(int y, short[] red, short[] green, short[] blue, int offset) throws IOException{
        seekToRow(y);
        readNextRow(red,green,blue,offset);
    }
    
    
    
    /**
     * Read the data at the current position.
     * @param red Must be width length. Values from 0 to 1023 inclusive.
     * @param green Must be width length. Values from 0 to 1023 inclusive.
     * @param blue Must be width length. Values from 0 to 1023 inclusive.
     * @param offset Starting position in data arrays to place the colors.
     * @throws IOException
     */
    public final void readNextRow(short[] red, short[] green, short[] blue, int offset) throws IOException{
        int width = getWidth();
        ensureTempArraySize(width * 4);
        raf.readFully(tempArray);
        for(int n = 0; n < width; n++){
            // Get byte data and convert to a single integer (or raw data).
            int temp = ByteArrayUtils.readInt(tempArray,4*n);          
            red[offset] = unpackRed(temp);
            green[offset] = unpackGreen(temp);
            blue[offset++] = unpackBlue(temp);
        }        
    }
    
    
    /**
     * Read a rectangle into outdata as interleaved r,g,b values.
     * @param x
     * @param y
     * @param w
     * @param h
     * @param outdata color values 0 - 1023 inclusive
     * @param outoff 
     * @param stride outdata stride length
     * @throws IOException
     */
    public final void readRect(int x, int y, int w, int h, short[] outdata, int outoff, int stride) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            // x and y are image coordinates, and each row is seeked to separately, so the
            // rectangle may be narrower than the image.
            seekToPixel(x, y + j);
            raf.readFully(tempArray);            
            // stride counts shorts per output row. With interleaved output it must be at least w*3
            // or rows overlap.
            int offset = outoff + j * stride;
            for(int i = 0; i < w; i++){
                int temp = ByteArrayUtils.readInt(tempArray,4 * i);
                short a,b,c;
                a = unpackRed(temp);
                b = unpackGreen(temp);
                c = unpackBlue(temp);                
                outdata[offset++] = a;
                outdata[offset++] = b;
                outdata[offset++] = c;
            }
        }
    }
    
    
    
    /**
     * Read a rectangle into r,g,b. The specified width and height will be read from the within the image bounds.
     * @param x
     * @param y
     * @param w
     * @param h
     * @param r color values 0 - 1023 inclusive
     * @param g color values 0 - 1023 inclusive
     * @param b color values 0 - 1023 inclusive
     * @param outdataoffset
     * @param stride
     * @throws IOException
     */
    public final void readRect(int x, int y, int w, int h, short[] r, short[] g, short[] b, int outdataoffset, int stride) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            seekToPixel(x, y + j);
            raf.readFully(tempArray);
            // Here stride counts entries per row of each colour array, so it must be at least w.
            int offset = outdataoffset + j * stride;
            for(int i = 0; i < w; i++){
                int temp = ByteArrayUtils.readInt(tempArray,4 * i);
                short red,green,blue;
                red = unpackRed(temp);
                green = unpackGreen(temp);
                blue = unpackBlue(temp);
                r[offset] = red;
                g[offset] = green;
                b[offset++] = blue;
            }
        }
    }
    
    
    public final void writeRect(int x, int y, int w, int h, short[] outdata, int outoff, int stride) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            seekToPixel(x, y + j);
            int offset = outoff + j * stride;
            for(int i = 0; i < w; i++){
                int temp = (outdata[offset++] << 22) | (outdata[offset++] << 12) | (outdata[offset++] << 2);
                ByteArrayUtils.writeInt(temp,tempArray,i * 4);
            }
            raf.write(tempArray);
        }
    }
    
    
    public final void writeRect(int x, int y, int w, int h, short[] r, short[] g, short[] b,int inoff, int stride) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            seekToPixel(x, y + j);
            int offset = inoff + j * stride;
            for(int i = 0; i < w; i++){
                int temp = (r[offset] << 22) | (g[offset] << 12) | (b[offset++] << 2);
                ByteArrayUtils.writeInt(temp,tempArray,i * 4);
            }
            raf.write(tempArray);
        }
    }
    
    
    /**
     * Read a rectangle into 3 BasicPixelProviderShorts, one per color. This gets data directly from
     * the file system. Does not make any modifications to the file system.
     * @param x
     * @param y
     * @param w
     * @param h
     * @return 3 BasicPixelProviderShorts (red, green, blue).
     * @throws IOException
     */
    public final BasicPixelProviderShort[] readRect(int x, int y, int w, int h) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        
        // Channels are returned as three separate planes. Each provider is placed at x,y, so it
        // keeps the image coordinates that were read.
        short[][] outdata = new short[3][w*h];
        ensureTempArraySize(w * 4);
        int offset = 0;
        for(int j = 0; j < h; j++){
            seekToPixel(x, y + j);
            raf.readFully(tempArray);
            for(int i = 0; i < w; i++){
                int temp = ByteArrayUtils.readInt(tempArray,4 * i);
                short a,b,c;
                a = unpackRed(temp);
                b = unpackGreen(temp);
                c = unpackBlue(temp);
                outdata[0][offset] = a;
                outdata[1][offset] = b;
                outdata[2][offset] = c;
                offset++;
            }
        }
        BasicPixelProviderShort[] outportionarray = new BasicPixelProviderShort[3];
        for(int n = 0; n < 3; n++){
            outportionarray[n] = new BasicPixelProviderShort(outdata[n],x,y,w,h);
        }
        return outportionarray;
    }
    
    /**
     * Used internally by readRect*.
     * @param colorIndex 0 - 2
     * @param x
     * @param y
     * @param w
     * @param h
     * @return 
     * @throws IOException
     */
    private final BasicPixelProviderShort readRectColor(int colorIndex,int x,int y,int w,int h) throws IOException{
        int width = getWidth();
        int height = getHeight();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        short[] outdata  = new short[w * h];
        ensureTempArraySize(w * 4);
        int offset = 0;
        for(int j = 0; j < h; j++){
            seekToPixel(x,y+j);
            raf.readFully(tempArray);
            for(int i = 0; i < w; i++){
                int temp = ByteArrayUtils.readInt(tempArray, 4 * i);
                outdata[offset++] = unpackColor(temp,colorIndex);
            }
        }
        return new BasicPixelProviderShort(outdata,x,y,w,h);
    }
    
    public final BasicPixelProviderShort readRectRed(int x, int y, int w, int h) throws IOException{
        return readRectColor(0,x,y,w,h);
    }
    public final BasicPixelProviderShort readRectGreen(int x, int y, int w, int h) throws IOException{
        return readRectColor(1,x,y,w,h);
    }
    
    public final BasicPixelProviderShort readRectBlue(int x, int y, int w, int h) throws IOException{
        return readRectColor(2,x,y,w,h);        
    }
    
    
    /**
     * Position and size come from portions[0] only, so all three portions must share the same
     * geometry. Pixels are looked up by image coordinates, not from 0.
     */
    public final void writeRect(IPixelProviderShort[] portions)throws IOException{
        int w = portions[0].getW();
        int h = portions[0].getH();
        int x = portions[0].getCol();
        int y = portions[0].getRow();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        
        // Paint from x,y to x + w, y + h
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            seekToPixel(x, y+j);
            for(int i = 0; i < w; i++){
                ByteArrayUtils.writeInt(packPixel(portions[0].getPixelNoCheck(x+i, y+j),portions[1].getPixelNoCheck(x+i, y+j),portions[2].getPixelNoCheck(x+i, y+j)),tempArray,i*4);
            }
            raf.write(tempArray);
        }
    }
    /**
     * Write portions over Cineon file data using alphas to mix the colors.
     * @param portions
     * @param alphas
     * @throws IOException
     */
    public final void writeRect(IPixelProviderShort[] portions, AlphaMaskShort alphas)throws IOException{
        int w = portions[0].getW();
        int h = portions[0].getH();
        int x = portions[0].getCol();
        int y = portions[0].getRow();
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        
        // Paint from x,y to x + w, y + h
        int tempPos = 0;
        ensureTempArraySize(w * 4);
        for(int j = 0; j < h; j++){
            int portionY = y + j;
            seekToPixel(x, y+j);
            // The existing row is read first so it can be blended. That read moves the file
            // pointer past the row, so the seek below returns to the row start before writing.
            raf.readFully(tempArray);
            for(int i = 0; i < w; i++){
                int portionX = x + i;
                float a = alphas.getAlpha(portionX, portionY);
                float na = 1f - a; 
                int pixel = ByteArrayUtils.readInt(tempArray, tempPos);
                short or = unpackRed(pixel);
                short og = unpackGreen(pixel);
                short ob = unpackBlue(pixel);
                // Adding 0.5f rounds the float result instead of truncating it.
                pixel = packPixel((short)((float)portions[0].getPixelNoCheck(portionX, portionY) * na + (float)or * a + 0.5f),
                                 (short)((float)portions[1].getPixelNoCheck(portionX, portionY) * na + (float)og * a + 0.5f),
                                 (short)((float)portions[2].getPixelNoCheck(portionX, portionY) * na + (float)ob * a + 0.5f));
                ByteArrayUtils.writeInt(pixel,tempArray,tempPos);
                tempPos += 4;
            }
            // tempPos indexes tempArray, so it starts again at 0 for every row.
            tempPos = 0;
            seekToPixel(x, y+j);
            raf.write(tempArray);
        }
    }
    
    public final int getWidth() throws IOException{
        ensureHeader();
        return header.getChannelSpecifier(0).getPixelsPerLine();
    }
    
    public final int getHeight() throws IOException{
        ensureHeader();
        return header.getChannelSpecifier(0).getLinesPerImage();
    }
    
    public final int getOffsetX() throws IOException{
        ensureHeader();
        return header.getOffsetX();
    }
    
    /**
     * Only the in-memory header changes here. Later seeks use the new offset, but nothing in this
     * method writes it to the file.
     */
    public final void setOffsetX(int x) throws IOException{
        ensureHeader();
        header.setOffsetX(x);
    }
    
    public final int getOffsetY() throws IOException{
        ensureHeader();
        return header.getOffsetY();
    }
    
    public final void setOffsetY(int y) throws IOException{
        ensureHeader();
        header.setOffsetY(y);
    }
    
    
    
    
    /**
     * Find out whether this program can properly handle a cineon file with this particular
     * header configuration.
     * @param header CineonHeader to check.
     * @return true If this file can be read currently.
     */
    public final boolean canHandle(CineonHeader header){
        // The seek arithmetic and bit packing in this class assume exactly this orientation,
        // interleave and packing.
        return (header.getImageOrientation() == CineonHeader.ORIENT_LEFT_TOP &&
                header.getDataInterleave() == CineonHeader.INTERLEAVE_PIXEL &&
                header.getDataPacking() == CineonHeader.PACK_S_LEFT_32);
    }
    
    /**
     * Create a TYPE_INT_ARGB BufferedImage from this file's image data.
     * @return A BufferedImage of this file's content scaled to (full 24 bit) int color.
     * @throws IOException
     */
    public final BufferedImage getBufferedImage() throws IOException{
        ensureHeader();
        int width = getWidth();
        int height = getHeight();
        BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        int[] colors = new int[width];
        short[] reda = new short[width];
        short[] greena = new short[width];
        short[] bluea = new short[width];
        // One seek and then sequential row reads, since rows are contiguous in the file.
        seekToRow(getOffsetY());
        for(int y = 0; y < height; y++){
            readNextRow(reda,greena,bluea,0);
            for(int x = 0; x < width; x++){
                int color = 0xff << 24 |
                            (int)(((float)reda[x] / 1024f) * 256f) << 16 |
                            (int)(((float)greena[x] / 1024f) * 256f) << 8 |
                            (int)(((float)bluea[x] / 1024f) * 256f);
                colors[x] = color;
            }
            bi.setRGB(0,y,width,1,colors,0,width);
        }
        return bi;
    }
    
    
    
    
    
    
    
    /**
     * The buffer is resized to exactly the requested size, never larger. raf.write and
     * raf.readFully always transfer the whole array, so its length decides how many bytes move.
     * All read and write methods share this one buffer.
     */
    private void ensureTempArraySize(int size){
        if(tempArray.length != size) tempArray = new byte[size];
    }
    
    
    public final void close() throws IOException{
        raf.close();
    }
    
    /**
     * Red goes in bits 22 to 31, green in 12 to 21 and blue in 2 to 11, and the low two bits stay
     * zero. Each value must be 0 to 1023; a larger or negative short spills into the neighbouring
     * fields. For example, r=1023, g=512, b=1 packs to 0xFFE00004, which is a negative int.
     */
    public final int packPixel(short r, short g, short b){
        return r << 22 | g << 12 | b << 2;
    }
    
    /**
     * The unsigned shift plus the 0x3ff mask gets the field back even when red set the sign bit,
     * so 0xFFE00004 unpacks to red 1023.
     */
    public final short unpackRed(int pixel){
        return (short)((pixel >>> 22) & 0x3ff);
    }
    
    public final short unpackGreen(int pixel){
        return (short)((pixel >>> 12) & 0x3ff);
    }
    
    public final short unpackBlue(int pixel){
        return (short)((pixel >>> 2) & 0x3ff);
    }
    
    public final short unpackColor(int pixel, int colorIndex){
        switch(colorIndex){
            case 0: return unpackRed(pixel);
            case 1: return unpackGreen(pixel);
            case 2: return unpackBlue(pixel);
        }
        // Any index other than 0, 1 or 2 gives 0.
        return 0;
    }
    
    
    /**
     * Write the MultiPixelProviderShort to a Cineon file at path.
     * @param mpps MUST contain 3 channels
     * @param path filepath and filename
     * @throws Exception
     */
    public final static void writeAsRGBCineon(MultiPixelProviderShort mpps, String path) throws Exception{
        // Delete the existing Cineon as the constructor won't overwrite it.
        File f = new File(path);
        f.delete();
        Cineon c = new Cineon(path,false);
        BasicPixelProviderShort[] ppsa = mpps.pps;
        try{
            // setHeader must run before writeRect. It caches the header, so the seeks in writeRect
            // do not try to read a header from the new, empty file.
            c.setHeader(new RGBCineonHeader(ppsa[0].getCol(),ppsa[0].getRow(),ppsa[0].getW(),ppsa[0].getH()));
            // Each portion's column and row became the header offsets, so its own image
            // coordinates map to the start of the pixel data.
            c.writeRect(ppsa);
        }finally{
            c.close();
        }
    }
    
    /**
     * Read the MultiPixelProviderShort stored at path.
     * @param path filepath and filename
     * @return The exact Cineon data that was requested.
     * @throws IOException
     */
    public final static MultiPixelProviderShort loadRGBCineon(String path) throws IOException{
        Cineon c = new Cineon(path,true);
        BasicPixelProviderShort[] ppsa;
        try{
            // Passing the header offsets as x and y reads the whole stored image. close runs even
            // when the read fails.
            ppsa = c.readRect(c.getOffsetX(),c.getOffsetY(),c.getWidth(),c.getHeight());
        }finally{
            c.close();
        }
        return new MultiPixelProviderShort(ppsa);
    }
    
    /**
     * Write a single PixelProviderShort to a Cineon file at path.
     * Must be a 3 channel ipp.
     * @param ipps
     * @param path
     * @throws Exception
     */
    public final static void writeAsRGBCineon(IPixelProviderShort ipps, String path) throws Exception{
        writeAsRGBCineon(new MultiPixelProviderShort(ipps,3),path);
    }
    
    /**
     * An object for reading and writing to the cineon file mapped to the specified
     * path. The file is opened when a Cineon instance is created; the file
     * header is read the first time it is needed.
     * @param path path to the Cineon file
     * @param ro true if opened as read only.
     */
    public Cineon(String path, boolean ro) throws FileNotFoundException{
        file = path;
        readonly = ro;
        String s = "";
        if(readonly){
            s = "r";
        }else{
            s = "rw";
        }
        // The file opens here, and the header is read lazily. Mode "r" throws if the file is
        // missing, while "rw" creates it.
        raf = new RandomAccessFile(path,s);
    }
    
}
