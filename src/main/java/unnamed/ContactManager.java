/*
 * Keeps the local, per-account state of a messaging client: the profile record of the account in
 * use, its buddy, recent, black and SMS-mobile lists, groups, pending items, remarks, message
 * history and an in-memory queue of recent messages. Per-account data goes through RecordStorage
 * or RecordStore2 to a record number made of a fixed base plus userSlot, so several accounts can
 * keep their records side by side. Remarks (200), message history (201) and the session store
 * (263) use fixed numbers shared by all slots. initSlot picks the slot when the manager is built,
 * addContact can move it, and reloadAll and saveAll move the lists between memory and records.
 * Most profile setters write the whole profile record back right after the change, and the second
 * half of the class gives the engine other names for the same members.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

/**
 * Every store is built with a back reference to this manager before the constructor body runs.
 * Only the profile is loaded at construction; the lists are filled later by reloadAll.
 */
final class ContactManager {
    /**
     * Static, so it is shared by every instance. markReset sets it, and the next isCacheFresh call
     * consumes it once and reports the cache as stale.
     */
    private static boolean pendingReset = false;
    private ContactListStore recentList = new ContactListStore(this, "recent");
    private ContactListStore buddyList = new ContactListStore(this, "buddy");
    private ContactListStore blackList = new ContactListStore(this, "black");
    private ContactListStore smsMobileList = new ContactListStore(this, "smsmobile");
    private RecentBuddyCache remarkStore = new RecentBuddyCache(this);
    private RmsHistoryStore messageStore = new RmsHistoryStore(this);
    private GroupStore groupStore = new GroupStore(this);
    private SaveRecord profile = new SaveRecord(this);
    private ItemStore2 pendingList = new ItemStore2(this);
    /**
     * Lives only in memory; no record in this class holds it. addRecentCall caps it at 20 entries.
     */
    private Vector recentHistory = new Vector();
    private SessionStore sessionStore = new SessionStore(this);
    /**
     * Stays -1 when there is neither an active slot nor any saved account key. Every per-slot
     * record number below is a base plus this value.
     */
    private byte userSlot = -1;
    // 16-byte key placeholder
    private static final byte[] cipherKey = new byte[16];

    public ContactManager() {
        initSlot();
    }

    /**
     * Prefers the active slot. If there is none, it falls back to the flags of the first saved
     * key, and to -1 when no key exists. For example, with no active slot and a first key whose
     * flags are 2, the profile is loaded from slot 2. Only the profile is read here, not the
     * lists.
     */
    public final void initSlot() {
        this.userSlot = AppEngine.saveState.getActiveSlot();
        if (this.userSlot < 0) {
            this.userSlot = AppEngine.saveState.records.size() > 0 ? Key.getFlags((Key) AppEngine.saveState.records.firstElement()) : (byte) -1;
        }
        RecordStorage.loadSlot(this.profile, this.userSlot);
    }

    public final Vector loadMessages(long accountId, int count) {
        // History lives in one shared store, and the account id selects the entries.
        return this.messageStore.loadRecords(accountId, count);
    }

    public final void addMessage(long accountId, Message2 message) {
        // The message goes into the store in memory first. Then the whole history store is
        // rewritten to the shared record 201 at once, not per slot.
        RmsHistoryStore.saveRecord(this.messageStore, accountId, message);
        RecordStorage.saveToRecord(this.messageStore, 201);
    }

    public final void refreshBuddyItems() {
        // Casts each buddy entry to ChannelItem, so the list must hold only that type or a
        // ClassCastException is thrown.
        for (int i = 0; i < this.buddyList.items.size(); i++) {
            ((ChannelItem) this.buddyList.items.elementAt(i)).flushPending();
        }
    }

    public final Vector loadLatestMessages(long accountId) {
        // Same as loadMessages with the count fixed at 50.
        return this.messageStore.loadRecords(accountId, 50);
    }

    public final void saveMessages(long accountId, Vector messages) {
        // Hands the vector to the history store but does not write record 201 itself, unlike
        // addMessage.
        this.messageStore.saveRecords(accountId, messages);
    }

    public final void addRecentCall(Message2 message) {
        // First in, first out with a cap of 20. When the 21st message arrives, the oldest at index
        // 0 is dropped, so the size stays 20.
        if (this.recentHistory.size() >= 20) {
            this.recentHistory.removeElementAt(0);
        }
        this.recentHistory.addElement(message);
    }

    public final Vector getRecentCalls() {
        // Returns the live vector, not a copy, so callers that change it change the queue.
        return this.recentHistory;
    }

    public final void clearRecentCalls() {
        this.recentHistory.removeAllElements();
    }

    public final void selectGroup(long groupId) {
        GroupStore.select(this.groupStore, groupId);
    }

    public final int[] getGroupIds() {
        return GroupStore.getIds(this.groupStore);
    }

    public final int[] getGroupCounts() {
        return GroupStore.getCounts(this.groupStore);
    }

    public final String[] getGroupNames() {
        return GroupStore.getNames(this.groupStore);
    }

    public final String getNickname(int index) {
        return this.groupStore.getSlotName(index);
    }

    public final int[] getGroupStates() {
        return GroupStore.getStates(this.groupStore);
    }

    public final void setRemarkMode(byte mode) {
        this.groupStore.setMode(mode);
    }

    public final void addRemark(int id, String name, int value) {
        this.groupStore.addEntry(id, name, value);
    }

    public final void putRemark(int id, String name) {
        this.groupStore.putEntry(id, name);
    }

    public final void updateRemarkIds(int[] ids, int[] values) {
        this.groupStore.updateIds(ids, values);
    }

    public final Vector getRecentList() {
        // The getters for the lists return the store's own vectors. Changes made through them
        // reach a record only on the next write of that store.
        return this.recentList.items;
    }

    public final Vector getBuddyList() {
        return this.buddyList.items;
    }

    public final Vector getPendingList() {
        return ItemStore2.getEntries(this.pendingList);
    }

    public final Vector getFilteredBlackList() {
        // Walks backwards so that removing an element does not shift the indexes still to be
        // visited. It changes the stored black list in memory but does not write it. Example:
        // black [A, B, C] and buddy [B]: index 2 keeps C, index 1 removes B, index 0 keeps A,
        // giving [A, C].
        for (int size = this.blackList.items.size() - 1; size > -1; size--) {
            Object entry = this.blackList.items.elementAt(size);
            if (this.buddyList.items.contains(entry)) {
                this.blackList.items.removeElementAt(size);
            }
        }
        return this.blackList.items;
    }

    public final Vector getSmsMobileList() {
        return this.smsMobileList.items;
    }

    public final boolean isCacheFresh() {
        // the buddy list stays valid for one week after the last sync
        if (!pendingReset && this.buddyList.muted && (SaveRecord.isDirty(this.profile) || new Date().getTime() < ContactListStore.getLastSync(this.buddyList) + 604800000L)) {
            return true;
        }
        // Consumes the one-shot reset, so only the first check after markReset is forced stale.
        if (pendingReset) {
            pendingReset = false;
        }
        // The stale path clears the pending, group and buddy flags in memory only; the records
        // keep their old flags until the next write.
        clearPendingFlags();
        this.groupStore.dirty = false;
        this.buddyList.dirty = false;
        return false;
    }

    public static void markReset() {
        // Affects whichever instance calls isCacheFresh next, because the flag is static.
        pendingReset = true;
    }

    public final void markBuddySynced() {
        // Setting muted and the sync time together is what lets isCacheFresh return true for the
        // next week. Both stores are written at once, so the state survives a reload.
        this.buddyList.muted = true;
        ContactListStore.setLastSync(this.buddyList, new Date().getTime());
        ItemStore2.setDirtyOf(this.pendingList, true);
        RecordStorage.saveToRecord(this.pendingList, 260 + this.userSlot);
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
    }

    public final boolean hasPendingRequests() {
        return ItemStore2.isDirtyOf(this.pendingList);
    }

    private void clearPendingFlags() {
        // Casts every pending entry to CacheEntry, and none of these cleared flags are written to
        // a record here.
        ItemStore2.setDirtyOf(this.pendingList, false);
        for (int i = 0; i < ItemStore2.getEntries(this.pendingList).size(); i++) {
            ((CacheEntry) ItemStore2.getEntries(this.pendingList).elementAt(i)).dirty = false;
        }
    }

    public static boolean isMarked(CacheEntry entry) {
        // Static, so it can read the flag without a manager.
        return entry.dirty;
    }

    public final void markItem(CacheEntry entry) {
        entry.dirty = true;
        // Rewrites the whole pending store, not just this entry, so the flag survives a reload of
        // record 260 plus slot.
        RecordStorage.saveToRecord(this.pendingList, 260 + this.userSlot);
    }

    public final boolean isRemarkDirty() {
        return this.groupStore.dirty;
    }

    public final void setRemarkDirty() {
        // Sets the flag and rewrites record 270 plus slot at once. isCacheFresh is the only place
        // here that clears it.
        this.groupStore.dirty = true;
        RecordStorage.saveToRecord(this.groupStore, 270 + this.userSlot);
    }

    public final boolean isBuddyDirty() {
        return this.buddyList.dirty;
    }

    public final void setBuddyDirty() {
        // Each buddy-list marker method from here on sets one flag and at once rewrites the buddy
        // record, 273 plus slot.
        this.buddyList.dirty = true;
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
    }

    public final void markBuddyChanged() {
        this.buddyList.pinned = true;
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
    }

    public final void markBuddyHidden() {
        this.buddyList.hidden = true;
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
    }

    public final void markBuddyTimestamp() {
        // Stores the time first, so the saved record holds both the time and the locked flag.
        ContactListStore.setLastUpdate(this.buddyList, new Date().getTime());
        this.buddyList.locked = true;
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
    }

    public final boolean loadContacts(long[] ids, String[] titles, int[] codes, byte[] kinds, byte[][] payloads, String[] ownerNames) {
        // Returns false, leaving every array untouched, when any of the first five arrays is null
        // or empty. ownerNames is not checked here and must be at least as long as ids.
        if (ids == null || titles == null || codes == null || kinds == null || payloads == null || ids.length <= 0 || titles.length <= 0 || codes.length <= 0 || kinds.length <= 0 || payloads.length <= 0) {
            return false;
        }
        // With no active slot, b stays 0 and the first saved account takes row 0.
        byte activeSlot = AppEngine.saveState.getActiveSlot();
        byte b = 0;
        SaveRecord saveRecord = new SaveRecord(this);
        // Row 0 is kept for the active slot and always gets its real title.
        if (activeSlot >= 0) {
            saveRecord.reset();
            RecordStorage.loadSlot(saveRecord, activeSlot);
            titles[0] = SaveRecord.getTitle(saveRecord);
            ids[0] = SaveRecord.getRecordId(saveRecord);
            codes[0] = AppEngine.buildStatusMask(SaveRecord.getLevel(saveRecord), SaveRecord.isLocked(saveRecord), SaveRecord.isVisible(saveRecord), SaveRecord.isSoundOn(saveRecord), SaveRecord.isVibrateOn(saveRecord), SaveRecord.isMusicOn(saveRecord), SaveRecord.isFullscreen(saveRecord), SaveRecord.isHintsOn(saveRecord), SaveRecord.isAutoSave(saveRecord));
            kinds[0] = SaveRecord.getKind(saveRecord);
            payloads[0] = SaveRecord.getPayload(saveRecord);
            ownerNames[0] = SaveRecord.getOwnerName(saveRecord);
            b = 1;
        }
        // Looks at no more than the first three saved keys, and stops early once every row of ids
        // is filled. Example: active slot 1 with keys for slots [1, 0, 2] gives rows slot 1, slot
        // 0, slot 2. If ids has length 2, slot 2 is left out.
        for (byte b2 = 0; b2 < 3 && b < ids.length; b2 = (byte) (b2 + 1)) {
            // A key index past the end gives -1, which ends the loop at the break below.
            byte flags = (b2 < 0 || b2 >= AppEngine.saveState.records.size()) ? (byte) -1 : Key.getFlags((Key) AppEngine.saveState.records.elementAt(b2));
            if (flags < 0) {
                break;
            }
            // Skips the active slot because it already filled row 0, so no account appears twice.
            if (flags != activeSlot) {
                saveRecord.reset();
                RecordStorage.loadSlot(saveRecord, flags);
                // Only a locked record gives back its title; otherwise the row's title is "" and
                // the other fields are still copied.
                if (SaveRecord.isLocked(saveRecord)) {
                    titles[b] = SaveRecord.getTitle(saveRecord);
                    ids[b] = SaveRecord.getRecordId(saveRecord);
                    codes[b] = AppEngine.buildStatusMask(SaveRecord.getLevel(saveRecord), SaveRecord.isLocked(saveRecord), SaveRecord.isVisible(saveRecord), SaveRecord.isSoundOn(saveRecord), SaveRecord.isVibrateOn(saveRecord), SaveRecord.isMusicOn(saveRecord), SaveRecord.isFullscreen(saveRecord), SaveRecord.isHintsOn(saveRecord), SaveRecord.isAutoSave(saveRecord));
                    kinds[b] = SaveRecord.getKind(saveRecord);
                    payloads[b] = SaveRecord.getPayload(saveRecord);
                    ownerNames[b] = SaveRecord.getOwnerName(saveRecord);
                } else {
                    titles[b] = "";
                    ids[b] = SaveRecord.getRecordId(saveRecord);
                    codes[b] = AppEngine.buildStatusMask(SaveRecord.getLevel(saveRecord), SaveRecord.isLocked(saveRecord), SaveRecord.isVisible(saveRecord), SaveRecord.isSoundOn(saveRecord), SaveRecord.isVibrateOn(saveRecord), SaveRecord.isMusicOn(saveRecord), SaveRecord.isFullscreen(saveRecord), SaveRecord.isHintsOn(saveRecord), SaveRecord.isAutoSave(saveRecord));
                    kinds[b] = SaveRecord.getKind(saveRecord);
                    payloads[b] = SaveRecord.getPayload(saveRecord);
                    ownerNames[b] = SaveRecord.getOwnerName(saveRecord);
                }
                b = (byte) (b + 1);
            }
        }
        // Also true when only some rows were filled; the rows not written keep whatever the caller
        // put in them.
        return true;
    }

    public final boolean isCurrentSlot() {
        // False after addRecord or a markActive call has switched the active slot away from
        // userSlot.
        return this.userSlot == AppEngine.saveState.getActiveSlot();
    }

    public final boolean deleteSlot(long accountId) {
        byte flags;
        int i = 0;
        // Linear search for the key whose id matches. flags stays -1 when no key matches, and then
        // the method returns false.
        while (true) {
            if (i >= AppEngine.saveState.records.size()) {
                flags = -1;
                break;
            }
            Key key = (Key) AppEngine.saveState.records.elementAt(i);
            if (Key.getId(key) == accountId) {
                flags = Key.getFlags(key);
                break;
            }
            i++;
        }
        if (flags < 0) {
            return false;
        }
        SaveRecord saveRecord = new SaveRecord(this);
        RecordStorage.loadSlot(saveRecord, flags);
        // Order: the account's history entries go first, then its per-slot records, then its slot
        // profile is overwritten with a reset record.
        this.messageStore.deleteByAccount(accountId);
        clearSlotKeys(flags);
        saveRecord.reset();
        RecordStorage.saveSlot(saveRecord, flags);
        // Removes the key by indexOf with a newly built Key, so finding it depends on how Key
        // defines equality.
        AppEngine.saveState.records.removeElementAt(AppEngine.saveState.records.indexOf(new Key(AppEngine.saveState, accountId)));
        return true;
    }

    private static void clearSlotKeys(int slot) {
        // Deletes the seven per-slot records of the slot. The shared records 200, 201 and 263 are
        // left alone.
        RecordStore2.deleteRecord(slot + 273);
        RecordStore2.deleteRecord(slot + 279);
        RecordStore2.deleteRecord(slot + 270);
        RecordStore2.deleteRecord(slot + 260);
        RecordStore2.deleteRecord(slot + 276);
        RecordStore2.deleteRecord(slot + 264);
        RecordStore2.deleteRecord(slot + 267);
    }

    public final void resetAll(boolean includeLists) {
        // Works only in memory; no record is deleted. With includeLists false, the recent, black
        // and SMS-mobile lists are kept.
        this.buddyList.clear();
        this.groupStore.clear();
        this.pendingList.clear();
        this.recentHistory.removeAllElements();
        if (includeLists) {
            this.recentList.clear();
            this.blackList.clear();
            this.smsMobileList.clear();
        }
    }

    public final void flushRemarks() {
        this.groupStore.flush();
    }

    public final void refreshRecentList() {
        // Rebuilds the recent list in the same order. Each entry is replaced by the live object
        // with the same sort key, looked up first in ItemStore's bag and then through SyncHandler.
        // Entries found in neither are dropped. Example: keys [5, 8, 9] where only 5 and 9 resolve
        // give a list of two. The result is not written to a record.
        Vector vector = new Vector(this.recentList.items.size());
        for (int size = 0; size < this.recentList.items.size(); size++) {
            long sortKey = ((ListEntry) this.recentList.items.elementAt(size)).getSortKey();
            ChannelItem findInBag = ItemStore.findInBag(sortKey);
            if (findInBag != null) {
                vector.addElement(findInBag);
            } else {
                CacheEntry findById = SyncHandler.findById(sortKey);
                if (findById != null) {
                    vector.addElement(findById);
                }
            }
        }
        this.recentList.items = vector;
    }

    public final void reloadAll() {
        // Per-slot stores use base plus userSlot, while remarks, session and history use fixed
        // shared records. The SMS-mobile list is never loaded or saved in this class.
        RecordStorage.loadFromRecord(this.buddyList, 273 + this.userSlot);
        RecordStorage.loadFromRecord(this.remarkStore, 200);
        RecordStorage.loadFromRecord(this.blackList, 279 + this.userSlot);
        RecordStorage.loadFromRecord(this.groupStore, 270 + this.userSlot);
        RecordStorage.loadFromRecord(this.pendingList, 260 + this.userSlot);
        RecordStorage.loadFromRecord(this.sessionStore, 263);
        RecordStorage.loadFromRecord(this.recentList, 276 + this.userSlot);
        RecordStorage.loadFromRecord(this.messageStore, 201);
    }

    public final void saveAll() {
        // Remarks (200) and history (201) are not written here; addMessage writes history on its
        // own.
        RecordStorage.saveToRecord(this.buddyList, 273 + this.userSlot);
        RecordStorage.saveToRecord(this.blackList, 279 + this.userSlot);
        RecordStorage.saveToRecord(this.recentList, 276 + this.userSlot);
        RecordStorage.saveToRecord(this.pendingList, 260 + this.userSlot);
        RecordStorage.saveToRecord(this.groupStore, 270 + this.userSlot);
        RecordStorage.saveToRecord(this.sessionStore, 263);
    }

    public final void clearRecent() {
        // Clears the list and writes it at once, unlike resetAll, which leaves records as they
        // are.
        this.recentList.clear();
        RecordStorage.saveToRecord(this.recentList, 276 + this.userSlot);
    }

    public final boolean removeRecent(long key) {
        // Removes only the first entry whose sort key matches, and writes the record only when
        // something was removed.
        int size = this.recentList.items.size();
        boolean z = false;
        for (int i = 0; i < size; i++) {
            if (((ListEntry) this.recentList.items.elementAt(i)).getSortKey() == key) {
                this.recentList.items.removeElementAt(i);
                z = true;
                break;
            }
        }
        if (z) {
            RecordStorage.saveToRecord(this.recentList, 276 + this.userSlot);
        }
        return z;
    }

    public final void clearMessages() {
        // Buddy items are flushed before the history is cleared. The same argument, 0, goes both
        // to the history store and to the transport cursor.
        refreshBuddyItems();
        this.messageStore.deleteRecords(0L);
        AppEngine.transport.setCursor(0L);
    }

    public final void syncMessageIds() {
        // Passes the system message's sort key to both calls so that the history and the transport
        // cursor agree.
        this.messageStore.deleteRecords(ItemStore.systemMessage.getSortKey());
        AppEngine.transport.setCursor(ItemStore.systemMessage.getSortKey());
    }

    public final void setRemark(String remark, long id) {
        // Goes into the shared remark store for record 200, which this method does not write.
        this.remarkStore.put(remark, id);
    }

    public final String getRemark(long id) {
        return this.remarkStore.lookup(id);
    }

    public final void addContact(long accountId, String title, boolean locked, boolean activate) {
        // isAbsent is read before acquireSlot, so it tells whether the account had a slot before
        // this call.
        boolean isAbsent = AppEngine.saveState.isAbsent(accountId);
        byte acquireSlot = AppEngine.saveState.acquireSlot(accountId);
        // Moves this manager to the account's slot. The per-slot lists are not reloaded here, and
        // begin does that.
        this.userSlot = acquireSlot;
        RecordStorage.loadSlot(this.profile, this.userSlot);
        // A new account gets its per-slot records deleted and a reset profile, so nothing already
        // stored under that slot carries over.
        if (isAbsent) {
            clearSlotKeys(acquireSlot);
            this.profile.reset();
        }
        SaveRecord.setRecordId(this.profile, accountId);
        SaveRecord.setTitle(this.profile, title);
        SaveRecord.setLocked(this.profile, locked);
        RecordStorage.saveSlot(this.profile, acquireSlot);
        if (activate) {
            AppEngine.saveState.markActive(acquireSlot);
        }
    }

    public final void addRecord(long accountId, String title, String note) {
        // Works on a separate record and leaves userSlot and this.profile unchanged. It still
        // marks the slot active every time, so isCurrentSlot can turn false afterwards.
        boolean isAbsent = AppEngine.saveState.isAbsent(accountId);
        byte acquireSlot = AppEngine.saveState.acquireSlot(accountId);
        SaveRecord saveRecord = new SaveRecord(this);
        RecordStorage.loadSlot(saveRecord, acquireSlot);
        if (isAbsent) {
            clearSlotKeys(acquireSlot);
            saveRecord.reset();
        }
        SaveRecord.setRecordId(saveRecord, accountId);
        SaveRecord.setTitle(saveRecord, title);
        // Always stores the account as locked with hints on, and stamps expiry with the current
        // time.
        SaveRecord.setLocked(saveRecord, true);
        SaveRecord.setNote(saveRecord, note);
        SaveRecord.setExpiry(saveRecord, System.currentTimeMillis());
        SaveRecord.setHintsOn(saveRecord, true);
        RecordStorage.saveSlot(saveRecord, acquireSlot);
        AppEngine.saveState.markActive(acquireSlot);
    }

    public static void flushDirty() {
        SaveState saveState = AppEngine.saveState;
        // After the loop every key's dirty flag is false; then the global save state is written
        // once.
        for (int i = 0; i < saveState.records.size(); i++) {
            Key key = (Key) saveState.records.elementAt(i);
            if (Key.isDirty(key)) {
                Key.setDirty(key, false);
            }
        }
        RecordStorage.saveGlobal(saveState);
    }

    public final void setProfileFlags(boolean sound, boolean vibrate, boolean music, boolean fullscreen, boolean hints, boolean autoSave) {
        // Sets all six flags and then writes the profile once, instead of once per flag as the
        // single setters below do.
        SaveRecord.setSoundOn(this.profile, sound);
        SaveRecord.setVibrateOn(this.profile, vibrate);
        SaveRecord.setMusicOn(this.profile, music);
        SaveRecord.setFullscreen(this.profile, fullscreen);
        SaveRecord.setHintsOn(this.profile, hints);
        SaveRecord.setAutoSave(this.profile, autoSave);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setVibrateOn(boolean enabled) {
        // Each single-flag setter from here on writes the whole profile record to userSlot at
        // once.
        SaveRecord.setVibrateOn(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setAutoSave(boolean enabled) {
        SaveRecord.setAutoSave(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setSoundOn(boolean enabled) {
        SaveRecord.setSoundOn(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setMusicOn(boolean enabled) {
        SaveRecord.setMusicOn(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setFullscreen(boolean enabled) {
        SaveRecord.setFullscreen(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setHintsOn(boolean enabled) {
        SaveRecord.setHintsOn(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final boolean isMusicOn() {
        return SaveRecord.isMusicOn(this.profile);
    }

    public final boolean isFullscreen() {
        return SaveRecord.isFullscreen(this.profile);
    }

    public final boolean isHintsOn() {
        return SaveRecord.isHintsOn(this.profile);
    }

    public final short getShortValue() {
        return SaveRecord.getLevel(this.profile);
    }

    public final long getLongValue() {
        return SaveRecord.getRecordId(this.profile);
    }

    public final String getOwnerName() {
        return SaveRecord.getOwnerName(this.profile);
    }

    public final String getTitle() {
        return SaveRecord.getTitle(this.profile);
    }

    // the buddy list's nickname updates (cmd 105) are done: set when the session started (markBuddyTimestamp)
    public final boolean isLocked() {
        return this.buddyList.locked;
    }

    public final byte getByteValue() {
        return SaveRecord.getKind(this.profile);
    }

    public final long getPayloadStamp() {
        return SaveRecord.getPayloadStamp(this.profile);
    }

    public final byte[] getBytesValue() {
        return SaveRecord.getPayload(this.profile);
    }

    public final long getExpiry() {
        return SaveRecord.getExpiry(this.profile);
    }

    public final String getNote() {
        return SaveRecord.getNote(this.profile);
    }

    public final long getLastModified() {
        return SaveRecord.getLastModified(this.profile);
    }

    public final boolean isProfileDirty() {
        return SaveRecord.isDirty(this.profile);
    }

    public final void setLastModified(long value) {
        // Changes memory only; setLoginId is the variant that also writes the profile.
        SaveRecord.setLastModified(this.profile, value);
    }

    public final void setOptionFlag(boolean enabled) {
        SaveRecord.setOptionFlag(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setExtraFlag(boolean enabled) {
        SaveRecord.setExtraFlag(this.profile, enabled);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final String[] getDisplayInfo() {
        if (AppEngine.saveState.getActiveSlot() < 0) {
            // With no active slot it gives the fixed pair "0" and "00" without reading any record.
            return new String[]{"0", "00"};
        }
        byte activeSlot = AppEngine.saveState.getActiveSlot();
        // Reads the active slot's record, not this.profile, so the result can differ from
        // getLongValue when userSlot is not the active slot. The id is turned into a decimal
        // string.
        SaveRecord saveRecord = new SaveRecord(this);
        RecordStorage.loadSlot(saveRecord, activeSlot);
        return new String[]{new StringBuffer().append(SaveRecord.getRecordId(saveRecord)).toString(), SaveRecord.getNote(saveRecord)};
    }

    public final boolean isVisible() {
        return SaveRecord.isVisible(this.profile);
    }

    public final int getIntValue() {
        return SaveRecord.getSlot(this.profile);
    }

    public final SessionInfo getContactEntry() {
        // The level field of the session info takes the profile's kind, not its level.
        SessionInfo sessionInfo = new SessionInfo(buildMessageInfo(), null);
        sessionInfo.level = SaveRecord.getKind(this.profile);
        return sessionInfo;
    }

    public final ChannelItem buildMessageInfo() {
        // Builds a new item on every call, so changes made to it do not reach the profile.
        ChannelItem channelItem = new ChannelItem(SaveRecord.getRecordId(this.profile), SaveRecord.getLevel(this.profile), (short) 8);
        channelItem.setName(SaveRecord.getOwnerName(this.profile));
        channelItem.setSlot(SaveRecord.getSlot(this.profile));
        channelItem.setStoredText(SaveRecord.getAlias(this.profile));
        return channelItem;
    }

    public final void applyProfileUpdate(ProfileUpdate profileUpdate) {
        SaveRecord.setSlot(this.profile, profileUpdate.index);
        SaveRecord.setRank(this.profile, profileUpdate.level);
        // The cast keeps only the low 8 bits; a kind of 300 would be stored as 44.
        SaveRecord.setKind(this.profile, (byte) profileUpdate.kind);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setVisible(boolean visible) {
        // Writes only when the value really changes, which saves a record write on repeated calls.
        if (SaveRecord.isVisible(this.profile) != visible) {
            SaveRecord.setVisible(this.profile, visible);
            RecordStorage.saveSlot(this.profile, this.userSlot);
        }
    }

    public final String getAlias() {
        return SaveRecord.getAlias(this.profile);
    }

    public final long getExtraValue() {
        return SaveRecord.getExtraValue(this.profile);
    }

    public final void setProfileRecord(String alias, long value) {
        // Alias and value are stored together with one write.
        SaveRecord.setAlias(this.profile, alias);
        SaveRecord.setExtraValue(this.profile, value);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    private static byte[] encodeText(String text) {
        byte[] bytes;
        try {
            // ISO8859_1 maps each char to one byte, so chars above 255 do not survive the round
            // trip. If the charset is missing, the platform default is used.
            bytes = text.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        return new Cipher().encrypt(bytes, cipherKey);
    }

    private static String decodeText(byte[] data) {
        // Null or empty input gives "" without calling the cipher.
        if (data == null || data.length <= 0) {
            return "";
        }
        byte[] decrypt = new Cipher().decrypt(data, cipherKey);
        try {
            // Uses the same charset as encodeText, so the bytes map back to the same chars.
            return new String(decrypt, "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return new String(decrypt);
        }
    }

    public final void setProfileBytes(byte[] payload, long stamp) {
        // Payload and stamp are written together with one record write.
        SaveRecord.setPayload(this.profile, payload);
        SaveRecord.setPayloadStamp(this.profile, stamp);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void saveRecentIds(long[] ids, byte[] kinds) {
        // Returns without writing when the arrays are null or have different lengths.
        if (ids == null || kinds == null || ids.length != kinds.length) {
            return;
        }
        int count = 0;
        long[] keptIds = new long[ids.length];
        byte[] keptKinds = new byte[kinds.length];
        // Drops entries whose id is 0 and packs the rest to the front. Example: ids [7, 0, 9] with
        // kinds [1, 5, 2] keep count 2, with pairs (7, 1) and (9, 2).
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) {
                keptIds[count] = ids[i];
                keptKinds[count] = kinds[i];
                count++;
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(count);
            // Only the low 32 bits of an id are kept. A negative kind is sign-extended and so
            // fills every upper bit, not just one byte. Example: kind 1 and id 7 give 4294967303.
            for (int i = 0; i < count; i++) {
                // kind in the high word, id in the low word
                dataOutputStream.writeLong(((long) keptKinds[i] << 32) | (keptIds[i] & 4294967295L));
            }
            byteArrayOutputStream.flush();
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // data stays null when writing failed, and then the old record is left as it was.
        if (data != null) {
            RecordStore2.writeRecord(264 + this.userSlot, data);
        }
    }

    public final void saveRecentStamps(long[] ids, byte kind) {
        // Same layout as saveRecentIds, but one kind is used for every id. It writes the same
        // record 264 plus slot, so each of the two methods replaces what the other stored.
        if (ids == null || ids.length == 0) {
            return;
        }
        int count = 0;
        long[] keptIds = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) {
                keptIds[count] = ids[i];
                count++;
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(count);
            for (int i = 0; i < count; i++) {
                // kind in the high word, id in the low word
                dataOutputStream.writeLong(((long) kind << 32) | (keptIds[i] & 4294967295L));
            }
            byteArrayOutputStream.flush();
            data = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
        if (data != null) {
            RecordStore2.writeRecord(264 + this.userSlot, data);
        }
    }

    public final long[] loadStoredIds() {
        long[] ids = null;
        byte[] readRecord = RecordStore2.readRecord(264 + this.userSlot);
        // Returns null when the record is missing or empty. If the count cannot be read, ids stays
        // null. A short record ends the loop with an IOException, and the entries not read stay 0.
        if (readRecord != null && readRecord.length > 0) {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord));
            try {
                int count = dataInputStream.readInt();
                ids = new long[count];
                for (int i = 0; i < count; i++) {
                    // The values come back packed, with the kind above bit 32 and the id in the
                    // low 32 bits.
                    ids[i] = dataInputStream.readLong();
                }
            } catch (IOException e) {
            } finally {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return ids;
    }

    public final long getStoredCounter() {
        // A counter kept in its own per-slot record, 267 plus slot.
        return RecordStore2.readLong(267 + this.userSlot);
    }

    public final void setStoredCounter(long value) {
        RecordStore2.writeRecord(267 + this.userSlot, value);
    }

    public final void setMessageCursor(long cursor) {
        // Affects only the history store; the transport cursor is not changed, unlike
        // clearMessages.
        this.messageStore.deleteRecords(cursor);
    }

    public final byte[] getSettingsBytes() {
        // pairs of (setting number, value)
        byte[] bArr = new byte[10];
        // Even indexes 0 to 8 get the setting numbers 1 to 5, and the odd index after each holds
        // its 0 or 1 value.
        for (byte b = 0; b < 5; b = (byte) (b + 1)) {
            bArr[b << 1] = (byte) (b + 1);
        }
        // Setting 1 is always reported as 0.
        bArr[1] = 0;
        // Setting 2 comes from the global save state, not from the profile. Example: music on,
        // everything else off and a level of 0 give [1,0,2,0,3,1,4,0,5,0].
        if (AppEngine.saveState.getLevel(5) == 0) {
            bArr[3] = 0;
        } else {
            bArr[3] = 1;
        }
        if (SaveRecord.isMusicOn(this.profile)) {
            bArr[5] = 1;
        } else {
            bArr[5] = 0;
        }
        if (SaveRecord.isFullscreen(this.profile)) {
            bArr[7] = 1;
        } else {
            bArr[7] = 0;
        }
        if (SaveRecord.isHintsOn(this.profile)) {
            bArr[9] = 1;
        } else {
            bArr[9] = 0;
        }
        return bArr;
    }

    public final long getGroupCounter() {
        return GroupStore.getCounter(this.groupStore);
    }

    public final long getLatestTimestamp() {
        return this.groupStore.getLatestTimestamp();
    }

    public final int getProfileCode() {
        // Same mask that loadContacts builds for each row.
        return AppEngine.buildStatusMask(SaveRecord.getLevel(this.profile), SaveRecord.isLocked(this.profile), SaveRecord.isVisible(this.profile), SaveRecord.isSoundOn(this.profile), SaveRecord.isVibrateOn(this.profile), SaveRecord.isMusicOn(this.profile), SaveRecord.isFullscreen(this.profile), SaveRecord.isHintsOn(this.profile), SaveRecord.isAutoSave(this.profile));
    }

    public final void setSettingsEnabled(boolean enabled) {
        // Changes memory only and does not write; setSorted adds the write.
        this.profile.setSettingsEnabled(enabled);
    }

    public final void reloadProfile() {
        // Group ids come from record 264 plus slot and are null when that record is missing. They
        // are saved together with the copied settings in one write.
        this.profile.copySettings();
        this.profile.setGroupIds(loadStoredIds());
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final boolean[] getBoolArray() {
        return this.profile.getSettings();
    }

    public final long[] getLongArray() {
        return SaveRecord.getGroupIds(this.profile);
    }

    public final boolean isForceReload() {
        return this.profile.isForceReload();
    }

    static SaveRecord getProfileFromManager(ContactManager contactManager) {
        // Package-level access to the profile record for classes that are handed a manager.
        return contactManager.profile;
    }

    static byte[] encodeStatic(String text) {
        return encodeText(text);
    }

    static String decodeStatic(byte[] data) {
        return decodeText(data);
    }

    public final void setProfileName(String note) {
        SaveRecord.setNote(this.profile, note);
        // The time is stamped on every call, so getSyncTime reports when the note was last
        // written.
        SaveRecord.setExpiry(this.profile, System.currentTimeMillis());
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setProfileShortValue(short level) {
        SaveRecord.setLevel(this.profile, level);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setProfileShort(int slot) {
        SaveRecord.setSlot(this.profile, (short) slot);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    // ---- the names the engine (AppEngine.session / sRm) uses for the members above ----

    public final Vector getItems() {
        // Same vector as getBuddyList.
        return this.buddyList.items;
    }

    public final Vector getIncomingList() {
        // Returns the recent list.
        return this.recentList.items;
    }

    public final Vector getOutgoingList() {
        // Returns the black list as stored, without the buddy filter that getFilteredBlackList
        // applies.
        return this.blackList.items;
    }

    public final Vector getGuestList() {
        return this.smsMobileList.items;
    }

    public final Vector getBuddies() {
        // Returns the pending store's entries; the buddy list itself comes from getItems.
        return getPendingList();
    }

    public final long getLocalUserId() {
        // getLocalUserId and getSelfId both give the profile's record id.
        return getLongValue();
    }

    public final long getSelfId() {
        return getLongValue();
    }

    public final ChannelItem getRootItem() {
        return buildMessageInfo();
    }

    public final void setProfile(ProfileUpdate profileUpdate) {
        applyProfileUpdate(profileUpdate);
    }

    // own face index
    public final int getIndex() {
        // Same stored short as getSourceType; markIndex writes it.
        return getIntValue();
    }

    public final void markIndex(short index) {
        setProfileShort(index);
    }

    public final int getSourceType() {
        return getIntValue();
    }

    // own nickname with its version (cmd 106)
    public final void storeNickname(String name, long version) {
        // The version ends up as the extra value that getSessionId returns, and the name as the
        // alias that getDisplayName returns.
        setProfileRecord(name, version);
    }

    public final long getSessionId() {
        return getExtraValue();
    }

    public final String getDisplayName() {
        return getAlias();
    }

    public final String getAccountName() {
        return getOwnerName();
    }

    // own custom head picture and the id of its file
    public final void storeAvatar(byte[] data, long fileId) {
        // getSessionKey and getLastMessageId return these same bytes and this file id.
        setProfileBytes(data, fileId);
    }

    public final long getLastMessageId() {
        return getPayloadStamp();
    }

    public final byte[] getSessionKey() {
        return getBytesValue();
    }

    public final boolean hasData() {
        // True even for an empty array; only null counts as no data.
        return getBytesValue() != null;
    }

    public final void removeContact(long value) {
        // Writes the value into the counter record and deletes nothing.
        setStoredCounter(value);
    }

    public final long getRecordCount() {
        return getStoredCounter();
    }

    public final boolean isOnline() {
        // Zero or a negative counter counts as offline.
        return getStoredCounter() > 0L;
    }

    // login status 10/20/30/40
    public final short getState() {
        // getState and getStatus return the same level; setRequestFlags writes it.
        return getShortValue();
    }

    public final short getStatus() {
        return getShortValue();
    }

    public final void setRequestFlags(short status) {
        setProfileShortValue(status);
    }

    public final String getCredential() {
        // Returns the title, which setLoginInfo stored from its password argument.
        return getTitle();
    }

    public final boolean isRemembered() {
        // Reads the locked flag that setLocked and addContact write.
        return SaveRecord.isLocked(this.profile);
    }

    public final void setLoginInfo(long accountId, String password, boolean remember, boolean activate) {
        // Goes through addContact, so it can move userSlot to the account's slot.
        addContact(accountId, password, remember, activate);
    }

    public final void setFeatureFlags(boolean sound, boolean vibrate, boolean music, boolean fullscreen, boolean hints, boolean autoSave) {
        setProfileFlags(sound, vibrate, music, fullscreen, hints, autoSave);
    }

    public final void setAutoLogin(boolean enabled) {
        setAutoSave(enabled);
    }

    public final void setHidden(boolean hidden) {
        // Inverted, because the profile stores visibility.
        setVisible(!hidden);
    }

    public final void setVibrate(boolean enabled) {
        // Writes the sound flag; isMuted reads the music flag, which setNotify writes.
        setSoundOn(enabled);
    }

    public final void setNotify(boolean enabled) {
        setMusicOn(enabled);
    }

    public final void setSilent(boolean enabled) {
        // Writes the fullscreen flag, which isSilent and isForeground both read.
        setFullscreen(enabled);
    }

    public final void setAlert(boolean enabled) {
        setHintsOn(enabled);
    }

    public final void setLocked(boolean remember) {
        SaveRecord.setLocked(this.profile, remember);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setRememberDisabled(boolean disabled) {
        // Writes the vibrate flag.
        setVibrateOn(disabled);
    }

    public final boolean isMuted() {
        return isMusicOn();
    }

    public final boolean isForeground() {
        return isFullscreen();
    }

    public final boolean isSilent() {
        return isFullscreen();   // the flag setSilent writes
    }

    // 3g sid and the time it was stored
    public final void setSessionId(String sid) {
        // Stored as the profile note, with the expiry stamped at the same time.
        setProfileName(sid);
    }

    public final String getSyncKey() {
        return getNote();
    }

    public final long getSyncTime() {
        return getExpiry();
    }

    public final String getSessionToken() {
        return getNote();
    }

    public final boolean isSessionSaved() {
        // True when the stored note is not empty.
        return getNote().length() > 0;
    }

    public final byte[] getSettingsData() {
        // getSettingsData and getExtra each build a new 10-byte array.
        return getSettingsBytes();
    }

    public final byte[] getExtra() {
        return getSettingsBytes();
    }

    public final Vector snapshotQueue() {
        // Returns the live queue, not a copy.
        return getRecentCalls();
    }

    public final void clearQueue() {
        clearRecentCalls();
    }

    public final void enqueue(Message2 message) {
        // Held to the 20-entry cap of addRecentCall.
        addRecentCall(message);
    }

    public final Vector loadAllMessages(long accountId) {
        return loadLatestMessages(accountId);
    }

    public final void saveText(String text, long id) {
        setRemark(text, id);
    }

    public final String loadText(long id) {
        return getRemark(id);
    }

    // states of the groups: low word id, next byte state
    public final long[] getIds() {
        // Each value is packed as described for saveRecentIds.
        return loadStoredIds();
    }

    public final void setLists(long[] ids, byte[] states) {
        // The two arrays must have equal lengths, or nothing is written.
        saveRecentIds(ids, states);
    }

    public final boolean isSorted() {
        return isForceReload();
    }

    public final void setSorted(boolean sorted) {
        // setSettingsEnabled alone does not write, so the explicit save makes the change last.
        setSettingsEnabled(sorted);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    public final void setRecentFlag(boolean enabled) {
        // setRecentFlag and setAllUnmarked both write the same extra flag, which isAllUnmarked
        // reads.
        setExtraFlag(enabled);
    }

    public final void setAllUnmarked(boolean enabled) {
        setExtraFlag(enabled);
    }

    public final boolean isAllUnmarked() {
        return SaveRecord.isExtraFlag(this.profile);
    }

    // quiet mode: the settings were backed up
    public final void setSaved(boolean saved) {
        // The session store uses the shared record 263, so the flag is not kept per slot.
        this.sessionStore.saved = saved;
        RecordStorage.saveToRecord(this.sessionStore, 263);
    }

    public final boolean isSaved() {
        return this.sessionStore.saved;
    }

    public final void save() {
        saveAll();
    }

    // ---- cached buddy list: valid for the same login id while its sync is complete ----

    public final long getLoginId() {
        return getLastModified();
    }

    public final void setLoginId(long loginId) {
        // Writes the profile, unlike setLastModified.
        setLastModified(loginId);
        RecordStorage.saveSlot(this.profile, this.userSlot);
    }

    // a login of the account addContact moved userSlot to: it starts from its own saved lists
    public final void begin() {
        // Clears everything in memory, then loads the records of the current userSlot. The result
        // of isCacheFresh is not used, but on a stale cache or a pending reset the call clears the
        // dirty and pending flags.
        resetAll(true);
        reloadAll();
        isCacheFresh();
    }

    public final boolean isValid() {
        // Reads the flag that finish sets through markBuddySynced.
        return this.buddyList.muted;
    }

    public final boolean isReady() {
        // Reads the pending store's dirty flag, which markBuddySynced sets and isCacheFresh
        // clears.
        return hasPendingRequests();
    }

    public final void setLoggedIn(boolean loggedIn) {
        // Only a logout has an effect; it forces the next isCacheFresh to report stale.
        if (!loggedIn) {
            markReset();
        }
    }

    public final void prepare() {
        // Resolves the recent list against the live item stores.
        refreshRecentList();
    }

    public final void finish() {
        // Starts the week during which isCacheFresh can report the cache as fresh.
        markBuddySynced();
    }

    public final void onSessionStarted() {
        // Sets the locked flag that isConnected and isLocked read.
        markBuddyTimestamp();
    }

    public final boolean isConnected() {
        return this.buddyList.locked;
    }

    public final void onStringsLoaded() {
        // Sets the hidden flag that isLoaded reads.
        markBuddyHidden();
    }

    public final boolean isLoaded() {
        return this.buddyList.hidden;
    }

    public final void onDetailsLoaded() {
        // Sets the pinned flag that needsUpdate reads.
        markBuddyChanged();
    }

    public final boolean needsUpdate() {
        return this.buddyList.pinned;
    }

    public final void onDataLoaded() {
        // Sets the dirty flag that isBuddyDirty reads and writes the buddy record.
        setBuddyDirty();
    }
}
