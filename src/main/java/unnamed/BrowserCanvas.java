package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.tencent.kqq2006.SoftKeys;

/**
 * The browser ("KMTT") context: the portal tabs shown in the main menu, their pages, the WAP page screen,
 * bookmarks, history, the blog editor and the prompts they share.
 */
public final class BrowserCanvas implements Callback, SelectListener {
	public static final int SMS_CONFIRM_ID = ScrollTextPanel.nextId();
	public static final int SMS_RETRY_ID = ScrollTextPanel.nextId();
	public static final int NUMBER_CONFIRM_ID = ScrollTextPanel.nextId();
	public static final int SMS_SENT_ID = ScrollTextPanel.nextId();
	public static final int lowMemoryId = ScrollTextPanel.nextId();
	public static final int PROMPT_LOW_MEMORY = ScrollTextPanel.nextId();
	public static final int PROMPT_NO_PHOTO = ScrollTextPanel.nextId();
	public static final int storeKeyA = ScrollTextPanel.nextId();
	public static final int dialogTag = ScrollTextPanel.nextId();
	/** Registry keys of the portal pages shown in the tabs. */
	public static final byte[] pageTypes = { (byte) 13, (byte) 19, (byte) 25, (byte) 26 };
	private static final String[] tabNames = { "Qzone", "\u90ae\u7bb1", "\u95e8\u6237", "\u4e66\u7b7e" };
	/** Registry keys of the tab pages (19 is a text, the mail tab opens the mail page 24). */
	private static final byte[] tabKeys = { (byte) 13, (byte) 24, (byte) 25, (byte) 26 };
	private static final String[] menuNames = { "\u4e66\u7b7e", "\u5386\u53f2\u8bb0\u5f55", "\u8f93\u5165\u7f51\u5740", "\u6211\u7684\u7a7a\u95f4", "\u5199\u65e5\u5fd7", "\u4e0a\u4f20\u7167\u7247", "\u76f8\u518c", "\u9875\u9762\u4fe1\u606f" };
	private static final int[] menuIds = { 1, 2, 3, 11001, 11007, 11009, 11048, 11050 };

	public GameScreen2 display;
	public MainCanvas engine;
	public ServerConfig pageHost;
	public ScrollTextPanel scrollPanel;
	public ScrollTextPanel textPanel;
	public SoftKeyMenu softMenu;
	public SoftKeyMenu prompt;
	public SoftKeyMenu progress;
	public SoftKeyMenu progressPanel;
	public SoftKeyMenu loadingDialog;
	public Counters history = new Counters();
	public Profile account = new Profile();
	public Stack screenStack = new Stack();
	public ScreenWrapper[] pages = new ScreenWrapper[pageTypes.length];
	public ScreenWrapper pageLoader;
	public BookmarkScreen linkHandler;
	public String confirmUrl;
	public String smsAddress;
	public String smsContent;
	public String smsDoneUrl;
	public String serviceNumber;
	public int pageCounter;
	public int doneCount;
	public int totalCount;
	public int resultCount;

	private OpenAction[] tabs = new OpenAction[pageTypes.length];
	private ListItemAdapter pageView;
	private WapPageScreen wapScreen;
	private HistoryScreen historyScreen;
	private NetworkSync qzone;
	private ResultHandler results;
	private Theme2 skin = new Theme2();
	private PopupMenu tabMenu;
	private Rect2 bounds;
	private int current;
	private int pageIndex;
	private int pollState;
	private int retries;
	private boolean pageLoading;
	private boolean polling;
	private int position;

	public BrowserCanvas(GameScreen2 display, MainCanvas engine, ServerConfig pageHost) {
		this.display = display;
		this.engine = engine;
		this.pageHost = pageHost;
		this.scrollPanel = engine.messageBox != null ? engine.messageBox : new ScrollTextPanel(engine);
		this.textPanel = this.scrollPanel;
		this.softMenu = new SoftKeyMenu(display);
		this.prompt = new SoftKeyMenu(display, true);
		this.progress = this.prompt;
		this.progressPanel = new SoftKeyMenu(display);
		this.loadingDialog = new SoftKeyMenu(display, true);
		this.bounds = new Rect2(0, 0, engine.mainMenu.getPanelWidth(), engine.mainMenu.getPanelHeight());   // the tab area GameScreen paints into
		this.history.load();
		for (int i = 0; i < tabs.length; ++i) {
			tabs[i] = new OpenAction(this, 20000 + i, tabNames[i], i);
		}
		this.linkHandler = new BookmarkScreen(this);
		this.historyScreen = new HistoryScreen(this);
		this.qzone = new NetworkSync(this);
		this.qzone.syncer.draft.load();   // the blog draft kept in RMS
		this.results = new ResultHandler(this);
		this.tabMenu = new PopupMenu(display);
		for (int i = 0; i < menuIds.length; ++i) {
			tabMenu.addItem(new Tab(menuNames[i], menuIds[i], this, 0));
		}
	}

	/** The menu of a browser tab (left soft key). */
	public final void onSelect(int id) {
		tabMenu.setVisible(false);
		if (id == 1) {
			showBookmarks();
		} else if (id == 2) {
			showHistory();
		} else if (id == 3) {
			engine.showUrlInput();
		} else {
			onMenu(id);
		}
	}

	// ---- pages and screens ----

	private WapPageScreen wap() {
		if (wapScreen == null) {
			wapScreen = new WapPageScreen(this);
		}
		return wapScreen;
	}

	public final WapPageScreen getWapScreen() {
		return wap();
	}

	public final void openUrl(String url, boolean keep) {
		if (url == null || url.length() == 0) {
			return;
		}
		historyScreen.addEntry(url, url);
		wap().open(url);
	}

	public final void loadPage(String url, boolean keep) {
		openUrl(url, keep);
	}

	public final void loadPage(String url) {
		openUrl(url, false);
	}

	public final void openPage(String url) {
		openUrl(url, false);
	}

	public final void showHistoryScreen2(String url, boolean keep) {
		openUrl(url, keep);
	}

	/** Keeps the blog draft in RMS. */
	public final void saveDraft() {
		qzone.syncer.resetContent();
	}

	public final void showHistory() {
		historyScreen.layout();
		display.show(historyScreen, true);
	}

	public final void showBookmarks() {
		linkHandler = new BookmarkScreen(this);   // reads table 17 as the configuration has it now (it may come after start-up)
		linkHandler.initLayout();
	}

	public final void openFriendPage(long uin) {
		wap().openUserPage(uin);
	}

	public final void openExternal(String url) {
		try {
			display.getMidlet().platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void closeCurrent() {
		display.back();
	}

	public final void trimMemory() {
		pageCounter = 0;
		System.gc();
	}

	public final Theme2 getSkin() {
		return skin;
	}

	public final int getDoneCount() {
		return doneCount;
	}

	public final int getTotalCount() {
		return totalCount;
	}

	public final int getResultCount() {
		return resultCount;
	}

	public final GameScreen2 getDisplay() {
		return display;
	}

	public final OpenAction[] getTabs() {
		return tabs;
	}

	public final boolean owns(Object tab) {
		for (int i = 0; i < tabs.length; ++i) {
			if (tabs[i] == tab) {
				return true;
			}
		}
		return false;
	}

	public final int getCurrentTab() {
		return current;
	}

	public final Profile currentPage() {
		return account;
	}

	public final void switchAccount(String name) {
		account.account = name;
		refreshPage();
	}

	public final void showPageInfo() {
		ScreenWrapper page = pages[current];
		String text = page == null || page.getUrl() == null ? "" : page.getUrl();
		showMessage(text, false);
	}

	public final void showMessage(String text, boolean keep) {
		scrollPanel.show(text, QqStringTable.getString(0), "", 3, ScrollTextPanel.nextId(), this, true);
	}

	public final void showErrorCode(int code) {
		engine.showInfo(QqStringTable.getString(16) + " (" + code + ")", 1);
	}

	public final void dispatch(int event) {
		engine.getController().setMode(event);
	}

	public final void drawTitle(String title, Graphics g) {
		engine.drawTopText(title, MainCanvas.modeSelect, g);
	}

	public final void drawHeader(String title, Graphics g) {
		drawTitle(title, g);
	}

	public final int getPosition() {
		return position;
	}

	/** Re-lays the current tab page after a size change and repaints. */
	public final void refresh() {
		ScreenWrapper page = pages[current];
		if (page != null) {
			page.setBounds((short) bounds.x, (short) bounds.y, (short) bounds.width, (short) bounds.height);
			page.update();
		}
		display.repaint();
	}

	public final void refreshPage() {
		openPage(this, current);
	}

	/** Menu commands of the browser (ids of NetworkSync 110xx, ResultHandler 120xx, history 130xx). */
	public final void onMenu(int command) {
		if (command >= 13000 && command < 14000) {
			historyScreen.onSelect(command);
		} else if (command >= 12000) {
			results.onSelect(command);
		} else if (command >= 11000) {
			qzone.onSelect(command);
		} else {
			linkHandler.onSelect(command);
		}
	}

	public final void onSuccess(Object source) {
		((SoftKeyMenu) source).close();
	}

	public final void onFailure(Object source) {
		((SoftKeyMenu) source).close();
	}

	public final void onCancel(Object source) {
		SoftKeyMenu menu = (SoftKeyMenu) source;
		menu.close();
	}

	// ---- accessors of the tab components (OpenAction, PollTask, ListItemAdapter) ----

	private ScreenWrapper page(int index) {
		if (pages[index] == null) {
			pages[index] = new ScreenWrapper((short) bounds.x, (short) bounds.y, (short) bounds.width, (short) bounds.height, wap(), display.getMidlet(), 10, 5, pageHost);
			pages[index].setLayout(skin);
			pages[index].setActive(true);
		}
		return pages[index];
	}

	static void handleCommand(BrowserCanvas bc, int command, boolean fromTab, boolean repeat) {
		dispatchKey(bc, command, fromTab, repeat);
	}

	static void dispatchKey(BrowserCanvas bc, int keyCode, boolean fromTab, boolean repeat) {
		if (bc.tabMenu.isShown()) {
			bc.tabMenu.handleKey(keyCode);
			bc.display.repaint();
		} else if (bc.loadingDialog.isShown()) {
			bc.loadingDialog.handleKey(keyCode);
		} else if (bc.prompt.isShown()) {
			bc.prompt.handleKey(keyCode);
		} else if (keyCode == SoftKeys.leftKey()) {
			bc.tabMenu.setPosition(0, bc.engine.mainMenu.getPanelHeight() - bc.tabMenu.getHeight());
			bc.tabMenu.setVisible(true);
			bc.display.repaint();
		} else {
			bc.page(bc.current).handleKey(keyCode, repeat);
			bc.display.repaint();
		}
	}

	static void paintContent(BrowserCanvas bc, Graphics g, boolean tab) {
		g.setColor(bc.skin.background);
		g.fillRect(bc.bounds.x, bc.bounds.y, bc.bounds.width, bc.bounds.height);
		bc.page(bc.current).paint(g);
		int bottom = bc.bounds.y + bc.bounds.height;
		bc.prompt.draw(bottom, g);
		bc.loadingDialog.draw(bottom, g);
		if (bc.tabMenu.isShown()) {
			bc.tabMenu.paint(g);
		}
	}

	static void paintOpen(BrowserCanvas bc, Graphics g, boolean tab) {
		paintContent(bc, g, tab);
	}

	static int currentPageIndex(BrowserCanvas bc) {
		bc.page(bc.current);
		return bc.current;
	}

	static int getPageIndex(BrowserCanvas bc) {
		bc.page(bc.pageIndex);
		return bc.pageIndex;
	}

	static void scrollTo(BrowserCanvas bc, int position) {
		bc.position = position;
		bc.refresh();
	}

	static ScreenWrapper getTabState(BrowserCanvas bc) {
		return bc.page(bc.current);
	}

	static ScreenWrapper getPageState(BrowserCanvas bc) {
		return bc.page(bc.pageIndex);
	}

	static boolean isSessionReady(BrowserCanvas bc) {
		return bc.pageLoading && !bc.page(bc.current).isReady();
	}

	static void setCurrentIndex(BrowserCanvas bc, int index) {
		bc.current = index;
		bc.pageIndex = index;
		bc.screenStack.removeAllElements();
		bc.screenStack.push(bc.tabs[index]);
	}

	static void setPageLoading(BrowserCanvas bc, boolean loading) {
		bc.pageLoading = loading;
	}

	static void openPage(BrowserCanvas bc, int index) {
		ScreenWrapper page = bc.page(index);
		String url = ResourceRegistry.composeText(tabKeys[index], 4, bc.account.account == null ? "" : "&acc=" + bc.account.account);
		bc.pageLoader = page;
		if (url != null && url.length() > 0) {
			page.load(url, null);
		}
	}

	static boolean isPageReady(BrowserCanvas bc) {
		return bc.page(bc.current).isReady();
	}

	static void finishPoll(BrowserCanvas bc) {
		bc.pageLoading = false;
		bc.retries = 0;
		bc.loadingDialog.clear();
	}

	static boolean isRetryPending(BrowserCanvas bc) {
		return bc.retries > 0 && !bc.page(bc.current).isReady();
	}

	static void retryPoll(BrowserCanvas bc) {
		--bc.retries;
		bc.page(bc.current).reload();
	}

	static void prepareForRetry(BrowserCanvas bc) {
		bc.retries = 1;
		bc.pageLoading = true;
	}

	static void setPollState(BrowserCanvas bc, int state) {
		bc.pollState = state;
	}

	static int resolveTab(BrowserCanvas bc) {
		return bc.current;
	}

	static void retryAt(BrowserCanvas bc, int index) {
		openPage(bc, index);
	}

	static void startPoll(BrowserCanvas bc, int index, int tries) {
		bc.retries = tries;
		if (!bc.page(index).isLoading() && !bc.page(index).isReady()) {
			openPage(bc, index);
		}
		if (bc.page(index).isReady()) {
			finishPoll(bc);
		}
	}

	static Rect2 getBounds(BrowserCanvas bc) {
		return bc.bounds;
	}

	static void setPolling(BrowserCanvas bc, boolean on) {
		bc.polling = on;
	}

	/** The account of the browser pages (Qzone). */
	public static final class Profile {
		public long uin;
		public String account;

		public final boolean isLoggedIn() {
			return AppEngine.isLoggedIn();
		}

		public final Profile getTab() {
			uin = AppEngine.getUin();
			return this;
		}
	}

	/** Usage counters of the browser functions, kept in RMS. */
	public static final class Counters {
		public int session;
		public int display;
		public int engine;
		public int hidden;
		public int photoLinkCount;
		public int statusPageCount;
		public int composeCount;
		public int newComposeCount;
		public int photoCount;
		public int applyPageCount;

		final void load() {
			try {
				RecordStore rs = RecordStore.openRecordStore("kmtt_stat", true);
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					session = in.readInt();
					display = in.readInt();
					engine = in.readInt();
					hidden = in.readInt();
					photoLinkCount = in.readInt();
					statusPageCount = in.readInt();
					composeCount = in.readInt();
					newComposeCount = in.readInt();
					photoCount = in.readInt();
					applyPageCount = in.readInt();
				}
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		public final void save() {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(session);
				out.writeInt(display);
				out.writeInt(engine);
				out.writeInt(hidden);
				out.writeInt(photoLinkCount);
				out.writeInt(statusPageCount);
				out.writeInt(composeCount);
				out.writeInt(newComposeCount);
				out.writeInt(photoCount);
				out.writeInt(applyPageCount);
				byte[] data = bytes.toByteArray();
				RecordStore rs = RecordStore.openRecordStore("kmtt_stat", true);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		public final void flush() {
			save();
		}
	}
}
