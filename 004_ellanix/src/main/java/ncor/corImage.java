package ncor;

/**
 * A picture for the ncor correlation routines: pixel (x,y), channel c is
 * pixels[y*stride + x*nchan + c].
 */
public class corImage
{
    public int xsize, ysize;	// width, height in pixels
    public int nchan;		// channels per pixel, interleaved
    public int stride;		// floats from one row to the next
    public float[] pixels;
}
