/*
 * Keeps the app's persistent data in MIDP record stores in four ways: whole objects serialized
 * into RecordStore2 records; a version store, qq_rms_ver, whose prefix byte and version string
 * decide at startup which stores upgradeStores wipes and rebuilds; index stores, kept open in a
 * cache, where record 1 maps each entry index to a record id; and qq_rms_global, with three slots
 * and one shared record. Errors are mostly swallowed, and a store failure writes a negative prefix
 * so the next upgradeStores call wipes the affected stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {

    private RecordStorage() {}

    // ===== Save / Load via RecordStore2 =====
    public static void saveToRecord(StreamSerializable source, int recordId) {
        // If writeTo throws an IOException, toByteArray is never reached, data stays null and no
        // record is written, so a partly written object never replaces the stored one.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            source.writeTo(new DataOutputStream(byteArrayOutputStream));
            byteArrayOutputStream.flush();
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException ignored) {
        } finally {
            try { byteArrayOutputStream.close(); } catch (IOException ignored) {}
        }
        if (data != null) RecordStore2.writeRecord(recordId, data);
    }

    public static void loadFromRecord(StreamSerializable target, int recordId) {
        byte[] data = RecordStore2.readRecord(recordId);
        // A missing or empty record leaves target unchanged; a read error is ignored, so target
        // may end up only partly filled.
        if (data == null || data.length <= 0) return;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        try { target.readFrom(dataInputStream); }
        catch (IOException ignored) {}
        finally { try { dataInputStream.close(); } catch (IOException ignored) {} }
    }

    // ===== Version management =====
    private static final String CURRENT_VERSION = "14.0.1";

    // Returns version prefix byte (-1 = clear all, -2 = clear config, -3 = clear main, buddy and history stores, other = normal)
    private static int readVersion() {
        // qq_rms_ver must hold exactly two records, the prefix byte in record 1 and the version
        // string in record 2; any other count, including the empty store created here on first
        // run, yields -1.
        RecordStore recordStore = null;
        byte result = -1;
        try {
            recordStore = RecordStore.openRecordStore("qq_rms_ver", true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords != 2) return -1;

            byte[] prefixRecord = recordStore.getRecord(1);
            // A negative prefix is returned as is; writeVersion leaves one there while an upgrade
            // stage or a failed store write is pending.
            if (prefixRecord[0] < 0) return prefixRecord[0];

            // Compare version strings
            String verStr = new String(recordStore.getRecord(2));
            int[] vParts = parseVersion(verStr);
            int[] curParts = parseVersion(CURRENT_VERSION);
            if (vParts != null && vParts.length == 3) {
                // Example: a stored 14.0.0 against 14.0.1 differs only in the third part and gives
                // -2, so only the config store is wiped; 14.1.1 gives -3 and 13.0.1 gives -1.
                if (curParts != null && curParts.length == 3) {
                    // major.minor.rev: major mismatch = full wipe, minor/rev = selective wipe
                    if (vParts[0] != curParts[0]) result = -1;
                    else if (vParts[1] != curParts[1]) result = -3;
                    else if (vParts[2] != curParts[2]) result = -2;
                    else result = 0;
                    return result;
                }
            }
            // A version string that does not parse into three numbers falls through to a full
            // wipe.
            return -1;
        } catch (Throwable ignored) {
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreNotOpenException ignored) {} catch (RecordStoreException ignored) {}
            }
        }
        // Reached only after an exception, which also means a full wipe.
        return -1;
    }

    public static void upgradeStores() {
        int prefix = readVersion();

        // Wipe old stores based on prefix
        switch (prefix) {
            // Every store is deleted, qq_rms_ver included, which writeVersion recreates below;
            // listRecordStores gives null when there are no stores.
            case -1:
                String[] names = RecordStore.listRecordStores();
                if (names != null && names.length != 0) {
                    for (int i = 0; i < names.length; i++) deleteStore(names[i]);
                }
                break;
            case -2:
                deleteStore("qq_rms_config");
                break;
            case -3:
                deleteStore("qq_rms");
                deleteStore("qq_rms_buddys");
                deleteStore("qq_rms_history");
                break;
            case 0:
            default:
                break;
        }

        // The prefix written before each stage names the stores that stage creates, so if the app
        // stops midway the next readVersion returns that prefix and those stores are wiped and
        // rebuilt: -1 covers the global store, -3 the main, buddy and history stores, -2 the
        // config store, and 0 is written only after all succeed.
        try {
            // Write version = -1 first
            writeVersion(-1);
            // Create global store
            RecordStore.openRecordStore("qq_rms_global", true).closeRecordStore();
            // Create main store
            writeVersion(-3);
            StoreListener listener = new StoreListener();
            // The main store is created through RecordStore2 with 300 and a fresh StoreListener,
            // then closed at once.
            RecordStore2.openStore("qq_rms", 300, listener);
            RecordStore2.closeStore();
            // Create buddys and history stores
            RecordStore.openRecordStore("qq_rms_buddys", true).closeRecordStore();
            RecordStore.openRecordStore("qq_rms_history", true).closeRecordStore();
            // Create config store
            writeVersion(-2);
            RecordStore.openRecordStore("qq_rms_config", true).closeRecordStore();
            // Write version = 0 (all good)
            writeVersion(0);
        } catch (RecordStoreFullException ignored) {
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException ignored) {
        } catch (Throwable ignored) {}
    }

    /**
     * Errors, such as the store not existing, are ignored so a wipe goes on with the next name.
     */
    private static void deleteStore(String name) {
        try { RecordStore.deleteRecordStore(name); } catch (Throwable ignored) {}
    }

    public static void writeVersion(int prefix) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("qq_rms_ver", true);
            // In a newly created store the two one-byte placeholders get ids 1 and 2, the ids the
            // setRecord calls below use.
            if (recordStore.getNumRecords() < 2) {
                recordStore.addRecord(new byte[1], 0, 1);
                recordStore.addRecord(new byte[1], 0, 1);
            }
            recordStore.setRecord(1, new byte[]{(byte) prefix}, 0, 1);
            // The version text goes to record 2 for readVersion to compare against CURRENT_VERSION
            // on the next start.
            byte[] verBytes = CURRENT_VERSION.getBytes();
            recordStore.setRecord(2, verBytes, 0, verBytes.length);
        } catch (Throwable ignored) {} finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreNotOpenException ignored) {} catch (RecordStoreException ignored) {}
            }
        }
    }

    // ===== Index-based entry read/write =====
    private static Hashtable openStores = new Hashtable(5);

    private static synchronized Object[] openStore(String name, int maxEntries) throws RecordStoreException {
        // openStores maps a store name to a two-element array, the index table at 0 and the open
        // RecordStore at 1; a store stays open there until closeAllStores.
        if (!openStores.containsKey(name)) {
            Object[] cache = new Object[2];
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            byte[] indexTable;
            if (recordStore.getNumRecords() == 0) {
                // The index table takes two bytes per entry, so 300 entries need a 600-byte record
                // 1; a zero pair means the entry has no record yet.
                indexTable = new byte[maxEntries << 1];
                recordStore.addRecord(indexTable, 0, indexTable.length);
            } else {
                indexTable = recordStore.getRecord(1);
                // A table of a different size, as after maxEntries changes, discards the whole
                // store and starts an empty one.
                if (indexTable.length != maxEntries << 1) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    recordStore = RecordStore.openRecordStore(name, true);
                    indexTable = new byte[maxEntries << 1];
                    recordStore.addRecord(indexTable, 0, indexTable.length);
                }
            }
            cache[0] = indexTable;
            cache[1] = recordStore;
            openStores.put(name, cache);
        }
        // Once cached, later calls get the same table and store whatever maxEntries they pass.
        return (Object[]) openStores.get(name);
    }

    public static synchronized void writeEntry(byte[] data, String name, int entryIndex, int maxEntries) {
        try {
            // An index at or beyond maxEntries reads past the table and lands in the Throwable
            // handler, so nothing is written.
            Object[] cache = openStore(name, maxEntries);
            byte[] indexTable = (byte[]) cache[0];
            RecordStore recordStore = (RecordStore) cache[1];
            // entryIndex 5 gives offset 10; bytes 0x01 and 0x02 there decode big-endian to record
            // id 258.
            int offset = (entryIndex & 0xFFFF) << 1;
            int recordId = (indexTable[offset] & 0xFF) << 8 | indexTable[offset + 1] & 0xFF;
            // A record is allocated on first use and the updated table saved to record 1 before
            // the data is written, so the mapping persists even if the data write fails.
            if (recordId == 0) {
                recordId = recordStore.addRecord(new byte[0], 0, 0);
                indexTable[offset] = (byte)(recordId >> 8 & 0xFF);
                indexTable[offset + 1] = (byte)recordId;
                recordStore.setRecord(1, indexTable, 0, indexTable.length);
            }
            recordStore.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException e) {
            writeVersion(-3); // main, buddy and history stores are wiped on next start
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static synchronized byte[] readEntry(String name, int entryIndex, int maxEntries) {
        // Stays null when an exception occurs; with the empty check at the end, an error, an
        // unused entry and one overwritten with zero bytes all read back as null.
        byte[] data = null;
        try {
            Object[] cache = openStore(name, maxEntries);
            byte[] indexTable = (byte[]) cache[0];
            RecordStore recordStore = (RecordStore) cache[1];
            int offset = (entryIndex & 0xFFFF) << 1;
            int recordId = (indexTable[offset] & 0xFF) << 8 | indexTable[offset + 1] & 0xFF;
            // Reading an unused index also allocates an empty record and saves the table, so a
            // read can change the store.
            if (recordId == 0) {
                recordId = recordStore.addRecord(new byte[0], 0, 0);
                indexTable[offset] = (byte)(recordId >> 8 & 0xFF);
                indexTable[offset + 1] = (byte)recordId;
                recordStore.setRecord(1, indexTable, 0, indexTable.length);
            }
            data = recordStore.getRecord(recordId);
        } catch (RecordStoreException e) {
            writeVersion(-3); // main, buddy and history stores are wiped on next start
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Treat empty bytes as cleared
        if (data == null || data.length == 0) return null;
        return data;
    }

    private static synchronized void closeAllStores() {
        Enumeration stores = openStores.keys();
        while (stores.hasMoreElements()) {
            String name = (String) stores.nextElement();
            try {
                Object[] cache = (Object[]) openStores.get(name);
                RecordStore recordStore = (RecordStore) cache[1];
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Dropping the cache entry makes the next openStore reopen the store and reread its
            // index table from record 1.
            openStores.remove(name);
        }
    }

    /**
     * Closes the cached index stores and then the store held by RecordStore2.
     */
    public static synchronized void closeStores() {
        closeAllStores();
        RecordStore2.closeStore();
    }

    /**
     * 解析版本号字符串，形如“3.0.1”
     * 也用作从recordstore读取版本号
     *
     * @param version 版本号
     * @return 版本号各段数字，解析失败时为null
     */
    private static int[] parseVersion(String version) {
        if (version != null && version.length() > 0) {
            Vector components = new Vector();

            try {
                int start = 0;
                int end = 0;

                // Trace for 3.0.1: parts 3 and 0 are cut at each dot; then indexOf gives -1, the
                // rest 1 is added, start becomes 0 and the loop ends with {3, 0, 1}.
                while(end >= 0) {
                    end = version.indexOf(46, start);
                    if (end > 0) {
                        components.addElement(version.substring(start, end));
                    } else {
                        components.addElement(version.substring(start));
                    }

                    start = end + 1;
                }

                int[] array = new int[components.size()];

                for(int i = 0; i < components.size(); ++i) {
                    // A part that is not a number throws NumberFormatException, caught below, so
                    // the result is null.
                    array[i] = Integer.parseInt((String)components.elementAt(i));
                }

                return array;
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    // ===== Global store slots =====
    public static synchronized void saveSlot(StreamSerializable source, int slot) {
        // Slots 0 to 2 map to records 1 to 3 of the global store; any other slot is ignored
        // silently.
        if (slot < 0 || slot > 2) return;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            source.writeTo(new DataOutputStream(byteArrayOutputStream));
            byteArrayOutputStream.flush();
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException ignored) {
        } finally {
            try { byteArrayOutputStream.close(); } catch (IOException ignored) {}
        }
        // As in saveToRecord, a serialization error means nothing is stored.
        if (data == null) return;

        RecordStore recordStore = null;
        try {
            // The store is opened for each call and closed in finally, so no handle is kept
            // between calls.
            recordStore = openGlobalStore();
            recordStore.setRecord(slot + 1, data, 0, data.length);
        } catch (RecordStoreException e) {
            writeVersion(-1); // clear all
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
            }
        }
    }

    public static synchronized void loadSlot(StreamSerializable target, int slot) {
        if (slot < 0 || slot > 2) return;
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = openGlobalStore();
            data = recordStore.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            writeVersion(-1); // clear all
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
            }
        }
        // A slot never written holds zero bytes, so target is left unchanged.
        if (data == null || data.length <= 0) return;

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        try { target.readFrom(dataInputStream); }
        catch (IOException ignored) {}
        finally { try { dataInputStream.close(); } catch (IOException ignored) {} }
    }

    public static synchronized void saveGlobal(StreamSerializable source) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            source.writeTo(new DataOutputStream(byteArrayOutputStream));
            byteArrayOutputStream.flush();
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException ignored) {
        } finally {
            try { byteArrayOutputStream.close(); } catch (IOException ignored) {}
        }
        if (data == null) return;

        RecordStore recordStore = null;
        try {
            recordStore = openGlobalStore();
            // Record 4 follows the three slot records and holds the single global object.
            recordStore.setRecord(4, data, 0, data.length);
        } catch (RecordStoreException e) {
            writeVersion(-1); // clear all
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
            }
        }
    }

    public static synchronized void loadGlobal(StreamSerializable target) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = openGlobalStore();
            data = recordStore.getRecord(4);
        } catch (RecordStoreException e) {
            writeVersion(-1); // clear all
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
            }
        }
        if (data == null || data.length <= 0) return;

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        try { target.readFrom(dataInputStream); }
        catch (IOException ignored) {}
        finally { try { dataInputStream.close(); } catch (IOException ignored) {} }
    }

    /**
     * Guarantees exactly four records: a store with any other nonzero count is deleted, losing all
     * slot and global data, and an empty one gets four empty records, which take ids 1 to 4 in a
     * new store.
     */
    private static synchronized RecordStore openGlobalStore() throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore("qq_rms_global", true);
        int numRecords = recordStore.getNumRecords();
        int required = 4;
        if (numRecords == required) return recordStore;

        if (numRecords > 0) {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("qq_rms_global");
            recordStore = RecordStore.openRecordStore("qq_rms_global", true);
        }
        for (int i = 0; i < required; i++) {
            recordStore.addRecord(new byte[0], 0, 0);
        }
        // The caller owns the returned open store and must close it.
        return recordStore;
    }
}
