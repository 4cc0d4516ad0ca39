// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, from Sun's JPEG codec
// that is gone from the JDK. A small stand-in written from its callers: encode
// hands the picture on to javax.imageio's JPEG writer at the quality given,
// writing to the stream given to JPEGCodec.createJPEGEncoder (left open).
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class JPEGImageEncoder {
    private final OutputStream _out;

    JPEGImageEncoder(OutputStream out) {
        _out = out;
    }

    public void encode(BufferedImage bi, JPEGEncodeParam param) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(param._quality);
        ImageOutputStream ios = new MemoryCacheImageOutputStream(_out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), p);
        } finally {
            writer.dispose();
            ios.close();   // flushes to _out, does not close it
        }
    }
}
