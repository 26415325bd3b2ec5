package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class RewindableStream {
    public InputStream stream = null;
    private long position = 0L;
    private long length = -1L;
    // 1: backed by a byte array, 2: backed by a FileStore handle
    private int state = 0;
    private int resourceId = -1;
    private byte[] data;

    public RewindableStream(byte[] bytes) {
        this.state = 1;
        if (bytes != null) {
            this.data = bytes;
            this.stream = new ByteArrayInputStream(bytes);
            this.length = bytes.length;
        }
    }

    public RewindableStream(int n) {
        this.resourceId = n;
        this.state = 2;
        if (this.resourceId > 0) {
            this.stream = FileStore.openInput(this.resourceId);
            this.length = FileStore.getSize(this.resourceId);
        }
    }

    public final long getLength() {
        return this.state == 1 || this.state == 2 ? this.length : -1L;
    }

    public final boolean mark(int n) {
        boolean bl;
        bl = false;
        if (this.state == 1) {
            if (this.stream != null && this.stream.markSupported()) {
                this.stream.mark(0);
                bl = true;
            }
        } else if (this.state == 2) {
            if (FileStore.isOpen(this.resourceId)) {
                this.position = 0L;
                bl = true;
            }
        } else if (this.stream.markSupported()) {
            this.stream.markSupported();
            bl = true;
        }
        return bl;
    }

    public final byte[] readAll() {
        if (this.state == 1) {
            return this.data;
        }
        int n = (int)this.length;
        byte[] arrby = new byte[n];
        try {
            this.reset();
            this.stream.read(arrby);
            return arrby;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public final synchronized boolean reset() {
        boolean bl;
        bl = false;
        if (this.state == 1) {
            if (this.stream.markSupported()) {
                try {
                    this.stream.reset();
                    bl = true;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (this.state == 2) {
            if (this.position < 0L) {
                this.position = 0L;
            }
            this.stream = FileStore.openInput(this.resourceId);
            try {
                this.stream.skip(this.position - 1L);
                bl = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (this.stream.markSupported()) {
            try {
                this.stream.reset();
                bl = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return bl;
    }

    public final synchronized void close() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
            if (this.state == 2) {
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
        return this.state;
    }

    public final String getResourceName() {
        String s = null;
        if (this.state == 2) {
            s = FileStore.getName(this.resourceId);
        }
        return s;
    }
}
