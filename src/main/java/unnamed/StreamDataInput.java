/*
 * Adapts a ByteBufferInputStream to both InputStream and DataInput. Raw reads, skip, mark, reset,
 * available and close are forwarded to the source, and typed values are built on top of
 * single-byte reads. Multi-byte numbers are read big-endian, and readUTF decodes modified UTF-8
 * after a two-byte length prefix. Truncated input raises EOFException, except in readLine, which
 * treats the end of input as the end of the last line.
 */
package unnamed;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class StreamDataInput extends InputStream implements DataInput 
{
	private ByteBufferInputStream source;
	
	public StreamDataInput(ByteBufferInputStream source) 
	{
		this.source = source;
	}

	public final int read() 
	{
		return source.read();
	}
	
	public final int read(byte[] buffer) 
	{
		return source.read(buffer, 0, buffer.length);
	}
	
	public final int read(byte[] buffer, int offset, int count) 
	{
		return source.read(buffer, offset, count);
	}

	public final void readFully(byte[] buffer) throws EOFException 
	{
		readFully(buffer, 0, buffer.length);
	}

	/**
	 * Keeps reading until count bytes have arrived, since one read may return fewer. A negative
	 * result means the source has ended and throws EOFException, with the bytes read so far left
	 * in buffer. Example: for count 10, reads of 6 and then 4 finish after two calls.
	 */
	public final void readFully(byte[] buffer, int offset, int count) throws EOFException 
	{
		if (count < 0) 
		{
			throw new IndexOutOfBoundsException();
		}
		int bytesRead;
		for (int totalBytes = 0; totalBytes < count; totalBytes += bytesRead) 
		{
			bytesRead = read(buffer, offset + totalBytes, count - totalBytes);
			if (bytesRead < 0) 
			{
				throw new EOFException();
			}
		}
	}

	/**
	 * Calls skip for the amount still remaining until the target is reached or skip returns 0 or
	 * less. The result is how many bytes were actually skipped, which can be fewer than requested
	 * near the end of input.
	 */
	public final int skipBytes(int bytesToSkip) 
	{
		int total;
		int step;
		for (total = 0; total < bytesToSkip && (step = (int)skip((long)(bytesToSkip - total))) > 0; total += step);
		return total;
	}

	public final boolean readBoolean() throws EOFException 
	{
		int byteValue;
		byteValue = read();
		if (byteValue < 0) 
		{
			throw new EOFException();
		}
		// Any nonzero byte reads as true.
		boolean ret = (byteValue != 0);
		return ret;
	}
	
	public final byte readByte() throws EOFException
	{
		int byteValue = read();
		if (byteValue < 0) 
		{
			throw new EOFException();
		}
		byte ret = (byte)byteValue;
		return ret;
	}
	
	public final int readUnsignedByte() throws EOFException 
	{
		int ret = read();
		if (ret < 0) 
		{
			throw new EOFException();
		}
		return ret;
	}
	
	public final short readShort() throws EOFException 
	{
		// The cast keeps the low 16 bits as a signed value, so bytes FF FE give -2.
		short ret = (short)readUnsignedShort();
		return ret;
	}
	
	public final int readUnsignedShort() throws EOFException 
	{
		int ch1 = read();
		int ch2 = read();
		// The OR is negative if either read returned -1, so one test covers both bytes.
		if ((ch1 | ch2) < 0) 
		{
			throw new EOFException();
		}
		// The first byte is the high byte: bytes 12 34 give 0x1234.
		int ret = (ch1 << 8) + ch2;
		return ret;
	}

	public final char readChar() throws EOFException 
	{
		char ret = (char)readUnsignedShort();
		return ret;
	}

	public final int readInt() throws EOFException 
	{
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) 
		{
			throw new EOFException();
		}
		// Big-endian order: bytes 00 00 01 00 give 256.
		int ret = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		return ret;
	}

	public final long readLong() throws EOFException 
	{
		// The high word is read first. The low word is masked to 32 bits so its sign bit does not
		// spread: high 1 and low 0xFFFFFFFF give 0x1FFFFFFFF, where an unmasked -1 would give
		// 0xFFFFFFFF.
		long ret = ((long)readInt() << 32) + (0xFFFFFFFFL & (long)readInt());
		return ret;
	}

	public final float readFloat() throws EOFException 
	{
		float ret = Float.intBitsToFloat(readInt());
		return ret;
	}
	
	public final double readDouble() throws EOFException 
	{
		double ret = Double.longBitsToDouble(readLong());
		return ret;
	}

	public final String readUTF() throws IOException 
	{
        // The prefix counts encoded bytes, not characters, so chararr may be only partly filled
        // and the result uses only chararr_count characters.
        int utflen = (int) readUnsignedShort();
        char[] chararr = new char[utflen];
        byte[] bytearr = new byte[utflen];
        int c, char2, char3;
        int count = 0;
        int chararr_count = 0;
        readFully( bytearr, 0, utflen);
        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            // The high nibble picks the form: 0 to 7 is one byte, 12 and 13 start two bytes, and
            // 14 starts three. 8 to 11, which are continuation bytes, and 15 are rejected.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    count++;
                    chararr[chararr_count++] = (char) c;
                    break;
                case 12:
                case 13:
                    count += 2;
                    // Checks that the whole sequence fits inside utflen before indexing into it.
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = (int) bytearr[count - 1];
                        if ((char2 & 0xC0) != 0x80)
                            throw new UTFDataFormatException();
                        // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                        chararr[chararr_count++] = (char) (((c & 0x1F) << 6) |
                            (char2 & 0x3F));
                    break;
                case 14:
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = (int) bytearr[count - 2];
                    char3 = (int) bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            throw new UTFDataFormatException();
                        // Example: bytes E2 82 AC give (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                        chararr[chararr_count++] = (char) (((c & 0x0F) << 12) |
                            ((char2 & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0));
                    break;
                default:
                        /* 10xx xxxx, 1111 xxxx */
                        throw new UTFDataFormatException();
                }
            }
            return new String(chararr,0, chararr_count);
    }

	public final long skip(long value) 
	{
		return source.skip(value);
	}
	
	public final int available() 
	{
		return source.available();
	}
	
	public final void close() 
	{
		source.close();
	}
	
	public final synchronized void mark(int idx) 
	{
		source.mark(idx);
	}
	
	public final synchronized void reset() 
	{
		source.reset();
	}
	
	public final boolean markSupported() 
	{
		return source.markSupported();
	}

	/**
	 * Stops at '\n' and drops every '\r' anywhere in the line. A final line with no newline is
	 * still returned.
	 */
	public final String readLine() throws IOException 
	{
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = read()) != -1 && c != '\n') 
		{
			if (c != '\r') 
			{
				line.append((char)c);
			}
		}
		// Null comes back only when the input is already at its end with nothing read. An empty
		// line ended by '\n' returns "".
		if (c == -1 && line.length() == 0) 
		{
			return null;
		}
		return line.toString();
	}
}
