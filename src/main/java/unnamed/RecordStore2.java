package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main store "qq_rms": a fixed number of records read and written by record id
 * (200, 201, 260.. per-account slots, and the small settings of AppConfig).
 */
final class RecordStore2 {
    private static String storeName = "qq_rms";
    private static int recordCount = 300;
    private static RecordListener listener = new StoreListener();
    private static RecordStore store;

    private RecordStore2() {}

    // Opens the store and creates its records 1..count (empty) when they are missing
    static synchronized void openStore(String name, int count, RecordListener storeListener) throws RecordStoreException {
        closeStore();
        storeName = name;
        recordCount = count;
        listener = storeListener;
        open();
    }

    private static RecordStore open() throws RecordStoreException {
        if (store == null) {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            for (int i = rs.getNumRecords(); i < recordCount; i++) {
                rs.addRecord(null, 0, 0);
            }
            if (listener != null) {
                rs.addRecordListener(listener);
            }
            store = rs;
        }
        return store;
    }

    static synchronized void closeStore() {
        if (store != null) {
            try {
                if (listener != null) {
                    store.removeRecordListener(listener);
                }
                store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
            store = null;
        }
    }

    static synchronized byte[] readRecord(int recordId) {
        try {
            byte[] data = open().getRecord(recordId);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void writeRecord(int recordId, byte[] data) {
        try {
            if (data == null) {
                data = new byte[0];
            }
            open().setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            // a store that cannot be written is wiped on the next start
            if (listener != null) {
                listener.onTick();
            }
        }
    }

    static void writeRecord(int recordId, long value) {
        writeRecord(recordId, toBytes(value, 8));
    }

    static long readLong(int recordId) {
        return toNumber(readRecord(recordId));
    }

    private static byte[] toBytes(long value, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (value >>> (8 * (size - 1 - i)));
        }
        return data;
    }

    private static long toNumber(byte[] data) {
        long value = 0L;
        for (int i = 0; data != null && i < data.length; i++) {
            value = value << 8 | data[i] & 255;
        }
        return value;
    }

    static void deleteRecord(int recordId) {
        writeRecord(recordId, (byte[]) null);
    }

    static int readInt(int recordId) {
        return (int) readLong(recordId);
    }

    static void writeInt(int recordId, int value) {
        writeRecord(recordId, toBytes(value, 4));
    }

    static boolean readFlag(int recordId) {
        byte[] data = readRecord(recordId);
        return data != null && data[0] != 0;
    }

    static void writeFlag(int recordId, boolean value) {
        writeRecord(recordId, new byte[] {(byte) (value ? 1 : 0)});
    }

    static byte[] readBytes(int recordId) {
        return readRecord(recordId);
    }

    static void writeBytes(int recordId, byte[] data) {
        writeRecord(recordId, data);
    }

    static int getInt(int recordId) {
        return readInt(recordId);
    }

    static void putInt(int recordId, int value) {
        writeInt(recordId, value);
    }

    static int readIntPref(int recordId) {
        return readInt(recordId);
    }

    static void writeIntPref(int recordId, int value) {
        writeInt(recordId, value);
    }

    static boolean getBoolean(int recordId) {
        return readFlag(recordId);
    }

    static void putBoolean(int recordId, boolean value) {
        writeFlag(recordId, value);
    }

    static byte[] getBytes(int recordId) {
        return readRecord(recordId);
    }

    static void putBytes(int recordId, byte[] data) {
        writeRecord(recordId, data);
    }

    // Largest record the store can still take
    static synchronized int getMaxSize() {
        try {
            return open().getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            return text.getBytes();
        }
    }

    static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (IOException e) {
            return new String(data, offset, length);
        }
    }

    static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    static void writeString(String text, DataOutputStream out) throws IOException {
        out.writeUTF(text == null ? "" : text);
    }

    static String readValue(DataInputStream in) throws IOException {
        return readString(in);
    }

    static void writeValue(String text, DataOutputStream out) throws IOException {
        writeString(text, out);
    }
}
