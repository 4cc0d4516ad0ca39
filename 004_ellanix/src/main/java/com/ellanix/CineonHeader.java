/*
 * Models the fixed 2048-byte Cineon file header as one byte array, with a getter and setter for
 * each field at a hard-coded offset and width. Fields are never cached; each call reads or writes
 * the bytes through ByteArrayUtils or by direct indexing, so the array is always the single source
 * of truth. Eight channel descriptors sit at 196 + 28 × index and pass in and out as
 * CineonChannelSpecifier copies. A header is built either with defaults, including the current
 * date and time, or from existing bytes. The bytes are read back or replaced through getBytes and
 * setBytes, which copy.
 */
package com.ellanix;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
Note: Java bytes are signed, so byte values above 127 are stored as negative bytes.

File information
                           0 4   uns. int   Magic number
                           4 4   uns. int   Offset to data (in bytes)
                           8 4   uns. int   Generic section header length
                          12 4   uns. int   Industry section header length
                          16 4   uns. int   User-defined data length
                          20 4   uns. int   File size
                          24 8   char       Ver. of format ("V4.5" + NULL)
                          32 100 char       Image file name (+NULL)
                         132 12  char       Creation date: YYYY:MM:DD + NULL
                         144 12  char       Creation time: HH:MM:SSTZpad + NULL

Image data format information
                         192 1   byte       Image orientation
                         193 1   byte       Number of channels (1..8)
                         196 8 channel specifiers, each 28 bytes long

Image origination information
                         420 4   float      X white point
                         424 4   float      Y white point
                         428 4   float      X red primary
                         432 4   float      Y red primary
                         436 4   float      X green primary
                         440 4   float      Y green primary
                         444 4   float      X blue primary
                         448 4   float      Y blue primary
                         452 200 char       Label text (+NULL)

Format specifier block
                         680 1 byte   0 : pixel interleave 
                                      1 : line interleave 
                                      2 : channel interleave 
                         681 1 byte   0 : No packing (tightest) 
                                      1 : Packing on left  size=8 
                                      2 : Packing on right size=8 
                                      3 : Packing on left  size=16 
                                      4 : Packing on right size=16 
                                      5 : Packing on left  size=32 
                                      6 : Packing on right size=32 
                                    129 : Packing on left  size=8 (trim) 
                                    130 : Packing on right size=8 (trim) 
                                    131 : Packing on left  size=16 (trim) 
                                    132 : Packing on right size=16 (trim) 
                                    133 : Packing on left  size=32 (trim) 
                                    134 : Packing on right size=32 (trim) 
                         682 1 byte   0 : unsigned data 
                                      1 : signed data 
                         683 1 byte   0 : positive sense 
                                      1 : negative sense 
                         684 4 uns. int  End-of-line padding 
                         688 4 uns. int  End-of-image padding 
                         712 4 int    X offset 
                         716 4 int    Y offset 
                         720 100 char Original file name (+NULL) 
                         820 12 char  Original creation date: YYYY:MM:DD + NULL 
                         832 12 char  Original creation time: HH:MM:SSTZpad + NULL 

Source information
                         844 64 char  Input device
                         908 32 char  Input device model number 
                         940 32 char  Input device serial number 
                         972 4 float  X input device pitch 
                         976 4 float  Y input device pitch 
                         980 4 float  Image gamma 

Motion picture industry specific block 
                         1024 1 byte     Film ID
                         1025 1 byte     Film type
                         1026 1 byte     Offset in perfs 
                         1027 1 byte     Alignment
                         1028 4 uns. int Prefix
                         1032 4 uns. int Count
                         1036 32 char    Format
                         1068 4 uns. int Frame position in sequence 
                         1072 4 float    Sequence frame rate
                         1076 32 char    Frame attribute
                         1108 200 char   Slate info 

Image information
                         2048 n byte     Image data
Note: Cineon supports 1 to 8 image channels. The meaning of each channel is given by the
designator value.
*/

public class CineonHeader {

	/**
	 * Also the default data offset; the generic and industry sections default to half of it each,
	 * so 1024 + 1024 = 2048.
	 */
	public static final int HEADER_SIZE = 2048;

	/**
	 * This literal has its top bit set, so as a Java int it is negative. isMagicOK compares all 32
	 * bits read from offset 0 against it.
	 */
	public static final int CINEON_MAGIC_NUMBER = 0x802a5fd7;

	public static final byte ORIENT_LEFT_TOP = 0;
	public static final byte ORIENT_LEFT_BOTTOM = 1;
	public static final byte ORIENT_RIGHT_TOP = 2;
	public static final byte ORIENT_RIGHT_BOTTOM = 3;
	public static final byte ORIENT_TOP_LEFT = 4;
	public static final byte ORIENT_TOP_RIGHT = 5;
	public static final byte ORIENT_BOTTOM_LEFT = 6;
	public static final byte ORIENT_BOTTOM_RIGHT = 7;

	public static final byte INTERLEAVE_PIXEL = 0;
	public static final byte INTERLEAVE_LINE = 1;
	public static final byte INTERLEAVE_CHANNEL = 2;

	public static final byte PACK_TIGHTEST = 0;
	public static final byte PACK_S_LEFT_8 = 1;
	public static final byte PACK_S_RIGHT_8 = 2;
	public static final byte PACK_S_LEFT_16 = 3;
	public static final byte PACK_S_RIGHT_16 = 4;
	public static final byte PACK_S_LEFT_32 = 5;
	public static final byte PACK_S_RIGHT_32 = 6;
	/**
	 * 129 to 134 do not fit in a signed byte, so the cast wraps them: 129 becomes -127 and 134
	 * becomes -122. getDataPacking returns these negative values, so compare its result with these
	 * constants, not with 129 to 134.
	 */
	public static final byte PACK_T_LEFT_8 = (byte)129;
	public static final byte PACK_T_RIGHT_8 = (byte)130;
	public static final byte PACK_T_LEFT_16 = (byte)131;
	public static final byte PACK_T_RIGHT_16 = (byte)132;
	public static final byte PACK_T_LEFT_32 = (byte)133;
	public static final byte PACK_T_RIGHT_32 = (byte)134;

	public static final byte DATA_UNSIGNED = 0;
	public static final byte DATA_SIGNED = 1;

	public static final byte SENSE_POSITIVE = 0;
	public static final byte SENSE_NEGATIVE = 1;

	/**
	 * Every value is decoded from the bytes on each call. All eight channel slots are listed
	 * whatever getNumChannels says.
	 */
	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Magic number valid: "+isMagicOK());
		b.append("\nOffset to data: "+getOffsetToData());
		b.append("\nGeneric header length: "+getGenericHeaderLength());
		b.append("\nIndustry header length: "+getIndustryHeaderLength());
		b.append("\nUser header length: "+getUserHeaderLength());
		b.append("\nFile size: "+getFileSize());
		b.append("\nHeader version: \""+getHeaderVersionNumber()+"\"");
		b.append("\nImage filename: \""+getImageFilename()+"\"");
		b.append("\nCreation date: \""+getCreationDate()+"\"");
		b.append("\nCreation time: \""+getCreationTime()+"\"");
		b.append("\nImage orientation: "+getImageOrientation());
		b.append("\nChannels: "+getNumChannels());
		for(int i = 0; i < 8; i++) b.append("\nChannel "+i+": "+getChannelSpecifier(i));
		b.append("\nWhite point: ("+getWhitePointX()+", "+getWhitePointY()+")");
		b.append("\nRed chroma: ("+getRedChromaX()+", "+getRedChromaY()+")");
		b.append("\nGreen chroma: ("+getGreenChromaX()+", "+getGreenChromaY()+")");
		b.append("\nBlue chroma: ("+getBlueChromaX()+", "+getBlueChromaY()+")");
		b.append("\nLabel text: \""+getLabelText()+"\"");
		b.append("\nData interleave: "+getDataInterleave());
		b.append("\nData packing: "+getDataPacking());
		b.append("\nData sign: "+getDataSign());
		b.append("\nImage sense: "+getImageSense());
		b.append("\nLine padding: "+getEndPaddingLine());
		b.append("\nChannel padding: "+getEndPaddingChannel());
		b.append("\nOffset: ("+getOffsetX()+", "+getOffsetY()+")");
		b.append("\nOrig filename: \""+getOrigFilename()+"\"");
		b.append("\nOrig creation date: \""+getOrigCreationDate()+"\"");
		b.append("\nOrig creation time: \""+getOrigCreationTime()+"\"");
		b.append("\nInput device: "+getInputDevice()+"\"");
		b.append("\nInput model: \""+getInputDeviceModel()+"\"");
		b.append("\nInput serial: \""+getInputDeviceSerial()+"\"");
		b.append("\nInput pitch: ("+getInputPitchX()+", "+getInputPitchY()+")");
		b.append("\nCapture gamma: "+getCaptureGamma());
		b.append("\nFilm ID: "+getFilmId());
		b.append("\nFilm type: "+getFilmType());
		b.append("\nPref offset: "+getPrefOffset());
		b.append("\nAlignment: "+getAlignment());
		b.append("\nPrefix: "+getPrefix());
		b.append("\nCount: "+getCount());
		b.append("\nFilm format: \""+getFilmFormat()+"\"");
		b.append("\nFrame position: "+getFramePosition());
		b.append("\nFrame rate: "+getFrameRate());
		b.append("\nFrame attribute: \""+getFrameAttribute()+"\"");
		b.append("\nSlate info: \""+getSlateInfo()+"\"");
		return b.toString();
	}

	// Checks the magic number
	public final boolean isMagicOK() {
		// Magic numbers stored in the other byte order, or left at zero by a blank array, yield
		// false.
		return getMagic() == CINEON_MAGIC_NUMBER;
	}

	/**
	 * Clearing first matters because the setters below leave gaps untouched. These include bytes
	 * 194 and 195, 652 to 679, 692 to 711, 984 to 1023 and 1308 to 2047, and clearing keeps them
	 * zero. The creation date and time come from one Date, so the two fields agree.
	 */
	private void initialize() {
		Date now = new Date();

		ByteArrayUtils.clear(header);
		// Now write some defaults
		setMagic(CINEON_MAGIC_NUMBER);
		setOffsetToData(HEADER_SIZE);
		// Generic header length 1024 plus industry length 1024 equals the data offset 2048 set
		// above.
		setGenericHeaderLength(HEADER_SIZE / 2);
		setIndustryHeaderLength(HEADER_SIZE / 2);
		setUserHeaderLength(0);
		setFileSize(0);
		setHeaderVersionNumber("V4.5");
		setImageFilename("");
		// "yyyy:MM:dd" yields 10 characters, inside the 12-byte field.
		setCreationDate(new SimpleDateFormat("yyyy:MM:dd").format(now));
		// "HH:mm:ss" is 8 characters, and the zone text that z adds varies with the default time
		// zone; the field is 12 bytes wide.
		setCreationTime(new SimpleDateFormat("HH:mm:ssz").format(now));
		setImageOrientation(ORIENT_LEFT_TOP);
		// The count says zero channels even though all eight slots get default descriptors below.
		setNumChannels((byte)0);
		for(int i = 0; i < 8; i++) {
			// Each slot receives the 10-bit defaults of a new CineonChannelSpecifier, copied into
			// bytes 196 to 419.
			setChannelSpecifier(i, new CineonChannelSpecifier());
		}
		setWhitePoint(0, 0);
		setRedChroma(0, 0);
		setGreenChroma(0, 0);
		setBlueChroma(0, 0);
		setLabelText("");
		setDataInterleave(INTERLEAVE_PIXEL);
		// Left-packed 32-bit words are the default packing.
		setDataPacking(PACK_S_LEFT_32);
		setDataSign(DATA_UNSIGNED);
		setImageSense(SENSE_POSITIVE);
		setEndPaddingLine(0);
		setEndPaddingChannel(0);
		setOffsetX(0);
		setOffsetY(0);
		setOrigFilename("");
		setOrigCreationDate("");
		setOrigCreationTime("");
		setInputDevice("");
		setInputDeviceModel("");
		setInputDeviceSerial("");
		setInputPitchX(0);
		setInputPitchY(0);
		setCaptureGamma(0);
		setFilmId((byte)0);
		setFilmType((byte)0);
		setPrefOffset((byte)0);
		setAlignment((byte)0);
		setPrefix(0);
		setCount(0);
		setFilmFormat("");
		setFramePosition(0);
		setFrameRate(0);
		setFrameAttribute("");
		setSlateInfo("");
	}

	public final void setMagic(int magic) {
		// The layout table marks this field unsigned, but it is stored and returned as a Java int.
		ByteArrayUtils.writeInt(magic, header, 0);
	}
	public final int getMagic() {
		return ByteArrayUtils.readInt(header, 0);
	}

	public final void setOffsetToData(int offset) {
		ByteArrayUtils.writeInt(offset, header, 4);
	}
	public final int getOffsetToData() {
		return ByteArrayUtils.readInt(header, 4);
	}

	public final void setGenericHeaderLength(int length) {
		ByteArrayUtils.writeInt(length, header, 8);
	}
	public final int getGenericHeaderLength() {
		return ByteArrayUtils.readInt(header, 8);
	}

	public final void setIndustryHeaderLength(int length) {
		ByteArrayUtils.writeInt(length, header, 12);
	}
	public final int getIndustryHeaderLength() {
		return ByteArrayUtils.readInt(header, 12);
	}

	public final void setUserHeaderLength(int length) {
		ByteArrayUtils.writeInt(length, header, 16);
	}
	public final int getUserHeaderLength() {
		return ByteArrayUtils.readInt(header, 16);
	}

	public final void setFileSize(int size) {
		ByteArrayUtils.writeInt(size, header, 20);
	}
	public final int getFileSize() {
		return ByteArrayUtils.readInt(header, 20);
	}

	public final void setHeaderVersionNumber(String s) {
		// Each string field has a fixed width. The getter must use the same width and offset as
		// its setter, here 8 bytes at 24, or it reads into the neighbouring field.
		ByteArrayUtils.writeStringFixedLength(s, 8, header, 24);
	}
	public final String getHeaderVersionNumber() {
		return ByteArrayUtils.readStringNullTerminated(8, header, 24);
	}

	public final void setImageFilename(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 100, header, 32);
	}
	public final String getImageFilename() {
		return ByteArrayUtils.readStringNullTerminated(100, header, 32);
	}

	public final void setCreationDate(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 12, header, 132);
	}
	public final String getCreationDate() {
		return ByteArrayUtils.readStringNullTerminated(12, header, 132);
	}

	public final void setCreationTime(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 12, header, 144);
	}
	public final String getCreationTime() {
		return ByteArrayUtils.readStringNullTerminated(12, header, 144);
	}

	public final void setImageOrientation(byte im) {
		// Single-byte fields are indexed directly; orientation codes are 0 to 7.
		header[192] = im;
	}
	public final byte getImageOrientation() {
		return header[192];
	}

	public final void setNumChannels(byte numChannels) {
		// A Java byte, so any value above 127 reads back as negative.
		header[193] = numChannels;
	}
	public final byte getNumChannels() {
		return header[193];
	}

	public final void setChannelSpecifier(int index, CineonChannelSpecifier spec) {
		// The offset is 196 + 28 × index, so index 0 starts at 196 and index 7 at 392, ending at
		// 420 where the white point begins. Index must stay within 0 to 7; index 8 would land on
		// 420 and overwrite the white point.
		spec.copyBytesInto(header, CineonChannelSpecifier.CHANNEL_SPECIFIER_SIZE * index
			+ 196);
	}
	public final CineonChannelSpecifier getChannelSpecifier(int index) {
		// Returns a detached copy. Changes to it reach the header only after being passed back to
		// setChannelSpecifier.
		return new CineonChannelSpecifier(header,
			CineonChannelSpecifier.CHANNEL_SPECIFIER_SIZE * index + 196);
	}

	public final void setWhitePoint(float x, float y) {
		// X goes at 420 and Y at 424; the chromaticity pairs follow in the same pattern through
		// 448.
		ByteArrayUtils.writeFloat(x, header, 420);
		ByteArrayUtils.writeFloat(y, header, 424);
	}
	public final float getWhitePointX() {
		return ByteArrayUtils.readFloat(header, 420);
	}
	public final float getWhitePointY() {
		return ByteArrayUtils.readFloat(header, 424);
	}

	public final void setRedChroma(float x, float y) {
		ByteArrayUtils.writeFloat(x, header, 428);
		ByteArrayUtils.writeFloat(y, header, 432);
	}
	public final float getRedChromaX() {
		return ByteArrayUtils.readFloat(header, 428);
	}
	public final float getRedChromaY() {
		return ByteArrayUtils.readFloat(header, 432);
	}

	public final void setGreenChroma(float x, float y) {
		ByteArrayUtils.writeFloat(x, header, 436);
		ByteArrayUtils.writeFloat(y, header, 440);
	}
	public final float getGreenChromaX() {
		return ByteArrayUtils.readFloat(header, 436);
	}
	public final float getGreenChromaY() {
		return ByteArrayUtils.readFloat(header, 440);
	}

	public final void setBlueChroma(float x, float y) {
		ByteArrayUtils.writeFloat(x, header, 444);
		ByteArrayUtils.writeFloat(y, header, 448);
	}
	public final float getBlueChromaX() {
		return ByteArrayUtils.readFloat(header, 444);
	}
	public final float getBlueChromaY() {
		return ByteArrayUtils.readFloat(header, 448);
	}

	public final void setLabelText(String s) {
		// The label occupies 452 to 651; bytes 652 to 679 before the format block are written only
		// by the initial clear.
		ByteArrayUtils.writeStringFixedLength(s, 200, header, 452);
	}
	public final String getLabelText() {
		return ByteArrayUtils.readStringNullTerminated(200, header, 452);
	}

	public final void setDataInterleave(byte val) {
		header[680] = val;
	}
	public final byte getDataInterleave() {
		return header[680];
	}

	public final void setDataPacking(byte val) {
		// Holds one of the PACK_ codes; trimmed codes are stored as their wrapped negative byte
		// values.
		header[681] = val;
	}
	public final byte getDataPacking() {
		return header[681];
	}

	public final void setDataSign(byte val) {
		header[682] = val;
	}
	public final byte getDataSign() {
		return header[682];
	}

	public final void setImageSense(byte val) {
		header[683] = val;
	}
	public final byte getImageSense() {
		return header[683];
	}

	public final void setEndPaddingLine(int pad) {
		// The table marks padding as unsigned; values above Integer.MAX_VALUE come back negative.
		ByteArrayUtils.writeInt(pad, header, 684);
	}
	public final int getEndPaddingLine() {
		return ByteArrayUtils.readInt(header, 684);
	}

	public final void setEndPaddingChannel(int pad) {
		ByteArrayUtils.writeInt(pad, header, 688);
	}
	public final int getEndPaddingChannel() {
		return ByteArrayUtils.readInt(header, 688);
	}

	public final void setOffsetX(int x) {
		// X and Y offsets at 712 and 716 are signed ints, so negative values round-trip.
		ByteArrayUtils.writeInt(x, header, 712);
	}
	public final int getOffsetX() {
		return ByteArrayUtils.readInt(header, 712);
	}

	public final void setOffsetY(int y) {
		ByteArrayUtils.writeInt(y, header, 716);
	}
	public final int getOffsetY() {
		return ByteArrayUtils.readInt(header, 716);
	}

	public final void setOrigFilename(String s) {
		// The original file name, date and time mirror the fields at 32, 132 and 144 but live at
		// 720, 820 and 832.
		ByteArrayUtils.writeStringFixedLength(s, 100, header, 720);
	}
	public final String getOrigFilename() {
		return ByteArrayUtils.readStringNullTerminated(100, header, 720);
	}

	public final void setOrigCreationDate(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 12, header, 820);
	}
	public final String getOrigCreationDate() {
		return ByteArrayUtils.readStringNullTerminated(12, header, 820);
	}

	public final void setOrigCreationTime(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 12, header, 832);
	}
	public final String getOrigCreationTime() {
		return ByteArrayUtils.readStringNullTerminated(12, header, 832);
	}

	public final void setInputDevice(String s) {
		// The 64 bytes run from 844 to 907, directly before the model field at 908.
		ByteArrayUtils.writeStringFixedLength(s, 64, header, 844);
	}
	public final String getInputDevice() {
		return ByteArrayUtils.readStringNullTerminated(64, header, 844);
	}

	public final void setInputDeviceModel(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 32, header, 908);
	}
	public final String getInputDeviceModel() {
		return ByteArrayUtils.readStringNullTerminated(32, header, 908);
	}

	public final void setInputDeviceSerial(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 32, header, 940);
	}
	public final String getInputDeviceSerial() {
		return ByteArrayUtils.readStringNullTerminated(32, header, 940);
	}

	public final void setInputPitchX(float pitch) {
		ByteArrayUtils.writeFloat(pitch, header, 972);
	}
	public final float getInputPitchX() {
		return ByteArrayUtils.readFloat(header, 972);
	}

	public final void setInputPitchY(float pitch) {
		ByteArrayUtils.writeFloat(pitch, header, 976);
	}
	public final float getInputPitchY() {
		return ByteArrayUtils.readFloat(header, 976);
	}

	public final void setCaptureGamma(float gamma) {
		// Gamma at 980 is the last generic field, ending at 984; 984 to 1023 stay zero.
		ByteArrayUtils.writeFloat(gamma, header, 980);
	}
	public final float getCaptureGamma() {
		return ByteArrayUtils.readFloat(header, 980);
	}

	public final void setFilmId(byte id) {
		// The motion picture block starts at 1024, matching the default generic header length.
		header[1024] = id;
	}
	public final byte getFilmId() {
		return header[1024];
	}

	public final void setFilmType(byte type) {
		header[1025] = type;
	}
	public final byte getFilmType() {
		return header[1025];
	}

	public final void setPrefOffset(byte offset) {
		header[1026] = offset;
	}
	public final byte getPrefOffset() {
		return header[1026];
	}

	public final void setAlignment(byte alignment) {
		header[1027] = alignment;
	}
	public final byte getAlignment() {
		return header[1027];
	}

	public final void setPrefix(int prefix) {
		// Prefix and count at 1028 and 1032 are four-byte ints and, unlike the byte fields before
		// them, keep values above 127.
		ByteArrayUtils.writeInt(prefix, header, 1028);
	}
	public final int getPrefix() {
		return ByteArrayUtils.readInt(header, 1028);
	}

	public final void setCount(int count) {
		ByteArrayUtils.writeInt(count, header, 1032);
	}
	public final int getCount() {
		return ByteArrayUtils.readInt(header, 1032);
	}

	public final void setFilmFormat(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 32, header, 1036);
	}
	public final String getFilmFormat() {
		return ByteArrayUtils.readStringNullTerminated(32, header, 1036);
	}

	public final void setFramePosition(int pos) {
		// Frame position is at 1068, right after the 32-byte format field that starts at 1036.
		ByteArrayUtils.writeInt(pos, header, 1068);
	}
	public final int getFramePosition() {
		return ByteArrayUtils.readInt(header, 1068);
	}

	public final void setFrameRate(float rate) {
		// Frame rate is stored as a float at 1072.
		ByteArrayUtils.writeFloat(rate, header, 1072);
	}
	public final float getFrameRate() {
		return ByteArrayUtils.readFloat(header, 1072);
	}

	public final void setFrameAttribute(String s) {
		ByteArrayUtils.writeStringFixedLength(s, 32, header, 1076);
	}
	public final String getFrameAttribute() {
		return ByteArrayUtils.readStringNullTerminated(32, header, 1076);
	}

	public final void setSlateInfo(String s) {
		// The slate field ends at 1308, the highest byte any accessor touches; the rest up to 2047
		// stays as written.
		ByteArrayUtils.writeStringFixedLength(s, 200, header, 1108);
	}
	public final String getSlateInfo() {
		return ByteArrayUtils.readStringNullTerminated(200, header, 1108);
	}

	/**
	Direct byte level access to the header. Both methods work on copies.
	*/
	public final byte[] getBytes() {
		// A copy, so the caller can write it out or change it without affecting this header.
		return (byte[])header.clone();
	}
	public final void setBytes(byte[] data) {
		// Replaces the whole array with a copy of data at data's own length. Direct accessors such
		// as getFilmId at 1024 need that length to exceed the offset they index.
		header = (byte[])data.clone();
	}

	public CineonHeader() {
		// The array must exist before initialize, which clears and writes into it.
		header = new byte[HEADER_SIZE];
		initialize();
	}

	public CineonHeader(byte[] data) {
		// No defaults are applied and the magic number is not checked here; call isMagicOK to test
		// the bytes.
		header = (byte[])data.clone();
	}

	/**
	 * The only state: all accessors index this array, and getBytes and setBytes copy it.
	 */
	private byte[] header;
}
