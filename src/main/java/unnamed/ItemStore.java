/*
 * Keeps the client's item lists in step with the server. It owns the pending, selected, locked and
 * system-message vectors, and edits the session's item, incoming, outgoing and guest lists,
 * keeping the session item list sorted for binary search. Tick-driven timers send periodic
 * requests through AppEngine.dispatcher with this object as listener, and onPacket applies each
 * reply to items found by id. Each timer runs only while its flag is false; startSession clears
 * most flags and reset sets them back. tick does nothing while paused is true, so pauseUpdates
 * must be called before any timer fires. Most list changes end with a callback on
 * AppEngine.primaryHandler.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 物品存储管理器，维持本地物品状态并同步网络
 */
final class ItemStore implements PacketListener {
	// 待处理物品列表
	private Vector pendingItems;
	
	// 选中物品列表
	private Vector selectedItems;
	
	// 消息列表
	private Vector systemMessages;
	
	// 锁定的物品
	private Vector lockedItems;
	
	// 物品比较器
	private static RecordComparator itemComparator = new RecordComparator();
	
	// 系统消息
	public static Contact systemMessage = new Contact(10000L, "系统消息");
	
	// 暂停状态
	private boolean paused;
	
	/**
	 * While false, tick counts waitTicks and every 180 ticks restarts the batch download from key
	 * 0; true leaves that timer idle.
	 */
	private boolean heartbeatEnabled;
	
	// 等待计数
	private int waitTicks;
	
	// 最后的key
	private long lastKey;
	
	// 待更新包缓冲
	private Vector pendingBatches;
	
	/**
	 * While false, tick asks for updates every 10 ticks using lastSeq; startSession keeps it true,
	 * so only enableFlushTimer starts it.
	 */
	private boolean flushBlocked;
	
	// flush 计时
	private int flushTicks;
	
	// key 序列号
	private short lastSeq;
	
	/**
	 * While false, tick polls item details in batches of up to ten, walking the session list from
	 * pollOffset; it switches itself off once the list is exhausted.
	 */
	private boolean pollEnabled;
	
	// 定时器计数
	private int pollTicks;
	
	// 当前请求偏移
	private int pollOffset;
	
	// 排序完成
	private boolean batchDone;
	
	/**
	 * False arms a one-shot group request; tick sends it and then sets this back to true.
	 */
	private boolean refreshPending;
	
	// 定时器计数
	private int batchTicks;
	
	// 定时器计数
	private int refreshTicks;
	
	/**
	 * While false, tick requests strings every 10 ticks; a reply with finished equal to 1 turns it
	 * off again.
	 */
	private boolean checkEnabled;
	
	// 定时计数
	private int checkTicks;
	
	/**
	 * Sent with each string request and then incremented; as a byte it wraps from 127 to -128, and
	 * only reset() sets it back to 0.
	 */
	private byte retryCount;
	
	/**
	 * While false, tick sends the sync request every 10 ticks with syncSeq; a command-114 reply
	 * with a negative seq turns it off.
	 */
	private boolean syncEnabled;
	
	// 定时计数
	private int syncTicks;
	
	// 同步序列号
	private short syncSeq;
	
	/**
	 * While false, tick runs the status step once after 30 ticks and then switches itself off.
	 */
	private boolean statusEnabled;
	
	// 定时器计数
	private int statusTicks;
	
	/**
	 * 构造函数，初始化物品存储器
	 */
	public ItemStore() {
		// Every timer flag starts true (idle) and paused starts true, so nothing is sent until
		// startSession and pauseUpdates have both been called; batchDone alone starts false, so
		// the 45-tick reselection is armed from construction.
		pendingItems = new Vector();
		selectedItems = new Vector();
		systemMessages = new Vector();
		lockedItems = new Vector();
		paused = true;
		heartbeatEnabled = true;
		waitTicks = 0;
		lastKey = (long)0x0;
		pendingBatches = new Vector();
		flushBlocked = true;
		flushTicks = 0;
		lastSeq = (short)0x0;
		pollEnabled = true;
		pollTicks = 0;
		pollOffset = 0;
		batchDone = false;
		refreshPending = true;
		batchTicks = 0;
		refreshTicks = 0;
		checkEnabled = true;
		checkTicks = 0;
		retryCount = 0;
		syncEnabled = true;
		syncTicks = 0;
		syncSeq = (short)0x0;
		statusEnabled = true;
		statusTicks = 0;
	}
	
	/**
	 * 重新加载消息列表
	 */
	protected final void reloadItems() {
		// The list is rebuilt from scratch: stored messages are read only when AppEngine.host is
		// set, and the shared systemMessage contact is appended last in every case, so the list
		// holds at least one entry afterwards.
		systemMessages.removeAllElements();
		if (AppEngine.host != null) {
			int msgNum = ResourceRegistry.readIntItem(10);
			for (int i = 0; i < msgNum; i++) {
				Contact message = new Contact(ResourceRegistry.getTimeValue(i), ResourceRegistry.getTextItem(10, i), ResourceRegistry.getShortValue(i), i);
				systemMessages.addElement(message);
			}
		}
		systemMessages.addElement(ItemStore.systemMessage);
		if (AppEngine.primaryHandler != null)
			AppEngine.primaryHandler.onSave();
	}
	
	/**
	 * 移除未选中的物品
	 * @param keys 选中的key数组
	 */
	protected final void removeUnselected(byte[] keys) {
		Vector availableItems = AppEngine.session.getItems();
		selectedItems.removeAllElements();
		// Null or empty keys become {0}, so every item outside group 0 is moved into it.
		if (keys == null || keys.length == 0) {
			keys = new byte[1];
			keys[0] = 0;
		}
		for (int i = 0; i < availableItems.size(); i++) {
			ChannelItem item = (ChannelItem)availableItems.elementAt(i);
			boolean inSelection = false;
			for (int j = 0; j < keys.length; j++) {
				if (keys[j] == item.getGroup()) {
					inSelection = true;
					break;
				}
			}
			// Moving an item keeps the per-group counters balanced: with keys {2}, an item in
			// group 3 decrements counts[3] and increments counts[0]; an item already in group 0
			// gets -1 then +1 on counts[0], a net zero.
			if (!inSelection) {
				AppEngine.session.getGroupCounts()[item.getGroup()]--;
				AppEngine.session.getGroupCounts()[0]++;
				item.setGroup((byte)0);
			}
			// Every item, moved or not, goes back into the sorted selection, so afterwards
			// selectedItems mirrors the whole session list.
			HtmlParser.insertSorted(selectedItems, item, itemComparator);
		}
		AppEngine.primaryHandler.onPause();
	}
	
	/**
	 * 刷新选中物品
	 */
	protected final void refreshSelection() {
		// Rebuilds selectedItems from the session item list in itemComparator order; reply
		// handlers call this after changing item fields so the order is recomputed.
		Vector availableItems = AppEngine.session.getItems();
		selectedItems.removeAllElements();
		for (int i = 0; i < availableItems.size(); i++) {
			ChannelItem item = (ChannelItem)availableItems.elementAt(i);
			HtmlParser.insertSorted(selectedItems, item, itemComparator);
		}
		AppEngine.primaryHandler.onPause();
	}
	
	/**
	 * 添加物品
	 * @param entry 物品id
	 */
	protected final void addItem(long entry) {
		ChannelItem item = new ChannelItem(entry, (short)0xa, (short)1);
		int index;
		// An id already in the session list is left alone, and nothing is notified.
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getItems(), item)) >= 0)
			return;
		if ((index = HtmlParser.indexOfElement(pendingItems, item)) >= 0) {
			ChannelItem ref = (ChannelItem)pendingItems.elementAt(index);
			// A pending entry of category 0xa stays in pendingItems, and a new item built from its
			// sort key is added instead; any other pending entry is itself promoted, restated and
			// taken out of pendingItems.
			if (ref.getCategory() == 0xa) {
				item = new ChannelItem(ref.getSortKey(), (short)1);
				item.setState((short)0xa);
			} else {
				ref.setState((short)0xa);
				ref.setMark((short)1);
				pendingItems.removeElementAt(index);
				item = ref;
			}
		}
		// Takes the item off the outgoing list before it enters the sorted session list and the
		// item table.
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getOutgoingList(), item)) >= 0)
			AppEngine.session.getOutgoingList().removeElementAt(index);
		insertItem(item);
		AppEngine.itemTable.update(item);
		AppEngine.itemTable.add(item);
	}
	
	/**
	 * 请求物品更新
	 * @param item 要更新的物品对象
	 */
	protected final void requestItemData(ChannelItem item) {
		// Sends five requests for one item, each with this store as listener, so every reply comes
		// back through onPacket.
		AppEngine.dispatcher.requestInfo(item.getId(), (short)2, this);
		AppEngine.dispatcher.requestDetails(new long[] {item.getId()}, new long[] {item.getVersion()}, this);
		AppEngine.dispatcher.marshalPacket1((byte)2, (short)0, item.getId(), this);
		AppEngine.dispatcher.marshalPacket3(new long[] {item.getId()}, this);
		AppEngine.dispatcher.requestStatus(new long[] {item.getId()}, this);
	}
	
	/**
	 * 移除背包物品，支持上层调用
	 * @param item 要移除的物品
	 */
	public final void removeItem(ChannelItem item) {
		int pos;
		// Binary search works because insertItem keeps the session list sorted; selectedItems uses
		// another order, so it is searched with itemComparator instead. Nothing is notified when
		// the item is absent.
		if ((pos = HtmlParser.binarySearch(AppEngine.session.getItems(), item)) >= 0) {
			AppEngine.session.getItems().removeElementAt(pos);
			int selectedPos;
			if ((selectedPos = HtmlParser.binarySearchWith(selectedItems, item, itemComparator)) >= 0)
				selectedItems.removeElementAt(selectedPos);
			AppEngine.primaryHandler.onPause();
			AppEngine.journal.onRemoved(item);
		}
	}
	
	/**
	 * 取出指定物品并从各列表中移除
	 * @param item 要查找的物品
	 * @return 找到的物品对象，未找到返回null
	 */
	public final ChannelItem takeItem(ChannelItem item) {
		// Only the incoming and pending lists supply the returned object, with pending winning
		// when the item is in both; matches in the outgoing, guest or locked lists are removed but
		// leave the result null if nothing else matched.
		ChannelItem result = null;
		int index;
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getIncomingList(), item)) >= 0) {
			result = (ChannelItem)AppEngine.session.getIncomingList().elementAt(index);
			AppEngine.session.getIncomingList().removeElementAt(index);
			AppEngine.primaryHandler.onSave();
		}
		if ((index = HtmlParser.indexOfElement(pendingItems, item)) >= 0) {
			result = (ChannelItem)pendingItems.elementAt(index);
			pendingItems.removeElementAt(index);
			AppEngine.primaryHandler.onBack();
		}
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getOutgoingList(), item)) >= 0) {
			AppEngine.session.getOutgoingList().removeElementAt(index);
			AppEngine.primaryHandler.onOpen();
		}
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getGuestList(), item)) >= 0) {
			AppEngine.session.getGuestList().removeElementAt(index);
			AppEngine.primaryHandler.onClose2();   // navigate(-6): the mobile-contact list
		}
		// Removal from the locked list triggers no handler callback.
		if ((index = HtmlParser.indexOfElement(lockedItems, item)) >= 0)
			lockedItems.removeElementAt(index);
		return result;
	}
	
	/**
	 * 选择物品并重排
	 * @param item 要选择的物品对象
	 * @return 操作是否成功
	 */
	private boolean trySelect(ChannelItem item) {
		// The handler is notified only when insertSorted reports an insertion.
		if (HtmlParser.insertSorted(selectedItems, item, itemComparator)) {
			AppEngine.primaryHandler.onPause();
			return true;
		}
		return false;
	}
	
	/**
	 * 获取选择的物品，若未设置选择物品列表，则返回完整的物品列表
	 * @return 选择的物品列表
	 */
	public final Vector getSelectedItems() {
		// selectedItems is created in the constructor and never reassigned, so in practice only
		// the empty case falls back to the session list.
		if (selectedItems == null || selectedItems.size() == 0)
			return AppEngine.session.getItems();
		return selectedItems;
	}
	
	/**
	 * 获取比较器
	 * @return 比较器对象
	 */
	protected static RecordComparator getComparator() {
		return itemComparator;
	}
	
	/**
	 * 获取最大值的索引
	 * @param values 值数组
	 * @return 最大值的索引
	 */
	public static int indexOfMax(long[] values) {
		if (values == null || values.length <= 0)
			return -1;
		// Strict > keeps the first index on ties: {5, 9, 9, 2} gives 1. Null or empty input gives
		// -1.
		long max = values[0];
		int maxIndex = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > max) {
				max = values[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}
	
	/**
	 * 移除待处理的物品
	 * @param item 要移除的物品
	 */
	public static void cancelById(ListEntry item) {
		// The handler is notified only when moveToFront reports a change.
		if (HtmlParser.moveToFront(AppEngine.session.getIncomingList(), item, 0x14))
			AppEngine.primaryHandler.onSave();
	}
	
	/**
	 * 将物品移出列表并更新状态
	 * @param item 要移除的物品对象
	 */
	public static boolean retireItem(ChannelItem item) {
		// State and mark change only when moveToFront succeeds on the outgoing list, and the
		// method returns that outcome.
		if (HtmlParser.moveToFront(AppEngine.session.getOutgoingList(), item, 0xa)) {
			item.setState((short)0x14);
			item.setMark((short)4);
			AppEngine.primaryHandler.onOpen();
			return true;
		}
		return false;
	}
	
	/**
	 * 添加物品到列表
	 * @param item 要添加的物品
	 * @return 是否成功添加
	 */
	public static boolean insertItem(ChannelItem item) {
		boolean added = false;
		int result;
		// binarySearch returns -(insertion point) - 1 for a missing item, so -result - 1 recovers
		// the slot: a result of -3 inserts at index 2, keeping the list sorted. A duplicate
		// returns false without touching the journal.
		if ((result = HtmlParser.binarySearch(AppEngine.session.getItems(), item)) < 0) {
			AppEngine.session.getItems().insertElementAt(item, -result - 1);
			added = true;
		}
		if (added) {
			AppEngine.journal.onAdded(item);
			return true;
		}
		return false;
	}
	
	/**
	 * 从待处理列表恢复物品
	 * @param item 要恢复的物品对象
	 */
	public final boolean restoreItem(ChannelItem item) {
		// Items of category 0xa keep their mark; others get mark 2.
		if (HtmlParser.moveToFront(pendingItems, item, 0x14)) {
			item.setState((short)0xa);
			if (item.getCategory() != (short)0xa)
				item.setMark((short)2);
			AppEngine.primaryHandler.onBack();
			return true;
		}
		return false;
	}
	
	/**
	 * 从列表中移除物品
	 * @param item 要移除的物品对象
	 */
	public static void removeByKey(ListEntry item) {
		if (HtmlParser.moveToFront(AppEngine.session.getGuestList(), item, 0x14))
			AppEngine.primaryHandler.onClose2();   // navigate(-6): the mobile-contact list
	}
	
	/**
	 * 将物品加入锁定列表
	 * @param item 要加入的物品对象
	 */
	public final void addRecord(ListEntry item) {
		// The moveToFront result is ignored, so callers learn nothing about whether the list
		// changed.
		HtmlParser.moveToFront(lockedItems, item, 0xa);
	}
	
	/**
	 * 在锁定列表中查找物品
	 * @param entry 物品id
	 * @return 找到的物品对象，未找到返回null
	 */
	public final ChannelItem findItem(long entry) {
		// Ids rejected by AppEngine.isValidId return null before any search.
		if (!AppEngine.isValidId(entry))
			return null;
		int index;
		if ((index = HtmlParser.indexOfElement(lockedItems, new ChannelItem(entry, (short) 10))) >= 0)
			return (ChannelItem)lockedItems.elementAt(index);
		return null;
	}
	
	/**
	 * 检查物品是否在列表中
	 * @param entry 物品id
	 * @return 是否在列表中
	 */
	public static boolean containsItem(long entry) {
		if (!AppEngine.isValidId(entry))
			return false;
		int index;
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getOutgoingList(), new ChannelItem(entry))) >= 0)
			return true;
		return false;
	}
	
	/**
	 * 根据entry查找消息
	 * @param entry 目标entry
	 * @return 找到的消息对象，未找到返回null
	 */
	public final Contact findMessage(long entry) {
		Contact result = null;
		for (int i = 0; i < systemMessages.size(); i++) {
			if (((Contact)systemMessages.elementAt(i)).getId() == entry) {
				result = (Contact)systemMessages.elementAt(i);
				break;
			}
		}
		return result;
	}
	
	/**
	 * 根据ID查找物品
	 * @param entry 目标ID
	 * @return 找到的物品，未找到返回null
	 */
	public static ChannelItem findInBag(long entry) {
		if (!AppEngine.isValidId(entry))
			return null;
		int index;
		if ((index = HtmlParser.binarySearch(AppEngine.session.getItems(), new ChannelItem(entry))) >= 0)
			return (ChannelItem)AppEngine.session.getItems().elementAt(index);
		return null;
	}
	
	/**
	 * 根据entry查找物品（从物品列表和待处理列表中查找）
	 * @param entry 目标ID
	 * @return 找到的物品，未找到返回null
	 */
	public final ChannelItem findAny(long entry) {
		if (!AppEngine.isValidId(entry))
			return null;
		int index;
		// The sorted session list is binary-searched first, and pendingItems is searched linearly
		// because addEntry appends without sorting; session items win when an id is in both.
		if ((index = HtmlParser.binarySearch(AppEngine.session.getItems(), new ChannelItem(entry))) >= 0)
			return (ChannelItem)AppEngine.session.getItems().elementAt(index);
		else if ((index = HtmlParser.indexOfElement(pendingItems, new ChannelItem(entry))) >= 0)
			return (ChannelItem)pendingItems.elementAt(index);
		return null;
	}
	
	/**
	 * 重置所有物品状态为20
	 */
	public final void resetStates() {
		Enumeration items;
		// Covers only the session list and pendingItems; outgoing items are reset only by a final
		// command-113 batch.
		for (items = AppEngine.session.getItems().elements(); items.hasMoreElements();) {
			ChannelItem item = (ChannelItem)items.nextElement();
			item.setState((short)0x14);
			item.setNotice((byte)0);
		}
		for (items = pendingItems.elements(); items.hasMoreElements();) {
			ChannelItem item = (ChannelItem)items.nextElement();
			item.setState((short)0x14);
			item.setNotice((byte)0);
		}
		AppEngine.primaryHandler.onPause();
	}
	
	/**
	 * 使下次定时处理立即发出请求
	 */
	public final void resetWait() {
		// 180 is the heartbeat threshold in tick, so the next active tick restarts the batch
		// download at once; while the heartbeat is idle the value just waits.
		waitTicks = 180;
	}
	
	/**
	 * 查找用户
	 * @param account 用户账号id
	 * @param nickname 用户昵称
	 * @return 已存在的用户对象，未找到返回null
	 */
	public static ChannelItem createOrFind(long account, String nickname) {
		ChannelItem entry;
		// Only an existing guest-list entry is returned: the probe built here is never stored, so
		// a miss gives null whatever the nickname.
		if (account > 0L)
			entry = new ChannelItem(account, "", nickname, (short)0x9, 0x64);
		else
			entry = new ChannelItem(account, "", nickname, (short)0x9, 0x65);
		int index;
		if ((index = HtmlParser.indexOfElement(AppEngine.session.getGuestList(), entry)) >= 0)
			return (ChannelItem)AppEngine.session.getGuestList().elementAt(index);
		if (nickname == null || nickname.length() == 0 || nickname.trim().length() == 0)
			return null;
		int result;
		if ((result = HtmlParser.indexOfElement(AppEngine.session.getGuestList(), entry)) >= 0)
			return (ChannelItem)AppEngine.session.getGuestList().elementAt(result);
		return null;
	}
	
	/**
	 * 应用名称和引用
	 * @param ids 物品id数组
	 * @param refs 引用id数组
	 * @param names 名称数组
	 * @return 应用是否成功
	 */
	protected final boolean applyNames(long[] ids, long[] refs, String[] names) {
		// Mismatched lengths return false before any change; ids not found in either list are
		// skipped, but the call still returns true.
		if (ids.length != refs.length)
			return false;
		if (ids.length != names.length)
			return false;
		for (int i = 0; i < ids.length; i++) {
			ChannelItem item;
			if ((item = findAny(ids[i])) != null) {
				item.setDisplayName(names[i]);
				// The ref is narrowed to int, dropping the high 32 bits of the long.
				item.setRef((int)refs[i]);
			}
		}
		return true;
	}
	
	/**
	 * 获取或创建物品
	 * @param item 物品id
	 * @param name 昵称
	 * @param prefixId 前缀id
	 * @return 获取或新建的物品对象
	 */
	protected final ChannelItem getOrCreate(long item, String name, short prefixId) {
		ChannelItem result;
		// A negative prefixId leaves the existing subtype untouched; a newly built item is
		// returned without being added to any list.
		if ((result = findAny(item)) != null) {
			if (prefixId >= 0)
				result.setSubtype(prefixId);
			result.setNickname(name);
		} else {
			result = new ChannelItem(item, prefixId, name);
		}
		return result;
	}
	
	/**
	 * 批量更新物品信息
	 * @param activityIds 物品id数组
	 * @param levels 状态数组
	 * @param values 值数组
	 * @param entries 条目数组
	 */
	protected final void applyUpdates(long[] activityIds, short[] levels, short[] values, long[] entries) {
		if (activityIds == null || levels == null)
			return;
		// Empty or mismatched id and level arrays are ignored; values and entries may be null to
		// skip level and time, and ids missing from the session list are skipped.
		if (activityIds.length != levels.length || activityIds.length == 0)
			return;
		for (int i = 0; i < activityIds.length; i++) {
			ChannelItem item;
			if ((item = findInBag(activityIds[i])) != null) {
				if (item.getState() != levels[i])
					item.setState(levels[i]);
				if (values != null)
					item.setLevel(values[i]);
				if (entries != null)
					item.setTime(entries[i]);
			}
		}
	}
	
	/**
	 * 移动物品到指定列表
	 * @param id 物品id
	 * @param type 列表类型
	 * @return 移动的物品对象，失败返回null
	 */
	public final ChannelItem moveToState(long id, short type) {
		ChannelItem item;
		// Returns null when the id is not in the session list or already has this state.
		if ((item = findInBag(id)) != null && item.getState() != type) {
			if (selectedItems != null) {
				int index;
				// The item leaves selectedItems before its state changes and re-enters afterwards,
				// so its position there is recomputed; the journal receives the old state.
				if ((index = HtmlParser.binarySearchWith(selectedItems, item, itemComparator)) >= 0)
					selectedItems.removeElementAt(index);
			}
			AppEngine.journal.onStateChanged(item.getState(), item);
			item.setState(type);
			if (selectedItems != null)
				trySelect(item);
			return item;
		}
		return null;
	}
	
	/**
	 * 应用物品附加信息
	 * @param activityIds 物品id数组
	 * @param existings 附加信息数组
	 * @return 应用是否成功
	 */
	public final boolean applyStrings(long[] activityIds, String[] existings) {
		if (activityIds == null || existings == null)
			return false;
		if (activityIds.length != existings.length || activityIds.length == 0)
			return false;
		// Each text goes both to the session item and to the guest-list entry with the same id,
		// whichever exist.
		for (int i = 0; i < activityIds.length; i++) {
			ChannelItem item;
			if ((item = findInBag(activityIds[i])) != null)
				item.setDisplayName(existings[i]);
			if ((item = createOrFind(activityIds[i], "")) != null)
				item.setDisplayName(existings[i]);
		}
		return true;
	}
	
	/**
	 * 清理所有数据
	 */
	public final void clearAll() {
		// Only the store's own lists and the shared system-message contact are reset; timers and
		// sequence numbers are left for reset().
		lockedItems.removeAllElements();
		pendingItems.removeAllElements();
		selectedItems.removeAllElements();
		systemMessages.removeAllElements();
		systemMessage = new Contact(10000L, "系统消息");
	}
	
	/**
	 * 定时处理各项延迟请求与刷新
	 */
	public final void tick() {
		// Read once up front; only the status step uses it.
		boolean disconnected = !AppEngine.session.isConnected();
		if (!paused) {
			if (!flushBlocked) {
				// Every timer follows this pattern. With a threshold of 10 and a counter starting
				// at 0, the request goes out on the 11th tick; the counter is then set to 0 and
				// incremented to 1, so later requests go out every 10 ticks.
				if (flushTicks >= 10) {
					flushTicks = 0;
					AppEngine.dispatcher.requestUpdates(lastSeq, this);
				}
				flushTicks++;
			}
			if (!checkEnabled) {
				if (checkTicks >= 10) {
					checkTicks = 0;
					AppEngine.dispatcher.requestStrings(retryCount, this);
					retryCount++;
				}
				checkTicks++;
			}
			if (!syncEnabled) {
				if (syncTicks >= 10) {
					syncTicks = 0;
					AppEngine.dispatcher.marshalPacket1((byte)1, syncSeq, 0L, this);
				}
				syncTicks++;
			}
			if (!pollEnabled) {
				if (pollTicks >= 20) {
					pollTicks = 0;
					Vector items;
					if ((items = AppEngine.session.getItems()) != null && items.size() > pollOffset) {
						// Takes at most ten items from pollOffset. With 23 items the offsets go 0,
						// 10, 20, 23, and the next firing finds nothing left, stops the poll and
						// reports details loaded. pollOffset is cleared only by reset().
						int batchSize = items.size() - pollOffset >= 10 ? 10 : items.size() - pollOffset;
						long[] ids = new long[batchSize];
						long[] refs = new long[batchSize];
						for (int i = 0; i < ids.length; i++) {
							ChannelItem item = (ChannelItem)items.elementAt(i + pollOffset);
							ids[i] = item.getId();
							refs[i] = item.getVersion();
						}
						pollOffset += ids.length;
						AppEngine.dispatcher.requestDetails(ids, refs, this);
					} else {
						resetPollTimer();
						AppEngine.session.onDetailsLoaded();
					}
				}
				pollTicks++;
			}
			if (!heartbeatEnabled) {
				if (waitTicks >= 180) {
					waitTicks = 0;
					// The batch buffer and lastKey are cleared before asking again from key 0, so
					// the command-113 replies start a fresh accumulation.
					pendingBatches.removeAllElements();
					lastKey = 0L;
					AppEngine.dispatcher.requestBatch((byte)2, 0L, this);
				}
				waitTicks++;
			}
			if (!batchDone) {
				// batchDone is set false only in the constructor, so this reselection runs once,
				// 45 ticks after the store is first unpaused.
				if (batchTicks >= 45) {
					batchTicks = 0;
					batchDone = true;
					refreshSelection();
				}
				batchTicks++;
			}
			if (!refreshPending) {
				// requestRefresh sets refreshTicks to 1, so the group request goes out on the next
				// tick, and refreshPending then stops the step.
				if (refreshTicks >= 1) {
					refreshTicks = 0;
					AppEngine.dispatcher.requestGroups(new byte[] {2, 3}, new long[2], this);
					refreshPending = true;
					refreshTicks = 0;
				}
				refreshTicks++;
			}
			if (!statusEnabled) {
				// Runs once after 30 ticks. The status is sent only if the session was
				// disconnected at the start of this tick; settings and user state are refreshed,
				// and the step then switches itself off.
				if (statusTicks >= 30) {
					statusTicks = 0;
					if (disconnected)
						AppEngine.dispatcher.sendStatus((byte)1, AppEngine.statusTarget);
					AppEngine.settings.apply(AppEngine.session.getSettingsData());
					AppEngine.userState.update();
					resetStatusTimer();
				}
				statusTicks++;
			}
		}
	}
	
	/**
	 * 开放更新
	 */
	public final void pauseUpdates() {
		// Clearing paused lets tick run its timers.
		paused = false;
	}
	
	/**
	 * 暂停更新
	 */
	public final void resumeUpdates() {
		// With paused set, tick returns without touching any counter.
		paused = true;
	}
	
	/**
	 * 启动各项定时请求
	 */
	public final void startSession() {
		// The flush timer stays blocked here and starts only through enableFlushTimer; batchDone
		// and the other counters keep their values.
		resetFlushTimer();
		checkEnabled = false;
		pollEnabled = false;
		syncEnabled = false;
		AppEngine.scheduler.start();
		heartbeatEnabled = false;
		statusEnabled = false;
		refreshPending = false;
		AppEngine.session.onSessionStarted();
	}
	
	/**
	 * 停止并重置check定时器
	 */
	private void resetCheckTimer() {
		checkEnabled = true;
		checkTicks = 0;
	}
	
	/**
	 * 停止并重置同步定时器
	 */
	private void resetSyncTimer() {
		syncEnabled = true;
		syncTicks = 0;
	}
	
	/**
	 * 开放flushKeys
	 */
	public final void enableFlushTimer() {
		flushBlocked = false;
	}
	
	/**
	 * 重置flush定时
	 */
	private void resetFlushTimer() {
		flushBlocked = true;
		flushTicks = 0;
	}
	
	/**
	 * 重置定时器
	 */
	private void resetPollTimer() {
		pollEnabled = true;
		pollTicks = 0;
	}
	
	/**
	 * 设置强制刷新标记
	 */
	public final void requestRefresh() {
		// refreshTicks at 1 already meets tick's threshold, so the request is sent on the next
		// unpaused tick.
		refreshTicks = 1;
		refreshPending = false;
	}
	
	/**
	 * 重置状态定时
	 */
	private void resetStatusTimer() {
		statusEnabled = true;
		statusTicks = 0;
	}
	
	/**
	 * 重置所有序列号与定时器
	 */
	protected final void reset() {
		// Returns sequence numbers, pollOffset and timer flags to their constructor values and
		// pauses the store; the lists, pendingBatches, batchDone, refreshPending and their
		// counters are left as they are.
		pollOffset = 0;
		lastSeq = (short)0x0;
		retryCount = 0;
		lastKey = 0L;
		syncSeq = (short)0x0;
		paused = true;
		resetPollTimer();
		heartbeatEnabled = true;
		waitTicks = 0;
		resetCheckTimer();
		resetFlushTimer();
		resetSyncTimer();
		resetStatusTimer();
	}
	
	/**
	 * 获取系统消息列表
	 */
	public final Vector getMessages() {
		return systemMessages;
	}
	
	/**
	 * 获取待处理物品的整个列表
	 */
	public final Vector getPendingItems() {
		return pendingItems;
	}
	
	/**
	 * 包监听器实现，处理各种数据包响应
	 * @param packet 待处理的数据包
	 */
	public final void onPacket(Packet2 packet) {
		// A result code of 1 is reported with the command and error code, and nothing else runs.
		// Each command below acts only on result code 0, and the command decides which packet
		// subclass the packet is cast to.
		if (packet.resultCode == 1) {
			RecentBuddyCache.reportErrorWithText(packet.command, packet.errorCode);
			return;
		}
		switch (packet.command) {
			case 90: {
				switch (packet.resultCode) {
					case 0: {
						NameListPacket packet0 = (NameListPacket)packet;
						switch (packet0.action) {
							case 2:
								applyNames(packet0.ids, packet0.refs, packet0.names);
								break;
						}
						break;
					}
				}
				return;
			}
			case 105: {
				switch (packet.resultCode) {
					case 0: {
						ItemUpdatePacket packet0 = (ItemUpdatePacket)packet;
						// A non-negative seq at or below lastSeq is stale and is dropped; a
						// negative seq is always taken and marks the end. With lastSeq 5, seq 3 is
						// dropped, seq 6 is applied, and seq -1 is applied and then starts the
						// session.
						if (packet0.seq >= 0 && packet0.seq <= lastSeq)
							return;
						lastSeq = packet0.seq;
						int length = packet0.count;
						long[] ids = packet0.ids;
						long[] times = packet0.times;
						String[] nicknames = packet0.nicknames;
						short[] types = packet0.types;
						// All four arrays must match count, or no item changes, though lastSeq has
						// already advanced.
						if (length != 0 && ids != null && times != null && nicknames != null && types != null
								&& length == ids.length && length == times.length && length == nicknames.length && length == types.length) {
							for (int i = 0; i < length; i++) {
								ChannelItem record;
								if ((record = findInBag(ids[i])) != null) {
									record.setSubtype(types[i]);
									record.setNickname(nicknames[i]);
									record.setTime(times[i]);
								}
								// The same fields are copied to the guest-list entry for the id,
								// if one exists.
								if ((record = createOrFind(ids[i], "")) != null) {
									record.setSubtype(types[i]);
									record.setNickname(nicknames[i]);
									record.setTime(times[i]);
								}
							}
							refreshSelection();
						}
						if (lastSeq <= -1)
							startSession();
						break;
					}
				}
				return;
			}
			case 107: {
				switch (packet.resultCode) {
					case 0: {
						switch (((PersonList2)packet).action) {
							case 0: {
								PersonList2 packet0 = (PersonList2)packet;
								applyStrings(packet0.ids, packet0.texts);
								// finished == 1 marks the strings as loaded and stops the check
								// timer.
								if (packet0.finished == 1) {
									AppEngine.session.onStringsLoaded();
									resetCheckTimer();
								}
								break;
							}
						}
						break;
					}
				}
				return;
			}
			case 106: {
				switch (packet.resultCode) {
					case 0: {
						switch (((KeyTable)packet).action) {
							case 3: {
								KeyTable packet0 = (KeyTable)packet;
								applyNames(packet0.ids, packet0.refs, packet0.names);
								break;
							}
						}
						break;
					}
				}
				return;
			}
			// Command 111 is accepted and ignored.
			case 111: {
				break;
			}
			case 113: {
				switch (packet.resultCode) {
					case 0: {
						StatPacket packet0 = (StatPacket)packet;
						// Each packet appends four arrays to pendingBatches, always in the order
						// ids, levels, values, times.
						pendingBatches.addElement(packet0.ids);
						pendingBatches.addElement(packet0.levels);
						pendingBatches.addElement(packet0.values);
						pendingBatches.addElement(packet0.times);
						// Action 0 means more data follows, so the next batch is requested from
						// the largest id in this packet; any other action ends the download and
						// applies everything buffered.
						if (packet0.action == 0)
							AppEngine.dispatcher.requestBatch((byte)2, packet0.ids[indexOfMax(packet0.ids)], this);
						else {
							// Every pending, outgoing and session item is set to state 0x14 first;
							// applyUpdates then changes only items found in the session list, so
							// all others keep 0x14.
							for (int i = 0; i < pendingItems.size(); i++)
								((ChannelItem)pendingItems.elementAt(i)).setState((short)0x14);
							for (int i = 0; i < AppEngine.session.getOutgoingList().size(); i++)
								((ChannelItem)AppEngine.session.getOutgoingList().elementAt(i)).setState((short)0x14);
							for (int i = 0; i < AppEngine.session.getItems().size(); i++)
								((ChannelItem)AppEngine.session.getItems().elementAt(i)).setState((short)0x14);
							// 缓冲中每四个元素为一组更新数据
							for (int i = 0; i < pendingBatches.size(); i++)
								applyUpdates((long[])pendingBatches.elementAt(i++), (short[])pendingBatches.elementAt(i++), (short[])pendingBatches.elementAt(i++), (long[])pendingBatches.elementAt(i));
							// Each group consumed four elements, three i++ in the call plus the
							// loop's own, so eight buffered elements make groups 0-3 and 4-7; the
							// buffer is then emptied for the next download.
							pendingBatches.removeAllElements();
							refreshSelection();
						}
					}
				}
				return;
			}
			case 114: {
				switch (packet.resultCode) {
					case 0: {
						switch (((ArchiveEntry)packet).action) {
							case 1: {
								ArchiveEntry srcPacket = (ArchiveEntry)packet;
								// Follows the same stale-seq rule as command 105, kept in syncSeq;
								// a negative seq is the last reply, so it reports data loaded and
								// stops the sync timer.
								if (srcPacket.seq >= 0 && srcPacket.seq <= syncSeq)
									return;
								syncSeq = srcPacket.seq;
								long[] ids = srcPacket.ids;
								byte[][] data = srcPacket.data;
								if (ids != null && data != null && ids.length == data.length && ids.length != 0) {
									for (int i = 0; i < ids.length; i++) {
										ChannelItem record;
										if ((record = findInBag(ids[i])) != null)
											record.setData(data[i]);
									}
								}
								if (srcPacket.seq <= -1) {
									AppEngine.session.onDataLoaded();
									resetSyncTimer();
								}
								return;
							}
							// Action 2 carries one item's data and looks it up in both the session
							// and pending lists.
							case 2: {
								ArchiveEntry packet0 = (ArchiveEntry)packet;
								ChannelItem record;
								if ((record = findAny(packet0.targetId)) != null)
									record.setData(packet0.payload);
							}
						}
						return;
					}
				}
				return;
			}
			case 131: {
				switch (packet.resultCode) {
					case 0: {
						ExtendedRecord packet0 = (ExtendedRecord)packet;
						// Ids are looked up in the session and pending lists; the loop length
						// comes from levels.
						for (int i = 0; i < packet0.levels.length; i++) {
							ChannelItem record;
							if ((record = findAny(packet0.ids[i])) != null)
								record.setLevel(packet0.levels[i]);
						}
						refreshSelection();
						break;
					}
				}
				return;
			}
			case 132: {
				switch (packet.resultCode) {
					case 0: {
						RecordHeader packet0 = (RecordHeader)packet;
						// Works like command 131 but sets descriptions, with the loop length taken
						// from ids.
						for (int i = 0; i < packet0.ids.length; i++) {
							ChannelItem record;
							if ((record = findAny(packet0.ids[i])) != null)
								record.setDescription(packet0.texts[i]);
						}
						refreshSelection();
					}
				}
			}
		}
	}

	// ---- the names the engine calls the members above by ----

	public final Vector getPendingList() {
		// Returns the same vector as getPendingItems.
		return pendingItems;
	}

	// a stranger that sent a message joins the pending list; touch brings it to the front
	public final void addEntry(ChannelItem item) {
		// Appends without sorting, which is why lookups search pendingItems linearly.
		pendingItems.addElement(item);
	}

	public final void touch(ChannelItem item) {
		// The boolean from restoreItem is dropped.
		restoreItem(item);
	}

	public final ChannelItem setStateFor(long id, short state) {
		// Gives the same result as moveToState: null when the id is absent or already has this
		// state.
		return moveToState(id, state);
	}

	public final Contact findSession(long id) {
		return findMessage(id);
	}

	public final ChannelItem findEntry(long id) {
		return findItem(id);
	}

	public final void storeEntry(ChannelItem item) {
		addRecord(item);
	}

	// the group goes to the front of the recent list
	public static void storeEntry(CacheEntry entry) {
		cancelById(entry);
	}

	// uin accepted our add request (cmd 86 notice 3, system messages 43/44): it joins the buddy list and its
	// profile, nickname, signature and status are fetched
	public final void deleteEntry(long id) {
		// addItem returns early when the id is already a session item, but findInBag still finds
		// it, so its data is requested in that case too.
		ChannelItem item;
		addItem(id);
		if ((item = findInBag(id)) != null)
			requestItemData(item);
		// The handler is notified whether or not the item was found.
		AppEngine.primaryHandler.onPause();
	}

	public final void handlePacket(Packet2 packet) {
		onPacket(packet);
	}

	public final void flush() {
		// Makes the heartbeat fire on the next active tick.
		resetWait();
	}
}
