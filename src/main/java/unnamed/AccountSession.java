/*
 * Runs a login as a tick-driven state machine. tick() sends GET_KEY, then LOGIN, then LIST pages,
 * then repeated QUERY_STAT_2 requests, and onPacket() moves the state forward as each reply
 * arrives. Each wait state counts ticks: after 20 ticks the request is resent once, and a second
 * timeout either moves to another server through reportFailure or, in the query phase, ends the
 * session. Replies with status 2 redirect the login to an address taken from the reply. tick()
 * does nothing until start() clears idle; connect(), flushPending(), reportFailure() and
 * retryConnect() call start(). Sent and received commands and their times are logged so
 * reportError() can post them encrypted through the sink given to setRequestSink().
 */
package unnamed;

import java.util.Date;

final class AccountSession implements PairListener, PacketListener {
    private long uin;
    private String account;
    private short flags;
    /**
     * Paging cursor for LIST: the last snapshot size accepted, sent back with remoteTime on the
     * next LIST request; resetState zeroes it.
     */
    private long remoteVersion = 0L;
    private long remoteTime = 0L;
    /**
     * Largest key from the last QUERY_STAT_2 reply, sent with the next stat query.
     */
    private long queryId = 0L;
    /**
     * True while no login runs; tick() and late LOGIN replies do nothing while it is set.
     */
    private boolean idle = true;
    /**
     * Redirects made in this attempt; retryConnect gives up on the fourth, and only clearData
     * resets the count.
     */
    private int retryCount = 0;
    /**
     * Set once applyLogin has installed the lists; isInSession, isReady and isAllowed read it, and
     * stop() leaves it as it is.
     */
    private boolean dataReady = false;
    /**
     * Key material stored by setKeys; the arrays are empty until then and again after clearData.
     */
    private byte[] secretKey = new byte[0];
    private byte[] sessionKey = new byte[0];
    private boolean hasKeys = false;
    private byte[] ticket = new byte[0];
    /**
     * Set by connect when the resource registry is not ready, so that flushPending can start the
     * deferred login later.
     */
    private boolean waiting = false;
    /**
     * Login phase: 0 is none, odd values 1 to 7 send the next request, and even values 2 to 8 wait
     * for its reply.
     */
    private int state = 0;
    /**
     * Ticks spent in the current wait state and resends made for it; setState and resetState zero
     * both counts.
     */
    private int tickCount = 0;
    private int retries = 0;
    /**
     * Freezes tick() without losing the state; pause() sets it, and resume() or start() clears it.
     */
    private boolean paused = false;
    /**
     * Login id from the latest LOGIN reply, compared with the stored id to decide whether the
     * saved lists can be reused.
     */
    private long lastLoginId = 0L;
    /**
     * Sink that both sendStatusPost and reportError send their HTTP requests through;
     * setRequestSink supplies it.
     */
    private ServerConfig requestSink = null;
    private HttpRequest request;
    /**
     * Text that a status-post reply must contain before onPairAdded takes a session id from it.
     */
    private String successMarker;
    /**
     * Age limit for the stored sync key: 86400000 ms is 24 hours, after which sendStatusPost posts
     * again.
     */
    private long cacheMillis;
    /**
     * Comma-separated logs of the command names sent and received and their parenthesised times;
     * start() clears them and reportError() posts them.
     */
    private String sendCommands;
    private String sendTimes;
    private String recvCommands;
    private String recvTimes;
    /**
     * Set through setFinished; while it is true, flushPending does not start a deferred login.
     */
    private boolean finished;

    AccountSession() {
        // The single status-post request that sendStatusPost reuses; onPairAdded matches replies
        // against it with equals.
        this.request = new HttpRequest("", new byte[0], this, true);
        this.successMarker = "result=0";
        this.cacheMillis = 86400000L;
        this.sendCommands = "";
        this.sendTimes = "";
        this.recvCommands = "";
        this.recvTimes = "";
        this.finished = false;
    }

    /**
     * Called on each scheduler tick. With 20 ticks per wait, a request goes out at most twice: the
     * first timeout raises retries to 1 and resends, the second raises it to 2 and gives up.
     */
    public final void tick() {
        if (!this.idle && !this.paused) {
            switch (this.state) {
                case 0:
                default:
                    return;
                // A send state moves straight to its wait state, whose counters setState clears,
                // and logs the command for the error report.
                case 1:
                    this.sendGetKey();
                    this.setState(2);
                    this.appendCommand("GET_KEY");
                    return;
                case 2:
                    ++this.tickCount;
                    if (this.tickCount >= 20) {
                        ++this.retries;
                        this.tickCount = 0;
                        if (this.retries >= 2) {
                            // A second GET_KEY timeout reports failure code 10; LOGIN uses 13 and
                            // LIST uses 17, and each may move the login to another server.
                            this.reportFailure(10);
                            return;
                        }

                        this.sendGetKey();
                        return;
                    }
                    break;
                case 3:
                    this.sendLogin();
                    this.setState(4);
                    this.appendCommand("LOGIN");
                    return;
                case 4:
                    ++this.tickCount;
                    if (this.tickCount >= 20) {
                        ++this.retries;
                        this.tickCount = 0;
                        if (this.retries >= 2) {
                            this.reportFailure(13);
                            return;
                        }

                        this.sendLogin();
                        return;
                    }
                    break;
                case 5:
                    this.sendList();
                    this.setState(6);
                    this.appendCommand("LIST");
                    return;
                case 6:
                    ++this.tickCount;
                    if (this.tickCount >= 20) {
                        ++this.retries;
                        this.tickCount = 0;
                        if (this.retries >= 2) {
                            this.reportFailure(17);
                            return;
                        }

                        this.sendList();
                        return;
                    }
                    break;
                case 7:
                    // Before each stat query the journal is paused while the session is
                    // disconnected; otherwise it is resumed and the primary handler is cleared.
                    if (!AppEngine.session.isConnected()) {
                        AppEngine.journal.pause();
                    } else {
                        AppEngine.journal.resume();
                        AppEngine.primaryHandler.onClear();
                    }

                    this.sendQueryStat();
                    this.setState(8);
                    this.appendCommand("QUERY_STAT_2");
                    return;
                case 8:
                    ++this.tickCount;
                    if (this.tickCount >= 20) {
                        ++this.retries;
                        this.tickCount = 0;
                        if (this.retries >= 2) {
                            // Two stat-query timeouts do not fail the login: state 8 is reached
                            // only after applyLogin set dataReady, so only the query loop ends.
                            this.finishSession();
                            return;
                        }

                        this.sendQueryStat();
                        return;
                    }
            }
        }

    }

    /**
     * Returns false and does nothing once idle or past the LIST phase (state above 6). Otherwise
     * it stops, then restarts against the next server URL, chosen by lookupFooter or lookupTitle
     * depending on AppEngine.isReady(). When no server is left, it reports the code and posts the
     * error log.
     */
    public final boolean reportFailure(int code) {
        if (!this.idle && this.state <= 6) {
            this.stop();
            String nextServer;
            if (AppEngine.isReady()) {
                nextServer = ResourceRegistry.lookupFooter(AppEngine.scheduler.getUrl());
            } else {
                nextServer = ResourceRegistry.lookupTitle(AppEngine.scheduler.getUrl());
            }

            if (nextServer != null && nextServer.length() > 0) {
                AppEngine.scheduler.setUrl(nextServer);
                this.start();
            } else {
                RecentBuddyCache.reportError(code);
                this.reportError();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the keys and dataReady; only the state machine is reset and the scheduler is
     * cancelled.
     */
    public final void stop() {
        this.idle = true;
        this.resetState();
        AppEngine.scheduler.cancel();
    }

    /**
     * Every state change restarts the timeout and resend counts, so each phase gets its own
     * 20-tick windows.
     */
    private synchronized void setState(int state) {
        this.state = state;
        this.tickCount = 0;
        this.retries = 0;
    }

    /**
     * Also drops the LIST cursor, the query id and the deferred-login and finished flags, so the
     * next start() pages from the beginning.
     */
    protected final synchronized void resetState() {
        this.state = 0;
        this.tickCount = 0;
        this.retries = 0;
        this.remoteVersion = 0L;
        this.remoteTime = 0L;
        this.queryId = 0L;
        this.waiting = false;
        this.finished = false;
    }

    /**
     * Forgets the keys and the redirect count; stop() and start() leave these alone.
     */
    protected final void clearData() {
        this.retryCount = 0;
        this.dataReady = false;
        this.secretKey = new byte[0];
        this.sessionKey = new byte[0];
        this.hasKeys = false;
    }

    protected final boolean isDataReady() {
        return this.dataReady;
    }

    protected final byte[] getSecretKey() {
        return this.secretKey;
    }

    protected final byte[] getSessionKey() {
        return this.sessionKey;
    }

    protected final boolean hasKeys() {
        return this.hasKeys;
    }

    protected final byte[] getTicket() {
        return this.ticket;
    }

    /**
     * Runs the login that connect deferred with result -3, unless setFinished(true) was called
     * since.
     */
    protected final void flushPending() {
        if (this.waiting && !this.finished) {
            this.waiting = false;
            this.start();
        }

    }

    /**
     * Returns -1 for an id that AppEngine rejects, -2 for a null or empty account, -3 when the
     * resource registry is not ready (the login waits for flushPending), and 0 after starting the
     * login. The uin, account and flags are stored only in the -3 and 0 cases.
     */
    protected final int connect(long uin, String account, short flags) {
        int result;
        if (!AppEngine.isValidId(uin)) {
            result = -1;
        } else if (account != null && account.length() != 0) {
            this.uin = uin;
            this.account = account;
            this.flags = flags;
            if (!ResourceRegistry.isReady()) {
                AppEngine.primaryHandler.onKey((short) 8);
                this.waiting = true;
                result = -3;
            } else {
                result = 0;
            }
        } else {
            result = -2;
        }

        if (result == 0) {
            this.start();
        }

        return result;
    }

    /**
     * Clears the logs, the shown flag and the pause, resets the state machine and enters state 1,
     * so the next tick sends GET_KEY. dataReady is cleared but the keys are kept.
     */
    protected final void start() {
        this.dataReady = false;
        this.shown = false;
        this.sendCommands = "";
        this.sendTimes = "";
        this.recvCommands = "";
        this.recvTimes = "";
        this.paused = false;
        AppEngine.primaryHandler.onKey((short) 1);
        AppEngine.messageCache.reset();   // the remark pages and the other requests of the session count from 0
        AppEngine.settings.resetFields(); // so do its new-mail and Qzone counts
        this.resetState();
        this.idle = false;
        this.setState(1);
        AppEngine.scheduler.start();
    }

    private void sendGetKey() {
        AppEngine.dispatcher.requestKey(this.uin, AppEngine.appId, AppEngine.channel, this);
    }

    /**
     * Flag bit 2 selects login mode 40, otherwise 0; sendLoginTo builds the same request for
     * another listener.
     */
    private void sendLogin() {
        int mode = 0;
        if ((this.flags & 2) != 0) {
            mode = 40;
        }

        AppEngine.dispatcher.requestLogin(this.uin, this.account, (short) mode, (short) 0, AppEngine.appId, null, this);
    }

    final void sendLoginTo(PacketListener listener) {
        int mode = 0;
        if ((this.flags & 2) != 0) {
            mode = 40;
        }

        AppEngine.dispatcher.requestLogin(this.uin, this.account, (short) mode, (short) 0, AppEngine.appId, null, listener);
    }

    /**
     * Stores the three arrays by reference and sets hasKeys; getTicket and getToken both return
     * the third array.
     */
    protected final void setKeys(byte[] secretKey, byte[] sessionKey, byte[] ticket) {
        this.secretKey = secretKey;
        this.sessionKey = sessionKey;
        this.hasKeys = true;
        this.ticket = ticket;
    }

    /**
     * Posts only when the session is loaded or needs an update, and its sync key is null, at most
     * two characters long, or older than cacheMillis; onPairAdded handles the reply.
     */
    protected final void sendStatusPost() {
        if (AppEngine.session.isLoaded() || AppEngine.session.needsUpdate()) {
            String syncKey = AppEngine.session.getSyncKey();
            long syncTime = AppEngine.session.getSyncTime();
            if (syncKey == null || syncKey.length() <= 2 || System.currentTimeMillis() - syncTime > this.cacheMillis) {
                String body = ResourceRegistry.composeText((byte) 30, -1, null);
                this.request.setBody(body);
                this.request.setMethod("POST");
                this.request.setPriority(5);
                this.requestSink.send(this.request);
            }
        }

    }

    private void sendList() {
        AppEngine.dispatcher.requestList(this.remoteVersion, this.remoteTime, this);
    }

    private void sendQueryStat() {
        AppEngine.dispatcher.requestQueryStat((byte) 2, this.queryId, this);
    }

    /**
     * Last step of a login. It records the login id, enters state 7 so the next tick sends the
     * stat query, rebuilds entry states, stores the lists, marks the data ready and notifies the
     * handler with key 4.
     */
    private void applyLogin() {
        AppEngine.session.setLoginId(this.lastLoginId);
        this.setState(7);
        boolean sorted = (this.flags & 1) != 0;
        long[] ids = AppEngine.session.getIds();
        // Saved states are reused only when the stored sort mode matches flag bit 1 and ids exist;
        // otherwise every entry is cleared (sorted) or marked (unsorted).
        if (sorted == AppEngine.session.isSorted() && ids != null) {
            // Low 32 bits hold the id, the next byte holds its state
            for (int index = 0; index < ids.length; ++index) {
                // For example, the packed value 0x0000000200001234 gives id 0x1234 with state 2.
                long id = ids[index] & 4294967295L;
                byte entryState = (byte) ((int) (ids[index] >> 32 & 255L));
                CacheEntry entry;
                if ((entry = SyncHandler.findById(id)) != null) {
                    entry.setState(entryState);
                }
            }
        } else if (sorted) {
            SyncHandler.clearStates();
        } else {
            SyncHandler.markStates();
        }

        AppEngine.session.setLists(SyncHandler.collectIds(), SyncHandler.collectFlags());
        AppEngine.session.setSorted(sorted);
        AppEngine.messageCache.reloadItems();
        this.dataReady = true;
        AppEngine.messageCache.refreshSelection();
        AppEngine.primaryHandler.onRefresh();
        AppEngine.primaryHandler.onKey((short) 4);
        AppEngine.session.save();
    }

    /**
     * Stops the state machine but keeps dataReady, so isInSession stays true. It then resets
     * settings, pauses cache updates, and starts the flush timer or a cache session depending on
     * whether the session is locked.
     */
    private void finishSession() {
        this.idle = true;
        this.resetState();
        AppEngine.messageCache.refreshSelection();
        AppEngine.settings.reset();
        AppEngine.messageCache.pauseUpdates();
        if (!AppEngine.session.isLocked()) {
            AppEngine.messageCache.enableFlushTimer();
        } else {
            AppEngine.messageCache.startSession();
        }

        AppEngine.itemTable.clearEntries();
    }

    /**
     * Runs the same sort-mode rebuild as applyLogin, for a mode change outside a login; the
     * parameter is the inverse of the sorted flag.
     */
    public static void applyMode(boolean unsorted) {
        boolean sorted = !unsorted;
        long[] ids = AppEngine.session.getIds();
        if (sorted == AppEngine.session.isSorted() && ids != null) {
            for (int index = 0; index < ids.length; ++index) {
                long id = ids[index] & 4294967295L;
                byte entryState = (byte) ((int) (ids[index] >> 32 & 255L));
                CacheEntry entry;
                if ((entry = SyncHandler.findById(id)) != null) {
                    entry.setState(entryState);
                }
            }
        } else if (sorted) {
            SyncHandler.clearStates();
        } else {
            SyncHandler.markStates();
        }

        AppEngine.session.setLists(SyncHandler.collectIds(), SyncHandler.collectFlags());
        AppEngine.session.setSorted(sorted);
    }

    public final void setFlags(short flags) {
        this.flags = flags;
        this.applyFlags(false);
    }

    /**
     * Bits 4 and 512 go to setLoginInfo, and bits 16, 32, 64, 128, 256 and 8 go in that order to
     * setFeatureFlags. Only LOGIN replies pass true, which also sets the request flags to 40 when
     * bit 2 is set or to 10 when it is not.
     */
    private void applyFlags(boolean updateRequestFlags) {
        boolean flag4 = false;
        boolean flag512 = false;
        if ((this.flags & 4) != 0) {
            flag4 = true;
        }

        if ((this.flags & 512) != 0) {
            flag512 = true;
        }

        AppEngine.session.setLoginInfo(this.uin, this.account, flag4, flag512);
        AppEngine.session.setFeatureFlags((this.flags & 16) != 0, (this.flags & 32) != 0, (this.flags & 64) != 0, (this.flags & 128) != 0, (this.flags & 256) != 0, (this.flags & 8) != 0);
        if (updateRequestFlags) {
            if ((this.flags & 2) != 0) {
                AppEngine.session.setRequestFlags((short) 40);
            } else {
                AppEngine.session.setRequestFlags((short) 10);
            }
        }

    }

    /**
     * Treats the arrays as parallel records and skips them unless all three are non-null with
     * equal, non-zero length. Action 4 adds the id to sGmm, action 1 inserts a ChannelItem built
     * with 1 and given its type, and any other action is ignored.
     */
    private static void applyRecords(long[] ids, byte[] actions, byte[] types) {
        if (ids != null && actions != null && types != null) {
            if (ids.length == actions.length && ids.length == types.length && ids.length != 0) {
                for (int index = 0; index < ids.length; ++index) {
                    ChannelItem item;
                    if (actions[index] == 4) {
                        AppEngine.sGmm.addItem(ids[index]);
                    } else if (actions[index] == 1) {
                        (item = new ChannelItem(ids[index], (short) 1)).setType(types[index]);
                        ItemStore.insertItem(item);
                    }
                }

            }
        }
    }

    private void retryConnect(long serverIp, byte[] serverPort) {
        ++this.retryCount;
        if (this.retryCount > 3) {
            this.stop();
            RecentBuddyCache.reportError(3);
        } else {
            this.stop();
            String host = TextUtil.ipToString(serverIp);
            String port = TextUtil.toUnsignedString(serverPort);
            AppEngine.scheduler.setUrl((new StringBuffer("socket://")).append(host).append(":").append(port).toString());
            this.start();
        }
    }

    // Log out (AppEngine.logout/endSession): the server is told with cmd 81 before the link is dropped.
    // The session ends before cmd 81 goes out: the server closes the link on it, and that is no error to show
    // (Scheduler.onError).
    public final void logout() {
        // Read before stop(), which sets idle, so that a login still in progress counts as in
        // session.
        boolean loggedIn = this.isInSession();
        this.stop();
        if (this.dataReady) {
            AppEngine.session.save();   // the account's lists, read again at its next login (ContactManager.begin)
        }
        this.dataReady = false;
        if (loggedIn) {
            AppEngine.dispatcher.sendStatusRequest(null);
            AppEngine.dispatcher.process();
            AppEngine.scheduler.shutdown();
            AppEngine.primaryHandler.onSelect();   // the UI leaves the session (GameScreen: quit / log-out prompt)
        }
    }

    // logging in, or logged in (finishSession leaves the state machine idle with the data ready)
    public final boolean isInSession() {
        // Either a login is running or its lists are loaded.
        return !this.idle || this.dataReady;
    }

    public final void markIdle() {
        this.idle = true;
    }

    /**
     * Logs the reply for the error report first. A status of 1 on any command then stops the login
     * and reports the server text.
     */
    public final void onPacket(Packet2 packet) {
        switch (packet.command) {
            case 73:
                this.appendRecvCommand("GET_KEY");
                break;
            case 80:
                this.appendRecvCommand("LOGIN");
                break;
            case 84:
                this.appendRecvCommand("LIST");
                break;
            case 113:
                this.appendRecvCommand("QUERY_STAT_2");
        }

        if (packet.status == 1) {
            this.stop();
            RecentBuddyCache.reportErrorWithText(packet.command, packet.text);
        } else {
            switch (packet.command) {
                case 73:
                    KeyResponse keyResponse = (KeyResponse) packet;
                    switch (packet.status) {
                        case 0:
                            this.setState(3);
                            AppEngine.primaryHandler.onKey((short) 2);
                            return;
                        case 2:
                            this.retryConnect(keyResponse.serverIp, keyResponse.serverPort);
                            this.setState(1);
                            return;
                        // Statuses 10, 11 and 13 map to errors 31, 32 and 33, the same for GET_KEY
                        // and LOGIN replies.
                        case 10:
                            this.stop();
                            RecentBuddyCache.reportError(31);
                            break;
                        case 11:
                            this.stop();
                            RecentBuddyCache.reportError(32);
                            break;
                        case 13:
                            this.stop();
                            RecentBuddyCache.reportError(33);
                    }
                    break;
                case 80:
                    // LOGIN replies are dropped when no login runs or when the login has moved
                    // past state 4.
                    if (this.idle) {
                        return;
                    }

                    if (this.state <= 4) {
                        ConfigResponse loginResponse = (ConfigResponse) packet;
                        this.lastLoginId = loginResponse.loginId;
                        switch (packet.status) {
                            // Statuses 0, 12 and 14 are all handled as success.
                            case 0:
                            case 12:
                            case 14:
                                this.applyFlags(true);
                                AppEngine.session.begin();
                                applyRecords(loginResponse.ids, loginResponse.actions, loginResponse.types);
                                // Saved lists are reused only when the stored login id equals the
                                // one just received and the session reports itself valid and
                                // ready; otherwise state 5 starts a full LIST download.
                                if (AppEngine.session.getLoginId() == this.lastLoginId && AppEngine.session.isValid() && AppEngine.session.isReady()) {
                                    this.applyLogin();
                                } else {
                                    AppEngine.session.resetAll(false);   // the full LIST download that follows replaces the lists
                                    AppEngine.session.setLoggedIn(false);
                                    this.setState(5);
                                }

                                AppEngine.primaryHandler.onKey((short) 3);
                                return;
                            case 2:
                                this.retryConnect(loginResponse.serverIp, loginResponse.serverPort);
                                this.setState(1);
                                break;
                            case 3:
                                this.stop();
                                AppEngine.primaryHandler.showMessage(packet.text, false);
                                break;
                            // Status 4 shows the server text like status 3, but also saves the
                            // trimmed text with ConfigState.
                            case 4:
                                this.stop();
                                AppEngine.primaryHandler.showMessage(packet.text, true);
                                ConfigState.save(packet.text.trim());
                                break;
                            case 10:
                                this.stop();
                                RecentBuddyCache.reportError(31);
                                break;
                            case 11:
                                this.stop();
                                RecentBuddyCache.reportError(32);
                                break;
                            case 13:
                                this.stop();
                                RecentBuddyCache.reportError(33);
                        }
                    }
                    break;
                case 84:
                    switch (packet.status) {
                        case 0:
                            Snapshot snapshot;
                            // Only type-0 snapshots drive paging. A snapshot whose positive size
                            // is not above the cursor is a repeat and is dropped.
                            if ((snapshot = (Snapshot) packet).type != 0) {
                                return;
                            }

                            if (snapshot.size > 0L && snapshot.size <= this.remoteVersion) {
                                return;
                            }

                            this.remoteVersion = snapshot.size;
                            this.remoteTime = snapshot.timestamp;
                            // A size of 0 or less marks the last page: its records are applied and
                            // the login completes. Otherwise the cursor advances and state 5 asks
                            // for the next page; for example, size 120 is sent back on the next
                            // LIST, and a second reply with 120 is ignored.
                            if (this.remoteVersion <= 0L) {
                                applyRecords(snapshot.offsets, snapshot.data, snapshot.extra);
                                AppEngine.session.prepare();
                                this.applyLogin();
                                AppEngine.session.finish();
                                AppEngine.transport.flush();
                            } else {
                                this.setState(5);
                                applyRecords(snapshot.offsets, snapshot.data, snapshot.extra);
                            }

                            return;
                        default:
                    }
                    break;
                case 113:
                    switch (packet.status) {
                        case 0:
                            StatPacket stat = (StatPacket) packet;
                            // The next query id is the largest key in the reply. Result 0 loops
                            // back to state 7 for another query; any other result applies the
                            // updates and then ends the session.
                            this.queryId = stat.keys[ItemStore.indexOfMax(stat.keys)];
                            if (stat.result == 0) {
                                this.setState(7);
                                AppEngine.messageCache.applyUpdates(stat.keys, stat.sizes, stat.flagList, stat.stamps);
                            } else {
                                AppEngine.messageCache.applyUpdates(stat.keys, stat.sizes, stat.flagList, stat.stamps);
                                this.finishSession();
                            }
                        default:
                    }
            }
        }

    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * True only during the GET_KEY and LOGIN phases, states 1 to 4.
     */
    public final boolean isActive() {
        return this.state >= 1 && this.state <= 4;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * Replaces the flags without the session updates that setFlags makes.
     */
    public final void setMode(int mode) {
        this.flags = (short) mode;
    }

    /**
     * Builds a query string of server, uin, app id and both logs, encrypts it with
     * ConfigUpdater.key, and posts it hex-encoded as form field ERR_REPORT to the URL stored under
     * 29. A null or empty cipher result sends nothing, and exceptions are only printed.
     */
    public final void reportError() {
        String report = (new StringBuffer("SERVER=")).append(
                Dispatcher.getServerHost()).append("&UIN=").append(this.uin).append(
                "&LC=").append(AppEngine.appId).append("&SENDCMD=").append(
                this.sendCommands).append("&SENDTIME=").append(this.sendTimes).append(
                "&RECVCMD=").append(this.recvCommands).append("&RECVTIME=").append(this.recvTimes).toString();
        String prefix = "ERR_REPORT=";

        try {
            byte[] encrypted;
            if ((encrypted = (new Cipher()).encrypt(report.getBytes("utf-8"), ConfigUpdater.key)) == null || encrypted.length <= 0) {
                return;
            }

            HttpRequest post;
            (post = new HttpRequest(ResourceRegistry.getStoredString((byte) 29),
                    (new StringBuffer(String.valueOf(prefix))).append(TextUtil.toHexString(encrypted)).toString().getBytes(),
                    this, true)).setMethod("POST");
            post.setPriority(5);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            this.requestSink.send(post);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setRequestSink(ServerConfig requestSink) {
        this.requestSink = requestSink;
    }

    /**
     * After GET_KEY then LOGIN, sendCommands reads GET_KEY,LOGIN and sendTimes holds both Date
     * strings as (t1),(t2).
     */
    private void appendCommand(String command) {
        if (this.sendCommands.length() == 0) {
            this.sendCommands = command;
        } else {
            String previous = this.sendCommands;
            this.sendCommands = (new StringBuffer(String.valueOf(previous))).append(",").append(command).toString();
        }

        Date now = new Date(System.currentTimeMillis());
        if (this.sendTimes.length() == 0) {
            this.sendTimes = (new StringBuffer("(")).append(now.toString()).append(")").toString();
        } else {
            String previousTimes = this.sendTimes;
            this.sendTimes = (new StringBuffer(String.valueOf(previousTimes))).append(",(").append(now.toString()).append(")").toString();
        }
    }

    /**
     * Uses the same format for replies, which onPacket logs before checking any status.
     */
    private void appendRecvCommand(String command) {
        if (this.recvCommands.length() == 0) {
            this.recvCommands = command;
        } else {
            String previous = this.recvCommands;
            this.recvCommands = (new StringBuffer(String.valueOf(previous))).append(",").append(command).toString();
        }

        Date now = new Date(System.currentTimeMillis());
        if (this.recvTimes.length() == 0) {
            this.recvTimes = (new StringBuffer("(")).append(now.toString()).append(")").toString();
        } else {
            String previousTimes = this.recvTimes;
            this.recvTimes = (new StringBuffer(String.valueOf(previousTimes))).append(",(").append(now.toString()).append(")").toString();
        }
    }

    /**
     * Takes a session id only from replies to the status post that contain successMarker and
     * 3g_sid=. The id is whatever follows the last '=' from 3g_sid= onward, so result=0&3g_sid=abc
     * yields abc.
     */
    public final void onPairAdded(HttpRequest sent, HttpRequest response) {
        if (this.request.equals(sent)) {
            byte[] body;
            String text = TextUtil.readModifiedUtf(body = response.getBody(), 0, body.length);
            text.toLowerCase();
            text.trim();
            String tail;
            int sidIndex;
            int equalsIndex;
            if (text.indexOf(this.successMarker) != -1 && (sidIndex = text.indexOf("3g_sid=")) != -1 && (equalsIndex = (tail = text.substring(sidIndex)).lastIndexOf('=')) != -1) {
                String sessionId = tail.substring(equalsIndex + 1);
                AppEngine.session.setSessionId(sessionId);
            }
        }

    }

    public final void onPairRemoved(HttpRequest sent, HttpRequest response) {
    }

    /**
     * Accepts every pair whatever the code.
     */
    public final boolean isPairValid(HttpRequest sent, HttpRequest response, int code) {
        return true;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Cleared by start() and set by show(), so the error texts appear once per login.
     */
    private boolean shown = false;

    public final short getFlags() {
        return this.flags;
    }

    // Ticket of the always-online login (cmd 140), set by setKeys.
    public final byte[] getToken() {
        return this.ticket;
    }

    /**
     * isAllowed and isReady both report whether the lists have been loaded.
     */
    public final boolean isAllowed() {
        return this.dataReady;
    }

    public final boolean isReady() {
        return this.dataReady;
    }

    // The error texts appended by RecentBuddyCache are shown once per login.
    public final boolean isShown() {
        return this.shown;
    }

    public final void show() {
        this.shown = true;
        AppEngine.primaryHandler.onReady();
    }

    /**
     * Re-checks the sync key and posts a status request if it is missing or stale.
     */
    public final void update() {
        this.sendStatusPost();
    }
}
