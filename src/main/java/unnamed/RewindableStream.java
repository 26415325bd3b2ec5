/*
 * Wraps an InputStream drawn from either an in-memory byte array (source type 1) or a FileStore
 * resource id (source type 2), so callers can learn its length, rewind it and read it whole. The
 * constructor fixes the source type. mark, reset and readAll then branch on that type. close
 * releases the FileStore handle for type 2. reset and close are synchronized on the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class RewindableStream {
    public InputStream stream = null;
    private long position = 0L;
    private long length = -1L;
    // 1: backed by a byte array, 2: backed by a FileStore handle
    private int sourceType = 0;
    private int resourceId = -1;
    private byte[] data;

    /**
     * A null array leaves stream null and length at -1, so getLength reports -1.
     */
    public RewindableStream(byte[] bytes) {
        this.sourceType = 1;
        if (bytes != null) {
            this.data = bytes;
            this.stream = new ByteArrayInputStream(bytes);
            this.length = bytes.length;
        }
    }

    /**
     * Ids of zero or below open nothing, leaving stream null and length at -1.
     */
    public RewindableStream(int resourceId) {
        this.resourceId = resourceId;
        this.sourceType = 2;
        if (this.resourceId > 0) {
            this.stream = FileStore.openInput(this.resourceId);
            this.length = FileStore.getSize(this.resourceId);
        }
    }

    public final long getLength() {
        return this.sourceType == 1 || this.sourceType == 2 ? this.length : -1L;
    }

    /**
     * For a byte array this marks the current position, since ByteArrayInputStream ignores the
     * read limit. For a FileStore source it zeroes the saved position, but only while FileStore
     * reports the handle open. Returns whether a mark was taken.
     */
    public final boolean mark(int readLimit) {
        boolean marked = false;
        if (this.sourceType == 1) {
            if (this.stream != null && this.stream.markSupported()) {
                this.stream.mark(0);
                marked = true;
            }
        } else if (this.sourceType == 2) {
            if (FileStore.isOpen(this.resourceId)) {
                this.position = 0L;
                marked = true;
            }
        } else if (this.stream.markSupported()) {
            this.stream.markSupported();
            marked = true;
        }
        return marked;
    }

    /**
     * Byte-array sources return the backing array itself rather than a copy. Other sources are
     * rewound and read into a new buffer of length bytes, and a failure prints the exception and
     * returns null.
     */
    public final byte[] readAll() {
        if (this.sourceType == 1) {
            return this.data;
        }
        byte[] bytes = new byte[(int)this.length];
        try {
            this.reset();
            this.stream.read(bytes);
            return bytes;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * A byte-array source goes back to its mark, which is the start until mark is called. A
     * FileStore source gets a freshly opened stream stored in the field and advanced from the
     * saved position.
     */
    public final synchronized boolean reset() {
        boolean rewound = false;
        if (this.sourceType == 1) {
            if (this.stream.markSupported()) {
                try {
                    this.stream.reset();
                    rewound = true;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (this.sourceType == 2) {
            if (this.position < 0L) {
                this.position = 0L;
            }
            this.stream = FileStore.openInput(this.resourceId);
            try {
                this.stream.skip(this.position - 1L);
                rewound = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (this.stream.markSupported()) {
            try {
                this.stream.reset();
                rewound = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return rewound;
    }

    /**
     * Exceptions are swallowed. For a FileStore source the handle is removed and the id set to -1,
     * which getResourceName will then look up.
     */
    public final synchronized void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
            if (this.sourceType == 2) {
                FileStore.removeHandle(this.resourceId);
                this.resourceId = -1;
                return;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    public final int getSourceType() {
        return this.sourceType;
    }

    /**
     * Null for byte-array sources, since only FileStore sources have a name.
     */
    public final String getResourceName() {
        String name = null;
        if (this.sourceType == 2) {
            name = FileStore.getName(this.resourceId);
        }
        return name;
    }
}
