package com.ellanix;

import java.awt.image.BufferedImage;

/* This interface requires implementing objects to provide
   their content as a BufferedImage.
 */
public interface BufferedImageSource
{
    /**
     * Returns the content of the implementing object as an image.
     */
    public BufferedImage getBufferedImage();

}
