/*
 * Acts as the hub of the client's user interface: it owns the screens and panels, turns menu
 * selections and dialog answers into actions, draws the shared chrome, and keeps a scrolling
 * status line. That chrome covers the top strip, bottom bar, scroll bars, fields, checkboxes and
 * lists. Start-up is split across the constructor, initGame, initScreens, initPanels and
 * loadController. initPanels needs setSession to have run, and loadController hands the mainMenu
 * from initScreens to the controller. Menu items carry numeric ids that come back through
 * onSelect. Dialogs are told apart in onFailure and onCancel by comparing the message box id with
 * static ids drawn from ScrollTextPanel.nextId. The static skin holds the active palette;
 * applySkin pushes its colours to the other widget classes and prebuilds the bottom bar pixels
 * that drawTextBar blits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.SoftKeys;

public final class MainCanvas implements Callback, SelectListener, CommandListener, PlayerListener, PairListener, UiActions {
	/**
	 * Dialog id: confirming it opens the login form, and cancelling it returns to the login tab.
	 * Static field initializers and the static block run in textual order, so this id is drawn
	 * before the ones below.
	 */
	private static int confirmId = ScrollTextPanel.nextId();
	/**
	 * Alignment codes for drawLabel: 0 draws at the left, alignCenter centres, and any other value
	 * right-aligns.
	 */
	public static int alignLeft = 0;
	public static int alignCenter = 1;
	public static int modeSelect = 1;
	private static final String quitTitle;
	private static final String loadingText;
	private static final String exitLabel;
	private static final String helpLabel;
	/**
	 * Each dialog id comes from its own nextId call and is compared with messageBox.getId() in
	 * onFailure and onCancel to learn which dialog answered.
	 */
	private static int alertId;
	private static int quitDialogId;
	/**
	 * Active palette, also published as theme in initGame; every static draw helper reads its
	 * colours from here, so drawing needs initGame to have created it.
	 */
	public static Theme skin;
	public static Theme theme;
	/**
	 * confirmTagA is matched against TextScreen.getPageIndex rather than the message box id and
	 * tags the quiet-mode confirmation page. A confirmed confirmTagB dialog turns quiet mode on,
	 * and a confirmed confirmTagC dialog leads to the quit dialog.
	 */
	private static final int confirmTagA;
	private static final int confirmTagB;
	private static final int confirmTagC;
	/**
	 * Prebuilt RGB pixels of the 24-row bottom bar, one row per region width. applySkin fills them
	 * and drawTextBar blits them; drawTextBar skips the blit while this is still null.
	 */
	private static int headerPixels[];
	/**
	 * saveDialogId is the waiting dialog shown while the update check runs; updateDialogId shows
	 * the offer parsed from its reply.
	 */
	private static final int saveDialogId;
	private static final int updateDialogId;

	static {
		// The results of these two lookups are not kept.
		QqStringTable.getString(196);
		QqStringTable.getString(197);
		quitTitle = QqStringTable.getString(449);
		loadingText = QqStringTable.getString(450);
		exitLabel = QqStringTable.getString(451);
		helpLabel = QqStringTable.getString(453);
		alertId = ScrollTextPanel.nextId();
		quitDialogId = ScrollTextPanel.nextId();
		skin = null;
		confirmTagA = ScrollTextPanel.nextId();
		confirmTagB = ScrollTextPanel.nextId();
		confirmTagC = ScrollTextPanel.nextId();
		headerPixels = null;
		saveDialogId = ScrollTextPanel.nextId();
		updateDialogId = ScrollTextPanel.nextId();
		// This id is drawn and dropped, so no dialog here ever matches it.
		ScrollTextPanel.nextId();
	}

	/**
	 * Display wrapper through which every screen switch, timer, tick count and region size passes.
	 */
	GameScreen2 gameCanvas;
	SearchScreen playScreen;
	GameScreen mainMenu;
	ChatListPanel slotOne;
	ChatListPanel slotTwo;
	ChatListPanel slotThree;
	LoginScreen menuPanel;
	MessageListScreen2 chatPanel;
	public TransferScreen tipPanel;
	SmsSenderScreen dialogs;
	FileSendScreen avatarCache;
	ListPanel listPanel;
	public ScrollTextPanel messageBox;
	public Toast promptBox;
	/**
	 * Filled lazily by loadController; getController is the accessor that triggers the load.
	 */
	private ScreenController controller;
	AppEngine session;
	ResourceRegistry netClient;
	private int colorIndex;
	ChatScreen chatList;
	private ChatController stats;
	private int headerHeight;
	private String statusText;
	private boolean statusShown;
	private boolean statusPending;
	private String pendingStatus;
	private boolean pendingSet;
	/**
	 * Set by setStatusTimed to the time already spent on the previous text, or -1 when that text
	 * had no timeout, and reused as the timeout of the queued text.
	 */
	private long pendingDuration;
	private int textWidth;
	/**
	 * Horizontal marquee offset, kept at zero or below and lowered by 3 pixels on each drawn
	 * frame.
	 */
	private int scrollOffset;
	private long statusStart;
	/**
	 * Milliseconds the status text stays up after statusStart; -1 keeps it until it is replaced.
	 */
	private long statusTimeout;
	Random random;
	/**
	 * At most one sound plays at a time. playSound returns while this is set, and playerUpdate
	 * closes and clears it when playback ends or fails.
	 */
	private Player player;
	public boolean online;
	public boolean ready;
	public int selectedIndex;
	private Form settingsForm;
	private ChoiceGroup settingsChoice;
	private String settingsItems[];
	private Command okCommand;
	private Command backCommand;
	/**
	 * Contact chosen in handleAccept or handleBack; showChatPending and openPending walk through
	 * its attachments.
	 */
	private Contact pendingPeer;
	Objects netHandler;
	private Command replyCommand;
	private Command closeCommand;
	/**
	 * Scratch rectangle drawButton uses to save and restore the caller's clip.
	 */
	private Rect2 clipBounds;
	public boolean splashShown;
	public boolean startedFlag;
	public boolean loadedFlag;
	/**
	 * Key repeat tracking for handleKey: lastKey is the previous key code and repeatCount how many
	 * times in a row it arrived.
	 */
	private int lastKey;
	private int repeatCount;
	/**
	 * Hint counters are read from the record store in initGame. Most stop their hint after three
	 * showings and are written back each time they grow, so the cap survives restarts.
	 */
	private int moveHints;
	private int zoomHints;
	private int dialHints;
	private int callHints;
	private int msgHints;
	private int keyPresses;
	private int boxHints;
	private int foeHints;
	private int starHints;
	/**
	 * Fields parsed from the update-check reply in onPairAdded and reset together by
	 * clearUpdateInfo.
	 */
	private String updateBody;
	private String updateVersion;
	private String updateUrl;
	private String updateNote;
	/**
	 * The pending update-check request; replies to other requests are ignored by comparing against
	 * it.
	 */
	private HttpRequest httpRequest;
	public AudioCapture sessionTimer = new AudioCapture(this);
	public boolean showGroups = true;

	/**
	 * Only fills defaults and creates the display wrapper, registering this canvas with it;
	 * screens are built later by initGame, initScreens and initPanels. The leading nextId result
	 * is discarded.
	 */
	public MainCanvas(MIDlet dlet) {
		ScrollTextPanel.nextId();
		colorIndex = 0;
		chatList = null;
		// Cached line height used to centre the marquee text in its 24-pixel strip.
		headerHeight = TextRenderer.statusFont.getHeight();
		statusShown = false;
		statusPending = false;
		pendingStatus = null;
		pendingSet = false;
		pendingDuration = 0L;
		random = new Random();
		online = false;
		ready = false;
		settingsForm = null;
		settingsChoice = null;
		// Five palette names for the skin chooser; the selected index goes straight to applySkin,
		// which wraps it by the palette count.
		settingsItems = new String[] { QqStringTable.getString(454), QqStringTable.getString(605), QqStringTable.getString(455), QqStringTable.getString(688), QqStringTable.getString(687) };
		// Command types follow Command: 4 is OK, 2 is BACK and 1 is SCREEN. okCommand and
		// backCommand serve the skin form, while replyCommand and closeCommand serve the form
		// built by showText.
		okCommand = new Command(QqStringTable.getString(107), 4, 0);
		backCommand = new Command(QqStringTable.getString(1), 2, 0);
		pendingPeer = null;
		netHandler = null;
		replyCommand = new Command(QqStringTable.getString(384), 1, 1);
		closeCommand = new Command(QqStringTable.getString(1), 2, 1);
		clipBounds = new Rect2();
		splashShown = false;
		startedFlag = false;
		loadedFlag = false;
		lastKey = 0;
		repeatCount = 0;
		moveHints = 0;
		zoomHints = 0;
		dialHints = 0;
		callHints = 0;
		msgHints = 0;
		keyPresses = 0;
		boxHints = 0;
		foeHints = 0;
		starHints = 0;
		gameCanvas = new GameScreen2(dlet);
		gameCanvas.setCanvas(this);
	}

	/**
	 * Width of the drawable region reported by the display wrapper, which need not be the full
	 * screen.
	 */
	public final int getWidth2() {
		return this.gameCanvas.getRegion().width;
	}

	public final int getHeight() {
		return this.gameCanvas.getRegion().height;
	}

	public final void setSession(AppEngine session2, ResourceRegistry client) {
		this.session = session2;
		this.netClient = client;
	}

	/**
	 * Sets the text scale from the soft-key type, creates and applies the saved palette, starts
	 * the display wrapper, restores the hint counters and shows the search screen. Types 1, 2 and
	 * 3 give scales -1, 1 and 0; other types keep the current scale.
	 */
	public final void initGame() {
		switch (SoftKeys.getType()) {
		case 1:
			TextRenderer.setScale(-1);
			break;

		case 2:
			TextRenderer.setScale(1);
			break;

		case 3:
			TextRenderer.setScale(0);
			break;
		}
		// The skin must exist before applySkin, which reads every colour from it as well as the
		// canvas region.
		skin = new Theme();
		theme = skin;
		// Saved palette index; applySkin writes it back only when the index changes.
		colorIndex = RecordStore2.readInt(AppConfig.skinKey);

		gameCanvas.setHelpScreen(SplashScreen.getInstance(this));
		applySkin(colorIndex);

		gameCanvas.start();
		// Restoring the counters here keeps each capped hint at three showings across restarts.
		zoomHints = RecordStore2.readInt(AppConfig.downHintKey);
		moveHints = RecordStore2.readInt(AppConfig.upHintKey);
		boxHints = RecordStore2.readInt(AppConfig.key0HintKey);
		dialHints = RecordStore2.readInt(AppConfig.key1HintKey);
		callHints = RecordStore2.readInt(AppConfig.key4HintKey);
		msgHints = RecordStore2.readInt(AppConfig.key7HintKey);
		keyPresses = RecordStore2.readInt(AppConfig.key9HintKey);
		foeHints = RecordStore2.readInt(AppConfig.starHintKey);
		starHints = RecordStore2.readInt(AppConfig.hashHintKey);
		playScreen = new SearchScreen(gameCanvas, this);

		gameCanvas.show(playScreen, true);
	}

	/**
	 * Builds the tabbed main menu with the login tab selected, plus the message box, toast and SMS
	 * screen, then restores saved registry state. A missing or empty record is skipped; a parse
	 * failure is printed and ignored, leaving the defaults.
	 */
	public final void initScreens() {
		mainMenu = new GameScreen(gameCanvas, this);

		menuPanel = new LoginScreen(2, QqStringTable.getString(456), this);
		mainMenu.addTab(menuPanel);
		mainMenu.selectTab(menuPanel);
		messageBox = new ScrollTextPanel(this);
		promptBox = new Toast(this);
		dialogs = new SmsSenderScreen(this);
		Extras.init();

		splashShown = true;
		byte savedConfig[];
		savedConfig = RecordStore2.readBytes(AppConfig.savedConfigKey);
		if (savedConfig != null && savedConfig.length > 0) {
			try {
				ResourceRegistry.loadState(new DataInputStream(new ByteArrayInputStream(savedConfig)));
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Loads the controller once per canvas: loadedFlag makes later calls return at once, and
	 * synchronized stops two threads from loading it together.
	 */
	public final synchronized void loadController() {
		if (this.loadedFlag) {
			return;
		}

		try {
			// the controller class is looked up by name so it can be left out of the build
			this.controller = (ScreenController) Class.forName("unnamed.g").newInstance();
			// The controller receives the display wrapper, this canvas, the engine, the shared
			// packet handler and request pool, the main menu and the registry, so setSession and
			// initScreens must have run first.
			this.controller.init(this.gameCanvas, this, this.session, AppContext.packetHandler, this.mainMenu, AppContext.requestPool, this.netClient);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// When the class cannot be found or created, the three checked failures are only printed
		// and a NoOpListener takes its place.
		if (this.controller == null) {
			this.controller = new NoOpListener(this);
		}
		((g) this.controller).start();
		this.loadedFlag = true;
	}

	/**
	 * Creates the three chat list tabs, the list panel, chat screen and remaining screens once;
	 * startedFlag guards repeats. netHandler comes last because it needs both the session from
	 * setSession and the chatList created just above.
	 */
	public final synchronized void initPanels() {
		if (this.startedFlag) {
			return;
		}

		slotOne = new ChatListPanel(3, loadingText, this, 0);
		slotTwo = new ChatListPanel(4, QqStringTable.getString(185), this, 1);
		slotThree = new ChatListPanel(5, QqStringTable.getString(409), this, 2);

		listPanel = ListPanel.create(this);
		chatList = new ChatScreen(this);

		chatPanel = new MessageListScreen2(this);
		tipPanel = new TransferScreen(this);

		avatarCache = new FileSendScreen(this);
		netHandler = new Objects(session, chatList);
		startedFlag = true;
	}

	/**
	 * Loads the controller on first use; resetController, exitGame and the request helpers
	 * dereference the result directly.
	 */
	public final synchronized ScreenController getController() {
		if (this.controller == null) {
			loadController();
		}
		if (this.controller != null) {
			return this.controller;
		}
		return null;
	}

	public final void resetController() {
		getController().reset();
	}

	/**
	 * Shuts the client down step by step: it tells the controller (mode 101), disconnects, stops
	 * and clears the network cache, and stops the network handler if initPanels made one. It then
	 * clears media, waits three seconds on the calling thread, closes the record stores and shuts
	 * the engine down.
	 */
	public final void exitGame() {
		int dataId = 101;
		getController().setMode(dataId);

		AppEngine.disconnect();

		NetCache.stop();

		NetCache.clear();

		if (this.netHandler != null) {
			this.netHandler.stop();
		}

		MediaCache.clear();

		try {
			// Blocks the caller for three seconds before the stores close; an interrupt simply
			// ends the wait early.
			Thread.sleep(3000);
		} catch (InterruptedException ignored) {
		}
		RecordStorage.closeStores();

		session.shutdown();
	}

	public final void drawScrollBar(int position, int total, int x, int y, int h, Graphics g) {
		drawScrollTrack(position, total, -1, x, y, h, g);
	}

	/**
	 * Draws a 1-pixel track with a 3-pixel thumb. It draws nothing when position is out of range
	 * or total does not exceed threshold. It also draws nothing when total is 1, which would
	 * divide by zero below. The -1 passed by drawScrollBar lets any total of two or more through.
	 */
	public static void drawScrollTrack(int position, int total, int threshold, int x, int y, int h, Graphics g) {
		if (position < 0 || position > total - 1 || total == 1 || total <= threshold) {
			return;
		}
		g.setColor(skin.scrollTrackColor);

		// Thumb length is the track's share for one item, at least 8 pixels. With h 102 and total
		// 5 it is 20, and position 2 puts its top at y + (100 - 20) * 2 / 4 = y + 40.
		int height = (h - 2) / total;

		if (height < 8) {
			height = 8;
		}
		int offset = y + ((h - 2) - height) * position / (total - 1);

		g.drawLine(x + 1, y, x + 1, y + h - 1);

		g.setColor(skin.scrollThumbColor);
		g.fillRect(x, offset, 3, height);
	}

	public final void drawSlider(int position, int total, int x, int y, int h, Graphics g) {
		drawSliderTrack(position, total, -1, x, y, h, g);
	}

	/**
	 * Wider variant: a 5-pixel filled track with an edge line, a thumb clamped to 14..42 pixels
	 * and four grip dots, under the same range checks as drawScrollTrack.
	 */
	public static void drawSliderTrack(int position, int total, int threshold, int x, int y, int h, Graphics g) {
		if (position >= 0 && position <= total - 1 && total != 1 && total > threshold) {

			g.setColor(skin.sliderBgColor);
			g.fillRect(x, y, 5, h);

			g.setColor(skin.sliderEdgeColor);
			g.drawLine(x, y, x, y + h - 1);

			// With h 100 and total 10 the raw length 10 rises to 14, and position 9 puts the thumb
			// at y + 86, flush with the bottom.
			int height = h / total;
			if (height < 14) {
				height = 14;
			} else if (height > 42) {
				height = 42;
			}

			int offset = y + (h - height) * position / (total - 1);

			g.setColor(skin.sliderThumbColor);
			g.fillRect(x + 1, offset, 3, height);

			g.setColor(skin.sliderGripColor);

			// four grip dots centred on the thumb
			y = offset + (height - 8) / 2;
			x += 2;
			g.drawLine(x, y, x, y);
			g.drawLine(x, y + 2, x, y + 2);
			g.drawLine(x, y + 4, x, y + 4);
			g.drawLine(x, y + 6, x, y + 6);
		}
	}

	/**
	 * Draws the bar through drawTextBar, then one centred icon. While reconnecting and online it
	 * animates the reconnect strip. When online with a selection it alternates between the item's
	 * icon and, if helpOverlay is set, the press hint. Otherwise it shows the engine's status
	 * icon.
	 */
	public final void drawBottomBar(boolean helpOverlay, String leftText, String rightText, Graphics g) {
		Rect2 region = this.gameCanvas.getRegion();
		drawTextBar(region, leftText, rightText, g);
		// Top of the 24-pixel bar at the bottom of the region; icons are centred 12 pixels below
		// it.
		int baselineY = (region.y + region.height) - 24;
		int textOffset = (24 - TextRenderer.defaultFont.getHeight()) / 2;
		if (AppEngine.hasNotice()) {
			g.setColor(0x808080);
			TextRenderer.drawString(QqStringTable.getString(666), region.width / 2, baselineY + textOffset, 17, g);
		}
		// 0 for ticks 0..3 and 1 for ticks 4..7 of every 8, so the icon and the hint each stay up
		// for four ticks.
		int statusFrame = this.gameCanvas.getTick() % 8 / 4;
		ListEntry currentItem = AppEngine.getSelected();
		if (AppEngine.isReconnecting() && this.online) {
			int px = region.width / 2;
			int py = baselineY + 12;
			// Frame 0..5 advancing every two ticks; each frame is a 16-pixel cell of the strip, so
			// frame 2 reads source x 32.
			int frame = gameCanvas.getTick() % 12 / 2;
			if (frame < 0 || frame > 5) {
				return;
			}
			// frames 3..5 play the first three mirrored
			if (frame >= 3) {
				// Anchor 3 centres the 16-pixel cell on px, py. Frame 4 reads cell 5 - 4 = 1, at
				// source x 16.
				g.drawRegion(ImageCache.loadImage("/reconnect.png"), (5 - frame) << 4, 0, 16, 16, 2, px, py, 3);
				return;
			} else {
				g.drawRegion(ImageCache.loadImage("/reconnect.png"), frame << 4, 0, 16, 16, 0, px, py, 3);
				return;
			}
		} else if (currentItem != null && this.online) {
			if (currentItem instanceof ChannelItem) {
				ChannelItem account = (ChannelItem) currentItem;
				if (statusFrame == 0) {
					// Kind 9 items show a 12-pixel cell at x 24 of the level image instead of a
					// face.
					if (account.getKind() == 9) {
						DrawUtil.drawRegion(ImageCache.loadImage("/uinlevel.png"), region.width / 2, (region.y + region.height) - 24 + 12, 24, 0, 12, 12, 3, g);
						return;
					} else {
						GameIcons.drawFace(currentItem.getFaceId(), account.getStatus(), account.isMember(), region.width / 2, (region.y + region.height) - 24 + 12, 3, g);
					}
					return;
				} else if (helpOverlay) {
					drawPressHint(region.width / 2, (region.y + region.height) - 24 + 12, g);
					return;
				}
			} else if (currentItem instanceof CacheEntry) {
				if (statusFrame == 0) {
					GameIcons.drawGroupIcon(currentItem.getFaceId(), region.width / 2, (region.y + region.height) - 24 + 12, 3, g);
					return;
				} else if (helpOverlay) {
					drawPressHint(region.width / 2, (region.y + region.height) - 24 + 12, g);
					return;
				}
			} else if (currentItem instanceof Contact) {
				if (statusFrame == 0) {
					drawIconFor(currentItem, false, region.width / 2, (region.y + region.height) - 24 + 12, 3, g);
					return;
				} else if (helpOverlay) {
					drawPressHint(region.width / 2, (region.y + region.height) - 24 + 12, g);
					return;
				}
			}
		} else {
			// Offline or with no selection, status codes map to 16-pixel cells of the system icon
			// strip. The mapping is 10 to 0, 30 to 1, 40 to 2, 20 to 3 and anything else to 4, so
			// status 30 draws source x 16.
			short state = this.session.getStatus();
			int centerX = region.width / 2;
			Graphics gx = g;
			int px = centerX;
			int py = baselineY + 12;
			int iconIndex = 4;

			switch (state) {
			case 10:
				iconIndex = 0;
				break;

			case 20:
				iconIndex = 3;
				break;

			case 30:
				iconIndex = 1;
				break;

			case 40:
				iconIndex = 2;
				break;
			}

			DrawUtil.drawRegion(ImageCache.loadImage("/sysico.png"), px, py, iconIndex << 4, 0, 16, 16, 3, gx);
		}
	}

	/**
	 * Draws the fixed hint text in the bar text colour, with its vertical middle on y.
	 */
	private static void drawPressHint(int x, int y, Graphics g) {
		g.setColor(skin.barTextColor);
		TextRenderer.drawString("按“5”", x, y - TextRenderer.defaultFont.getHeight() / 2, 17, g);
	}

	public final void drawTopText(String s, String s1, Graphics g) {
		drawBottomBar(true, s, s1, g);
	}

	/**
	 * Blits the prebuilt bar pixels over the bottom 24 rows of the region. It then draws the left
	 * label at x 2 and the right label right-aligned at width - 2, both centred in the bar's
	 * height.
	 */
	public static void drawTextBar(Rect2 region, String s, String s1, Graphics g) {
		g.setFont(TextRenderer.defaultFont);

		int stripTop = (region.y + region.height) - 24;
		int stripTextY = (24 - TextRenderer.defaultFont.getHeight()) / 2;
		if (headerPixels != null) {
			// The row count is headerPixels.length / region.width, which is 24 while the region
			// width matches the one applySkin used.
			g.drawRGB(headerPixels, 0, region.width, 0, stripTop, region.width, headerPixels.length / region.width, false);
		}
		g.setColor(skin.barTextColor);
		TextRenderer.drawString(s, 2, stripTop + stripTextY, 20, g);
		TextRenderer.drawString(s1, region.width - 2, stripTop + stripTextY, 24, g);
	}

	/**
	 * Flags the main menu, shows the quit dialog under quitDialogId, then cancels engine tasks and
	 * closes the engine.
	 */
	public final void showQuitPrompt() {
		this.mainMenu.quitRequested = true;
		this.messageBox.show(quitTitle, "", "", 4, quitDialogId, this, true);
		AppEngine.cancelTasks();
		AppEngine.close();
	}

	public final void onExitNotice() {
		mainMenu.exitRequested = true;
		AppEngine.requestExit();
	}

	public final void showConfirm() {
		dialogs.open(this, 0, null, 102, QqStringTable.getString(480), false);
	}

	/**
	 * Runs the action for a menu item id; setMenu builds its items with these ids. Ids with no
	 * case do nothing.
	 */
	public final void onSelect(int i) {
		switch (i) {
		case -51: {
			showConfirm();
			return;
		}
		case 2: {
			AboutScreen.open(this.gameCanvas);
			return;
		}
		case 15:
		case 44: {
			// Exit confirmation; accepting it lands in onFailure under confirmTagC.
			showAlertFlag(QqStringTable.getString(689), QqStringTable.getString(0), QqStringTable.getString(2), 1, confirmTagC, this, true);
			return;
		}
		case 17: {
			showMain();
			return;
		}
		case 20: {
			// These status codes match the bottom bar icon mapping: 10, 40 and 30 are set here,
			// and 30 also opens the friend list from store 6.
			AppEngine.setOnlineStatus((short) 10);
			return;
		}
		case 21: {
			AppEngine.setOnlineStatus((short) 40);
			return;
		}
		case 22: {
			AppEngine.setOnlineStatus((short) 30);
			this.dialogs.showFriend(AppEngine.getStoreList(6), false);
			return;
		}
		case 28: {
			this.tipPanel.open();
			return;
		}
		case 29: {
			InfoScreen.open(this, 0);
			return;
		}
		case 30: {
			// Setting 0 toggles between 0 and 1; nonzero keeps playSound silent. The options array
			// mirrors it at index 2 and is saved as flags.
			short current = AppEngine.getSetting(0);
			short s;
			if (current == 0) {
				s = 1;
			} else {
				s = 0;
			}
			AppEngine.setSetting(0, s);
			boolean options[];
			(options = menuPanel.options)[2] = AppEngine.getSetting(0) != 0;
			AppEngine.saveFlags(SettingsScreen2.toFlags(options));
			return;
		}
		case 31:
			// Leaving quiet mode restores the backed-up settings first. If that throws, the
			// exception is swallowed and the flag change and status message are skipped. Entering
			// quiet mode first asks through a TextScreen tagged confirmTagA, whose answer arrives
			// in onFailure or onCancel.
			if (AppEngine.isQuietMode()) {
				try {
					applyState(false);
					AppEngine.setQuietMode(false);
					setStatus(QqStringTable.getString(743), 1000);
				} catch (Exception ignored) {

				}
			} else {

				this.gameCanvas.show(TextScreen.show(this, QqStringTable.getString(622), QqStringTable.getString(626), QqStringTable.getString(624), QqStringTable.getString(2), confirmTagA, this, false, AppEngine.isQuietMode()), false);
			}

			break;

		case 32:
			// Setting 1 toggles the same way but with the opposite sense: 0 lets vibrate2 vibrate,
			// and options[4] is true when it is 0.
			short current = AppEngine.getSetting(1);
			short s2;
			if (current == 0) {
				s2 = 1;
			} else {
				s2 = 0;
			}
			AppEngine.setSetting(1, s2);
			boolean vibrateOptions[];
			(vibrateOptions = menuPanel.options)[4] = AppEngine.getSetting(1) == 0;
			AppEngine.saveFlags(SettingsScreen2.toFlags(vibrateOptions));
			return;
		case 34: {

			// Exclusive choice group (type 1) with the current palette preselected; okCommand in
			// commandAction applies the pick.
			settingsChoice = new ChoiceGroup("", 1, settingsItems, null);
			settingsForm = new Form(QqStringTable.getString(225));
			settingsForm.append(settingsChoice);
			settingsChoice.setSelectedIndex(colorIndex, true);
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(backCommand);
			settingsForm.setCommandListener(this);
			this.gameCanvas.show(settingsForm, true);
			return;
		}
		case 35: {
			// In web mode this goes through controller request 9 with the user's own uin;
			// otherwise the registry opens page 0 directly. Case 600 does the same with request 8.
			if (AppEngine.isWebMode()) {
				int i2 = 9;
				getController().request(i2, AppEngine.getUin(), "");
			} else {
				ResourceRegistry.openPage((byte) 0, AppEngine.getUin());
			}
			return;
		}

		case 38: {

			messageBox.show(QqStringTable.getString(37), QqStringTable.getString(0), QqStringTable.getString(2), 2, GameScreen.confirmDialogId, mainMenu, true);
			return;
		}
		case 37: {
			dialogs.showFriend(AppEngine.getStoreList(6), true);
			return;
		}
		case 600: {
			if (AppEngine.isWebMode()) {
				int i2 = 8;
				getController().request(i2, AppEngine.getUin(), "");
			} else {
				ResourceRegistry.openPage((byte) 0, AppEngine.getUin());
			}
			return;
		}
		case 601: {
			return;
		}
		case 54: {
			if (this.menuPanel.optionsScreen == null) {
				this.menuPanel.optionsScreen = new SettingsScreen2(this.gameCanvas, this, this.menuPanel, true);
			}
			this.menuPanel.optionsScreen.setFromMenu(true);
			this.menuPanel.optionsScreen.reload();
			this.gameCanvas.show(this.menuPanel.optionsScreen, true);
			return;
		}
		case 1006: {
			ResourceRegistry.open(10, 0);
			return;
		}
		case 1007: {
			return;
		}
		case 1008: {
			InfoScreen.open(this, 1);
			return;
		}
		case 1019: {
			dialogs.openList();
			return;
		}
		case 1020: {
			getController().request(0, 0L, "");
			return;
		}
		case 1021: {
			getController().request(6, 0L, "");
			return;
		}
		case 1035: {
			if (AppEngine.isInvisible()) {
				AppEngine.setInvisible((byte) 1);
			} else {
				AppEngine.setInvisible((byte) 0);
			}
			return;
		}

		case 1037: {
			AboutScreen.openDetails(gameCanvas, this);
			return;
		}
		case 1038: {
			showAlert(QqStringTable.getString(722), "", QqStringTable.getString(2), 4, saveDialogId, this);
			// Builds the update-check body: a comma-separated text carrying the channel and this
			// version string, encrypted with Codec and hex-encoded. It is sent as form field lcbd
			// by POST to stored URL 44 with five retries. The waiting dialog opens first, and the
			// answer arrives in onPairAdded or onPairRemoved.
			String versionName = "0124";
			String s1 = (new StringBuffer("2,KQQ2009_GA,")).append(SoftKeys.channel).append(",").append(versionName).toString();
			byte encrypted[] = (new Codec()).encrypt(TextUtil.toBytes(s1), Codec_Key.updateKey);
			s1 = TextUtil.toHex(encrypted);
			byte body[] = TextUtil.toBytes((new StringBuffer("lcbd=")).append(s1).toString());
			byte urlId = 44;
			String description = ResourceRegistry.getStoredString(urlId);
			httpRequest = new HttpRequest(description, body, this, true);
			httpRequest.setMethod("POST");
			httpRequest.setRetryCount(5);
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Without a request pool the request is never queued, and no answer arrives.
			if (AppContext.requestPool != null) {
				AppContext.requestPool.add(httpRequest);
			}
			return;
		}
		case 1110: {
			this.showFormMessage(ResourceRegistry.getStoredString((byte) 47), 1, true);
			return;
		}
		case 1111: {
			this.showFormMessage(ResourceRegistry.getStoredString((byte) 46), 1, true);
			return;
		}
		case 82: {
			// Passes the first two stored credential entries to the login form, or nulls when none
			// are stored.
			String credentials[] = session.getCredentials();
			if (credentials != null) {
				LoginForm.show(this, credentials[0], credentials[1]);
			} else {
				LoginForm.show(this, null, null);
			}
			break;
		}
		case 83: {
			Extras.open(this);
			break;
		}
		default:
		}

	}

	/**
	 * Clears the menu and fills it for the given menu id; each item's action id is one that
	 * onSelect handles. Unknown menu ids leave the menu empty.
	 */
	public final void setMenu(PopupMenu menu, int i, boolean flag) {
		int j = i;
		menu.clear();
		switch (j) {
		case 11:
			menu.add(new Tab(QqStringTable.getString(187), 20, this, 0));
			menu.add(new Tab(QqStringTable.getString(189), 21, this, 0));
			menu.add(new Tab(QqStringTable.getString(188), 22, this, 0));
			menu.add(new Tab(exitLabel, 44, this, 0));
			String s;
			// The web entry is added only when stored text 0 is non-empty, and it uses that text
			// as its label.
			if ((s = ResourceRegistry.getStoredText((byte) 0)) != null && s.length() > 0) {
				menu.add(new Tab(ResourceRegistry.getStoredText((byte) 0), 600, this, 0));
			}
			break;

		case 13:
			menu.add(new Tab(helpLabel, 28, this, 0));
			menu.add(new Tab(QqStringTable.getString(224), 1008, this, 0));
			menu.add(new Tab(QqStringTable.getString(98), 29, this, 0));
			break;
		case 14:
		case 10005:
			// When logged in, the labels reflect the current state of each toggle; when logged
			// out, fixed labels are added with a last argument of 2 instead of 0.
			if (AppEngine.isLoggedIn()) {

				menu.add(new Tab(AppEngine.getSetting(0) == 0 ? QqStringTable.getString(190) : QqStringTable.getString(191), 30, this, 0));
				menu.add(new Tab(AppEngine.getSetting(1) == 0 ? QqStringTable.getString(192) : QqStringTable.getString(193), 32, this, 0));
				menu.add(new Tab(AppEngine.isInvisible() ? QqStringTable.getString(152) : QqStringTable.getString(153), 1035, this, 0));

				if (AppEngine.isQuietMode()) {
					menu.add(new Tab(QqStringTable.getString(623), 31, this, 0));
				} else {
					menu.add(new Tab(QqStringTable.getString(675), 31, this, 0));
				}
				menu.add(new Tab(QqStringTable.getString(638), 54, this, 0));

			} else {
				menu.add(new Tab(QqStringTable.getString(190), 30, this, 2));
				menu.add(new Tab(QqStringTable.getString(192), 32, this, 2));
				menu.add(new Tab(QqStringTable.getString(153), 1035, this, 2));
				menu.add(new Tab(QqStringTable.getString(638), 54, this, 2));
			}
			menu.add(new Tab(QqStringTable.getString(676), 34, this, 0));
			// The item for case 38 appears only for a logged-in user and when flag is false.
			if (!flag && AppEngine.isLoggedIn()) {
				menu.add(new Tab(QqStringTable.getString(233), 38, this, 0));
			}
			break;

		case 1036:
			menu.add(new Tab(QqStringTable.getString(669), 1037, this, 0));
			menu.add(new Tab(QqStringTable.getString(749), 1110, this, 0));
			menu.add(new Tab(QqStringTable.getString(748), 1111, this, 0));
			menu.add(new Tab(QqStringTable.getString(574), 83, this, 0));
			menu.add(new Tab(QqStringTable.getString(668), 1038, this, 0));
			menu.add(new Tab(QqStringTable.getString(160), 2, this, 0));
			break;

		case 1039: {
			menu.add(new Tab(QqStringTable.getString(234), 1019, this, 0));
			menu.add(new Tab(QqStringTable.getString(659), 1021, this, 0));
			menu.add(new Tab(QqStringTable.getString(222), 1020, this, 0));
			menu.add(new Tab(QqStringTable.getString(665), 35, this, 0));
			menu.add(new Tab(QqStringTable.getString(561), 82, this, 0));

			break;
		}
		default:
		}
		return;
	}

	/**
	 * Acts on the selected list entry and returns false when offline or with nothing selected. A
	 * ChannelItem with an attachment sends it through the SMS screen; without one, non-kind-9
	 * items open their chat. A group opens its chat. A Contact becomes pendingPeer, and its next
	 * attachment is shown. Any throwable yields false.
	 */
	public final boolean handleAccept() {
		try {
			if (!online) {
				return false;
			}

			ListEntry chatitem = AppEngine.getSelected();

			if (chatitem == null) {
				return false;
			}

			if (chatitem instanceof ChannelItem) {
				ChannelItem friend = (ChannelItem) chatitem;
				// Kind 9 items only ever send their attachment; with none they do nothing but
				// still report true.
				if (friend.getKind() == 9) {

					Message2 attachment = friend.getAttachment();
					if (attachment != null) {
						dialogs.send(1, friend, friend.getSource(), attachment.getText());
					}
					return true;
				}
				Message2 attachment = friend.getAttachment();
				if (attachment != null) {
					dialogs.send(1, friend, friend.getSource(), attachment.getText());
				} else {
					chatList.openChat(friend);
				}
				return true;
			}
			if (chatitem instanceof CacheEntry) {
				CacheEntry group = (CacheEntry) chatitem;
				chatList.openChat(group);
				return true;
			} else {
				if (chatitem instanceof Contact) {
					pendingPeer = (Contact) chatitem;
					showChatPending(false);
					return true;
				}
			}
		} catch (Throwable ignored) {
			return false;
		}
		return true;

	}

	/**
	 * Same dispatch as handleAccept with different results: sending an attachment returns false,
	 * and every other handled case returns true. Being offline, having no selection or catching
	 * any throwable returns false.
	 */
	public final boolean handleBack() {
		try {
			if (!online) {
				return false;
			}
			ListEntry chatitem = AppEngine.getSelected();
			if (chatitem == null) {
				return false;
			} else if (chatitem instanceof ChannelItem) {

				ChannelItem friend = (ChannelItem) chatitem;
				if (friend.getKind() == 9) {
					Message2 attachment = friend.getAttachment();
					if (attachment != null) {
						dialogs.send(1, friend, friend.getSource(), attachment.getText());
						return false;
					} else {
						return true;
					}
				}
				Message2 attachment = friend.getAttachment();
				if (attachment != null) {
					dialogs.send(1, friend, friend.getSource(), attachment.getText());
					return false;
				} else {
					chatList.openChat(friend);
					return true;
				}
			} else if (chatitem instanceof CacheEntry) {
				CacheEntry group = (CacheEntry) chatitem;
				chatList.openChat(group);
				return true;
			} else if (chatitem instanceof Contact) {
				pendingPeer = (Contact) chatitem;
				showChatPending(false);
				return true;
			} else {
				return true;
			}
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Replaces the status text and restarts its timer; l is in milliseconds, with -1 meaning no
	 * timeout. A null text clears the line and leaves the timer fields as they were. The width is
	 * measured once here so drawStatusLine can choose between centring and scrolling.
	 */
	public final void setStatus(String s, long l) {
		if (this.statusText == null) {
			this.statusShown = false;
		}

		this.statusText = s;
		if (this.statusText == null) {
			return;
		}

		this.textWidth = TextRenderer.defaultFont.stringWidth(this.statusText);
		this.scrollOffset = 0;

		this.statusStart = System.currentTimeMillis();
		this.statusTimeout = l;
	}

	/**
	 * Shows s now and also queues it as pending, so when it expires drawStatusLine brings it back
	 * once with pendingDuration as the new timeout. If 1500 ms had passed on the previous text,
	 * the repeat lasts 1500 ms.
	 */
	public final void setStatusTimed(String s, long l, boolean flag) {
		if (this.statusText == null) {
			this.statusShown = false;
		}

		// remember how long the current text still had to show
		if (this.statusTimeout == -1) {
			this.pendingDuration = -1L;
		} else {
			this.pendingDuration = System.currentTimeMillis() - this.statusStart;
		}

		this.pendingStatus = s;
		this.pendingSet = true;

		setStatus(s, l);

		this.statusPending = true;
	}

	/**
	 * Drops the queued text without touching the one on screen.
	 */
	public final void clearStatus() {
		this.statusPending = false;
		this.pendingStatus = null;
		this.pendingDuration = 0L;
	}

	public final String getStatus() {
		return this.statusText;
	}

	/**
	 * Paints the 24-pixel status strip at y and clips drawing to it, restoring the caller's clip
	 * at the end. An expired text is not drawn on that frame. The controller is first offered the
	 * current tab and, if it handles it, set to mode 102. The text is then either cleared or
	 * replaced by the queued one.
	 */
	public final void drawStatusLine(int y, Graphics g) {
		MainCanvas main = this;
		Graphics graphics = g;

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipWidth = graphics.getClipWidth();
		int statusWidth = main.gameCanvas.getWidth();

		graphics.setFont(TextRenderer.defaultFont);

		graphics.setColor(skin.statusBgColor);
		graphics.fillRect(0, y, main.gameCanvas.getWidth(), 24);

		graphics.setClip(0, y, statusWidth, 24);

		int textY = y + (24 - main.headerHeight) / 2;

		long currentTime = System.currentTimeMillis();

		graphics.setColor(skin.statusTextColor);

		if (main.statusText != null) {

			if (main.statusTimeout != -1
					&& currentTime - main.statusStart > main.statusTimeout) {
				if ((main.mainMenu.getCurrentTab() != null)) {
					if (main.getController().handleMessage(main.mainMenu.getCurrentTab())) {
						main.getController().setMode(102);
					}
				}

				MainCanvas canvas = main;
				if (!canvas.statusPending || canvas.pendingStatus == null) {
					canvas.statusText = null;
				} else {
					canvas.statusText = canvas.pendingStatus;
					canvas.statusPending = false;
					canvas.statusStart = currentTime;
					if (canvas.statusText != null) {
						canvas.textWidth = TextRenderer.statusFont.stringWidth(canvas.statusText);
						canvas.scrollOffset = 0;

						if (canvas.pendingDuration == -1) {
							canvas.statusTimeout = -1;
						} else {
							canvas.statusTimeout = canvas.pendingDuration;
						}
					}
				}
			} else if (main.textWidth < statusWidth) {
				TextRenderer.drawString(main.statusText, statusWidth / 2, textY, 17, graphics);
			} else {
				// text wider than the bar: scroll it, drawn twice with a 50px gap
				int textOffset = -(-main.scrollOffset % (main.textWidth + 50));

				TextRenderer.drawString(main.statusText, textOffset, textY, 20, graphics);
				TextRenderer.drawString(main.statusText, textOffset + main.textWidth + 50, textY, 20, graphics);

				// Resets before the next subtraction of 3 could pass Integer.MIN_VALUE; the jump
				// back to 0 restarts the scroll.
				if (main.scrollOffset < -2147483548) {
					main.scrollOffset = 0;
				}

				main.scrollOffset -= 3;

			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Top chrome of 24 rows: a one-pixel line on row 0, a 12-row gradient from row 1 and an 11-row
	 * fill from row 13.
	 */
	public final void drawTopStrip(int mainX, int mainY, Graphics g) {

		g.setColor(skin.topLineColor);
		g.drawLine(0, 0, gameCanvas.getRegion().width, 0);
		UiPaint.drawGradient(0, 1, gameCanvas.getWidth(), 12, skin.topGradientStart, skin.topGradientEnd, 1, false, g);
		g.setColor(skin.topFillColor);
		g.fillRect(0, 13, gameCanvas.getRegion().width, 11);
	}

	/**
	 * Draws a two-pixel border around the box: an inner rectangle one pixel outside it, plus outer
	 * lines two pixels out. Each outer line stops one pixel short, leaving the corners open.
	 */
	public static void drawFrame(int x, int y, int width, int height, Graphics g) {
		g.setColor(skin.frameOuterColor);
		g.drawLine(x - 1, y - 2, x + width, y - 2);
		g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
		g.drawLine(x - 2, y - 1, x - 2, y + height);
		g.drawLine(x + width + 1, y - 1, x + width + 1, y + height);

		g.setColor(skin.frameInnerColor);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	public static void drawPanelFrame(int x, int y, int width, int height, Graphics g) {
		UiPaint.fillPanel(x, y, width, height, skin.panelTopColor, skin.panelBottomColor, skin.panelShadeColor, g);
		UiPaint.drawPanelBorder(x, y, width, height, skin.panelBorderColor, g);
	}

	/**
	 * Draws the top strip and the title in the top 24 rows of the region. With a font 16 pixels
	 * high, the text top sits at region.y + 4.
	 */
	public final void drawLabel(String title, int align, Graphics g) {
		Rect2 region = gameCanvas.getRegion();

		drawTopStrip(0, 0, g);
		g.setColor(MainCanvas.skin.titleColor);

		g.setFont(TextRenderer.defaultFont);

		int baselineY = TextRenderer.defaultFont.getHeight();

		if (align == 0) {
			TextRenderer.drawString(title, region.x + 3, region.y + (24 - baselineY) / 2, 20, g);
		} else if (align == alignCenter) {
			TextRenderer.drawString(title, region.x + region.width / 2, region.y + (24 - baselineY) / 2, 17, g);
		} else {
			TextRenderer.drawString(title, region.x + region.width - 3, region.y + (24 - baselineY) / 2, 24, g);
		}
	}

	/**
	 * Message box under alertId with one button label from string 0; confirming it just closes it.
	 */
	public final void showInfo(String s, int i) {
		this.messageBox.show(s, QqStringTable.getString(0), "", i, alertId, this, true);
	}

	public final void showAlert(String s, String s1, String s2, int i, int j, Callback callback) {
		this.messageBox.show(s, s1, s2, i, j, callback, true);
	}

	public final void showAlertFlag(String title, String body, String button, int msgid, int j, Callback callback, boolean flag) {
		this.messageBox.show(title, body, button, 1, j, callback, true);
	}

	public final void showPrompt(String title, String body, String button, int msgid, Callback callback) {
		this.promptBox.showWith(title, body, button, msgid, callback);
	}

	/**
	 * Routes to onFailure, so both answers of a dialog go through the same dispatch; onFailure
	 * decides by dialog id, not by outcome.
	 */
	public final void onSuccess(Object data) {

		onFailure(data);
	}

	/**
	 * With on true it backs up the current settings, then silences sound and vibration and turns
	 * off popups and the menu panel switches. It also blocks messages, groups and system notices,
	 * marks quiet mode and sends option pairs. With on false it restores from the backup, mirrors
	 * it into the menu panel and sends the restored block flags before clearing the backup.
	 */
	private void applyState(boolean on) {
		if (on) {
			AppEngine.backupSettings();
			AppEngine.setOwner(((g) controller).getProfile().uin);
			AppEngine.setSetting(0, (short) 1);
			AppEngine.setSetting(1, (short) 1);
			this.getController().setSilent(false);
			AppEngine.setMuted(true);
			AppEngine.setVibrateOn(false);
			this.session.setPopupEnabled(false);
			AppEngine.setBlockMessages(true);
			AppEngine.setBlockGroups(true);
			AppEngine.setBlockSystem(true);
			AppEngine.setAutoPopup(false);
			AppEngine.setInvisible((byte) 0);
			this.menuPanel.setSoundOn(false);
			this.menuPanel.setVibrateOn(false);
			this.menuPanel.setStatusOn(false);
			this.menuPanel.setPopupOn(false);
			this.menuPanel.setMessagesOn(false);
			this.menuPanel.setGroupsOn(false);
			this.menuPanel.setSystemOn(false);
			if (this.menuPanel.optionsScreen != null) {
				this.menuPanel.optionsScreen.reload();
			}
			AppEngine.markQuiet(true);
			// pairs of option id and value
			byte settings[] = {
					(byte) 1, (byte) 0, (byte) 2, (byte) 1, (byte) 3, (byte) 1, (byte) 4, (byte) 1, (byte) 5, (byte) 1
			};
			AppEngine.sendOptions(settings);
			return;
		}

		// Relies on the backup made by the on branch. Entries 0 and 1 set the sound and vibrate
		// settings with opposite encodings, entry 2 inverts popups, and entries 3 to 5 restore the
		// blocks.
		boolean saved[] = AppEngine.getBackup();
		AppEngine.setSetting(0, saved[0] ? (short) 1 : (short) 0);
		AppEngine.setSetting(1, saved[1] ? (short) 0 : (short) 1);
		try {
			this.getController().setSilent(AppEngine.getSavedSilent());
		} catch (Exception ignored) {

		}
		AppEngine.setMuted(saved[0]);
		AppEngine.setVibrateOn(saved[1]);
		this.session.setPopupEnabled(!saved[2]);
		AppEngine.setBlockMessages(saved[3]);
		AppEngine.setBlockGroups(saved[4]);
		AppEngine.setBlockSystem(saved[5]);
		this.menuPanel.setSoundOn(!saved[0]);
		this.menuPanel.setVibrateOn(saved[1]);
		this.menuPanel.setPopupOn(!saved[2]);
		this.menuPanel.setMessagesOn(!saved[3]);
		this.menuPanel.setGroupsOn(!saved[4]);
		this.menuPanel.setSystemOn(!saved[5]);
		if (this.menuPanel.optionsScreen != null) {
			this.menuPanel.optionsScreen.reload();
		}
		AppEngine.markQuiet(false);
		// Same pair layout, starting with option 2: [2, 0, 3, b3, 4, b4, 5, b5], where each b is 1
		// for a saved block.
		byte options[] = new byte[8];
		options[0] = 2;
		options[2] = 3;
		options[3] = ((byte) (!saved[3] ? 0 : 1));
		options[4] = 4;
		options[5] = ((byte) (!saved[4] ? 0 : 1));
		options[6] = 5;
		options[7] = ((byte) (!saved[5] ? 0 : 1));
		AppEngine.sendOptions(options);
		AppEngine.clearBackup();
	}

	/**
	 * Handles a dialog answer by message box id. alertId just closes; confirmId opens the login
	 * form; confirmTagB enables quiet mode; confirmTagC shows the quit dialog and disconnects;
	 * updateDialogId opens the stored update body as a link. A TextScreen source on page
	 * confirmTagA goes back and enters quiet mode.
	 */
	public final void onFailure(Object data) {
		int i = 0;
		i = this.messageBox.getId();
		if (i == alertId) {
			this.messageBox.close();
		} else if (i == confirmId) {
			this.messageBox.close();
			LoginForm.show(this, null, null);
		} else if (i == confirmTagB) {
			this.messageBox.close();
			AppEngine.setQuietMode(true);
		} else if (i == confirmTagC) {
			this.messageBox.close();
			this.mainMenu.exitRequested = true;
			this.messageBox.show(quitTitle, "", "", 4, quitDialogId, this, true);
			AppEngine.disconnect();
		} else if (i == updateDialogId) {
			this.messageBox.close();
			if (updateBody != null && updateBody.length() > 0) {
				openLink(updateBody);
				clearUpdateInfo();
			}
		}
		if (data instanceof TextScreen) {
			int k = TextScreen.getPageIndex();
			if (k == confirmTagA) {
				this.gameCanvas.back();
				try {
					applyState(true);
					AppEngine.setQuietMode(true);
					setStatus(QqStringTable.getString(742), 1000);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancel counterpart. confirmId returns to the login tab, refreshed with the controller state.
	 * Both update dialogs discard the parsed update data. The others just close, and the
	 * quiet-mode TextScreen only goes back.
	 */
	public final void onCancel(Object data) {
		int i = 0;
		i = messageBox.getId();
		if (i == confirmId) {
			messageBox.close();
			mainMenu.updateTab(this.menuPanel, getController().getState());
			mainMenu.selectTab(this.menuPanel);
			this.gameCanvas.show(mainMenu, true);
		} else if (i == confirmTagB) {
			messageBox.close();
		} else if (i == confirmTagC) {
			messageBox.close();
		} else if (i == saveDialogId) {
			clearUpdateInfo();
			messageBox.close();
		} else if (i == updateDialogId) {
			clearUpdateInfo();
			messageBox.close();
		}
		if (data instanceof TextScreen) {
			int k = TextScreen.getPageIndex();
			if (k == confirmTagA) {
				gameCanvas.back();
			}
		}
	}

	/**
	 * Plays tone 1 or tone 2 from bundled MIDI resources, unless setting 0 is nonzero or another
	 * sound is still playing. On failure it prints the trace and closes and clears the player, so
	 * the next call can try again.
	 */
	public final void playSound(int code) {
		try {
			if (AppEngine.getSetting(0) != 0)
				return;
			if (player != null)
				return;
			switch (code) {
			case 1:
				if (player == null) {
					player = Manager.createPlayer(this.getClass().
							getResourceAsStream("/msg.mid"),
							"audio/midi");
					player.addPlayerListener(this);
				}
				player.prefetch();
				player.start();
				break;
			case 2:
				if (player == null) {
					player = Manager.createPlayer(this.getClass().
							getResourceAsStream("/Global.mid"),
							"audio/midi");
					player.addPlayerListener(this);
				}
				player.prefetch();
				player.start();
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			if (player != null) {
				player.close();
				player = null;
			}
			if (player != null) {
				player.close();
				player = null;
			}
		}
		return;
	}

	/**
	 * Closes the player and clears the field on end of media, device loss, error or stop, which
	 * lets playSound start the next sound.
	 */
	public final void playerUpdate(Player p, String s, Object obj) {
		boolean finished = false;
		if (s.equals(PlayerListener.END_OF_MEDIA)) {
			finished = true;
		} else if (s.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
			finished = true;
		} else if (s.equals(PlayerListener.ERROR)) {
			finished = true;
		} else if (s.equals(PlayerListener.STOPPED)) {
			finished = true;
		}
		if (finished) {
			try {
				p.close();
				player = null;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Vibrates for 500 ms when setting 1 is 0; vibrate(0) first stops any vibration already
	 * running.
	 */
	public final void vibrate2(int i) {
		if (AppEngine.getSetting(1) == 0) {
			gameCanvas.getDisplay().vibrate(0);
			gameCanvas.getDisplay().vibrate(500);
		}

	}

	/**
	 * Hides the tip panel if it exists and makes the search screen the home screen.
	 */
	public final void showMain() {
		if (tipPanel != null) {
			tipPanel.setVisible(false);
		}
		gameCanvas.setHome(playScreen);
	}

	/**
	 * Reports whether the chat screen is open; needs initPanels to have created chatList.
	 */
	public final boolean hasPending() {
		return chatList.isOpen();
	}

	/**
	 * Closes whatever sits on top of the main screens (the message box, tip panel and open chat),
	 * then shows the search screen as home. Most entry points below call it before showing
	 * mainMenu.
	 */
	public final void closeOverlays() {

		if (messageBox != null && ScrollTextPanel.isOpen()) {

			messageBox.close();

		}
		if (tipPanel != null) {

			tipPanel.setVisible(false);

		}
		if (chatList != null && chatList.isOpen()) {

			chatList.close();

		}

		gameCanvas.showHome(playScreen);

	}

	/**
	 * Offline, this shows the main menu on the login tab, refreshed with the controller state;
	 * online, it shows the first chat list tab. selectedIndex is stored for later readers.
	 */
	public final void showPage(int index) {
		selectedIndex = index;
		if (controller == null) {
			loadController();
		}
		if (!online) {
			gameCanvas.setHome(playScreen);
			mainMenu.updateTab(menuPanel, getController().getState());
			mainMenu.selectTab(menuPanel);
			gameCanvas.show(mainMenu, true);
		} else {
			gameCanvas.setHome(playScreen);
			mainMenu.selectTab(slotOne);
			gameCanvas.show(mainMenu, true);
		}
		((g) controller).showLocal();
	}

	/**
	 * Closes overlays and shows the main menu; fetching the controller loads it if needed.
	 */
	public final void showStatusInfo(String info, String url, int route) {
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		getController();
	}

	/**
	 * Null urls are ignored; otherwise overlays close and the controller opens the url on top of
	 * the main menu.
	 */
	public final void openUrl(String url) {
		if (url != null) {
			closeOverlays();
			gameCanvas.show(mainMenu, true);
			getController().openUrl(url);
		}

	}

	/**
	 * Only for known friends: builds stored text 20 with a mail query addressed to id and opens it
	 * in the controller.
	 */
	public final void sendMail(long id, int op) {
		if (!AppEngine.isFriend(id)) {
			return;
		}
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		String s = ResourceRegistry.composeText((byte) 20, op, (new StringBuffer("&sb=1&to=")).append(id).append("@qq.com").toString());
		getController().openUrl(s);
	}

	/**
	 * Opens controller command 1 with argument 1; showUrlInput below uses command 0.
	 */
	public final void showTitleCommand() {
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		getController().openCommand(1, 1);

	}

	public final void showUrlInput() {
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		getController().openCommand(0, 1);

	}

	public final void showStatus(String character) {
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		// Composes the address from the key with code 7 before the controller opens it.
		String msg = ResourceRegistry.composeTextFromKey(character, 7, "");
		getController().openText(msg);
	}

	public final void refresh() {
		showPage(0);
	}

	/**
	 * Asks the platform to dial the number. A true result from platformRequest means the MIDlet
	 * must exit before the request proceeds, so an info alert is shown in that case.
	 */
	public final void showTip(String sendSmsNumber) {
		try {
			boolean flag = gameCanvas.getMidlet().platformRequest(
					(new StringBuffer("tel:")).append(sendSmsNumber).toString(
					));
			if (!flag) {
				return;
			} else {
				Alert alert = new Alert(QqStringTable.getString(164), QqStringTable.getString(198), null, AlertType.INFO);
				gameCanvas.showAlert(alert);
				return;
			}
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	public final void setInfo(String to, String content) {
		dialogs.fill(to, content);
	}

	public final void openLink(String url) {
		closeOverlays();
		gameCanvas.show(mainMenu, true);
		getController().openUrl(url);

	}

	/**
	 * With key true, url is a registry key from which the address is composed. to 1 opens the
	 * address inside the controller; any other value hands it to platformRequest, with the same
	 * alert as showTip.
	 */
	public final void showFormMessage(String url, int to, boolean key) {
		String target = "";
		if (key) {
			target = ResourceRegistry.composeTextFromKey(url, -1, "");
		} else {
			target = url;
		}
		if (to == 1) {
			closeOverlays();
			gameCanvas.show(mainMenu, true);
			getController().openUrl(target);
		} else {
			try {
				boolean flag = gameCanvas.getMidlet().platformRequest(target);
				if (!flag) {
					return;
				} else {
					Alert alert = new Alert(QqStringTable.getString(164), QqStringTable.getString(198), null, AlertType.INFO);
					gameCanvas.showAlert(alert);
					return;
				}
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Shows the next attachment of pendingPeer, passing true; pendingPeer must already have been
	 * set by handleAccept or handleBack.
	 */
	public final void openPending() {
		showChatPending(true);
	}

	public final void quit() {
		gameCanvas.getMidlet().notifyDestroyed();
	}

	public final void goBack() {
		gameCanvas.back();
	}

	public final void setDisplay(Displayable displayable, boolean flag) {
		gameCanvas.show(displayable, flag);
	}

	public final void schedule(TimerTask task, long delay, boolean flag) {
		gameCanvas.schedule(task, delay, false);
	}

	/**
	 * Shows literal on a plain form with close and reply commands, both handled in commandAction.
	 */
	public final void showText(String literal) {
		Form customform;
		customform = new Form("");
		customform.append(literal);

		customform.addCommand(closeCommand);
		customform.addCommand(this.replyCommand);
		customform.setCommandListener(this);
		this.gameCanvas.show(customform, true);
	}

	/**
	 * Serves both forms. OK applies the chosen palette and goes back, while Back and Close just go
	 * back. Reply resets the mail count and opens stored string 34 with the user's own uin
	 * appended as B_UID.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(okCommand)) {
			applySkin(settingsChoice.getSelectedIndex());
			gameCanvas.back();
		} else if (command.equals(backCommand)) {
			gameCanvas.back();
		} else if (command.equals(replyCommand)) {
			AppEngine.setMailCount(0L);
			String cmd = ResourceRegistry.getStoredString((byte) 34)
					+ (new StringBuffer("&B_UID=")).append(AppEngine.getUin()).toString();
			showStatus(cmd);
		} else if (command.equals(this.closeCommand)) {
			this.gameCanvas.back();
		}
	}

	/**
	 * Draws a 14-pixel box with a shaded inner edge and, when selected, a tick. The label starts 8
	 * pixels right of the box and is centred on its height.
	 */
	public static void drawCheckbox(boolean selected, int x, int y, String text, int textHeight, Graphics g) {
		if (selected) {
			g.setColor(skin.checkboxOnBgColor);
		} else {
			g.setColor(skin.checkboxOffBgColor);
		}
		g.fillRect(x, y, 14, 14);

		g.setColor(skin.checkboxBorderColor);
		g.drawRect(x, y, 13, 13);

		g.setColor(skin.checkboxShadeColor);
		g.drawLine(x + 1, y + 1, x + 1, y + 14 - 2);
		g.drawLine(x + 1, y + 1, x + 14 - 2, y + 1);

		if (selected) {
			// tick mark, three pixels thick
			g.setColor(skin.checkMarkColor);
			g.drawLine(x + 3, y + 5 + 1, x + 5, y + 7 + 1);
			g.drawLine(x + 9, y + 3 + 1, x + 5, y + 7 + 1);

			g.drawLine(x + 3, y + 5 + 2, x + 5, y + 7 + 2);
			g.drawLine(x + 9, y + 3 + 2, x + 5, y + 7 + 2);

			g.drawLine(x + 3, y + 5 + 3, x + 5, y + 7 + 3);
			g.drawLine(x + 9, y + 3 + 3, x + 5, y + 7 + 3);

			g.setColor(skin.checkboxOnTextColor);
		} else {
			g.setColor(skin.checkboxOffTextColor);
		}
		TextRenderer.drawString(text, x + 14 + 8, y + (14 - textHeight) / 2, 20, g);
	}

	/**
	 * Selected cells get a gradient and a double frame. The downward arrow is always drawn: five
	 * rows of 9, 7, 5, 3 and 1 pixels centred on the cell.
	 */
	public static void drawRadio(boolean selected, int x, int y, int width, int height, Graphics g) {
		if (selected) {
			UiPaint.drawGradient(x + 2, y + 2, width - 3, height - 3, skin.dropGradientStart, skin.dropGradientEnd, 1, false, g);

			g.setColor(skin.dropInnerColor);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			g.setColor(skin.dropOuterColor);
			g.drawRect(x, y, width - 1, height - 1);
		}

		// downward arrow in the centre
		g.setColor(skin.dropArrowColor);
		g.drawLine(x + width / 2 - 4, y + height / 2 - 2, x + width / 2 + 4, y + height / 2 - 2);
		g.drawLine(x + width / 2 - 3, y + height / 2 - 1, x + width / 2 + 3, y + height / 2 - 1);
		g.drawLine(x + width / 2 - 2, y + height / 2, x + width / 2 + 2, y + height / 2);
		g.drawLine(x + width / 2 - 1, y + height / 2 + 1, x + width / 2 + 1, y + height / 2 + 1);
		g.drawLine(x + width / 2, y + height / 2 + 2, x + width / 2, y + height / 2 + 2);
	}

	/**
	 * Draws a text field in active or inactive colours, an optional caret and the text, clipped to
	 * the inner area 4 pixels in from each side. alignLeft picks left or right alignment for both
	 * text and caret.
	 */
	public final void drawButton(String text, Font font, int x, int y, int width, int height, boolean hasCaret, boolean alignLeft, boolean isActive, Graphics g) {
		int fontHeight = font.getHeight();

		if (isActive) {
			g.setColor(skin.activeFieldBgColor);
			g.fillRect(x, y, width, height);

			g.setColor(skin.activeFieldBorderColor);
			g.drawRect(x, y, width - 1, height - 1);

			g.setColor(skin.activeFieldShadeColor);
			g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
			g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
		} else {
			g.setColor(skin.fieldBgColor);
			g.fillRect(x, y, width, height);

			g.setColor(skin.fieldBorderColor);
			g.drawRect(x, y, width - 1, height - 1);

			g.setColor(skin.fieldShadeColor);
			g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
			g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
		}

		// blinking caret
		if (hasCaret && gameCanvas.getTick() % 3 != 0 && isActive) {
			g.setColor(skin.activeFieldTextColor);

			if (alignLeft) {
				int length = font.stringWidth(text);

				// The caret sits 2 pixels after the text, which starts at x + 4; it shows on two
				// ticks out of every three.
				g.drawLine(x + 4 + length + 2, y + (height - fontHeight) / 2 + 1, x + 4 + length + 2, y + (height + fontHeight) / 2 - 1);
			} else {
				g.drawLine(x + width - 2, y + (height - fontHeight) / 2 + 1, x + width - 2, y + (height + fontHeight) / 2 - 1);
			}
		}

		if (isActive) {
			g.setColor(skin.activeFieldTextColor);
		} else {
			g.setColor(skin.fieldTextColor);
		}

		// The caller's clip is saved in clipBounds and restored after the text, so the field clip
		// does not leak out.
		clipBounds.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

		g.setClip(x + 4, y, width - 8, height);

		TextRenderer.drawString(text, alignLeft ? x + 4 : x + width - 4, y + (height - fontHeight) / 2, alignLeft ? 20 : 24, g);

		DrawUtil.restoreClip(clipBounds, g);
	}

	public final void drawButtonShort(String text, Font font, int x, int y, int width, int height, boolean hasCaret, Graphics g) {
		drawButton(text, font, x, y, width, height, hasCaret, true, true, g);
	}

	/**
	 * Draws a bordered list with one row per item, each row font height plus 4. Three items in a
	 * 12-pixel font give 16-pixel rows and a frame 49 pixels tall. Null or empty lists draw
	 * nothing, and a selectedIndex outside the list highlights no row.
	 */
	public static void drawMenuList(String[] items, Font font, int selectedIndex, int x, int y, int width, Graphics g) {

		if (items == null || items.length == 0) {
			return;
		}
		int itemHeight = font.getHeight() + 4;
		int height = itemHeight * items.length + 1;

		g.setColor(skin.listBgColor);
		g.fillRect(x, y, width, height + 1);

		g.setColor(skin.listBorderColor);
		g.drawRect(x, y, width - 1, height);

		for (int i = 0; i < items.length; i++) {

			g.setColor(skin.listTextColor);

			if (selectedIndex == i) {
				g.setColor(skin.listSelectedBgColor);
				g.fillRect(x + 2, y + itemHeight * i + 2, width - 4, itemHeight - 2);

				g.setColor(skin.listSelectedTextColor);
			}

			TextRenderer.drawString(items[i], x + 4, y + 2 + itemHeight * i, 20, g);
		}
	}

	public static void drawSeparator(int x, int y, int height, Graphics g) {
		UiPaint.drawGradient(0, 0, height, 6, skin.separatorStart, skin.separatorEnd, 1, false, g);
	}

	public final GameScreen getChatPanel() {
		return this.mainMenu;
	}

	public final void sendCommand(long QQ_Number, String string) {
		getController().request(5, QQ_Number, string);
	}

	/**
	 * Selects the friend in the session, then asks the controller to open a chat; ctrl 10 adds the
	 * ForceStranger marker.
	 */
	public final void sendTextTo(long QQ_Number, int ctrl) {
		session.select(AppEngine.getFriend(QQ_Number));
		if (ctrl == 10) {
			getController().request(1, QQ_Number, "ForceStranger");
		} else {
			getController().request(1, QQ_Number, "");
		}
	}

	public final void sendEntry(CacheEntry group) {
		AppEngine.setGroup(group);
		getController().request(2, group.getId(), "");
	}

	/**
	 * Ignored for a non-positive total or a non-friend. The parameter text lists the online flag,
	 * own uin, total and target, for example "1,10001,5,20002" for an online friend 20002.
	 */
	public final void sendGift(long txtQQuin, long total) {
		if (total <= 0L || !AppEngine.isFriend(txtQQuin)) {
			return;
		} else {
			boolean flag = AppEngine.isOnline(txtQQuin);
			String params = (new StringBuffer(String.valueOf(flag ? 1 : 0))).append(",").append(AppEngine.getUin()).append(",").append(total).append(",").append(txtQQuin).toString();
			getController().request(10, total, params);
			return;
		}
	}

	/**
	 * Controller request 3 for the profile of txtQQuin; several show and open methods below route
	 * through here.
	 */
	public final void requestInfo(long txtQQuin) {
		getController().request(3, txtQQuin, "");
	}

	public final void openChat(long txtQQuin, String txtMessage) {
		getController().request(4, txtQQuin, txtMessage);
	}

	// the 查看资料 (S46) items: the profile page (S170) of uin
	public final void openChat(long uin, int kind) {
		requestInfo(uin);
	}

	/**
	 * Opens the group in the main menu if the engine knows it; unknown ids are ignored.
	 */
	public final void openEntry(long i) {
		CacheEntry group = AppEngine.getGroup(i);
		if (group != null) {
			mainMenu.openGroup(group);
		}
	}

	public final void openFriendInfo(long qq_uin) {
		ChannelItem friend = AppEngine.getFriend(qq_uin);
		dialogs.showDetails(friend);
	}

	public final String showFriendText(String url) {
		return TextFormatter.format(this, url);
	}

	/**
	 * Draws the image at x, y and, with showBorder, a frame whose width is clamped to the canvas.
	 * A non-empty label then sits in a white box centred on the image's bottom edge, 10 pixels
	 * wider and 6 taller than the text.
	 */
	public final void drawImageWithLabel(int x, int y, boolean showBorder, String labelText, Font font, int a, Image image, Graphics g) {
		if (image == null) {
			return;
		}
		Font oldfont = TextRenderer.defaultFont;
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		int imageWidth = Math.min(image.getWidth(), this.gameCanvas.getWidth());
		int imageHeight = image.getHeight();
		if (showBorder)
			drawFrame(x, y, imageWidth, imageHeight, g);

		if (showBorder && labelText != null && labelText.length() > 0) {
			// label box centred on the bottom edge of the image
			String text = labelText;
			int width = image.getWidth();
			int height = image.getHeight();
			int tw = 10 + oldfont.stringWidth(text);
			int th = 2 * 3 + oldfont.getHeight();
			int imgx = x + (width - tw) / 2;
			int imgh = th;
			int imgw = tw;
			int baselineY = y + height - th;

			g.setColor(0xffffff);
			g.fillRect(imgx + 1, baselineY + 1, imgw - 1, imgh - 1);
			g.setColor(0);

			g.setFont(oldfont);
			g.drawString(text, imgx + 5, baselineY + 3, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Selects the palette at index modulo the palette count, pushes its colours to the widget
	 * classes and the controller, rebuilds the bottom bar pixels, and saves the index if it
	 * changed. With five palettes, index 7 selects palette 2. Synchronized, so two callers cannot
	 * interleave the pixel rebuild.
	 */
	public final synchronized void applySkin(int index) {
		int paletteCount = Theme.paletteCount;
		int paletteIndex = index % paletteCount;
		skin.select(paletteIndex);
		if (this.controller != null) {
			// Mode 104 is sent before the colours below change; controller.applySkin runs after
			// them, and only once the controller has loaded.
			this.controller.setMode(104);
		}
		SettingsScreen.setButtonColors(skin.activeFieldBorderColor, skin.activeFieldBgColor, skin.activeFieldTextColor, skin.activeFieldShadeColor, skin.fieldBorderColor, skin.fieldBgColor, skin.fieldTextColor, skin.fieldShadeColor);
		int i, nPixelCount = gameCanvas.getRegion().width;
		int pixels[] = new int[nPixelCount];

		// glow row: both halves fade towards the centre colour
		for (i = 0; i < pixels.length / 2; i++) {
			pixels[i] = UiPaint.blend(skin.glowLeftColor, skin.glowCenterColor, i, pixels.length / 2);
			pixels[pixels.length - 1 - i] = UiPaint.blend(skin.glowRightColor, skin.glowCenterColor, i, pixels.length / 2);
		}

		LoginScreen.applyColors();
		GameScreen.setColors(skin.tabBgColor, skin.tabTextColor, skin.tabSelectedColor);
		SettingsScreen.setColors(skin.bottomLineColor, skin.glowLeftColor, skin.bottomGradientStart, skin.bottomGradientEnd, skin.bottomFillColor, skin.baseTextColor, skin.menuBgColor, skin.menuTextColor, skin.menuSelectedBgColor, skin.menuSelectedTextColor, skin.menuBorderColor);
		PopupMenu.setColors(skin.menuTextColor, skin.menuSelectedTextColor, skin.menuBgColor, skin.menuShadeColor, skin.menuSelectedBgColor, skin.menuBorderColor, skin.menuDividerColor);
		ImageRenderer.setColors(skin.imageBorderColor, skin.imageBgColor);
		TextLayout.setColors(skin.layoutTextColor, skin.layoutLinkColor, skin.layoutMarkColor, skin.layoutBgColor, skin.layoutBgColor, skin.layoutLineColor);

		if (this.controller != null && this.loadedFlag) {
			this.controller.applySkin();
		}

		// 24 rows of the region width, matching the temporary image drawn below.
		headerPixels = new int[gameCanvas.getRegion().width * 24];

		Image tempImage = Image.createImage(gameCanvas.getRegion().width, 24);
		Graphics g = tempImage.getGraphics();

		// Row 0 holds the line, rows 2 to 12 the gradient and rows 13 to 23 the fill; row 1 is
		// left for the glow row.
		g.setColor(skin.bottomLineColor);
		g.drawLine(0, 0, gameCanvas.getRegion().width, 0);
		UiPaint.drawGradient(0, 2, gameCanvas.getRegion().width, 11, skin.bottomGradientStart, skin.bottomGradientEnd, 1, false, g);
		g.setColor(skin.bottomFillColor);
		g.fillRect(0, 13, gameCanvas.getRegion().width, 11);

		Image monochromeImage = null;

		monochromeImage = tempImage; // MicroEmulator 2.0.4 on Java 9+ cannot read pixels of an immutable copy

		// Copies the drawn bar into headerPixels with a scan length equal to the width.
		monochromeImage.getRGB(headerPixels, 0, gameCanvas.getRegion().width, 0, 0, gameCanvas.getRegion().width, 24);

		int[] headerRibonPixels;
		try {
			Image ribonImage = Image.createImage("/ribon.png");
			int width = ribonImage.getWidth();
			int height = ribonImage.getHeight();
			headerRibonPixels = new int[width * height];
			ribonImage.getRGB(headerRibonPixels, 0, width, 0, 0, width, height);
		} catch (Exception ex) {
			// A missing or unreadable ribbon gives an empty array, which fails the size check
			// below and leaves the bar unblended.
			headerRibonPixels = new int[0];
		}

		// blend the ribbon image over the bar below its first two rows
		if (headerPixels.length == headerRibonPixels.length) {
			i = gameCanvas.getRegion().width << 1;
			for (; i < headerPixels.length; i++) {
				int rMirror = ((headerPixels[i] >>> 16) & 0xff);
				int gMirror = ((headerPixels[i] >>> 8) & 0xff);
				int bMirror = ((headerPixels[i]) & 0xff);

				int rAppender = ((headerRibonPixels[i] >>> 16) & 0xff);
				int gAppender = ((headerRibonPixels[i] >>> 8) & 0xff);
				int bAppender = ((headerRibonPixels[i]) & 0xff);
				// Weights 195 and 60 out of 255: a bar red of 200 with a ribbon red of 100 gives
				// (39000 + 6000) / 255 = 176. The packed result has no alpha bits, which
				// drawTextBar does not process anyway.
				int alpha = 195;
				int beta = 60;
				int addRed = ((rMirror * alpha + rAppender * beta) / 255);
				int addGreen = ((gMirror * alpha + gAppender * beta) / 255);
				int addBlue = ((bMirror * alpha + bAppender * beta) / 255);
				headerPixels[i] = ((addRed << 16) & 0xff0000) | ((addGreen << 8) & 0xff00) | ((addBlue) & 0xff);
			}
		}

		// the glow row replaces the second row of the bar
		i = pixels.length;
		for (int j = 0; j < i; j++) {
			// i holds the width here, so row 1 occupies indices width to 2 * width - 1.
			headerPixels[i + j] = pixels[j];
		}

		// Writes to the record store only when the index changes, so repeat calls with the same
		// palette cost no write.
		if (this.colorIndex != paletteIndex) {
			RecordStore2.writeInt(AppConfig.skinKey, paletteIndex);
			this.colorIndex = paletteIndex;
		}
	}

	public final int getColorIndex() {
		return this.colorIndex;
	}

	/**
	 * Hands the packet to the main menu, so initScreens must have run first.
	 */
	public final void sendPacket(byte opType, byte[] data, String text) {
		mainMenu.handlePacket(opType, data, text);
	}

	/**
	 * Picks a 16-pixel cell of the sound status strip. Sound and vibrate on gives cell 5, sound
	 * only 3, vibrate only 6, and neither 4.
	 */
	public final void drawSoundIcon(int x, int y, int i, Graphics g) {
		int iconIndex;
		if (AppEngine.getSetting(0) == 0) {
			iconIndex = 3;
			if (AppEngine.getSetting(1) == 0) {
				iconIndex = 5;
			}
		} else if (AppEngine.getSetting(1) == 0) {
			iconIndex = 6;
		} else {
			iconIndex = 4;
		}
		DrawUtil.drawRegion(ImageCache.loadImage("/soundstatus.png"), x, y, iconIndex << 4, 0, 16, 16, 20, g);
	}

	/**
	 * Draws the icon for any list entry. Kind 9 channel items use the level image. Other channel
	 * items get a face, drawn with their own status when isGroup is set and with status 10
	 * otherwise. Groups get a group icon, and contacts either a face or their own picture.
	 */
	public static void drawIconFor(ListEntry account, boolean isGroup, int imgx, int imgy, int i, Graphics g) {
		if (account instanceof ChannelItem) {
			ChannelItem friend;
			friend = (ChannelItem) account;

			if (friend.getKind() == 9) {
				DrawUtil.drawRegion(ImageCache.loadImage("/uinlevel.png"), imgx, imgy, 24, 0, 12, 12, 3, g);
				return;
			}

			if (isGroup) {
				GameIcons.drawFace(account.getFaceId(), friend.getStatus(), friend.isMember(), imgx, imgy, i, g);
				return;
			}

			GameIcons.drawFace(account.getFaceId(), 10, friend.isMember(), imgx, imgy, i, g);

			return;
		} else if (account instanceof CacheEntry) {
			GameIcons.drawGroupIcon(account.getFaceId(), imgx, imgy, i, g);
			return;
		} else if (account instanceof Contact) {

			Contact friend2 = (Contact) account;

			if (friend2.getFaceId() == -1) {
				// custom picture, cached under the contact's hash code
				int key = friend2.hashCode();
				Image icon;
				icon = ImageCache.loadImage((new StringBuffer(String.valueOf(key))).toString());
				if (icon != null) {
					g.drawImage(icon, imgx, imgy, i);
					return;
				}
				// On a cache miss the contact's own image is stored under the same key, so later
				// frames hit the cache; with no image nothing is drawn.
				icon = friend2.getImage();
				if (icon != null) {
					ImageCache.storeImage(key, icon);
					g.drawImage(icon, imgx, imgy, i);
					return;
				}
				return;
			}
			GameIcons.drawFace(account.getFaceId(), 10, false, imgx, imgy, i, g);
		}
	}

	/**
	 * Takes the contact's next attachment and acts on its kind. 12 opens mail, 14 shows text, 11
	 * opens a config page, 9 starts a new Billing with a fixed caption, and 10 runs a stored
	 * Billing by its mode. 15 shows status info, and anything else goes to the tip panel. With no
	 * attachment nothing happens.
	 */
	private void showChatPending(boolean animate) {
		Message2 pending = pendingPeer.nextAttachment(animate);
		if (pending == null) {
			return;
		}
		if (pending.getKind() == 12) {
			MailDetailCanvas mailCanvas = new MailDetailCanvas(this);
			mailCanvas.load(pending.getText());
		} else if (pending.getKind() == 14) {
			showText(pending.getData());
		} else if (pending.getKind() == 11) {
			ConfigState.openPage(pending.getData());
		} else if (pending.getKind() == 9) {
			String caption = QqStringTable.getString(14);
			String msg = pending.getData();
			boolean autoHide = pendingPeer.isSilent();

			String nick = caption;
			String detail = msg;
			Billing billing = null;
			try {
				billing = new Billing();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (billing != null) {
				billing.start(nick, detail, autoHide);
			}
		} else if (pending.getKind() == 10) {
			String templateId = pending.getData();
			boolean transientMsg = pendingPeer.isSilent();
			Billing tpl = null;
			tpl = ConfigState.findBilling(templateId);
			if (tpl != null) {
				// MANUAL asks for confirmation, AUTO and SEMIAUTO send at once, and an unknown
				// mode or a missing template does nothing.
				if (tpl.mode.equals("MANUAL")) {
					tpl.confirm(transientMsg);
					return;
				} else if (tpl.mode.equals("AUTO")) {
					tpl.send();
				} else if (tpl.mode.equals("SEMIAUTO")) {
					tpl.send();
				}
			}
		} else if (pending.getKind() == 15) {
			showStatusInfo(null, pending.getData(), 7);
		} else {

			tipPanel.openAttachment(pending);
		}
	}

	public final void clearScreen() {
		if (!AppEngine.isLoggedIn()) {
			this.menuPanel.refreshOffline();
		}
	}

	public final void sendToFriend(ChannelItem friend) {
		dialogs.send(0, friend, 100, "");
	}

	/**
	 * Parses the update-check reply if it belongs to httpRequest. The trimmed reply is split on
	 * newlines, result code first. Code 0 reads url, version and note lines, keeps the rest as
	 * updateBody and shows them under updateDialogId. Code 1 shows string 723 and clears the data;
	 * other codes show the failure message. A reply with no newline counts as code 1 only when it
	 * is exactly "1".
	 */
	public final void onPairAdded(HttpRequest request, HttpRequest f2) {
		if (request.equals(httpRequest)) {
			byte response[] = f2.getBody();
			String body = TextUtil.decode(response, 0, response.length).trim();
			int index = body.indexOf('\n');
			if (index != -1) {
				// first line is the result code, then url, version, note and the rest
				String code = body.substring(0, index);
				body = body.substring(index + 1, body.length());
				if (code.equals("0")) {
					index = body.indexOf('\n');
					// Each field is taken only if another newline follows; a missing line leaves
					// that field null and the remainder stays in body.
					if (index != -1) {
						updateUrl = body.substring(0, index);
						body = body.substring(index + 1, body.length());
					}
					index = body.indexOf('\n');
					if (index != -1) {
						updateVersion = body.substring(0, index);
						body = body.substring(index + 1, body.length());
					}
					index = body.indexOf('\n');
					if (index != -1) {
						updateNote = body.substring(0, index);
						body = body.substring(index + 1, body.length());
					}
					updateBody = body;
					messageBox.show((new StringBuffer(String.valueOf(QqStringTable.getString(725)))).append("\n").append(updateUrl).append("\n").append(QqStringTable.getString(726)).append(":").append(updateVersion).append("\n").append(QqStringTable.getString(727)).append(":").append(updateNote).toString(), QqStringTable.getString(526), QqStringTable.getString(2), 1, updateDialogId, this, false);
					return;
				} else if (code.equals("1")) {
					clearUpdateInfo();
					messageBox.show(QqStringTable.getString(723), QqStringTable.getString(0), "", 1, alertId, this, false);
					return;
				} else {
					showUpdateFailed();
					return;
				}
			}
			if (body.equals("1")) {
				clearUpdateInfo();
				messageBox.show(QqStringTable.getString(723), QqStringTable.getString(0), "", 1, alertId, this, false);
			} else {
				showUpdateFailed();
			}
		}
	}

	/**
	 * A dropped update request shows the failure message.
	 */
	public final void onPairRemoved(HttpRequest httprequest, HttpRequest f1) {
		if (httprequest.equals(httpRequest)) {
			showUpdateFailed();
		}
	}

	/**
	 * Every request is accepted.
	 */
	public final boolean isPairValid(HttpRequest httprequest, HttpRequest f1, int i) {
		return true;
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public final ChatController getStats() {
		if (stats == null) {
			stats = new ChatController(this);
		}
		return stats;
	}

	public final SplashScreen getHxInfo() {
		return SplashScreen.getInstance(this);
	}

	/**
	 * Shows one-off hints in the status line for certain keys, counting repeated presses of the
	 * same code. '1' and '4' need a third press in a row, and the up and down game actions an
	 * eighth. '7', '9', '0', '*' and '#' show on any press, but for '*' and '#' only while the
	 * first or second chat list tab is current.
	 */
	public final void handleKey(int code, boolean longPress) {
		if (this.lastKey == code) {
			this.repeatCount++;
		} else {
			this.lastKey = code;
			this.repeatCount = 1;
		}
		boolean showStatus = false;
		String status = "";
		int gameAction = gameCanvas.getGameAction(code);
		// Key code 48 is '0'. Its counter and the '*' counter have no cap here and are not written
		// back.
		if (code == 48) {
			status = QqStringTable.getString(696);
			showStatus = true;
			this.boxHints++;
		} else if (code == '1' && this.dialHints < 3) {
			if (this.repeatCount > 2) {
				this.repeatCount = 0;
				status = QqStringTable.getString(692);
				showStatus = true;
				this.dialHints++;
				RecordStore2.writeInt(AppConfig.key1HintKey, this.dialHints);
			}
		} else if (code == '4' && this.callHints < 3) {
			if (this.repeatCount > 2) {
				this.repeatCount = 0;
				status = QqStringTable.getString(693);
				showStatus = true;
				this.callHints++;
				RecordStore2.writeInt(AppConfig.key4HintKey, this.callHints);
			}
		} else if (code == '7' && this.msgHints < 3) {
			status = QqStringTable.getString(694);
			showStatus = true;
			this.msgHints++;
			RecordStore2.writeInt(AppConfig.key7HintKey, this.msgHints);
		} else if (code == '9' && this.keyPresses < 3) {
			status = QqStringTable.getString(695);
			showStatus = true;
			this.keyPresses++;
			RecordStore2.writeInt(AppConfig.key9HintKey, this.keyPresses);
		} else if (code == '*') {
			if (longPress) {
				status = QqStringTable.getString(697);
			} else {
				status = QqStringTable.getString(698);
			}

			if (mainMenu.getCurrentTab().equals(slotOne) || mainMenu.getCurrentTab().equals(slotTwo)) {
				showStatus = true;
				this.foeHints++;
			}
		} else if (code == '#' && this.starHints < 3) {
			if (longPress) {
				status = QqStringTable.getString(700);
			} else {
				status = QqStringTable.getString(699);
			}

			if (mainMenu.getCurrentTab().equals(slotOne) || mainMenu.getCurrentTab().equals(slotTwo)) {
				showStatus = true;
				this.starHints++;
				RecordStore2.writeInt(AppConfig.hashHintKey, this.starHints);
			}
		} else if (gameAction == 1 && this.moveHints < 3) {
			if (this.repeatCount > 7) {
				this.repeatCount = 0;
				status = QqStringTable.getString(690);
				showStatus = true;
				this.moveHints++;
				RecordStore2.writeInt(AppConfig.upHintKey, this.moveHints);
			}
		} else if (gameAction == 6 && this.zoomHints < 3) {
			if (this.repeatCount > 7) {
				this.repeatCount = 0;
				status = QqStringTable.getString(691);
				showStatus = true;
				this.zoomHints++;
				RecordStore2.writeInt(AppConfig.downHintKey, this.zoomHints);
			}
		}
		// hints never replace a status text that is already showing
		if (showStatus && (statusText == null || statusText.length() == 0)) {
			setStatus(status, 2000);
		}
	}

	/**
	 * Shows string 724 with style 3 and drops any parsed update data.
	 */
	private void showUpdateFailed() {
		showInfo(QqStringTable.getString(724), 3);
		clearUpdateInfo();
	}

	/**
	 * Also drops httpRequest, so a late reply no longer matches and is ignored.
	 */
	private void clearUpdateInfo() {
		updateUrl = null;
		updateVersion = null;
		updateNote = null;
		updateBody = null;
		httpRequest = null;
	}

	public final void notifyController() {
		if (this.controller instanceof g) {
			((g) this.controller).refresh();
		}
	}

	public final int getScreenWidth() {
		return getWidth2();
	}

	public final int getScreenHeight() {
		return getHeight();
	}

	public final int getHeight2() {
		return getHeight();
	}

	public final void buildMenu(PopupMenu menu, int i, boolean flag) {
		setMenu(menu, i, flag);
	}

	public final void prepareSubMenu(PopupMenu menu, int i, boolean flag) {
		setMenu(menu, i, flag);
	}

	public final void drawTopText(String title, int align, Graphics g) {
		drawLabel(title, align, g);
	}

	public final void drawAt(String s, String s1, Graphics g) {
		drawTopText(s, s1, g);
	}

	public final void drawAtFlagged(boolean helpOverlay, String s, String s1, Graphics g) {
		drawBottomBar(helpOverlay, s, s1, g);
	}

	public static void drawSelection(int x, int y, int width, int height, Graphics g) {
		drawPanelFrame(x, y, width, height, g);
	}

	public final void playMusic(int code) {
		playSound(code);
	}

	public final void showScreen(Displayable displayable, boolean flag) {
		setDisplay(displayable, flag);
	}

	/**
	 * Runs the full shutdown of exitGame, including its three-second pause.
	 */
	public final void clearSession() {
		exitGame();
	}

	public final void cancelBusy() {
		AppEngine.cancelTasks();
	}

	public final boolean handleFunctionKey() {
		return handleAccept();
	}

	public final void openChannel(ChannelItem friend) {
		sendToFriend(friend);
	}

	public final void refreshIfNeeded() {
		notifyController();
	}

	public final ServerConfig getNetwork() {
		return AppContext.requestPool;
	}

	/**
	 * Like showInfo, but with the caller's style and flag; it uses alertId, so onFailure just
	 * closes it.
	 */
	public final void showMessage(String text, int style, boolean flag) {
		this.messageBox.show(text, QqStringTable.getString(0), "", style, alertId, this, flag);
	}

	public final void exit() {
		quit();
	}

	/**
	 * Forwards the key code from SoftKeys.getShiftA to the current tab, if there is one.
	 */
	public final void showMenu() {
		if (mainMenu.getCurrentTab() != null) {
			mainMenu.getCurrentTab().onKeyDown(SoftKeys.getShiftA());
		}
	}

	public final void hideMenu() {
		mainMenu.setPopup(null);
	}

	public final void onShow() {
		gameCanvas.repaint();
	}

	public final void showPopup(PopupMenu menu, int i, boolean flag) {
		setMenu(menu, i, flag);
	}

	public final void showProfile(long uin, byte type) {
		requestInfo(uin);
	}

	public final void showUserCard(long uin) {
		requestInfo(uin);
	}

	public final void showUserPage(long uin, int op) {
		sendMail(uin, op);
	}

	public final void openContact(long uin) {
		openFriendInfo(uin);
	}

	public final void viewContact(long uin) {
		openFriendInfo(uin);
	}
}
