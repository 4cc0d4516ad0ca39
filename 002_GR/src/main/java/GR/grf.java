package GR;

/**	
this is a grayscale (or multichannel image with one 'grf' per channel) image environment with floating point pixels.

	@see GR.gr
*/
public interface grf {
	// constants ////////////
	static final float DTMAX = 4095f;

	String name();
	int xres(); 
	int yres(); 
	boolean isvisible(int x, int y);
	float[] allocrow();
	void print(); 
	float rd(int x, int y);
	void wr(int x, int y, float z);
	/**
	 * Rectangles are inclusive on both ends. grTest reads columns 0..59 into a buffer of 60*yres
	 * floats.
	 */
	void rdblk(int left, int top, int right, int bottom, float buf[]);
	void wrblk(int left, int top, int right, int bottom, float buf[]);
	void setblk(int left, int top, int right, int bottom, float val);
	/**
	 * This overload lets short rows be written into a float image.
	 */
	void wrblk(int left, int top, int right, int bottom, short buf[]);
	grf[] make(String name, int xres, int yres, int nchannels);
}
