package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class FileHandle {
    private final int index;
    private final String path;
    private FileConnection connection;
    private DataInputStream input;
    private DataOutputStream output;

    public FileHandle(int index, String path, FileConnection connection) {
        this.index = index;
        this.path = path;
        this.connection = connection;
    }

    public final FileConnection getConnection() {
        return this.connection;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getFileName() {
        int slash = this.path.lastIndexOf(47) + 1;
        return this.path.substring(slash, this.path.length());
    }

    public final String getDirectory() {
        int slash = this.path.lastIndexOf(47) + 1;
        String dir = this.path.substring(0, slash);
        return dir.substring("file:///".length(), dir.length());
    }

    /**
     * The offset goes to openOutputStream(long), so writing starts at that byte position in the
     * file; null comes back when there is no connection or opening fails.
     */
    public final DataOutputStream openOutput(long offset) {
        if (this.connection == null) {
            return null;
        }
        try {
            // Closing the previous writer first keeps a single output stream per handle; if close
            // throws, the catch still leaves output null.
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.connection != null) {
                this.output = new DataOutputStream(this.connection.openOutputStream(offset));
            } else {
                this.output = null;
            }
        } catch (Exception e) {
            this.output = null;
        }
        return this.output;
    }

    /**
     * Same pattern as openOutput for reading, always from the start of the file.
     */
    public final DataInputStream openInput() {
        if (this.connection == null) {
            return null;
        }
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.connection != null) {
                this.input = this.connection.openDataInputStream();
            } else {
                this.input = null;
            }
        } catch (Exception e) {
            this.input = null;
        }
        return this.input;
    }

    /**
     * Each close failure is swallowed so the following steps still run, and every field is nulled
     * either way, making repeated calls do nothing.
     */
    public final void closeStreams() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e2) {
            }
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e3) {
            }
            this.connection = null;
        }
    }

    /**
     * Streams are closed before the delete, because a file cannot be removed while they are open.
     */
    public final void deleteAndClose() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e2) {
            }
            this.output = null;
        }
        // A failed delete is ignored and the connection is still closed and cleared below.
        try {
            if (this.connection != null) {
                this.connection.delete();
            }
        } catch (Exception e3) {
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e4) {
            }
            this.connection = null;
        }
    }
}
