package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/** Second tier of ObjectCache: keeps the objects serialized in memory */
final class DefaultSecondaryCache extends LruCache {
    private Hashtable values = new Hashtable();
    private int nextHandle;

    DefaultSecondaryCache() {
        this.capacity = 65536;
        this.size = this.capacity;
    }

    protected final int sizeOf(Persistable value) {
        int handle = ++this.nextHandle;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            value.write(new DataOutputStream(bytes));
            this.values.put(new Integer(handle), bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handle;
    }

    protected final Persistable loadValue(Slot2 entry) {
        byte[] data = (byte[]) this.values.get(new Integer(entry.hash));
        if (data == null) {
            return null;
        }
        try {
            Persistable value = (Persistable) entry.clazz.newInstance();
            value.read(new DataInputStream(new ByteArrayInputStream(data)));
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    protected final void release(Slot2 entry) {
        this.values.remove(new Integer(entry.hash));
    }
}
