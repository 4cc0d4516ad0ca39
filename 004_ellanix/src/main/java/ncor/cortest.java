package ncor;

/**
 * Globals of the ncor test driver: gPatFrame is the frame being matched;
 * the caller sets it before cor.correlate and cor names it in its error messages.
 */
public class cortest
{
    public static int gPatFrame;
}
