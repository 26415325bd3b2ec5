package unnamed;

import java.util.Vector;

final class SyncHandler implements PacketListener {

    // 为 true 时不同步未载入的条目
    private boolean idle;
    // 计时器
    private int tickCounter;
    // 当前处理的目标
    private CacheEntry target;
    // 条目列表
    private Vector entries;
    // 轮询计数
    private int countdown;
    // 为 true 时不检查目标的成员列表
    private boolean needsCheck;
    // 指令轮询计数
    private int orderCountdown;
    // 为 true 时不轮询指令
    private boolean orderIdle;
    // 暂存的一个条目
    private CacheEntry pendingItem;

    SyncHandler() {
        idle = true;
        tickCounter = 0;
        target = null;
        entries = null;
        countdown = 0;
        needsCheck = true;
        orderCountdown = 0;
        orderIdle = true;
        pendingItem = null;
    }

    /**
     * 同步下一个没有载入的条目
     */
    private void syncNext() {
        Vector vector = AppEngine.session.getPendingList();
        CacheEntry item = null;
        for (int i = 0; i < vector.size(); i++) {
            if (ContactManager.isMarked((CacheEntry) vector.elementAt(i))) {
                continue;
            }
            item = (CacheEntry) vector.elementAt(i);
            break;
        }
        if (item == null) {
            pushStates();
            // 状态为等待
            idle = true;
            return;
        }
        // 发送同步命令
        AppEngine.dispatcher.requestInfo(item.getId(), this);
    }

    private void syncOrder() {
        long[] values0;
        long[] values1;
        if ((values0 = AppEngine.sNs.takePendingIds()) == null || values0.length < 2) {
            return;
        }
        CacheEntry item2 = findByAltKey(values0[0]);
        if (item2 != null) {
            values1 = new long[values0.length - 1];
            System.arraycopy(values0, 1, values1, 0, values1.length);
            sendList(item2.getId(), values1);
        }
    }

    /**
     * 检查待同步的条目
     */
    private void checkPending() {
        if (entries == null || target == null) {
            return;
        }
        // 成员列表
        long[] list = target.getMemberIds();
        if (entries.size() != list.length) {
            int size = list.length - entries.size();
            if (size < 0) {
                return;
            }
            int count = Math.min(size, 20);
            long[] values = new long[count];
            int index = 0;
            for (int i = 0; i < list.length; i++) {
                long value = list[i];
                if (entries.contains(new CacheItem(value))) {
                    continue;
                }
                values[index++] = value;
                if (index == values.length) {
                    break;
                }
            }
            if (index == values.length) {
                sendList(target.getId(), values);
            }
            return;
        }
        needsCheck = true;
        if (target != null && entries != null) {
            CacheEntry item = target;
            // 发送状态请求
            AppEngine.dispatcher.requestStatus(item.getId(), this);
        }
    }

    /**
     * 请求条目
     *
     * @param longValue 条目ID
     */
    protected final void requestItem(long longValue) {
        if (!AppEngine.isValidId(longValue)) {
            return;
        }
        // 暂存当前条目
        pendingItem = new CacheEntry(longValue);
        AppEngine.dispatcher.requestInfo(longValue, this);
    }

    protected final void resetState() {
        target = null;
        entries = null;
    }

    /**
     * 发送同步列表指令
     *
     * @param entryId  键
     * @param entryIds 条目列表
     */
    private void sendList(long entryId,
                          long[] entryIds) {
        AppEngine.dispatcher.requestNames(entryId, entryIds, this);
    }

    /**
     * 添加条目
     *
     * @param id 条目ID
     */
    public void addItem(long id) {
        if (!AppEngine.isValidId(id)) {
            return;
        }
        // the groups of the list are (re)loaded from the server
        start();
        // 如果已经存在，则不加入列表
        if (findById(id) != null) {
            return;
        }
        AppEngine.session.getPendingList().addElement(new CacheEntry(id));
    }

    /**
     * 查找条目
     *
     * @param id 条目ID
     * @return 条目
     */
    public static CacheEntry findById(long id) {
        if (!AppEngine.isValidId(id)) {
            return null;
        }
        Vector vector = AppEngine.session.getPendingList();
        for (int i = 0; i < vector.size(); i++) {
            CacheEntry item = (CacheEntry) vector.elementAt(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public static CacheEntry findByAltKey(long altKey) {
        if (!AppEngine.isValidId(altKey)) {
            return null;
        }
        Vector vector = AppEngine.session.getPendingList();
        for (int i = 0; i < vector.size(); i++) {
            CacheEntry item = (CacheEntry) vector.elementAt(i);
            if (item.getAltKey() == altKey) {
                return item;
            }
        }
        return null;
    }

    /**
     * 用包体详情更新对应条目
     *
     * @param infoResponse 包体详情
     */
    private void applyUpdate(InfoResponse infoResponse) {
        CacheEntry item = findById(infoResponse.id);
        if (item != null) {
            item.setName(infoResponse.name);
            item.setFaceId(infoResponse.faceId);
            item.setOwnerId(infoResponse.ownerId);
            item.setNotice(infoResponse.notice);
            item.setFlag(infoResponse.flag);
            AppEngine.session.markItem(item);
        }
    }

    /**
     * 将所有条目的标志设为 0
     */
    protected static void clearStates() {
        Vector vector;
        if ((vector = AppEngine.session.getPendingList()) == null || vector.size() <= 0) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            ((CacheEntry) vector.elementAt(i)).setFlag((byte) 0);
        }
    }

    /**
     * 将所有条目的标志设为 1
     */
    protected static void markStates() {
        Vector vector;
        if ((vector = AppEngine.session.getPendingList()) == null || vector.size() <= 0) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            ((CacheEntry) vector.elementAt(i)).setFlag((byte) 1);
        }
    }

    /**
     * 推送状态
     */
    protected final void pushStates() {
        byte[] flags = collectFlags();
        long[] keys = collectKeys();
        if (flags == null || keys == null) {
            return;
        }
        if (flags.length != keys.length) {
            return;
        }
        // 保存条目 ID 与标志
        AppEngine.session.saveRecentIds(collectIds(), flags);
        // 发送状态
        AppEngine.dispatcher.sendFlags((short) flags.length, flags, keys, this);
    }

    public static long[] collectKeys() {
        Vector vector;
        if ((vector = AppEngine.session.getPendingList()) == null || vector.size() <= 0) {
            return null;
        }
        long[] values = new long[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            values[i] = ((CacheEntry) vector.elementAt(i)).getAltKey();
        }
        return values;
    }

    /**
     * 收集条目 IDs
     *
     * @return 条目 IDs，列表为空时返回 null
     */
    public static long[] collectIds() {
        Vector vector;
        if ((vector = AppEngine.session.getPendingList()) == null || vector.size() <= 0) {
            return null;
        }
        long[] result = new long[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = ((CacheEntry) vector.elementAt(i)).getId();
        }
        return result;
    }

    public static byte[] collectFlags() {
        Vector vector = AppEngine.session.getPendingList();
        boolean loaded = true;
        boolean unloaded = true;
        if (vector == null || vector.size() <= 0) {
            return null;
        }
        byte[] flags = new byte[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            flags[i] = ((CacheEntry) vector.elementAt(i)).getFlag();
            if (loaded && flags[i] == 1) {
                loaded = false;
            }
            if (unloaded && flags[i] == 0) {
                unloaded = false;
            }
        }
        if (loaded) {
            AppEngine.session.setAllUnmarked(true);
        }
        if (unloaded) {
            AppEngine.session.setAllUnmarked(false);
        }
        return flags;
    }

    /**
     * 存储条目
     *
     * @param entryIds     条目 IDs
     * @param itemNames    条目名称
     * @param itemStatuses 条目状态
     */
    private void storeEntries(long[] entryIds,
                              String[] itemNames,
                              short[] itemStatuses) {
        if (target == null
                || entryIds == null
                || itemNames == null
                || itemStatuses == null) {
            return;
        }
        if (entryIds.length == 0
                || entryIds.length != itemNames.length
                || entryIds.length != itemStatuses.length) {
            return;
        }
        for (int i = 0; i < entryIds.length; i++) {
            CacheItem temp = new CacheItem(entryIds[i]);
            int index;
            // 如果有重复项，则先移除旧项
            if ((index = entries.indexOf(temp)) >= 0) {
                entries.removeElementAt(index);
            }
            temp.kind = itemStatuses[i];
            // 名称
            temp.name = itemNames[i] == null ? "" : itemNames[i];
            entries.addElement(temp);
        }
    }

    private static void storeEntriesStatic(long[] entryIds,
                                           String[] itemNames,
                                           short[] itemKinds) {
        if (entryIds == null || itemNames == null || itemKinds == null) {
            return;
        }
        if (entryIds.length == 0
                || entryIds.length != itemNames.length
                || entryIds.length != itemKinds.length) {
            return;
        }
        for (int i = 0; i < entryIds.length; i++) {
            // 名称为 null 时以空字符串代替
            CacheEntry.store(entryIds[i], itemKinds[i], itemNames[i] == null ? "" : itemNames[i]);
        }
    }

    public final void tick() {
        if (!idle) {
            if (tickCounter >= 10) {
                tickCounter = 0;
                syncNext();
            }
            tickCounter++;
        }
        if (!needsCheck) {
            if (countdown <= 0) {
                countdown = 10;
                checkPending();
            }
            countdown--;
        }
        if (!orderIdle) {
            if (orderCountdown <= 0) {
                orderCountdown = 5;
                syncOrder();
            }
            orderCountdown--;
        }
    }

    public final void onTargetChanged(CacheEntry item) {
        long id = item.getId();
        target = new CacheEntry(id);
        entries = new Vector();
        if (AppEngine.isValidId(id)) {
            // 请求当前选中条目的详情
            AppEngine.dispatcher.requestInfo(id, this);
        }
    }

    /**
     * 开始轮询
     */
    public final void start() {
        idle = false;
        tickCounter = 0;
        // 轮询指令
        orderIdle = false;
        orderCountdown = 0;
    }

    protected final void stop() {
        idle = true;
        needsCheck = true;
        // 不再轮询指令同步状态
        orderIdle = true;
    }

    public final void onPacket(Packet2 packet) {
        PayloadBase info;
        if (packet.status == 1) {
            EventDispatcher.reportFailure(packet.command, packet.errorInfo);
            return;
        }
        switch (packet.command) {
            case 109:
                switch (packet.status) {
                    case 0:
                        info = (PayloadBase) packet;
                        switch (info.resultCode) {
                            default:
                                return;
                            case 0:
                                switch (info.subCommand) {
                                    case 4:
                                        InfoResponse infoResponse = (InfoResponse) info;
                                        if (target == null || entries == null) {
                                            if (pendingItem != null) {
                                                // the answer for the pending group (查找群, InfoScreen), in the list or not
                                                if (pendingItem.getId() == infoResponse.id) {
                                                    applyUpdate(infoResponse);
                                                    pendingItem.setName(infoResponse.name);
                                                    pendingItem.setFaceId(infoResponse.faceId);
                                                    pendingItem.setOwnerId(infoResponse.ownerId);
                                                    pendingItem.setNotice(infoResponse.notice);
                                                    pendingItem.setFlag(infoResponse.flag);
                                                    // 复制成员列表
                                                    long[] values = new long[infoResponse.memberIds.length];
                                                    System.arraycopy(infoResponse.memberIds, 0, values, 0, values.length);
                                                    pendingItem.setMemberIds(values);
                                                    ((GameScreen) AppEngine.primaryHandler).openGroup(pendingItem);
                                                }
                                                // 无论是否找到，都清除暂存条目
                                                pendingItem = null;
                                                return;
                                            }
                                            applyUpdate(infoResponse);
                                            tickCounter = 0;
                                            syncNext();
                                            return;
                                        }
                                        CacheEntry item = findById(infoResponse.id);
                                        if (item == null) {
                                            return;
                                        }
                                        applyUpdate(infoResponse);
                                        target.setName(infoResponse.name);
                                        target.setFaceId(infoResponse.faceId);
                                        target.setOwnerId(infoResponse.ownerId);
                                        target.setNotice(infoResponse.notice);
                                        target.setFlag(infoResponse.flag);
                                        // 复制成员列表
                                        long[] listValues = new long[infoResponse.memberIds.length];
                                        System.arraycopy(infoResponse.memberIds, 0, listValues, 0, listValues.length);
                                        target.setMemberIds(listValues);
                                        needsCheck = false;
                                        // 让checkPending()在下一次tick立即触发
                                        countdown = 0;
                                        return;
                                    case 12:
                                        ArchiveData archiveData;
                                        CacheEntry item2 = findById((archiveData = (ArchiveData) info).size);
                                        if (item2 != null && item2.equals(target)) {
                                            storeEntries(archiveData.offsets, archiveData.names, archiveData.kinds);
                                            countdown = 10;
                                            checkPending();
                                            return;
                                        }
                                        storeEntriesStatic(archiveData.offsets, archiveData.names, archiveData.kinds);
                                        this.orderCountdown = 5;
                                        syncOrder();
                                        return;
                                    case 16:
                                        return;
                                    case 11:
                                        ItemList itemList;
                                        CacheEntry item3 = findById((itemList = (ItemList) info).id);
                                        if (item3 == null || !item3.equals(target)) {
                                            return;
                                        }
                                        long[] values = itemList.onlineIds;
                                        SyncHandler self = SyncHandler.this;
                                        if (entries == null || self.target == null || values == null) {
                                            return;
                                        }
                                        Vector vector = new Vector();
                                        long[] result = self.target.getMemberIds();
                                        for (int i = 0; i < result.length; i++) {
                                            // 查找暂存列表
                                            int index;
                                            CacheItem entry = (index = self.entries.indexOf(new CacheItem(result[i]))) < 0
                                                    ? null : (CacheItem) self.entries.elementAt(index);
                                            ChannelItem glItem = new ChannelItem(result[i]);
                                            if (entry != null) {
                                                glItem.setKind(entry.kind);
                                                glItem.setName(entry.name);
                                            }
                                            for (int j = 0; j < values.length; j++) {
                                                if (result[i] == values[j]) {
                                                    glItem.setStatus((short) 10);
                                                    break;
                                                }
                                            }
                                            HtmlParser.insertSorted(vector, glItem, ItemStore.getComparator());
                                        }
                                        AppEngine.secondaryHandler.onItems(0, vector);
                                        self.target = null;
                                        self.entries = null;
                                        return;
                                    case 26:
                                        return;
                                    default:
                                        return;
                                }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                EventDispatcher.reportError(info.command, info.subCommand, info.resultCode, info.detail);
                                return;
                        }
                    default:
                        return;
                }
            case 112:
                switch (packet.status) {
                    case 0:
                        AppEngine.secondaryHandler.onClose();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
