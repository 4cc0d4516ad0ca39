/*
 * Mutable rectangle of image cells given by its top-left column and row plus its width and height.
 * It offers containment and equality tests, a helper that scales about the centre, and in-place
 * replacement of all four values from another region.
 */
package com.ellanix;

public class RectangularImageRegion implements IRectangularImageRegion
{
    /**
     * Scales the size about the integer centre, rounding width and height to the nearest whole
     * number. A region at col 10 with width 4, scaled by 1.5, has midCol 12, a new width of 6 and
     * a new col of 9.
     */
    public static RectangularImageRegion getScaled(IRectangularImageRegion r, float scale)
    {
        int midCol = r.getCol()+r.getW()/2;
        int midRow = r.getRow()+r.getH()/2;
        int w = Math.round(r.getW()*scale);
        int h = Math.round(r.getH()*scale);
        int col = midCol - w/2;
        int row = midRow - h/2;
        return new RectangularImageRegion(col,row,w,h);
    }

    public final int getRow()
    {
        return row;
    }

    public final int getCol()
    {
        return col;
    }

    public final int getW()
    {
        return w;
    }

    public final int getH()
    {
        return h;

    }

    /**
     * Returns the inclusive last column; a width of 0 gives col - 1.
     */
    public final int getMaxCol()
    {
        return col + w - 1;
    }

    public final int getMaxRow()
    {
        return row + h - 1;
    }

    /**
     * x is a column and y a row; the lower bounds are inclusive and the upper bounds exclusive.
     */
    public final boolean contains(int x, int y)
    {
        return (x>=col) && (x < col+w) &&
                (y>=row) && (y < row+h);
    }

    public final Rectangle getRectangle()
    {
        return new Rectangle(col,row,w,h);
    }

    /**
     * True when all four values match, whatever the other region's class.
     */
    public boolean equals(IRectangularImageRegion otherRegion)
    {
        return row == otherRegion.getRow() &&
                col == otherRegion.getCol() &&
                w == otherRegion.getW() &&
                h == otherRegion.getH();

    }

    /**
     * Overwrites this region in place, so every holder of this object sees the new values.
     */
    public void resetRectangle(IRectangularImageRegion otherRegion)
    {
        row = otherRegion.getRow();
        col = otherRegion.getCol();
        w = otherRegion.getW();
        h = otherRegion.getH();
    }

    public String toString()
    {
        return "RectangularImageRegion: " + w + "x" + h + " at" + " (" + col + ", " + row + ")";
    }


    protected int row;
    protected int col;
    protected int w;
    protected int h;

    public RectangularImageRegion(int col, int row, int w, int h)
    {
        this.col = col;
        this.row = row;
        this.w = w;
        this.h = h;
    }

    public RectangularImageRegion(IRectangularImageRegion otherRegion)
    {
        this(otherRegion.getCol(), otherRegion.getRow(), otherRegion.getW(), otherRegion.getH());
    }

}
