/*
 * Ties a fixed set of client components together as static singletons and gives the rest of the
 * program one place to reach them, mostly through static methods that forward to a single
 * component. The constructor creates every component, stores each in a short static field, mirrors
 * it into a public alias field and registers the engine with the resource registry. start installs
 * the UI and data listeners, clears the pause flag and schedules run once a second. Each run then
 * ticks either only the keep-alive timer, while it is active, or all other tick-driven components
 * in a fixed order. Because all component state is static, a second instance replaces the first
 * one's components.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Although the class is itself a TimerTask, start schedules a separate anonymous task that calls
 * run, so this object is never handed to the Timer directly.
 */
public final class AppEngine extends TimerTask
{
    static {
        // Province names; the list is not used afterwards.
        String[] provinces = {"\u6c5f\u82cf", "\u6e56\u5357", "\u5e7f\u4e1c", "\u56db\u5ddd", "\u8fbd\u5b81", "\u6e56\u5317",
                "\u6d59\u6c5f", "\u6cb3\u5357", "\u6cb3\u5317", "\u5317\u4eac", "\u5409\u6797", "\u9ed1\u9f99\u6c5f",
                "\u5b89\u5fbd", "\u5c71\u4e1c", "\u798f\u5efa", "\u91cd\u5e86", "\u4e0a\u6d77", "\u6c5f\u897f",
                "\u9655\u897f", "\u5929\u6d25", "\u5e7f\u897f", "\u5185\u8499", "\u5c71\u897f", "\u8d35\u5dde",
                "\u4e91\u5357", "\u9999\u6e2f", "\u65b0\u7586", "\u7518\u8083", "\u6d77\u5357", "\u5b81\u590f",
                "\u9752\u6d77", "\u6fb3\u95e8", "\u53f0\u6e7e", "\u897f\u85cf"};
    }

    /**
     * Must run before nearly every static method here, since most of them dereference the
     * component fields without a null check. The Dispatcher must come after the channel handler
     * and the scheduler, since it is given both. Each component is also copied into a public alias
     * field declared further down, so both names refer to the same object.
     */
    public AppEngine(String app_id, boolean flag, ResourceRegistry registry) {
        appId = app_id;
        sCanCache = true;
        sRsCtrl = registry;
        // Registers this engine before any component below is created; on the first construction
        // the component fields are still null at this point.
        ResourceRegistry.setCallback(this);
        sRs = new SaveState();
        saveState = sRs;
        sRm = new ContactManager();
        session = sRm;
        sNs = new ChannelHandler();
        // The channel handler serves under three names: sNs, statusListener and statusTarget, the
        // last two typed as PacketListener.
        statusListener = sNs;
        statusTarget = sNs;
        sMm = new ItemStore();
        messageCache = sMm;
        sGm = new AvatarLoader();
        settings = sGm;
        sUmm = new ItemController();
        transport = sUmm;
        sLm = new Journal();
        // The journal likewise serves under both journal and itemTable.
        journal = sLm;
        itemTable = sLm;
        sRmm = new AccountSession();
        userState = sRmm;
        sFm = new Scheduler();
        scheduler = sFm;
        sGmm = new SyncHandler();
        sSmm = new KeepAliveTimer();
        sTc = new Dispatcher(sNs, sFm);
        dispatcher = sTc;
        host = registry;
        // Gives the Dispatcher class the registry through a static setter, after the dispatcher
        // instance above exists.
        Dispatcher.setRegistry(sRsCtrl);
    }

    /**
     * Called once a second by the task that start schedules. It does nothing while sCanUpdate is
     * true, which holds from class load until start and again after pause. While the keep-alive
     * timer is active only it is ticked; otherwise the account session, item store, scheduler,
     * journal, sync handler, item controller and avatar loader are ticked in that order. Any
     * Exception is printed and swallowed: java.util.Timer ends its thread for good when a task
     * throws, so catching here lets the next second try again.
     */
    public final void run() {
        try {
            if (sCanUpdate) {
                return;
            }
            // While the keep-alive timer reports active, none of the other components is ticked
            // that second, so their timed work waits until isActive returns false.
            if (!sSmm.isActive()) {
                sRmm.tick();
                sMm.tick();
                sFm.tick();
                sLm.tick();
                sGmm.tick();
                sUmm.tick();
                sGm.pollTick();
                return;
            }
            sSmm.tick();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Null arguments are replaced by default listeners, so sUiData, sTcData and their alias fields
     * are never null after start. Clearing sCanUpdate lets run work again. The Timer is created
     * only when none exists, so calling start twice swaps the listeners without adding a second
     * timer, and after stop the next start makes a fresh one.
     */
    public final void start(ChatUi chat_ui, DataListener data_listener) {
        if (chat_ui == null)
            chat_ui = new DefaultListener();
        if (data_listener == null)
            data_listener = new DefaultResultHandler();
        sTcData = data_listener;
        sUiData = chat_ui;
        secondaryHandler = data_listener;
        primaryHandler = chat_ui;
        sCanUpdate = false;
        if (timer == null) {
            timer = new Timer();
            // schedule with a delay and a period uses fixed-delay execution: the first tick comes
            // after one second and each later one a second after the previous one actually ran, so
            // a late tick shifts the ones that follow instead of bunching them.
            timer.schedule(new TimerTask() { public void run() { AppEngine.this.run(); } }, 1000L, 1000L);
        }
    }

    /**
     * appId is written only by the constructor and channel only by setChannel; both start empty.
     */
    public static String appId = "";
    public static String channel = "";
    public static boolean sCanCache = true;
    /**
     * Pause flag for run: true at class load so nothing ticks before start, cleared by start and
     * set again by pause and requestExit.
     */
    private static boolean sCanUpdate = true;
    protected static ChatUi sUiData;
    protected static DataListener sTcData;
    public static SaveState sRs;
    protected static ContactManager sRm;
    protected static ChannelHandler sNs;
    protected static ItemStore sMm;
    protected static AvatarLoader sGm;
    protected static ItemController sUmm;
    protected static Journal sLm;
    protected static AccountSession sRmm;
    protected static Scheduler sFm;
    protected static SyncHandler sGmm;
    protected static KeepAliveTimer sSmm;
    protected static Dispatcher sTc;
    protected static Config sConf;
    public static ResourceRegistry sRsCtrl;
    /**
     * The only per-instance state; it holds the Timer created by start and is set back to null by
     * stop.
     */
    private Timer timer = null;
    /**
     * Set by markReady and read by isReady; nothing in this class clears it.
     */
    private static boolean sValidate = false;

    public static void setChannel(String name) {
        channel = name;
    }

    public static Dispatcher getDispatcher(int i) {
        return sTc;
    }

    /**
     * Stores the config under both static names, sConf and config.
     */
    public static void setConfig(Config config) {
        sConf = config;
        AppEngine.config = config;
    }

    public static void clear() {
        sMm.clearAll();
    }

    public static void beginSession() {
        ContactManager.markReset();
        sFm.setActive(true);
    }

    /**
     * Cancels the Timer and drops it; a cancelled java.util.Timer cannot take new tasks, so
     * nulling the field is what lets a later start create a working one. sCanUpdate is left as it
     * is.
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Ends a session in three steps: logs the account session out, pauses the keep-alive timer and
     * deactivates the scheduler. Unlike logout it does not shut the scheduler down, and unlike
     * requestExit it leaves run's pause flag as it is.
     */
    public static void endSession() {
        sRmm.logout();
        sSmm.pause();
        sFm.setActive(false);
    }

    public static void refreshUser() {
        sRmm.stop();
    }

    /**
     * Only sets the pause flag; the timer keeps firing, but run returns at once until start clears
     * the flag again.
     */
    public static void pause() {
        sCanUpdate = true;
    }

    /**
     * Accepts ids from 10001 to 0xfffffffe, one below the largest unsigned 32-bit value. For
     * example 0 and 10000 are rejected, 10001 passes, 0xffffffff (4294967295) is rejected, and so
     * is any negative id.
     */
    public static boolean isValidId(long id) {
        if (id <= 10000L)
            return false;
        return id <= 0xfffffffeL;
    }

    /**
     * The six arrays go straight to the contact manager's loadContacts; getAccountInfo shows the
     * calling pattern with one-element arrays.
     */
    public static boolean readRecords(long ids[], String names[], int values[], byte flags[], byte blobs[][], String extras[]) {
        return sRm.loadContacts(ids, names, values, flags, blobs, extras);
    }

    /**
     * Asks the contact manager to delete the slot for accountId and returns whatever that call
     * reports.
     */
    public static boolean hasRecord(long accountId) {
        if (sRm.deleteSlot(accountId)) {
            return true;
        }
        return false;
    }

    /**
     * An active slot index of zero or more means stored data exists; a negative index means none.
     */
    public static boolean hasStoredData() {
        if (sRs.getActiveSlot() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no active slot or loadContacts fails. Otherwise the one-element
     * arrays act as out-parameters, and element 0 of the id and name arrays becomes a two-entry
     * result; for id 123456 and name "abc" it is {"123456", "abc"}.
     */
    public final String[] getAccountInfo() {
        String info[] = null;
        if (!hasStoredData())
            return null;
        long ids[] = new long[1];
        String names[] = new String[1];
        int values[] = new int[1];
        byte flags[] = new byte[1];
        byte blobs[][] = new byte[1][];
        String extras[] = new String[1];
        if (sRm.loadContacts(ids, names, values, flags, blobs, extras)) {
            info = (new String[] {
                (new StringBuffer()).append(ids[0]).toString(), names[0]
            });
            return info;
        } else {
            return info;
        }
    }

    public static void saveAccount(long id, String name, String extra) {
        sRm.addRecord(id, name, extra);
    }

    public static void clearSession() {
        ContactManager.flushDirty();
    }

    /**
     * Until the account session reports its data ready, the stored value is not consulted and 20
     * is returned.
     */
    public final short getLoginType() {
        if (sRmm.isDataReady())
            return sRm.getShortValue();
        else
            return 20;
    }

    /**
     * Falls back to the numeric user id in decimal when the stored name is null or empty; for id
     * 123456 the result is "123456".
     */
    public static String getAccountName() {
        String name;
        if ((name = sRm.getAccountName()) == null || name.length() == 0)
            name = (new StringBuffer()).append(sRm.getLongValue()).toString();
        return name;
    }

    /**
     * Checks sRm for null first, so it answers false before the constructor has run.
     */
    public static boolean isRemembered() {
        if (sRm != null && sRm.isRemembered())
            return true;
        return false;
    }

    public static void setAutoLogin(boolean autoLogin) {
        sRm.setAutoLogin(autoLogin);
    }

    public static void setHidden(boolean hidden) {
        sRm.setHidden(hidden);
    }

    public static void setVibrate(boolean vibrate) {
        sRm.setVibrate(vibrate);
    }

    public static void setNotify(boolean notify) {
        sRm.setNotify(notify);
    }

    public static void setSilent(boolean silent) {
        sRm.setSilent(silent);
    }

    public static void setAlert(boolean alert) {
        sRm.setAlert(alert);
    }

    public static void setLocked(boolean locked) {
        sRm.setLocked(locked);
    }

    /**
     * The stored value is inverted: remember true writes 0 to save-state level 5 and calls
     * setRememberDisabled(false), while remember false writes 1 and calls
     * setRememberDisabled(true).
     */
    public final void setRemember(boolean remember) {
        setStoreValue(5, remember ? (short)0 : (short)1);
        sRm.setRememberDisabled(!remember);
    }

    public static void resetUserState(boolean flag) {
        AccountSession.applyMode(false);
    }

    public static byte getFlags() {
        return sRm.getByteValue();
    }

    public static byte[] getSessionKey() {
        return sRm.getSessionKey();
    }

    public static void clearSettings() {
        sGm.requestUpdate();
    }

    public static void saveSetting(String nickname) {
        sGm.setNickname(nickname);
    }

    public static boolean isOnline() {
        return sRmm.isDataReady();
    }

    // Packs the login type and the given flags into one bit mask; type 40 sets the value 2.
    public static int buildStatusMask(short loginType, boolean flag4, boolean flag1, boolean flag16, boolean flag32,
            boolean flag64, boolean flag128, boolean flag256, boolean flag8) {
        // Each flag owns a separate bit, so the final OR equals the sum of the values that are
        // set. Example: loginType 40 with flag1 and flag16 set gives 2 | 1 | 16 = 19, and type 30
        // with every flag false gives 0. The parameters are not in bit order, so callers must
        // match them by name.
        int value2 = 0;
        int value1 = 0;
        int value8 = 0;
        int value4 = 0;
        int value16 = 0;
        int value32 = 0;
        int value64 = 0;
        int value128 = 0;
        int value256 = 0;
        if (flag8)
            value8 = 8;
        if (loginType == 40)
            value2 = 2;
        if (flag4)
            value4 = 4;
        if (flag1)
            value1 = 1;
        if (flag16)
            value16 = 16;
        if (flag32)
            value32 = 32;
        if (flag64)
            value64 = 64;
        if (flag128)
            value128 = 128;
        if (flag256)
            value256 = 256;
        return value2 | value1 | value8 | value4 | value16 | value32 | value64 | value128 | value256;
    }

    /**
     * Three outcomes: without a valid session, the placeholder {"0", "00"}; with stored data and
     * useStored true, the contact manager's own display info; otherwise the user id in decimal
     * paired with the session token. A stored slot alone makes the session valid, so useStored
     * false with stored data still takes the id-and-token branch.
     */
    public final String[] getDisplayInfo(boolean useStored) {
        if (hasValidSession())
            if (hasStoredData() && useStored)
                return sRm.getDisplayInfo();
            else
                return (new String[] {
                    (new StringBuffer()).append(getUserId()).toString(), sRm.getSessionToken()
                });
        else
            return (new String[] {
                "0", "00"
            });
    }

    /**
     * An active stored slot is enough. Otherwise the contact manager must report the session saved
     * and hold a token longer than two characters: "abc" passes, while "00" (the placeholder
     * getDisplayInfo returns) and null fail.
     */
    public final boolean hasValidSession() {
        if (hasStoredData())
            return true;
        if (!sRm.isSessionSaved()) {
            return false;
        } else {
            String token;
            if ((token = sRm.getSessionToken()) != null && token.length() > 2)
                return true;
            return false;
        }
    }

    public static int queryUser(long uin, String account, short type) {
        return sRmm.connect(uin, account, type);
    }

    /**
     * Accepts only 10, 20, 30 and 40. It returns -1 for anything else and -2 when the value equals
     * the stored one, and sends nothing in either case. Otherwise the status goes out through the
     * avatar loader before the value is stored. Example: with 30 stored, a request for 40 sends
     * 40, stores it and returns 40; asking for 40 again returns -2; asking for 50 returns -1.
     */
    public static short setLoginType(short type) {
        if (type != 30 && type != 40 && type != 20 && type != 10)
            return -1;
        if (type == sRm.getShortValue())
            return -2;
        sGm.sendStatus(type);
        sRm.setProfileShortValue(type);
        return type;
    }

    /**
     * Indexes of 16 and above give null; all others go to getNickname unchanged.
     */
    public static String getSlotName(int index) {
        if (index >= 16)
            return null;
        else
            return sRm.getNickname(index);
    }

    public static void clearLog() {
        sLm.clear();
    }

    /**
     * Scans slots 1 to 15, skipping slot 0, and counts a slot as in use when its name is non-empty
     * or its state is non-zero. A second pass with the same test fills an array of exactly that
     * size with the slots' getGroupCounts values in slot order, so both tests must stay identical
     * or the array index overruns. Example: if only slots 2 and 5 are in use, the result is
     * {counts[2], counts[5]}. No slot in use gives null rather than an empty array. The name array
     * must hold non-null strings for slots 1 to 15.
     */
    public static int[] getSlotIds() {
        int count = 0;
        int slot = 1;
        for(; slot < 16; slot++)
            if (sRm.getGroupNames()[slot].length() != 0 || sRm.getGroupStates()[slot] != 0)
                count++;

        if (count != 0) {
            int ids[] = new int[count];
            int pos = 0;
            int index = 1;
            for(; index < 16; index++)
                if (sRm.getGroupNames()[index].length() != 0 || sRm.getGroupStates()[index] != 0)
                    ids[pos++] = sRm.getGroupCounts()[index];

            return ids;
        } else {
            return null;
        }
    }

    /**
     * Uses the same two-pass scan and slot test as getSlotIds but collects the getGroupIds values,
     * so the two methods return arrays of equal length with entries in the same slot order.
     */
    public static int[] getSlotValues() {
        int count = 0;
        int slot = 1;
        for(; slot < 16; slot++)
            if (sRm.getGroupNames()[slot].length() != 0 || sRm.getGroupStates()[slot] != 0)
                count++;

        if (count != 0) {
            int values[] = new int[count];
            int pos = 0;
            int index = 1;
            for(; index < 16; index++)
                if (sRm.getGroupNames()[index].length() != 0 || sRm.getGroupStates()[index] != 0)
                    values[pos++] = sRm.getGroupIds()[index];

            return values;
        } else {
            return null;
        }
    }

    public static ListEntry getNetworkInfo() {
        return sNs.peek();
    }

    public static Vector getItemList() {
        return sMm.getSelectedItems();
    }

    /**
     * A null item is ignored. An item whose id equals the signed-in user's id goes to the avatar
     * loader's profile view, whose return value is dropped; every other item is selected in the
     * item controller.
     */
    public final void handleEvent(ChannelItem item) {
        if (item == null)
            return;
        if (item.getId() == sRm.getLongValue())
            sGm.getProfileView();
        else
            sUmm.selectItem(item);

    }

    public static void sendMessage(ChannelItem item, String text) {
        sNs.sendFieldMessage(item, text);
    }

    public static short queueMessage(ChannelItem item) {
        return sUmm.deleteItem(item);
    }

    public static void resetStatus() {
        sRm.syncMessageIds();
    }

    /**
     * The item controller drops the item before the item store retires it.
     */
    public static void deliverMessage(ChannelItem item) {
        sUmm.deleteItem(item);
        ItemStore.retireItem(item);
    }

    public static void clearStatus() {
        sRm.clearMessages();
    }

    public static void updateSlot(short first, short second, short third, boolean flag) {
        sUmm.sendRecord(first, second, third, false);
    }

    public static void enqueueText(String text) {
        sUmm.sendText(text);
    }

    public static short getQueueState(long uin) {
        return sUmm.openItem(uin);
    }

    public static void addLog(String name) {
        sLm.add(name);
    }

    public static void addLogEntry(int index, String name) {
        sLm.insert(index, name);
    }

    public static void removeLogEntry(int index) {
        sLm.remove(index);
    }

    public static void updateLogIndices(int index, int first[], int second[]) {
        sLm.updateIndices(index, first, second);
    }

    public static void ping(long id) {
        sNs.acknowledge(id);
    }

    /**
     * Hands the dispatcher the current wall-clock time in milliseconds, together with the channel
     * handler.
     */
    public static void tick() {
        sTc.update(System.currentTimeMillis(), sNs);
    }

    /**
     * A null item returns -1 without touching the item controller; otherwise the controller's
     * renameItem result is returned.
     */
    public static short queueWithTag(ChannelItem item, String alias) {
        if (item != null)
            return sUmm.renameItem(item, alias);
        else
            return -1;
    }

    public static void sendText(String tag) {
        sNs.setTag(tag);
    }

    /**
     * Store values are short levels in the save state, keyed by index; this class itself uses
     * index 3 for the first-run flag and index 5 for the remember setting.
     */
    public static short getStoreValue(int index) {
        return sRs.getLevel(index);
    }

    public static Vector getStoreList(int index) {
        return sRs.getList(index);
    }

    public static void setStoreList(int index, Vector list) {
        sRs.setList(index, list);
    }

    public static void setStoreValue(int index, short value) {
        sRs.setLevel(index, value);
    }

    /**
     * Returns 0 before the contact manager exists instead of failing.
     */
    public static long getUserId() {
        if (sRm != null)
            return sRm.getLongValue();
        else
            return 0L;
    }

    public static Vector getContactList() {
        return sRm.getFilteredBlackList();
    }

    public static Vector getGroupList() {
        return sRm.getSmsMobileList();
    }

    public static Vector getBlockList() {
        return sRm.getRecentList();
    }

    public static Vector getPendingList() {
        return sMm.getPendingItems();
    }

    public static Vector getSentList() {
        return sMm.getMessages();
    }

    public static Vector getHistoryList() {
        return sRm.getPendingList();
    }

    /**
     * The entry's state is set before the SyncHandler id and flag lists are collected and saved as
     * recent ids, and the sync handler pushes its states last.
     */
    public static void commitItem(CacheEntry entry, byte state) {
        entry.setState(state);
        sRm.saveRecentIds(SyncHandler.collectIds(), SyncHandler.collectFlags());
        sGmm.pushStates();
    }

    /**
     * Does nothing when no ids are stored. Each stored long is reduced to its low 32 bits, so
     * 0x000000050001E240 looks up id 0x1E240 (123456), and ids with no cached entry are skipped.
     * After the loop, the collected ids are saved together with the state, the states are pushed,
     * and the recent flag ends up false only for state 1.
     */
    public static void commitAll(byte state) {
        long ids[];
        if ((ids = sRm.loadStoredIds()) == null)
            return;

        for(int i = 0; i < ids.length; i++) {
            long id = ids[i] & 0xffffffffL;

            CacheEntry entry;
            if ((entry = SyncHandler.findById(id)) != null)
                entry.setState(state);
        }

        sRm.saveRecentStamps(SyncHandler.collectIds(), state);
        sGmm.pushStates();
        sRm.setRecentFlag(state != 1);
    }

    /**
     * A null entry is ignored; otherwise only its id reaches the sync handler's requestItem.
     */
    public static void removeItem(CacheEntry entry) {
        if (entry == null) {
            return;
        } else {
            sGmm.requestItem(entry.getId());
            return;
        }
    }

    /**
     * A null entry is ignored; otherwise the whole entry goes to onTargetChanged.
     */
    public static void addItem(CacheEntry entry) {
        if (entry == null) {
            return;
        } else {
            sGmm.onTargetChanged(entry);
            return;
        }
    }

    public static void clearItems() {
        sGmm.resetState();
    }

    public static void sendItem(CacheEntry entry, String text) {
        sNs.sendEntry(entry, text);
    }

    public static void resetUser() {
        sRmm.flushPending();
    }

    public static void storeKeyValue(String key, String value) {
        ChannelHandler.sendRaw(key, value);
    }

    /**
     * Offline means the account session holds no keys; isWebMode is its negation.
     */
    public static boolean isOffline() {
        if (sRmm.hasKeys())
            return false;
        return true;
    }

    /**
     * Save-state level 3 holds 0 for a first run and 1 afterwards; setFirstRun writes exactly
     * those two values, so the pair round-trips.
     */
    public static boolean isFirstRun() {
        if (sRs.getLevel(3) == 0)
            return true;
        return false;
    }

    public static void setFirstRun(boolean firstRun) {
        if (firstRun)
            sRs.setLevel(3, (short)0);
        else
            sRs.setLevel(3, (short)1);
    }

    /**
     * Ids outside the isValidId range give null. A known id returns the item store's item. An
     * unknown one gets a fresh ChannelItem built with 10 and 2, which this method does not add to
     * the store, so each call for that id makes a new object.
     */
    public static ChannelItem findOrCreateMessage(long id) {
        ChannelItem message;
        if (!isValidId(id))
            return null;
        if ((message = sMm.findAny(id)) == null)
            message = new ChannelItem(id, (short)10, (short)2);
        return message;
    }

    /**
     * Negative keys give null without a lookup.
     */
    public static CacheEntry findItem(long altKey) {
        if (altKey < 0L)
            return null;
        else
            return SyncHandler.findByAltKey(altKey);
    }

    public static byte[] getUserKey() {
        return sRmm.getSecretKey();
    }

    public static byte[] getUserToken() {
        return sRmm.getSessionKey();
    }

    /**
     * The level sent is the inverse of whether the profile view's mode is set: mode 0 sends level
     * 1 and any other mode sends 0. The account name, with its numeric fallback, goes along as the
     * sender.
     */
    public final void postMessage(String text, ChannelItem message, String extra, int code) {
        byte level;
        byte mode = (byte)sGm.getProfileView().mode;
        if (mode != 0)
            level = 0;
        else
            level = 1;
        sNs.sendWithParams(getAccountName(), level, text, message, extra, code);
    }

    public static void sendRaw(byte type, String text) {
        sNs.sendText((byte)2, text);
    }

    public static void loadUser() {
        sRmm.pause();
    }

    public static void saveUser() {
        sRmm.resume();
    }

    public static boolean isLoaded() {
        return sRmm.isActive();
    }

    public static boolean isUserValid() {
        return sRmm.isPaused();
    }

    public static Vector getQueue(long uin) {
        return sUmm.loadList(uin);
    }

    public static ChannelItem createMessage(long id, String name, String text, short type, int code) {
        return new ChannelItem(0L, name, text, (short)9, 101);
    }

    public static void setSyncKey(String key) {
        sFm.setKey(key);
    }

    public static boolean isSyncing() {
        return sFm.isSyncing();
    }

    public static void cancelSync() {
        sFm.cancel();
    }

    public static void logout() {
        sRmm.logout();
        sFm.shutdown();
    }

    /**
     * Looks in the item store's bag by id, whereas findChannel and isOnline(long) use findAny.
     */
    public static boolean hasCachedMessage(long id) {
        if (ItemStore.findInBag(id) != null)
            return true;
        else
            return false;
    }

    /**
     * Null or empty data returns "" without decryption. Otherwise a new Cipher decrypts with key,
     * and the bytes are read as ISO-8859-1, which maps each byte to the character of the same
     * value, so byte 0xE9 becomes U+00E9. The platform default charset is used only if that
     * encoding name is unsupported.
     */
    public static String decodeString(byte data[], byte key[]) {
        String text;
        if (data != null && data.length > 0) {
            data = (new Cipher()).decrypt(data, key);
            try {
                text = new String(data, "ISO8859_1");
            }
            catch(UnsupportedEncodingException e) {
                text = new String(data);
            }
            return text;
        }
        return "";
    }

    public static boolean isSettingsReady() {
        return AvatarLoader.isOnline();
    }

    /**
     * The same server config becomes the account session's request sink and the avatar loader's
     * listener.
     */
    public static void loadConfig(ServerConfig serverConfig) {
        sRmm.setRequestSink(serverConfig);
        sGm.setListener(serverConfig);
    }

    public static Message2 createRecord(int type, long from, long to, int kind, String text) {
        return new Message2(0, from, to, 2, text);
    }

    /**
     * Forwards only while the account session has its data ready; at other times the message is
     * dropped without notice.
     */
    public final void sendRecord(long contactId, Message2 message) {
        if (sRmm.isDataReady())
            sNs.applyEvent(contactId, message);
    }

    public static void setUserState(short state) {
        sRmm.setFlags(state);
    }

    public static void saveBlob(int type, byte data[], long id, String args[]) {
        sUmm.sendPacket(type, data, id, args);
    }

    public static void sendToUser(ChannelItem item, String text) {
        sNs.sendFieldNotice(item, text);
    }

    public static boolean hasData() {
        return sRm.hasData();
    }

    public static void applySettings(byte data[]) {
        sGm.sendData(data);
    }

    public static byte[] getSecret() {
        return sRm.getSettingsBytes();
    }

    public static String getNickname() {
        return sRm.getDisplayName();
    }

    public static void saveSettings() {
        sGm.sendHandshake();
    }

    /**
     * Maps level n to (n - 1) * 3 as a short: 1 gives 0, 2 gives 3, 3 gives 6, and 0 gives -3.
     */
    public static void setSettingLevel(int level) {
        sGm.requestAvatar((short)((level - 1) * 3));
    }

    public static void startPoll() {
        sSmm.touch();
    }

    public static void stopPoll() {
        sSmm.pause();
    }

    /**
     * onBack fires only when removeRecent returns true. sUiData is set by start, so this method
     * and clearAllData need start to have run.
     */
    public static boolean deleteUser(long id) {
        boolean removed;
        if (removed = sRm.removeRecent(id))
            sUiData.onBack();
        return removed;
    }

    /**
     * Unlike deleteUser, calls onBack unconditionally after clearing.
     */
    public static void clearAllData() {
        sRm.clearRecent();
        sUiData.onBack();
    }

    public static void markReady() {
        sValidate = true;
    }

    public static boolean isReady() {
        return sValidate;
    }

    public static long getLastSync() {
        return sGm.getCounter();
    }

    public static long getLastUpdate() {
        return sGm.getLimit();
    }

    public static void clearTimestamp(long l) {
        sGm.setCounter(0L);
    }

    /**
     * True for 10 to 15, 40 to 42, 50 and 60; for example 16, 43 and 0 are false.
     */
    public static boolean isKnownCode(int code) {
        switch(code) {
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 40:
        case 41:
        case 42:
        case 50:
        case 60:
            return true;
        }
        return false;
    }

    public static void updateIds(long [] ids, int [] values) {
        sLm.updateIds(ids, values);
    }

    public static void resetStore() {
        sRs.disable();
    }

    public static void flushStore() {
        sRs.markFinished();
    }

    public static boolean isStoreDirty() {
        return sRs.isEnabled();
    }

    public static boolean isStoreLocked() {
        return sRs.isFinished();
    }

    public static void queueFor(long uin, String text) {
        sUmm.sendQuery(uin, text);
    }

    public static void queueEntry(long uin, String text) {
        sUmm.setName(uin, text);
    }

    public static void removeQueued(long uin) {
        sUmm.requestDetails(uin);
    }

    public static void purgeQueued(long uin) {
        sUmm.requestDelete(uin);
    }

    public static void queueMessageFor(long uin, String text) {
        sUmm.sendLabel(uin, text);
    }

    public static void setUserEnabled(boolean enabled) {
        sRmm.setFinished(enabled);
    }

    /**
     * The finished flag follows the profile code: any non-zero code sets it and 0 clears it.
     */
    public static void syncUserEnabled() {
        sRmm.setFinished(sRm.getProfileCode() != 0);
    }

    public static void setSaved(boolean saved) {
        sRm.setSaved(saved);
    }

    public static void clearSaved() {
        sRm.reloadProfile();
    }

    public static boolean[] getSavedFlags() {
        return sRm.getBoolArray();
    }

    public static boolean hasSaved() {
        return sRm.isSaved();
    }

    /**
     * Each stored long packs an id in its low 32 bits and a state in bits 32 to 39; for example
     * 0x000000030001E240 gives id 123456 with state 3, and any higher bits are ignored. Nothing
     * happens for a null or empty array. Entries with no cached match are skipped. The collected
     * ids and flags are then saved, and the dispatcher is sent the key count, flags and keys along
     * with the sync handler.
     */
    public static void commitIds() {
        long entries[];
        if ((entries = sRm.getLongArray()) == null || entries.length == 0) {
            return;
        } else {
            for(int i = 0; i < entries.length; i++) {
                long id = entries[i] & 0xffffffffL;
                // The mask keeps eight bits, and the byte cast turns 128 to 255 into negatives, so
                // a packed state of 0xFF arrives as -1.
                byte state = (byte)(int)(entries[i] >> 32 & 255L);
                CacheEntry entry=null;
                if ((entry = SyncHandler.findById(id)) != null)
                    entry.setState(state);
            }

            sRm.saveRecentIds(SyncHandler.collectIds(), SyncHandler.collectFlags());
            sTc.sendStates((short)SyncHandler.collectKeys().length, SyncHandler.collectFlags(), SyncHandler.collectKeys(), sGmm);
            return;
        }
    }

    // Names the other parts of the client use for the engine parts above.
    public static Dispatcher dispatcher;
    public static ContactManager session;
    public static ItemStore messageCache;
    public static ChatUi primaryHandler;
    public static DataListener secondaryHandler;
    public static SaveState saveState;
    public static Scheduler scheduler;
    public static Config config;
    public static ItemController transport;
    public static Journal journal;
    public static Journal itemTable;
    public static AvatarLoader settings;
    public static AccountSession userState;
    public static PacketListener statusListener;
    public static PacketListener statusTarget;
    /**
     * Holds the same registry object as sRsCtrl, typed as Object.
     */
    public static Object host;
    /**
     * Created at class load rather than by the constructor, so it exists before any engine is
     * built and is kept when a new one is constructed.
     */
    public static IdGenerator store = new IdGenerator();
    // Lets Dispatcher load the optional file-transfer plug-in (it falls back to NullDataSink).
    public static boolean enabled = true;
    /**
     * Only setQuietMode writes it and only isQuietMode reads it.
     */
    private static boolean quietMode = false;
    private static long ownerId = 0L;

    public static boolean isBusy() {
        return isSyncing();
    }

    public static long getUpdateCount() {
        return getLastSync();
    }

    public static long getNoticeCount() {
        return getLastUpdate();
    }

    public static void setUpdateCount(long l) {
        clearTimestamp(l);
    }

    public static void setMailCount(long limit) {
        sGm.setLimit(limit);
    }

    public static ListEntry getLastSender() {
        return getNetworkInfo();
    }

    public static ListEntry getSelected() {
        return getNetworkInfo();
    }

    public static boolean hasNotice() {
        return getNetworkInfo() != null;
    }

    public static Vector getGroups() {
        return getHistoryList();
    }

    public static int[] getGroupIds() {
        return getSlotIds();
    }

    public static String getGroupName(int index) {
        return getSlotName(index);
    }

    public static Vector getContacts() {
        return getSentList();
    }

    public static Vector getChannels() {
        return getItemList();
    }

    public static Vector getCacheEntries() {
        return getItemList();
    }

    public static Vector getNetCallList() {
        return getPendingList();
    }

    public static Vector getGroupedList() {
        return getGroupList();
    }

    public static Vector getOfflineList() {
        return getContactList();
    }

    public static Vector getOnlineList() {
        return getBlockList();
    }

    public static ChannelItem findChannel(long id) {
        return sMm.findAny(id);
    }

    public static ChannelItem getFriend(long id) {
        return findOrCreateMessage(id);
    }

    /**
     * The int is widened to long before the range check, so a negative int such as -1 stays
     * negative and yields null.
     */
    public static ChannelItem getFriend(int id) {
        return findOrCreateMessage(id);
    }

    public static boolean isFriend(long id) {
        return hasCachedMessage(id);
    }

    public static CacheEntry getGroup(long altKey) {
        return findItem(altKey);
    }

    public static void setGroup(CacheEntry entry) {
        addItem(entry);
    }

    public static void setGroupSaved(CacheEntry entry, byte state) {
        commitItem(entry, state);
    }

    public static ChannelItem createChannel(long id, String name, String text, short type, int code) {
        return createMessage(id, name, text, type, code);
    }

    public static short removeChannel(ChannelItem item) {
        return queueMessage(item);
    }

    public static void deleteChannel(ChannelItem item) {
        deliverMessage(item);
    }

    public static void removeFromOnlineList(long id) {
        deleteUser(id);
    }

    public static void clearOnlineList() {
        clearAllData();
    }

    public static boolean isConnected() {
        return isSettingsReady();
    }

    public static boolean isLoggedIn() {
        return isOnline();
    }

    /**
     * True only for an item already in the item store whose state is neither 20 nor 0; an unknown
     * id gives false.
     */
    public static boolean isOnline(long id) {
        ChannelItem item = sMm.findAny(id);
        return item != null && item.getState() != 20 && item.getState() != 0;
    }

    public static boolean isReconnecting() {
        return isSyncing();
    }

    public static boolean isWebMode() {
        return !isOffline();
    }

    public static long getUin() {
        return getUserId();
    }

    public static void setOwner(long id) {
        ownerId = id;
    }

    public static short setOnlineStatus(short type) {
        return setLoginType(type);
    }

    // the receive-group-messages switch: true while the messages of every QQ group are blocked
    public static boolean isInvisible() {
        return sRm.isAllUnmarked();
    }

    /**
     * Passes the byte straight to commitAll, so state 1 leaves the recent flag false and any other
     * value makes it true.
     */
    public static void setInvisible(byte state) {
        commitAll(state);
    }

    public static short getSetting(int index) {
        return getStoreValue(index);
    }

    public static void setSetting(int index, short value) {
        setStoreValue(index, value);
    }

    public static void saveFlags(int flags) {
        setUserState((short)flags);
    }

    public static boolean isQuietMode() {
        return quietMode;
    }

    public static void setQuietMode(boolean quiet) {
        quietMode = quiet;
    }

    /**
     * Leaves quietMode alone and sets the account session's finished flag through setUserEnabled.
     */
    public static void markQuiet(boolean quiet) {
        setUserEnabled(quiet);
    }

    public static void backupSettings() {
        setSaved(true);
        sRm.reloadProfile();   // the switches as they are now (SaveRecord.copySettings), restored by getBackup
    }

    public static boolean[] getBackup() {
        return getSavedFlags();
    }

    public static boolean getSavedSilent() {
        return hasSaved();
    }

    public static void clearBackup() {
        commitIds();   // the groups' receive states backed up by backupSettings
        clearSaved();
    }

    public static void setMuted(boolean muted) {
        setHidden(muted);
    }

    public static void setVibrateOn(boolean vibrate) {
        setVibrate(vibrate);
    }

    public static void setBlockMessages(boolean block) {
        setNotify(block);
    }

    public static void setBlockGroups(boolean block) {
        setSilent(block);
    }

    public static void setBlockSystem(boolean block) {
        setAlert(block);
    }

    public static void setAutoPopup(boolean autoPopup) {
        setLocked(autoPopup);
    }

    public static void sendOptions(byte data[]) {
        applySettings(data);
    }

    public static boolean hasStoreDirty() {
        return isStoreDirty();
    }

    public static void resetJournal() {
        clearLog();
    }

    public static void flushCache() {
        sMm.refreshSelection();
    }

    public static void disconnect() {
        logout();
    }

    public static void cancelTasks() {
        cancelSync();
    }

    public static void close() {
        endSession();
    }

    /**
     * Logs out and shuts the scheduler down, then sets the pause flag; the timer keeps firing, but
     * run returns at once until start is called again.
     */
    public static void requestExit() {
        logout();
        pause();
    }

    /**
     * Only cancels the timer; unlike requestExit, it neither logs out nor sets the pause flag.
     */
    public final void shutdown() {
        stop();
    }

    public final short getStatus() {
        return getLoginType();
    }

    public final String[] getCredentials() {
        return getAccountInfo();
    }

    /**
     * Goes through setRemember, so enabled true stores 0 at level 5 and enabled false stores 1.
     */
    public final void setPopupEnabled(boolean enabled) {
        setRemember(enabled);
    }

    public final void select(ChannelItem item) {
        handleEvent(item);
    }

    // Registers the main screen as message and group listener.
    public final void bind(ChatUi chat_ui, DataListener data_listener) {
        start(chat_ui, data_listener);
    }

    // the header's face is drawn by the own status (20 offline, 30 away, 40 invisible)
    public final short getFaceKind() {
        return getStatus();
    }
}
