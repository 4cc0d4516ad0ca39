// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, Sun's JPEG codec that is
// gone from the JDK. A small stand-in written from its callers: only the
// members they use; the encoding is handed on to javax.imageio's JPEG writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }

    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new JPEGEncodeParam();
    }
}
