/*
 * Persistable wrapper for a byte array, stored as a 4-byte length and then the bytes, with null
 * written as length 0. getTypeId returns the serialized size worked out at construction, 4 plus
 * the array length, so 14 for 10 bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SerializableBytes implements Persistable {
    private byte[] data;
    private int size;

    public SerializableBytes() {
        this.updateSize();
    }

    // Serialized size: a 4-byte length prefix plus the data.
    private void updateSize() {
        this.size = 4;
        if (this.data != null) {
            this.size += this.data.length;
        }

    }

    public SerializableBytes(byte[] data) {
        this.data = data;
        this.updateSize();
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getTypeId() {
        return this.size;
    }

    /**
     * A length of 0 or less leaves data unchanged, so a written null reads back as null only into
     * a fresh instance; size is not recomputed here.
     */
    public final void read(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) > 0) {
            this.data = new byte[length];
            stream.readFully(this.data, 0, length);
        }

    }

    public final void write(DataOutputStream stream) throws IOException {
        if (this.data == null) {
            stream.writeInt(0);
        } else {
            stream.writeInt(this.data.length);
            stream.write(this.data);
        }
    }
}
