/*
 * Adds little-endian writers to DataOutputStream, whose own writeInt and writeShort put the
 * highest byte first.
 */
package GR;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DOutputStream extends DataOutputStream{
	/**
	 * Writes the lowest byte first, so 0x12345678 comes out as 78 56 34 12.
	 */
	public void writeIntBackwards(int i)throws IOException{
		byte a=(byte)(i&0xff);
		byte b=(byte)((i>>>8)&0xff);
		byte c=(byte)((i>>>16)&0xff);
		byte d=(byte)((i>>>24)&0xff);
		write(a);write(b);write(c);write(d);
	}

	public void writeShortBackwards(short s)throws IOException{
		byte a=(byte)(s&0xff);
		byte b=(byte)((s>>>8)&0xff);
		write(a);write(b);
	}

	public DOutputStream(OutputStream os){super(os);}
}
