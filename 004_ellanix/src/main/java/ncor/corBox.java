package ncor;

/**
 * A box of pixels in a picture, xmin..xmax and ymin..ymax inclusive.
 */
public class corBox
{
    int xmin, xmax, ymin, ymax;

    public corBox(int xmin, int xmax, int ymin, int ymax)
    {
	this.xmin = xmin;
	this.xmax = xmax;
	this.ymin = ymin;
	this.ymax = ymax;
    }

    public String toString()
    {
	return "[" + xmin + ".." + xmax + ", " + ymin + ".." + ymax + "]";
    }
}
