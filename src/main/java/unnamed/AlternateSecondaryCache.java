package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Second tier of ObjectCache kept in the record store "qq_rms_cache" (one record per object) */
final class AlternateSecondaryCache extends LruCache {
    private RecordStore store;

    AlternateSecondaryCache() {
        this.capacity = 131072;
        this.size = this.capacity;
        try {
            RecordStore.deleteRecordStore("qq_rms_cache");
        } catch (Exception ignored) {
        }
        try {
            this.store = RecordStore.openRecordStore("qq_rms_cache", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the record id is the handle kept in the slot
    protected final int sizeOf(Persistable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            value.write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            return this.store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    protected final Persistable loadValue(Slot2 entry) {
        try {
            byte[] data = this.store.getRecord(entry.hash);
            Persistable value = (Persistable) entry.clazz.newInstance();
            value.read(new DataInputStream(new ByteArrayInputStream(data)));
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    protected final void release(Slot2 entry) {
        try {
            this.store.deleteRecord(entry.hash);
        } catch (Exception ignored) {
        }
    }
}
