package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The server-configured URL/string table (ResourceRegistry.storedTable): entries (ListState) keyed by a byte,
 * each with a list of texts (itemsA: URLs, bookmark URLs...) and a list of values (itemsB: names...).
 * It has no built-in defaults.
 */
public final class TableGroup extends AbstractRecord {

    public TableGroup(short kind, byte priority) {
        super(kind, priority);
    }

    public final void reset() {
        setModified(true);
        this.expireTime = -1L;
        this.updateTime = -1L;
        this.elements.removeAllElements();
    }

    private ListState find(int key) {
        for (int i = 0; i < this.elements.size(); i++) {
            ListState entry = (ListState) this.elements.elementAt(i);
            if (entry.kind == (byte) key && entry.enabled) {
                return entry;
            }
        }
        return null;
    }

    public final String getText(byte key) {
        ListState entry = find(key);
        return entry != null && entry.itemsA != null && entry.itemsA.length > 0 ? entry.itemsA[0] : "";
    }

    public final String[] getTexts(byte key) {
        ListState entry = find(key);
        return entry != null ? entry.itemsA : null;
    }

    public final String getValue(byte key) {
        ListState entry = find(key);
        return entry != null && entry.itemsB != null && entry.itemsB.length > 0 ? entry.itemsB[0] : null;
    }

    public final String[] getValues(byte key) {
        ListState entry = find(key);
        return entry != null ? entry.itemsB : null;
    }

    public final void setEntries(int key, String[] texts, String[] values) {
        ListState entry = find(key);
        if (entry == null) {
            entry = new ListState(this);
            entry.kind = (byte) key;
            this.elements.addElement(entry);
        }
        entry.itemsA = texts;
        entry.itemsB = values;
        setModified(false);
    }

    public final void writeTo(DataOutputStream os) throws IOException {
        if (isModified() || getChildCount() <= 0) {
            return;
        }
        os.writeShort(this.kind);
        os.writeLong(this.startTime);
        os.writeLong(this.expireTime);
        os.writeLong(this.updateTime);
        os.writeByte(this.priority);
        os.writeInt(this.elements.size());
        for (int i = 0; i < this.elements.size(); i++) {
            ListState entry = (ListState) this.elements.elementAt(i);
            os.writeByte(entry.kind);
            os.writeBoolean(entry.enabled);
            writeList(entry.itemsA, os);
            writeList(entry.itemsB, os);
        }
    }

    public final void readFrom(DataInputStream is) throws IOException {
        setModified(false);
        this.elements.removeAllElements();
        this.kind = is.readShort();
        this.startTime = is.readLong();
        this.expireTime = is.readLong();
        this.updateTime = is.readLong();
        this.priority = is.readByte();
        int size = is.readInt();
        for (int i = 0; i < size; i++) {
            ListState entry = new ListState(this);
            entry.kind = is.readByte();
            entry.enabled = is.readBoolean();
            entry.itemsA = readList(is);
            entry.itemsB = readList(is);
            this.elements.addElement(entry);
        }
    }

    private static void writeList(String[] list, DataOutputStream os) throws IOException {
        int n = list == null ? 0 : list.length;
        os.writeInt(n);
        for (int i = 0; i < n; i++) {
            os.writeUTF(list[i] == null ? "" : list[i]);
        }
    }

    private static String[] readList(DataInputStream is) throws IOException {
        String[] list = new String[is.readInt()];
        for (int i = 0; i < list.length; i++) {
            list[i] = is.readUTF();
        }
        return list;
    }

    /** Saves the table into a caller's stream (MainCanvas keeps a copy with its saved configuration). */
    public final void write(DataOutputStream os) {
        try {
            writeTo(os);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void read(DataInputStream is) {
        try {
            readFrom(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
