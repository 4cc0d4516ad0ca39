/*
 * Reads little-endian ints and shorts from a stream, building each from unsigned bytes with the
 * first byte lowest.
 */
package GR;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class DInputStream extends DataInputStream{
	public int readIntBackwards()throws IOException{
		int a=readUnsignedByte();
		int b=readUnsignedByte();
		int c=readUnsignedByte();
		int d=readUnsignedByte();
		// Bytes 01 02 03 04 give 0x04030201.
		return a|(b<<8)|(c<<16)|(d<<24);
	}

	public short readShortBackwards()throws IOException{
		int a=readUnsignedByte();
		int b=readUnsignedByte();
		return (short)(a|(b<<8));
	}

	public DInputStream(InputStream is){super(is);}
}
