/*
 * Serves bytes from a wrapped array through a read cursor that runs up to the array length and can
 * be rewound to a saved mark; close does nothing, so the bytes stay readable.
 */
package unnamed;

import java.io.InputStream;

/**
 * Minimal IO
 *
 */
public final class ByteBufferInputStream extends InputStream {
	private byte[] buf;
	private int pos;
	private int mark = 0;
	private int count;

	public ByteBufferInputStream(byte[] buf) {
		this.buf = buf;
		this.pos = 0;
		this.count = buf.length;
	}

	public final synchronized int read() {
		// Masking gives 0 to 255, so a 0xFF byte is never mistaken for the -1 end marker.
		return pos < count ? buf[pos++] & 0xff : -1;
	}

	public final synchronized int read(byte[] b, int off, int len) {
		if (b == null)
			throw new NullPointerException();
		if (off < 0 || off > b.length || len < 0 || off + len > b.length
			|| off + len < 0)
			throw new IndexOutOfBoundsException();
		if (pos >= count)
			return -1;
		// Clamps the copy to what remains: with count 10, pos 8 and len 5, two bytes are copied
		// and 2 is returned.
		if (pos + len > count)
			len = count - pos;
		if (len <= 0)
			return 0;
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		return len;
	}

	public final synchronized long skip(long n) {
		if (pos + n > count)
			n = count - pos;
		pos = (int) (pos + n);
		return n;
	}

	public final synchronized int available() {
		return count - pos;
	}

	public final boolean markSupported() {
		return true;
	}

	/**
	 * readlimit is ignored, so the mark stays valid however far reading goes.
	 */
	public final void mark(int readlimit) {
		mark = pos;
	}

	/**
	 * Without a prior mark this rewinds to the first byte, since mark starts at 0.
	 */
	public final synchronized void reset() {
		pos = mark;
	}

	public final synchronized void close() {
	}
}
