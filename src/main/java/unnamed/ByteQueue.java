package unnamed;

// Receive buffer: bytes are appended at the end and taken from the front.
public final class ByteQueue {
    private byte[] buf;
    public int available = 0;

    public ByteQueue(int capacity) {
        buf = new byte[capacity > 0 ? capacity : 16];
    }

    // Appends len bytes of src.
    public final synchronized void readBytes(byte[] src, int len) {
        if (src == null || len <= 0)
            return;
        if (available + len > buf.length) {
            int size = buf.length * 2;
            while (size < available + len)
                size *= 2;
            byte[] grown = new byte[size];
            System.arraycopy(buf, 0, grown, 0, available);
            buf = grown;
        }
        System.arraycopy(src, 0, buf, available, len);
        available += len;
    }

    public final void append(byte[] src, int len) {
        readBytes(src, len);
    }

    // Copies len bytes from offset off without removing them.
    public final synchronized byte[] readBytes(int off, int len) {
        if (off < 0 || len < 0 || off + len > available)
            return null;
        byte[] out = new byte[len];
        System.arraycopy(buf, off, out, 0, len);
        return out;
    }

    // Removes and returns the first len bytes.
    public final synchronized byte[] readBytes(int len) {
        byte[] out = readBytes(0, len);
        if (out == null)
            return null;
        System.arraycopy(buf, len, buf, 0, available - len);
        available -= len;
        return out;
    }
}
