/*
 * Keeps up to five byte blobs in fixed slots, each prefixed by a type byte, plus name, description
 * and locale strings, and persists them as one record through RecordStore2 under a store id from
 * AppConfig. count tracks occupied slots and must stay in step with the array: addSlot, setSlot
 * and takeSlot adjust it, clearSlots zeroes it and load recomputes it. save writes only slots
 * whose type byte is 1, so type-0 slots live only in memory and are empty after a later load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocalStorage {
    private static final int SLOT_COUNT = 5;
    /**
     * Cap on the combined length of all slots, type bytes included, enforced only by addSlot.
     */
    private static final int DATA_LIMIT = 100000;
    private static final int storeId = AppConfig.storeIdBase;
    /**
     * Each non-null entry holds its type at byte 0; the other methods test for the values 0 and 1.
     */
    private byte[][] slots;
    private String locale;
    private String description;
    private String name;
    private int count;

    public LocalStorage() {
        this.slots = new byte[SLOT_COUNT][];
        clearSlots();
    }

    public final void clearSlots() {
        this.count = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            this.slots[i] = null;
        }
    }

    /**
     * Stores a new data blob (prefixed by a type byte) into the first free slot.
     * @return the slot index used, or negative error code (-1 empty data or no free slot, -2 too large, -3 already full)
     */
    public final int addSlot(byte[] data, byte type) {
        if (data == null || data.length == 0) {
            return -1;
        }
        // The new entry needs data.length+1 bytes; e.g. with 99990 bytes stored, a 10-byte blob
        // needs 11, and 100001 > 100000 returns -2.
        if (data.length + 1 + totalSize() > DATA_LIMIT) {
            return -2;
        }
        // This test runs after the size test, so a full store given an oversize blob reports -2
        // rather than -3.
        if (this.count == SLOT_COUNT) {
            return -3;
        }
        // Find first empty slot
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.slots[i] == null) {
                byte[] entry = new byte[data.length + 1];
                System.arraycopy(data, 0, entry, 1, data.length);
                entry[0] = type;
                this.slots[i] = entry;
                this.count++;
                return i;
            }
        }
        // Reached only when count is below five yet every slot is occupied.
        return -1;
    }

    /**
     * Returns the stored array itself with its type byte at index 0; indexes outside 0..4 give
     * null.
     */
    public final byte[] getSlot(int index) {
        if (index < 0 || index > 4) {
            return null;
        }
        return this.slots[index];
    }

    /**
     * @return index of the first occupied slot at or after {@code from} whose type byte is 0, or -1 if none
     */
    public final int findSlotFrom(int from) {
        if (from < 0) {
            return -1;
        }
        // A from of 5 or more skips the loop and returns -1.
        for (int i = from; i < SLOT_COUNT; i++) {
            if (this.slots[i] != null && this.slots[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes and returns a slot; count drops only if the slot was occupied, so taking an empty
     * slot returns null and leaves count alone.
     */
    public final byte[] takeSlot(int index) {
        if (index < 0 || index > 4) {
            return null;
        }
        byte[] tmp = this.slots[index];
        if (tmp != null) {
            this.slots[index] = null;
            this.count--;
        }
        return tmp;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Counts occupied slots whose type byte is 0 (the argument is ignored).
     */
    public final int countUnflaggedSlots(int unused) {
        int unflagged = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.slots[i] != null && this.slots[i][0] == 0) {
                unflagged++;
            }
        }
        return unflagged;
    }

    public final String getLocale() {
        if (this.locale == null) {
            return "";
        }
        return this.locale;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * getText and getLocale share one field, as setPicture and setDescription do.
     */
    public final String getText() {
        return getLocale();
    }

    public final void setPicture(String picture) {
        setDescription(picture);
    }

    public final String getName() {
        if (this.name == null) {
            return "";
        }
        return this.name;
    }

    /**
     * Stores the array as given without adding a type byte, so the caller's data must already
     * carry one at index 0. It skips the size limit addSlot applies; filling an empty slot raises
     * count, replacing one keeps it.
     */
    public final void setSlot(byte[] data, int index) {
        if (index < 0 || index > 4 || data == null) {
            return;
        }
        if (this.slots[index] == null) {
            this.count++;
        }
        this.slots[index] = data;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getDescription() {
        if (this.description == null) {
            return "";
        }
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads in exactly the order save writes: three UTF strings, then five length-prefixed slots,
     * where a length of 0 or less means empty. Values go into locals and are assigned only after
     * the whole record parses, so an IOException part way through leaves the current state
     * untouched.
     */
    public final void load() {
        byte[] raw = RecordStore2.readRecord(storeId);
        if (raw == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String newName = dis.readUTF();
            String newDescription = dis.readUTF();
            String newLocale = dis.readUTF();
            byte[][] newSlots = new byte[SLOT_COUNT][];
            int newCount = 0;
            for (int i = 0; i < SLOT_COUNT; i++) {
                int length = dis.readInt();
                if (length > 0) {
                    byte[] data = new byte[length];
                    dis.readFully(data);
                    newSlots[i] = data;
                    newCount++;
                } else {
                    newSlots[i] = null;
                }
            }
            this.name = newName;
            this.description = newDescription;
            this.locale = newLocale;
            this.count = newCount;
            this.slots = newSlots;
        } catch (IOException ignored) {
        } finally {
            try {
                dis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes name, description and locale, as empty strings when unset, then for each slot either
     * its length and bytes, type byte included, or -1.
     */
    public final void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(getName());
            out.writeUTF(getDescription());
            out.writeUTF(getLocale());
            for (int i = 0; i < SLOT_COUNT; i++) {
                // Only type-1 slots persist; e.g. slots of types 1, 0, empty, 1, empty write data
                // for indexes 0 and 3 and -1 for the other three.
                if (this.slots[i] != null && this.slots[i][0] == 1) {
                    out.writeInt(this.slots[i].length);
                    out.write(this.slots[i]);
                } else {
                    out.writeInt(-1);
                }
            }
            baos.flush();
            byte[] record = baos.toByteArray();
            // A record at or above the store's maximum size is silently not written, so the
            // previous saved record stays.
            if (record.length < RecordStore2.getMaxSize()) {
                RecordStore2.writeRecord(storeId, record);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                baos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** @return total stored bytes (type bytes included) across all occupied slots */
    public final int totalSize() {
        int total = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.slots[i] != null) {
                total += this.slots[i].length;
            }
        }
        return total;
    }
}
