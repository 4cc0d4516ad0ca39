/*
 * Holds one 28-byte Cineon channel descriptor as a raw byte array, and every getter and setter
 * reads or writes a fixed offset in it through ByteArrayUtils. The array is the only state, so a
 * specifier can be built from defaults, from a whole array or from a 28-byte slice of a larger
 * buffer. It can be written back into a buffer with copyBytesInto. CineonHeader uses that pair to
 * move channel descriptors into and out of its eight slots.
 */
package com.ellanix;

/*
Channel Specifiers
                          13 1 0 byte       Designator 0
                          14 1 1 byte       Designator 1
                          15 1 2 byte       Bits per pixel
                          16 4 4 uns. int   Pixels per line
                          20 4 8 uns. int   Lines per image
                          24 4 12 float     Reference low data code value
                          28 4 16 float     Reference low quantity represented
                          32 4 20 float     Reference high data code value
                          36 4 24 float     Reference high quantity represented
*/

public class CineonChannelSpecifier {
	/**
	 * Three one-byte fields at 0 to 2, two ints at 4 and 8 and four floats at 12, 16, 20 and 24
	 * end exactly at 28; no accessor touches byte 3.
	 */
	public static final int CHANNEL_SPECIFIER_SIZE = 28;

	// Designator values
	public static final byte DESIGNATOR_UNIVERSAL = 0;
	public static final byte DESIGNATOR_BW = 0;
	public static final byte DESIGNATOR_RED_PRINT = 1;
	public static final byte DESIGNATOR_GREEN_PRINT = 2;
	public static final byte DESIGNATOR_BLUE_PRINT = 3;
	public static final byte DESIGNATOR_RED_CCIR = 4;
	public static final byte DESIGNATOR_GREEN_CCIR = 5;
	public static final byte DESIGNATOR_BLUE_CCIR  = 6;

	/**
	 * Needs specifier already allocated; clearing first leaves byte 3 zero. Only the no-argument
	 * constructor calls this, so the byte-array constructors keep the given bytes as they are.
	 */
	private void initialize() {
		ByteArrayUtils.clear(specifier);
		setDesignator0(DESIGNATOR_UNIVERSAL);
		setDesignator1(DESIGNATOR_BW);
		setBitsPerPixel((byte)10); // Standard bits/pixel in 10 bit log
		setPixelsPerLine(0);
		setLinesPerImage(0);
		// Reference range defaults for 10 bit data
		setMinDataValue(0);
		setMinQuantity(0);
		// 1023 is 2^10 - 1, the largest code value that 10 bits per pixel can hold.
		setMaxDataValue(1023);
		setMaxQuantity(1023);
	}

	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Des0: "+getDesignator0());
		b.append("  Des1: "+getDesignator1());
		b.append("  Bpp: "+getBitsPerPixel());
		b.append("  Ppl: "+getPixelsPerLine());
		b.append("  Lpi: "+getLinesPerImage());
		b.append("  MinDV: "+getMinDataValue());
		b.append("  MinQ: "+getMinQuantity());
		b.append("  MaxDV: "+getMaxDataValue());
		b.append("  MaxQ: "+getMaxQuantity());
		return b.toString();
	}

	public final void setDesignator0(byte des0) {
		specifier[0] = des0;
	}
	public final byte getDesignator0() {
		return specifier[0];
	}

	public final void setDesignator1(byte des1) {
		specifier[1] = des1;
	}
	public final byte getDesignator1() {
		return specifier[1];
	}

	public final void setBitsPerPixel(byte bitsPerPixel) {
		specifier[2] = bitsPerPixel;
	}
	public final byte getBitsPerPixel() {
		return specifier[2];
	}

	public final void setPixelsPerLine(int pixelsPerLine) {
		ByteArrayUtils.writeInt(pixelsPerLine, specifier, 4);
	}
	public final int getPixelsPerLine() {
		return ByteArrayUtils.readInt(specifier, 4);
	}

	public final void setLinesPerImage(int linesPerImage) {
		ByteArrayUtils.writeInt(linesPerImage, specifier, 8);
	}
	public final int getLinesPerImage() {
		return ByteArrayUtils.readInt(specifier, 8);
	}

	public final void setMinDataValue(float minDataValue) {
		ByteArrayUtils.writeFloat(minDataValue, specifier, 12);
	}
	public final float getMinDataValue() {
		return ByteArrayUtils.readFloat(specifier, 12);
	}

	public final void setMinQuantity(float minQuantity) {
		ByteArrayUtils.writeFloat(minQuantity, specifier, 16);
	}
	public final float getMinQuantity() {
		return ByteArrayUtils.readFloat(specifier, 16);
	}

	public final void setMaxDataValue(float maxDataValue) {
		ByteArrayUtils.writeFloat(maxDataValue, specifier, 20);
	}
	public final float getMaxDataValue() {
		return ByteArrayUtils.readFloat(specifier, 20);
	}

	public final void setMaxQuantity(float maxQuantity) {
		ByteArrayUtils.writeFloat(maxQuantity, specifier, 24);
	}
	public final float getMaxQuantity() {
		return ByteArrayUtils.readFloat(specifier, 24);
	}

	/**
	 * The caller gets a copy, so changing it leaves this object unchanged.
	 */
	public final byte[] getBytes() {
		return (byte[])specifier.clone();
	}
	public final void setBytes(byte[] bytes) {
		specifier = (byte[])bytes.clone();
	}
	/**
	Copies CHANNEL_SPECIFIER_SIZE bytes from the given array, beginning at start.
	*/
	public final void setBytes(byte[] bytes, int start) {
		// Reads bytes start to start + 27, so bytes.length must be at least start + 28 or indexing
		// throws. A fresh array is used so that later writes to bytes do not show here.
		specifier = new byte[CHANNEL_SPECIFIER_SIZE];
		for(int i = 0; i < specifier.length; i++) {
			specifier[i] = bytes[start + i];
		}
	}
	/**
	 * Writes exactly 28 bytes, so destination needs at least destinationStart + 28 elements.
	 */
	public final void copyBytesInto(byte[] destination, int destinationStart) {
		for(int i = 0; i < CHANNEL_SPECIFIER_SIZE; i++) {
			destination[destinationStart + i] = specifier[i];
		}
	}

	public CineonChannelSpecifier() {
		specifier = new byte[CHANNEL_SPECIFIER_SIZE];
		initialize();
	}

	/**
	 * The array is taken at its own length; getters that reach offset 24 need it to be at least 28
	 * bytes long.
	 */
	public CineonChannelSpecifier(byte[] spec) {
		setBytes(spec);
	}

	public CineonChannelSpecifier(byte[] bytes, int start) {
		setBytes(bytes, start);
	}

	/**
	 * Package-visible backing store that every accessor indexes directly.
	 */
	byte[] specifier;
}
