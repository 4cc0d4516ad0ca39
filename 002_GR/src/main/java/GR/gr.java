/*
 * Interface for a single-channel raster whose maximum sample value is DTMAX. It offers pixel and
 * rectangular block reads and writes, block fill and row allocation. A factory returns an array of
 * buffers for a given name, size and component count.
 */
package GR;

public interface gr
{
    public static final int DTMAX=4095;
    abstract public String name();
    abstract public int xres();	    // in pixels.
    abstract public int yres();

    abstract public boolean isvisible(int x, int y);
    abstract public short[] allocrow();

    abstract public void print();

    abstract public int rd(int x, int y);
    abstract public void wr(int x, int y, int v);

    abstract public void rdblk(int x1, int y1, int x2, int y2, short[] blk);
    abstract public void wrblk(int x1, int y1, int x2, int y2, short[] blk);
    // =v write a block to gr
    abstract public void setblk(int x1, int y1, int x2, int y2, short v);

    abstract public gr[] make(String name, int xres, int yres, int ncomp);
};
