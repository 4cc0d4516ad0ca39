package ncor;

/**
 * Result of cor.correlate: x, y is the top-left corner (sub-pixel) of the
 * template-sized window that matched best, in picture coordinates;
 * z its normalized correlation, 1 at a perfect match.
 */
public class corMatch
{
    public float x, y;
    public float z;
}
