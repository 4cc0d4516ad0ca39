// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, from Sun's JPEG codec
// that is gone from the JDK. A small stand-in written from its callers: it
// carries the quality (0..1) on to JPEGImageEncoder.encode.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float _quality = 0.75f;

    JPEGEncodeParam() {
    }

    /** forceBaseline is not read: javax.imageio writes baseline JPEG for
        these 8-bit pictures anyway. */
    public void setQuality(float quality, boolean forceBaseline) {
        _quality = quality;
    }
}
