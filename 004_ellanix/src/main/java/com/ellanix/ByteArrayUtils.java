/*
 * Reads and writes big-endian integers, longs, floats and byte strings at a caller-given offset in
 * a byte array, and each write method has a read method that uses the same layout. Offsets are not
 * checked, so an index past the array end throws ArrayIndexOutOfBoundsException. Strings are
 * converted with the platform default charset.
 */
package com.ellanix;

// Utility methods for reading and writing from byte arrays
// Doesnt currently handle overflow
public class ByteArrayUtils
{
    public static void writeShort(short val, byte[] bytes, int offset)
    {
        // The high byte goes first (big-endian), so 0x1234 is written as 0x12 then 0x34.
        bytes[offset++] = (byte) (val >>> 8);
        bytes[offset] = (byte) (val >>> 0);
    }

    public static short readShort(byte[] bytes, int offset)
    {
        // The high byte stays signed so its sign carries into the short, while the low byte is
        // masked with 255 so it is not sign-extended; bytes 0xFF, 0xFE give -2.
        return (short) (bytes[offset++] << 8
                | bytes[offset] & 255);
    }

    public static void writeInt(int val, byte[] bytes, int offset)
    {
        bytes[offset++] = (byte) (val >>> 24);
        bytes[offset++] = (byte) (val >>> 16);
        bytes[offset++] = (byte) (val >>> 8);
        bytes[offset] = (byte) (val & 0xFF);
    }

    public static int readInt(byte[] bytes, int offset)
    {
        // Every byte is masked so that none sign-extends over the higher bits; bytes 0x80, 0, 0, 1
        // give 0x80000001.
        return (bytes[offset++] & 255) << 24
                | (bytes[offset++] & 255) << 16
                | (bytes[offset++] & 255) << 8
                | (bytes[offset] & 255);
    }

    public static void writeLong(long val, byte[] bytes, int offset)
    {
        bytes[offset++] = (byte) (val >>> 56);
        bytes[offset++] = (byte) (val >>> 48);
        bytes[offset++] = (byte) (val >>> 40);
        bytes[offset++] = (byte) (val >>> 32);
        bytes[offset++] = (byte) (val >>> 24);
        bytes[offset++] = (byte) (val >>> 16);
        bytes[offset++] = (byte) (val >>> 8);
        bytes[offset] = (byte) (val & 0xFF);
    }

    public static long readLong(byte[] bytes, int offset)
    {
        // Masking with 255L widens each byte to long before shifting, because an int shifted by 56
        // would shift by only 24 (shift counts wrap modulo 32).
        return (bytes[offset++] & 255L) << 56
                | (bytes[offset++] & 255L) << 48
                | (bytes[offset++] & 255L) << 40
                | (bytes[offset++] & 255L) << 32
                | (bytes[offset++] & 255L) << 24
                | (bytes[offset++] & 255L) << 16
                | (bytes[offset++] & 255L) << 8
                | (bytes[offset] & 255L);
    }

    public static void writeFloat(float val, byte[] bytes, int offset)
    {
        // Stores the raw IEEE 754 bits, so readFloat restores NaN payloads and signed zero
        // exactly.
        writeInt(Float.floatToIntBits(val), bytes, offset);
    }

    public static float readFloat(byte[] bytes, int offset)
    {
        final int intBits = readInt(bytes, offset);
        return Float.intBitsToFloat(intBits);
    }

    // Makes sure it ends in a null-terminated string
    // BEWARE: Writes 1 more byte than the length of the string
    public static void writeStringNullTerminated(String val, byte[] bytes, int offset)
    {
        // getBytes uses the default charset, so multi-byte characters make the byte count larger
        // than the String length.
        byte[] strBytes = val.getBytes();
        for (int i = 0; i < strBytes.length; i++)
        {
            bytes[offset++] = strBytes[i];
        }
        bytes[offset] = 0x0;
    }

    // BEWARE: Null terminator is not included in string
    public static String readStringNullTerminated(byte[] bytes, int offset)
    {
        // len counts the bytes before the first zero, so "AB" followed by 0 gives a two-byte
        // String.
        int len = 0;
        while (bytes[offset + len] != 0x0) // TODO Bounds
        {
            len++;
        }
        byte[] strBytes = new byte[len];
        for (int i = 0; i < len; i++)
        {
            strBytes[i] = bytes[offset + i];
        }
        return new String(strBytes);
    }

    public static String readStringNullTerminated(int length, byte[] bytes, int offset)
    {
        int len = 0;
        // Stops at a zero byte or after length bytes, whichever comes first; with length 4 over
        // "ABCD" the result is "ABCD" and no terminator is needed.
        while (len < length && bytes[offset + len] != 0x0)
        {
            len++;
        }
        byte[] strBytes = new byte[len];
        for (int i = 0; i < len; i++)
        {
            strBytes[i] = bytes[offset + i];
        }
        return new String(strBytes);
    }

    // Writes a string and pads it to fill of length 'length'
    public static void writeStringFixedLength(String val,
                                              int length,
                                              byte[] bytes,
                                              int offset)
    {
        byte[] strBytes = val.getBytes();
        int l = strBytes.length;
        // A longer string is cut to length bytes with no terminator, so "HELLO" with length 3
        // writes "HEL".
        if (strBytes.length > length)
        {
            l = length;
        }

        for (int i = 0; i < l; i++)
        {
            bytes[offset++] = strBytes[i];
        }

        // The rest of the field is zero-filled, so "HI" with length 5 writes H, I, 0, 0, 0.
        l = length - l;
        for (int i = 0; i < l; i++)
        {
            bytes[offset++] = 0x0;
        }
    }

    public static String readStringFixedLength(int length,
                                               byte[] bytes,
                                               int offset)
    {
        // Copies all length bytes, padding included, so zero padding from writeStringFixedLength
        // stays in the String as NUL characters.
        byte[] strBytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            strBytes[i] = bytes[offset++];
        }
        return new String(strBytes);
    }

    public static void clear(byte[] bytes, int offset, int size)
    {
        // Writes exactly size zeros starting at offset; a size of 0 leaves the array untouched.
        while (size-- != 0)
        {
            bytes[offset++] = 0x0;
        }
    }

    public static void clear(byte[] bytes)
    {
        clear(bytes, 0, bytes.length);
    }
}
