package com.tencent.kqq2006.store;

import javax.microedition.rms.RecordStore;

/** Remembers the QQ number of the last user that returned to the main screen */
public final class SessionStore {
    public static long lastUserId;

    private SessionStore() {}

    // writes lastUserId to its own store
    public static synchronized void refresh() {
        RecordStore store = null;
        try {
            byte[] data = new byte[8];
            for (int i = 0; i < 8; i++) {
                data[i] = (byte) (lastUserId >>> (56 - 8 * i));
            }
            store = RecordStore.openRecordStore("qq_rms_user", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }
}
