package unnamed;

import java.io.OutputStream;

/**
 * Output stream that writes into a byte array which grows as data is
 * written. Writing after {@link #close()} throws a RuntimeException.
 */
public final class GrowableByteStream	extends OutputStream {

	private byte buffer[];

	private int count;

	private boolean closed = false;

	/**
	 * $throws RuntimeException if the stream is closed
	 */
	private void checkOpen() {
		if (closed)
			throw new RuntimeException("Writing to closed ByteArrayOutputStream");
	}

	/**
	 * Creates a new byte array output stream. The buffer capacity is initially 32
	 * bytes, though its size increases if necessary.
	 */
	public GrowableByteStream() {
		this(32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of the
	 * specified size, in bytes.
	 *
	 * @param size the initial size.
	 * 
	 * $throws IllegalArgumentException if size is negative.
	 */
	public GrowableByteStream(final int size) {
		if (size < 0)
			throw new IllegalArgumentException("Negative initial size: " + size);
		buffer = new byte[size];
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param b the byte to be written.
	 * 
	 * $throws RuntimeException if this stream is closed
	 */
	public final synchronized void write(final int b) {
		checkOpen();
		final int newcount = count + 1;
		if (newcount > buffer.length) {
			// grow to twice the size or to the new count, whichever is larger
			final byte newbuf[] = new byte[Math.max(buffer.length << 1, newcount)];
			System.arraycopy(buffer, 0, newbuf, 0, count);
			buffer = newbuf;
		}
		buffer[count] = (byte) b;
		count = newcount;
	}

	/**
	 * Writes len bytes from the specified byte array starting at offset off to this
	 * byte array output stream.
	 *
	 * @param b   the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 * $throws IndexOutOfBoundsException if <code>off<code> or
	 * <code>len<code> are &lt; 0  or <code>off+len</code> &gt; <code>b.length</code>
	 * $throws RuntimeException if this stream is closed
	 */
	public final synchronized void write(final byte b[], final int off, final int len) {
		checkOpen();
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return;
		final int newcount = count + len;
		if (newcount > buffer.length) {
			// grow to twice the size or to the new count, whichever is larger
			final byte newbuf[] = new byte[Math.max(buffer.length << 1, newcount)];
			System.arraycopy(buffer, 0, newbuf, 0, count);
			buffer = newbuf;
		}
		System.arraycopy(b, off, buffer, count, len);
		count = newcount;
	}

	/**
	 * Returns the written bytes. After close, the internal buffer itself is
	 * returned when it is exactly full; otherwise a copy is made.
	 * 
	 * @return the bytes written so far.
	 */
	public final synchronized byte[] toByteArray() {
		if (closed && (buffer.length == count))
			return buffer;
		final byte newbuf[] = new byte[count];
		System.arraycopy(buffer, 0, newbuf, 0, count);
		return newbuf;
	}

	/**
	 * Converts the buffer's contents into a string decoding bytes using the
	 * platform's default character set.
	 * 
	 * @return String decoded from the buffer's contents.
	 */
	public final String toString() {
		return new String(buffer, 0, count);
	}

	/**
	 * Marks the stream as closed; later writes throw a RuntimeException.
	 */
	public final synchronized void close() {
		closed = true;
	}
}
