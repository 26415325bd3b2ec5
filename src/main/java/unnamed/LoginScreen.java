/*
 * Draws and drives a login screen built on the MIDP LCDUI classes. It has three views: a form with
 * account and password inputs, four check options and a settings entry; a scrolling tips page; and
 * an animated progress panel shown while logging in. onKeyDown routes each key by priority through
 * the tips page, the in-progress state, open popup menus, the saved-account dropdown, the text
 * inputs and then cursor movement, and paint reads the same fields to draw whichever view is
 * current. reloadAccounts reads saved accounts from AppEngine into parallel arrays, and
 * loadAccount decodes a stored flag word into checkStates, which startLogin encodes back into that
 * word. Dialog answers return through the Callback methods, which tell dialogs apart by comparing
 * the message box's dialog id with three ids taken from ScrollTextPanel.nextId.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form state lives in instance fields shared by paint and the key handlers. screenState 0 shows
 * the form, or the progress panel when loggingIn is set, and screenState 1 shows the tips page.
 */
public final class LoginScreen extends BaseComponent implements Callback, SelectListener {

	/**
	 * onSuccess, onFailure and onCancel compare app.messageBox.getDialogId() against these ids to
	 * learn which dialog answered.
	 */
	private static final int alertDialogId = ScrollTextPanel.nextId();
	private static final int loginTaskId = ScrollTextPanel.nextId();
	private static final int deleteTaskId = ScrollTextPanel.nextId();

	// width of the input mode indicator ("abc" / "ABC" / "123")
	private static final int modeBoxWidth = TextRenderer.defaultFont
			.stringWidth("ABC") + 2;
	private static final Font labelFont;
	private static final int lineHeight;
	/**
	 * Wide enough for the wider of a 17-character masked password plus 14 pixels, or a 10-digit
	 * number plus one font height (room for the square drawn at the right end of the account
	 * field) plus 14.
	 */
	private static final int inputWidth;
	private static final int panelHeight;

	{
		QqStringTable.getString(1);
	}

	static {
		labelFont = TextRenderer.defaultFont;
		lineHeight = labelFont.getHeight();
		inputWidth = Math.max(
				TextRenderer.defaultFont.stringWidth("*****************") + 14,
				TextRenderer.defaultFont.stringWidth("9999999999")
						+ TextRenderer.defaultFont.getHeight() + 14);
		// The 67 is the 8-pixel top margin, the 54-pixel image and a 5-pixel gap, the same sum
		// paint uses for messageTop; then come the message line plus 2, a 5-pixel gap, three tip
		// lines of lineHeight + 2, and 5 more. With a 12-pixel font: 67 + 14 + 5 + 42 + 5 = 133.
		panelHeight = 67 + lineHeight + 2 + 5 + (lineHeight + 2) * 3 + 5;
	}

	private final String idleStatus = QqStringTable.getString(30);
	private static final String hintStatus = QqStringTable.getString(158);
	/**
	 * Both labels end in a full-width colon. Only the account label is measured, and both inputs
	 * start that many pixels plus 3 to the right of the labels.
	 */
	private static final String accountLabel = (new StringBuffer(String.valueOf(QqStringTable.getString(28)))).append("：").toString();
	private static final String passwordLabel = (new StringBuffer(String.valueOf(QqStringTable.getString(161)))).append("：").toString();
	private static final String errorMessage = QqStringTable.getString(412);
	private final String menuLabel = QqStringTable.getString(263);
	private static final int accountLabelWidth;

	static {
		QqStringTable.getString(413);
		accountLabelWidth = TextRenderer.defaultFont.stringWidth(accountLabel);
	}

	private MainCanvas app;
	public SettingsScreen2 optionsScreen;
	/**
	 * paintLoginForm draws entries 0 to 3 as the four check rows; the fifth row takes its text
	 * from a separate string.
	 */
	static String menuLabels[] = {
			QqStringTable.getString(154), QqStringTable.getString(155),
			QqStringTable.getString(156), QqStringTable.getString(152),
			QqStringTable.getString(568), QqStringTable.getString(569),
			QqStringTable.getString(570), QqStringTable.getString(571),
			QqStringTable.getString(572) };

	static {
		QqStringTable.getString(544);
		QqStringTable.getString(545);
	}

	/**
	 * Nine option flags. loadAccount and startLogin map them to bits of the saved flag word: 0 to
	 * 4, 1 to 2, 2 to 8, 3 to bit 1 inverted, and 4 to 8 to 0x10, 0x20, 0x40, 0x80 and 0x100. The
	 * initial values equal those set by resetOptions.
	 */
	boolean checkStates[] = { true, false, false, false, false, false, false,
			false, true };
	/**
	 * Refers to the same array object as checkStates, so a change through either name shows in
	 * both.
	 */
	boolean options[] = checkStates;
	/**
	 * Ranges 0 to 6: 0 is the account row, 1 the password row, 2 to 5 the four check rows
	 * (checkStates[cursor - 2]), and 6 the row that opens the settings screen.
	 */
	private int cursor;
	private int panelWidth;
	private int dialogHeight;
	private int panelX;
	private int panelY;
	boolean loggingIn;
	private String message;
	private int tipIndex;
	private PopupMenu commandMenu;
	private PopupMenu settingsMenu;
	private boolean hasSelection;
	private boolean showTips;
	private String tipText;
	private boolean highlight;
	private int screenState;
	private Vector tipLines;
	private Font tipFont;
	/**
	 * Tips-page scrolling: scrollOffset counts rows scrolled, visibleLines is how many rows fit
	 * the screen, and lineCount is the number of wrapped lines.
	 */
	private int scrollOffset;
	private int visibleLines;
	private int lineCount;
	/**
	 * Two extra rows beyond the text, so the checkbox drawn under the last line can be scrolled
	 * into view.
	 */
	private int pageMargin;
	/**
	 * Parallel arrays indexed 0 to accountCount - 1. reloadAccounts replaces them all together, so
	 * the same index selects the same account in each.
	 */
	private String savedPasswords[];
	private String accountNumbers[];
	private long accountIds[];
	private int accountFlags[];
	private byte serverTypes[];
	private byte serverAddresses[][];
	private String serverNames[];
	private boolean accountMenuOpen;
	/**
	 * Ranges 0 to accountCount. The value accountCount selects the extra last dropdown entry,
	 * which clears the form instead of loading an account.
	 */
	private int accountMenuIndex;
	private int accountCount;
	private TextInput accountField;
	private TextInput passwordField;
	/**
	 * Set when the star key (MIDP key code 42) goes down while AppEngine is not ready, and reset
	 * to 0 when it is released. paint calls AppEngine.markReady once the key has been held for
	 * 3000 ms.
	 */
	private long idleStartTime;
	/**
	 * Cycles 0, 1, 2 and picks which 54-pixel-wide frame of /login.png the progress panel draws.
	 */
	private int animFrame;
	/**
	 * 202-pixel gradient rows drawn across the progress panel. They stay null until applyColors
	 * runs, and paint skips any that are null.
	 */
	private static int borderTop[];
	private static int borderMid[];
	private static int borderBottom[];

	/**
	 * The menus and both inputs are built on app.gameCanvas here. onShow, paint and the key
	 * handlers use them without null checks, so they must exist before the screen is shown.
	 */
	public LoginScreen(int type, String title, MainCanvas app) {
		super(2, title);

		new Command(QqStringTable.getString(0), 4, 1);
		new Command(QqStringTable.getString(1), 2, 2);
		cursor = 0;
		panelWidth = 0;
		dialogHeight = 0;
		panelX = 0;
		panelY = 0;
		loggingIn = false;
		message = QqStringTable.getString(157);
		tipIndex = -1;
		hasSelection = false;
		showTips = true;
		tipText = null;
		highlight = false;
		screenState = 0;
		tipLines = null;
		tipFont = TextRenderer.smallFont;
		scrollOffset = 0;
		visibleLines = 0;
		lineCount = 0;
		pageMargin = 2;
		accountMenuOpen = false;
		accountMenuIndex = 0;
		accountCount = 0;
		new TextField(QqStringTable.getString(163), "", 16, 65536);
		new StringItem("", "");
		animFrame = 0;
		this.app = app;
		commandMenu = new PopupMenu(app.gameCanvas);
		settingsMenu = new PopupMenu(app.gameCanvas, 1);
		accountField = new TextInput(app.gameCanvas, "", 10, 0);
		passwordField = new TextInput(app.gameCanvas, "", 16,
				TextInput.PASSWORD);
	}

	/**
	 * Each 202-pixel row is symmetric: at step n the left half blends from the start color toward
	 * the center color and the right half from the end color toward it, writing index n and index
	 * 201 - n. With border / 2 = 101, n = 0 writes indices 0 and 201 and n = 100 writes 100 and
	 * 101, so every pixel is filled. MainCanvas.skin must already be set.
	 */
	public static void applyColors() {
		borderTop = new int[202];
		borderMid = new int[202];
		borderBottom = new int[202];
		int border = borderTop.length;
		for (int n = 0; n < border / 2; n++) {
			int blend = UiPaint.blendColor(MainCanvas.skin.topLineStartColor,
					MainCanvas.skin.topLineCenterColor, n, border / 2);
			borderTop[n] = blend;
			int blendEnd = UiPaint.blendColor(MainCanvas.skin.topLineEndColor,
					MainCanvas.skin.topLineCenterColor, n, border / 2);
			borderTop[border - 1 - n] = blendEnd;
		}
		for (int n = 0; n < border / 2; n++) {
			int blend = UiPaint.blendColor(MainCanvas.skin.middleLineStartColor,
					MainCanvas.skin.middleLineCenterColor, n, border / 2);
			borderMid[n] = blend;
			int blendEnd = UiPaint.blendColor(MainCanvas.skin.middleLineEndColor,
					MainCanvas.skin.middleLineCenterColor, n, border / 2);
			borderMid[border - 1 - n] = blendEnd;
		}
		for (int n = 0; n < border / 2; n++) {
			int blend = UiPaint.blendColor(MainCanvas.skin.bottomLineStartColor,
					MainCanvas.skin.bottomLineCenterColor, n, border / 2);
			borderBottom[n] = blend;
			int blendEnd = UiPaint.blendColor(MainCanvas.skin.bottomLineEndColor,
					MainCanvas.skin.bottomLineCenterColor, n, border / 2);
			borderBottom[border - 1 - n] = blendEnd;
		}
	}

	/**
	 * Panel width is the screen width minus 20, capped at label width + 3 + inputWidth + 20.
	 * Example: 240-pixel screen, 40-pixel label, inputWidth 120 gives min(220, 183) = 183 and
	 * panelX = 28. Each input sits 3 pixels right of the label and is centered vertically in a
	 * 30-pixel row; the password row starts 30 lower. dialogHeight is only used to center panelY.
	 */
	public final void onShow() {
		panelWidth = parent.getWidth() - 20;
		panelWidth = Math.min(panelWidth,
				inputWidth + accountLabelWidth + 3 + 20);
		dialogHeight = 218;
		panelX = (parent.getWidth() - panelWidth) / 2;
		panelY = (parent.getHeight() - dialogHeight) / 2;
		accountField.setBounds(panelX + accountLabelWidth + 3, panelY + (30 - accountField.getBounds().height)
				/ 2, panelWidth - accountLabelWidth - 3);
		passwordField.setBounds(panelX + accountLabelWidth + 3, panelY + 30 + (30 - accountField.getBounds().height)
				/ 2, panelWidth - accountLabelWidth - 3);
	}

	public final void paint(Graphics g) {
		switch (screenState) {
		default:
			break;

		case 1: // '\001'
			g.setColor(MainCanvas.skin.backgroundColor);
			g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
			// Without tip text only the background is painted.
			if (tipText == null || tipText.length() <= 0)
				break;
			// The clip and font are saved here and restored after drawing, so the full-screen clip
			// set below does not leak into later drawing.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			Font font = g.getFont();
			int areaHeight = parent.getHeight();
			int rowHeight = tipFont.getHeight() + 4;
			// Each scroll step lifts the text by one row. Example: a 12-pixel font gives 16-pixel
			// rows, so scrollOffset 3 puts textTop at 8 - 48 = -40.
			int textTop = 8 - scrollOffset * rowHeight;
			g.setClip(0, 0, parent.getWidth(), areaHeight);
			g.setColor(MainCanvas.skin.textColor);
			g.setFont(tipFont);
			int row = 0;
			for (; row < lineCount; row++)
				TextRenderer.drawText(new String((char[]) tipLines
						.elementAt(row)), 7, textTop + row * rowHeight, 20, g);

			int checkWidth = TextRenderer.defaultFont.stringWidth(QqStringTable.getString(414));
			// Centers the 14-pixel box plus its label within the content width.
			int checkX = (app.gameCanvas.getContentRect().width - 14 - checkWidth) / 2;
			// row equals lineCount after the loop, so the checkbox sits one empty row below the
			// last text line.
			int checkY = textTop + row * rowHeight + rowHeight;
			int checkHeight = Math.max(14, TextRenderer.defaultFont.getHeight()) + 8;
			g.setFont(TextRenderer.defaultFont);
			MainCanvas.drawCheckbox(highlight, checkX, checkY + (checkHeight - 14) / 2,
					QqStringTable.getString(414), TextRenderer.defaultFont
							.getHeight(), g);
			MainCanvas.drawFrame(checkX, checkY, checkWidth + 14 + 14, checkHeight, g);
			title = QqStringTable.getString(0);
			description = "";
			g.setFont(font);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// The slider appears only when the text plus the two margin rows overflows the screen.
			// Its position count matches the scroll limit in onKeyDown. Example: 20 lines and 15
			// visible rows allow offsets 0 to 7, which is eight positions.
			if (lineCount + pageMargin > visibleLines) {
				MainCanvas.drawSliderTrack(scrollOffset, lineCount + pageMargin
						- visibleLines + 1, 0, app.gameCanvas.getContentRect().width - 5, 0,
						areaHeight, g);
			}
			break;

		case 0: // '\0'
			if (loggingIn) {
				// The image frame advances on every second tick, so each frame stays for two
				// ticks.
				if (app.gameCanvas.getTick() % 2 == 0) {
					animFrame = (animFrame + 1) % 3;
				}
				Rect2 oldClip;

				g.setFont(TextRenderer.defaultFont);
				g.setColor(MainCanvas.skin.backgroundColor);
				g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
				oldClip = DrawUtil.captureClip(g);
				DrawUtil.applyClip(app.gameCanvas.getContentRect(), g);
				// The shadow is drawn with the origin shifted 51 pixels up inside the content-rect
				// clip. The shift is undone at once, and the old clip is restored before the panel
				// is drawn.
				g.translate(0, -51);
				UiPaint.drawShadow(g, 0, 0,
						app.gameCanvas.getWidth(),
						app.gameCanvas.getHeight());
				g.translate(0, 51);
				DrawUtil.applyClip(oldClip, g);
				setFocused(true);
				setListener(app.gameCanvas.getContentRect());
				// The progress panel is a fixed 206 pixels wide and centered. The fill is 203 wide
				// and the outlines 202 wide from an offset of 2, matching the 202-pixel gradient
				// rows.
				int panelLeft = (parent.getWidth() - 206) / 2;
				int panelTop = (parent.getHeight() - panelHeight) / 2;

				g.setColor(MainCanvas.skin.panelFillColor);
				g.fillRect(panelLeft + 2, panelTop + 2, 203,
						panelHeight - 3);
				UiPaint.drawOutline(panelLeft + 2, panelTop + 2, 202,
						panelHeight - 4, MainCanvas.skin.panelOutlineColor, g);
				UiPaint.drawThickOutline(panelLeft + 2, panelTop + 2, 202,
						panelHeight - 4, MainCanvas.skin.panelBorderColor, g);
				// Frame animFrame is taken from x = 54 * animFrame in the image strip, a 54 by 54
				// area drawn centered horizontally 8 pixels below the panel top.
				DrawUtil.drawImageAligned(ImageCache.loadImage("/login.png"), (parent.getWidth() - 54) / 2, panelTop + 8, 54 * animFrame, 0, 54, 54, 20, g);
				int messageTop = panelTop + 8 + 54 + 5;

				g.setColor(0);
				TextRenderer.drawText(message, parent.getWidth() / 2,
						messageTop, 17, g);
				int panelBottom = messageTop + lineHeight + 5;

				// tipIndex is picked in startLogin from the same resource group, 5 or 4 depending
				// on isSettingsReady, so the index stays within that group's count.
				DrawUtil.drawWrappedText(g, ResourceRegistry.getStringItem(
						AppEngine.isSettingsReady() ? 5 : 4, tipIndex),
						TextRenderer.defaultFont, MainCanvas.skin.tipTextColor,
						panelLeft + 7, panelBottom + 5 + 2, 192,
						(lineHeight + 2) * 3, 2);
				// The -51 shift and the +51 in each y cancel out. The rows land at panelBottom,
				// panelBottom + 1 and the panel's last pixel row.
				g.translate(0, -51);
				if (borderTop != null) {
					g.drawRGB(borderTop, 0, 202, panelLeft + 2,
							panelBottom + 51, 202, 1, false);
				}
				if (borderMid != null) {
					g.drawRGB(borderMid, 0, 202, panelLeft + 2,
							panelBottom + 51 + 1, 202, 1, false);
				}
				if (borderBottom != null) {
					g.drawRGB(borderBottom, 0, 202, panelLeft + 2,
							(panelTop + panelHeight) - 1 + 51, 202, 1, false);
				}
				g.translate(0, 51);
				title = "";
				description = QqStringTable.getString(2);
			} else {
				// Star key held for three seconds while the engine is not ready: the check runs on
				// each repaint of the idle form.
				if (!AppEngine.isReady() && idleStartTime > 0L
						&& System.currentTimeMillis() - idleStartTime >= 3000L) {
					AppEngine.markReady();
				}
				paintLoginForm(g);
			}
			break;
		}
	}

	/**
	 * Codes AppEngine knows get a two-button alert tagged alertDialogId, and cancelling it opens
	 * the info form in onCancel. Any other code shows a plain info message.
	 */
	public final void showResult(String msg, int code) {
		if (AppEngine.isKnownCode(code)) {
			app.showAlert(msg, QqStringTable.getString(0),
					QqStringTable.getString(685), 3, alertDialogId, this);
		} else {
			app.showInfo(msg, 3);
		}
	}

	public final void showMessage(String msg) {
		app.showInfo(msg, 3);
	}

	/**
	 * While the command menu is visible, the form is redrawn only when PopupMenu reports a change,
	 * so the menu is not painted over on every frame. clearChanged later resets that report.
	 */
	private void paintLoginForm(Graphics g) {
		if (!commandMenu.isVisible() || PopupMenu.isChanged()) {
			g.setColor(MainCanvas.skin.backgroundColor);
			g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
			MainCanvas.drawSeparator(0, 0, parent.getWidth(), g);
			g.setFont(labelFont);
			int col = panelX;
			int y = panelY;
			g.setColor(MainCanvas.skin.textColor);
			TextRenderer.drawText(accountLabel, col, y
					+ (30 - lineHeight) / 2, 20, g);
			int fieldX = col + accountLabelWidth + 3;
			int fieldH = accountField.getBounds().height;
			int fieldW = accountField.getBounds().width;
			accountField.paint(cursor == 0, g);
			// A square the height of the field, drawn at the right end of the account field and
			// highlighted when the cursor is on that row.
			MainCanvas.drawRadio(cursor == 0, fieldX + fieldW - fieldH, y
					+ (30 - fieldH) / 2, fieldH, fieldH, g);
			if (cursor == 0)
				MainCanvas.drawFrame(fieldX, y + (30 - fieldH)
						/ 2, fieldW, fieldH, g);
			y += 30;
			g.setColor(MainCanvas.skin.textColor);
			TextRenderer.drawText(passwordLabel, col, y
					+ (30 - lineHeight) / 2, 20, g);
			passwordField.paint(cursor == 1, g);
			if (cursor == 1) {
				MainCanvas.drawFrame(fieldX, y + (30 - fieldH)
						/ 2, fieldW, fieldH, g);
				if (passwordField.isEditing()) {
					g.setColor(MainCanvas.skin.modeBoxFillColor);
					// The input-mode box is drawn just below the password row, right-aligned to
					// the field's end. A mode other than the three checked values leaves the box
					// empty.
					int modeBoxX = (fieldX + fieldW - modeBoxWidth) - 2;
					g.fillRect(modeBoxX, y + 30, modeBoxWidth + 4, fieldH);
					g.setColor(MainCanvas.skin.modeBoxBorderColor);
					g.drawRect(modeBoxX, y + 30, modeBoxWidth + 3, fieldH - 1);
					int mode = passwordField.getInputMode();
					String modeText = "";
					if (mode == TextInput.LOWERCASE)
						modeText = "abc";
					else if (mode == TextInput.UPPERCASE)
						modeText = "ABC";
					else if (mode == 0)
						modeText = "123";
					g.setColor(MainCanvas.skin.modeBoxTextColor);
					TextRenderer.drawText(modeText, modeBoxX + (modeBoxWidth + 4)
							/ 2, y + 30
							+ (fieldH - lineHeight) / 2, 17, g);
				}
			}
			// Rows below the password start 38 pixels lower and are 30 pixels apart. Example:
			// panelY 20 puts the account row at 20, the password row at 50, the first check row at
			// 88 and the fifth row at 208.
			y += 38;
			for (int i = 0; i < 5; i++) {
				// The focus frame wraps the row at cursor - 2. Its width is the label width plus 8
				// padding, 14 for the box and 8 more.
				if (cursor - 2 == i) {
					int itemWidth;
					if (i != 4)
						itemWidth = labelFont.stringWidth(menuLabels[i]);
					else
						itemWidth = labelFont.stringWidth(QqStringTable.getString(567));
					MainCanvas.drawFrame(fieldX - 4, y + (30 - fieldH - 2)
							/ 2, itemWidth + 8 + 14 + 8, fieldH + 4, g);
				}
				if (i < 4) {
					MainCanvas.drawCheckbox(checkStates[i], fieldX, y + 8,
							menuLabels[i], labelFont.getHeight(), g);
				} else {
					// The fifth row draws two chevrons from four lines where the other rows draw a
					// checkbox.
					int drawX = fieldX;
					int drawY = y + 8;
					g.setColor(MainCanvas.skin.arrowColor);
					g.drawLine(drawX, drawY + 3, drawX + 4, drawY + 7);
					g.drawLine(drawX, drawY + 3 + 8, drawX + 4, drawY + 7);
					g.drawLine(drawX + 6, drawY + 3, drawX + 6 + 4, drawY + 7);
					g.drawLine(drawX + 6, drawY + 3 + 8, drawX + 6 + 4, drawY + 7);
					TextRenderer.drawText(QqStringTable.getString(567), fieldX + 8 + 14, y + 8
							+ (14 - labelFont.getHeight()) / 2, 20, g);
				}
				y += 30;
			}

			g.setFont(TextRenderer.defaultFont);
			PopupMenu.clearChanged();
			if (commandMenu.isVisible())
				setFocused(true);
			else
				setFocused(false);
			// The dropdown lists every saved account number, then one extra entry, and is drawn
			// just below the account field with accountMenuIndex highlighted.
			if (accountMenuOpen) {
				String items[] = new String[accountNumbers.length + 1];
				for (int i = 0; i < accountNumbers.length; i++)
					items[i] = accountNumbers[i];

				items[accountNumbers.length] = QqStringTable.getString(541);
				MainCanvas.drawMenuList(items, TextRenderer.defaultFont,
						accountMenuIndex, fieldX, panelY
								+ (30 - fieldH) / 2 + fieldH + 2, fieldW, g);
			}
		}
		// Title and description follow a priority order: visible command menu, open dropdown, an
		// input being edited, then the idle texts.
		if (commandMenu.isVisible()) {
			commandMenu.setPosition(0, parent.getHeight() - commandMenu.getHeight());
			app.mainMenu.attachPopup(commandMenu);
			title = QqStringTable.getString(218);
			description = QqStringTable.getString(238);
		} else if (accountMenuOpen) {
			title = QqStringTable.getString(218);
			description = QqStringTable.getString(238);
		} else if (accountField.isEditing() || passwordField.isEditing()) {
			title = QqStringTable.getString(0);
			description = QqStringTable.getString(257);
		} else {
			title = idleStatus;
			description = hintStatus;
		}
	}

	/**
	 * Attaching to a parent leaves the in-progress view and fills the form from the first saved
	 * account, if any.
	 */
	protected final void setParent(ScreenEvent parent) {
		super.setParent(parent);
		loggingIn = false;
		reloadAccounts();
		if (accountCount > 0)
			loadAccount(0);
	}

	/**
	 * Reads three saved slots, drops those whose id AppEngine rejects, and packs the rest in slot
	 * order. Example: valid ids in slots 0 and 2 give accountCount 2, and slot 2 becomes index 1.
	 * Fresh arrays are made on every call.
	 */
	private void reloadAccounts() {
		String passwords[] = new String[3];
		long ids[] = new long[3];
		int flags[] = new int[3];
		byte types[] = new byte[3];
		byte addresses[][] = new byte[3][];
		String names[] = new String[3];
		AppEngine.readRecords(ids, passwords, flags, types, addresses,
				names);
		accountCount = 3;
		for (int i = 0; i < 3; i++)
			if (!AppEngine.isValidId(ids[i]))
				accountCount--;

		accountIds = new long[accountCount];
		accountNumbers = new String[accountCount];
		savedPasswords = new String[accountCount];
		accountFlags = new int[accountCount];
		serverTypes = new byte[accountCount];
		serverAddresses = new byte[accountCount][];
		serverNames = new String[accountCount];
		int count = 0;
		for (int i = 0; i < 3; i++)
			if (AppEngine.isValidId(ids[i])) {
				accountIds[count] = ids[i];
				accountNumbers[count] = (new StringBuffer(String
						.valueOf(ids[i]))).toString();
				savedPasswords[count] = passwords[i];
				accountFlags[count] = flags[i];
				serverTypes[count] = types[i];
				serverAddresses[count] = addresses[i];
				serverNames[count] = names[i];
				count++;
			}

	}

	/**
	 * Releasing the star key stops the hold timer that paint checks, except while logging in.
	 */
	public final void onKeyUp(int keyCode) {
		if (!loggingIn && keyCode == 42) {
			idleStartTime = 0L;
		}
	}

	/**
	 * The first branch that applies consumes the key and returns, so the order of these checks
	 * sets which view owns input.
	 */
	public final void onKeyDown(int keyCode) {
		int action = app.gameCanvas.getGameAction(keyCode);
		if (screenState == 1) {
			// On the tips page, fire flips the checkbox and showTips together. The menu soft key
			// saves showTips through setFirstRun and returns to the form. Up and down scroll
			// within 0 to lineCount + pageMargin - visibleLines.
			if ((action = app.gameCanvas.getGameAction(keyCode)) == 8) {
				highlight = !highlight;
				showTips = !showTips;
				return;
			}
			if (keyCode == com.tencent.kqq2006.SoftKeys.menuKey()) {
				AppEngine.setFirstRun(showTips);
				screenState = 0;
			} else if (action == 1) {
				if (scrollOffset > 0)
					scrollOffset--;
			} else if (action == 6
					&& scrollOffset < (lineCount + pageMargin) - visibleLines)
				scrollOffset++;
			return;
		}
		// During login only the action soft key does anything: it leaves the in-progress view and
		// calls AppEngine.refreshUser.
		if (loggingIn) {
			if (keyCode == com.tencent.kqq2006.SoftKeys.actionKey()) {
				loggingIn = false;
				AppEngine.refreshUser();
			}
			return;
		}
		// The settings submenu is checked before the command menu because onSelect opens it on top
		// of that menu.
		if (settingsMenu.isVisible()) {
			settingsMenu.handleKey(keyCode);
			return;
		}
		if (commandMenu.isVisible()) {
			commandMenu.handleKey(keyCode);
			return;
		}
		if (accountMenuOpen) {
			// Up and down move the highlight, clamped to 0 to accountCount.
			if ((action = app.gameCanvas.getGameAction(keyCode)) == 1) {
				accountMenuIndex--;
				if (accountMenuIndex < 0) {
					accountMenuIndex = 0;
					return;
				}
			} else if (action == 6) {
				accountMenuIndex++;
				if (accountMenuIndex > accountCount) {
					accountMenuIndex = accountCount;
					return;
				}
			} else if (keyCode >= 48 && keyCode <= 57) {
				accountMenuOpen = false;
				accountField.setText("");
				confirmSelection();
			} else if (action == 8
					|| keyCode == com.tencent.kqq2006.SoftKeys.menuKey()) {
				// Fire or the menu key loads the highlighted saved account. On the last entry it
				// clears both fields, restores the default options, writes store values 0 and 1
				// from checkStates[2] and [4] (value 1 inverted), and starts editing the account.
				if (accountMenuIndex < accountCount) {
					accountMenuOpen = false;
					loadAccount(accountMenuIndex);
				} else if (accountMenuIndex == accountCount) {
					accountMenuOpen = false;
					accountField.setText("");
					passwordField.setText("");
					resetOptions();
					if (checkStates[2])
						AppEngine.setStoreValue(0, (short) 1);
					else
						AppEngine.setStoreValue(0, (short) 0);
					if (checkStates[4])
						AppEngine.setStoreValue(1, (short) 0);
					else
						AppEngine.setStoreValue(1, (short) 1);
					confirmSelection();
				}
			} else if (keyCode == com.tencent.kqq2006.SoftKeys.actionKey()
					|| keyCode == com.tencent.kqq2006.SoftKeys.backKey()) {
				accountMenuOpen = false;
			}
			return;
		}
		// A key the input consumes stops here. If that key ended account editing, the typed number
		// is matched against the saved accounts. Keys the inputs do not consume fall through to
		// the checks below.
		if (accountField.isEditing()) {
			if (accountField.handleKey(keyCode)) {
				if (!accountField.isEditing())
					selectAccountById();
				return;
			}
		} else if (passwordField.isEditing()
				&& passwordField.handleKey(keyCode)) {
			return;
		}
		// The star key starts the hold timer only while the engine is not ready, and only once
		// until the key is released.
		if (keyCode == 42 && !AppEngine.isReady()) {
			if (idleStartTime == 0L)
				idleStartTime = System.currentTimeMillis();
			return;
		}
		// The action soft key on the idle form runs the same login path as the command menu's
		// login entry.
		if (keyCode == com.tencent.kqq2006.SoftKeys.actionKey()) {
			if (!accountField.isEditing() && !passwordField.isEditing()) {
				onSelect(4);
				return;
			}
		} else if (keyCode == com.tencent.kqq2006.SoftKeys.menuKey()) {
			if (!accountField.isEditing() && !passwordField.isEditing()) {
				// The command menu is rebuilt on each opening. The entry with command 1024 gets 0
				// as its last argument when the typed account matches a saved id, and 2 otherwise.
				String account = accountField.getText();

				commandMenu.clearItems();
				commandMenu.addItem(new Tab(QqStringTable.getString(158), 4, this, 0));
				commandMenu.addItem(new Tab(QqStringTable.getString(561), 82, app, 0));
				boolean flag = false;
				if (account != null && account.length() > 0) {
					for (int i = 0; i < accountIds.length; i++)
						if (accountIds[i] == Long.parseLong(account)) {
							flag = true;
							break;
						}

				}
				if (flag)
					commandMenu.addItem(new Tab(QqStringTable.getString(195),
							1024, this, 0));
				else
					commandMenu.addItem(new Tab(QqStringTable.getString(195),
							1024, this, 2));
				commandMenu.addItem(new Tab(QqStringTable.getString(260), -51, app, 0));
				commandMenu.addItem(new Tab(QqStringTable.getString(159), 5, this, 0));
				commandMenu.addItem(new Tab(QqStringTable.getString(148), 6, this, 1));
				commandMenu.addItem(new Tab(menuLabel, 8, this, 0));
				commandMenu.setVisible(true);
				return;
			}
		} else if (GameScreen2.isEditKey(keyCode)) {
			// Edit keys only act on the two input rows; on other rows they are dropped.
			if (cursor == 0 || cursor == 1) {
				confirmSelection();
				(cursor == 0 ? accountField : passwordField).handleKey(keyCode); // the key that starts editing is typed too
			}
			return;
		} else {
			if (action == 1) {
				// Seven positions wrap around: up from 0 goes to 6, and down from 6 goes to 0.
				// Moving away settles any account edit and ends password editing.
				cursor = (cursor - 1 + 7) % 7;
				if (accountField.isEditing())
					selectAccountById();
				passwordField.setEditing(false);
				return;
			}
			if (action == 6) {
				cursor = (cursor + 1) % 7;
				if (accountField.isEditing())
					selectAccountById();
				passwordField.setEditing(false);
				return;
			}
			if (action == 8) {
				switch (cursor) {
				case 0: // '\0'
					if (accountField.isEditing()) {
						selectAccountById();
						return;
					}
					// With saved accounts, fire on the account row opens the dropdown at its first
					// entry; with none it starts editing.
					if (accountCount > 0) {
						accountMenuIndex = 0;
						accountMenuOpen = true;
					} else {
						confirmSelection();
					}
					return;

				case 1: // '\001'
					confirmSelection();
					return;

				case 2: // '\002'
				case 3: // '\003'
				case 5: // '\005'
					checkStates[cursor - 2] = !checkStates[cursor - 2];
					return;

				// Row 4 toggles checkStates[2] and writes store value 0 at once, using the same
				// mapping as loadAccount.
				case 4: // '\004'
					checkStates[cursor - 2] = !checkStates[cursor - 2];
					if (checkStates[cursor - 2]) {
						AppEngine.setStoreValue(0, (short) 1);
					} else {
						AppEngine.setStoreValue(0, (short) 0);
					}
					return;

				case 6: // '\006'
					// The settings screen is created once and reused; each showing clears its
					// changed mark and refreshes it.
					if (optionsScreen == null) {
						optionsScreen = new SettingsScreen2(app.gameCanvas, app,
								this, false);
					}
					optionsScreen.setChanged(false);
					optionsScreen.refresh();
					app.gameCanvas.showScreen(optionsScreen, true);
					break;
				}
			}
		}
	}

	/**
	 * Ends account editing, then loads the saved account whose id equals the typed number. Empty
	 * or non-numeric text, or an unknown id, leaves the form as it is.
	 */
	private void selectAccountById() {
		accountField.setEditing(false);
		try {
			long inputId = Long.parseLong(accountField.getText());
			for (int i = 0; i < accountCount; i++)
				if (accountIds[i] == inputId) {
					loadAccount(i);
					return;
				}

		} catch (Exception e) {
		}
	}

	/**
	 * Decodes the saved flag word into checkStates. Example: 0x10A (0x100, 8 and 2) sets entries
	 * 1, 2 and 8, clears 0, and sets 3 because bit 1 is clear. The password is cleared when the
	 * session's cached first entry equals this id and bit 4 is clear; otherwise the saved password
	 * is filled in. Then store values 0 and 1 are written and the saved server data goes to
	 * app.sendPacket.
	 */
	private void loadAccount(int index) {
		accountField.setText(Long.toString(accountIds[index]));
		int flags = accountFlags[index];
		checkStates[0] = (flags & 4) != 0;
		String cachedInfo[];
		if ((cachedInfo = app.session.getAccountInfo()) != null) {
			if (Long.toString(accountIds[index]).equals(app.session.getAccountInfo()[0]) && !checkStates[0]) {
				passwordField.setText("");
			} else {
				passwordField.setText(savedPasswords[index]);
			}
		} else {
			passwordField.setText(savedPasswords[index]);
		}
		checkStates[1] = (flags & 2) != 0;
		checkStates[2] = (flags & 8) != 0;
		checkStates[3] = (flags & 1) == 0;
		checkStates[4] = (flags & 0x10) != 0;
		checkStates[5] = (flags & 0x20) != 0;
		checkStates[6] = (flags & 0x40) != 0;
		checkStates[7] = (flags & 0x80) != 0;
		checkStates[8] = (flags & 0x100) != 0;
		if (checkStates[2]) {
			AppEngine.setStoreValue(0, (short) 1);
		} else {
			AppEngine.setStoreValue(0, (short) 0);
		}
		if (checkStates[4]) {
			AppEngine.setStoreValue(1, (short) 0);
		} else {
			AppEngine.setStoreValue(1, (short) 1);
		}
		app.sendPacket(serverTypes[index], serverAddresses[index], serverNames[index]);
	}

	/**
	 * Does nothing before reloadAccounts has run or when the id is not among the saved accounts.
	 */
	public final void loadAccountById(long id) {
		if (accountIds == null)
			return;
		for (int i = 0; i < accountIds.length; i++)
			if (id == accountIds[i]) {
				loadAccount(i);
				return;
			}

	}

	/**
	 * Only the two input rows start editing. Starting on the account row also calls app.sendPacket
	 * with type 0 and null data.
	 */
	private void confirmSelection() {
		if (cursor == 0) {
			accountField.setEditing(true);
			app.sendPacket((byte) 0, null, null);
		} else if (cursor == 1) {
			passwordField.setEditing(true);
		}
	}

	public final void setMessage(String msg) {
		message = msg;
	}

	/**
	 * Parses the account id, using 0 when parsing fails. A valid id with a record in AppEngine
	 * reloads the saved accounts and either loads the first one or, if none are left, clears the
	 * form to its defaults. Returns whether such a record existed.
	 */
	private boolean autoLogin() {
		long inputId = 0L;
		try {
			inputId = Long.parseLong(accountField.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!AppEngine.isValidId(inputId)) {
			return false;
		}
		if (AppEngine.hasRecord(inputId)) {
			reloadAccounts();
			if (accountCount > 0) {
				loadAccount(0);
			} else {
				passwordField.setText("");
				accountField.setText("");
				resetOptions();
				if (checkStates[2])
					AppEngine.setStoreValue(0, (short) 1);
				else
					AppEngine.setStoreValue(0, (short) 0);
				if (checkStates[4])
					AppEngine.setStoreValue(1, (short) 0);
				else
					AppEngine.setStoreValue(1, (short) 1);
				app.sendPacket((byte) 0, null, null);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * tipIndex becomes a random index below the selected tip group's count. The flag word is built
	 * from checkStates as in loadAccount, and keepData adds 0x200. Example: the default options
	 * give 4 | 1 | 0x100 = 0x105.
	 */
	private void startLogin(boolean keepData) {
		tipIndex = Math.abs(app.random.nextInt())
				% ResourceRegistry.readIntItem(AppEngine.isSettingsReady() ? 5 : 4);
		int flags = 0;
		if (checkStates[0])
			flags = 4;
		if (checkStates[1])
			flags |= 2;
		if (checkStates[2])
			flags |= 8;
		if (!checkStates[3])
			flags |= 1;
		if (checkStates[4])
			flags |= 0x10;
		if (checkStates[5])
			flags |= 0x20;
		if (checkStates[6])
			flags |= 0x40;
		if (checkStates[7])
			flags |= 0x80;
		if (checkStates[8])
			flags |= 0x100;
		if (keepData)
			flags |= 0x200;
		if (checkStates[2])
			AppEngine.setStoreValue(0, (short) 1);
		else
			AppEngine.setStoreValue(0, (short) 0);
		if (checkStates[4])
			AppEngine.setStoreValue(1, (short) 0);
		else
			AppEngine.setStoreValue(1, (short) 1);
		if (checkStates[5])
			AppEngine.setStoreValue(5, (short) 1);
		else
			AppEngine.setStoreValue(5, (short) 0);
		// The app's panels are set up on the first login only.
		if (!app.startedFlag)
			app.initPanels();
		app.session.bind(app.mainMenu, app.mainMenu);
		AppEngine.setConfig(app.mainMenu);
		long inputId = 0L;
		String code = "";
		int loginId;
		try {
			inputId = Long.parseLong(accountField.getText());
			code = passwordField.getText();
		} catch (Exception e) {
		}

		// A result of -3 sets the error text but still enters the in-progress view. -2 or -1 shows
		// an alert and stays on the form. Any other result enters the in-progress view.
		if ((loginId = AppEngine.queryUser(inputId, code, (short) flags)) == -3) {
			message = errorMessage;
		} else if (loginId == -2 || loginId == -1) {
			app.gameCanvas.showAlert(new Alert(
					QqStringTable.getString(16), QqStringTable.getString(165), null,
					AlertType.ERROR));
			return;
		}
		loggingIn = true;
	}

	/**
	 * Each case handles one command id from the command menu built in onKeyDown.
	 */
	public final void onSelect(int action) {
		switch (action) {
		default:
			break;

		case 4: // '\004'
			String sAccount = accountField.getText();
			String sCode = passwordField.getText();
			long inputId = -1L;
			try {
				inputId = Long.parseLong(sAccount);
			} catch (Exception e) {
				inputId = -1L;
			}
			// Login needs a non-empty password and non-empty account text that parses to an id
			// AppEngine accepts; otherwise an error alert is shown.
			if (sAccount == null || sAccount.length() == 0 || sCode == null
					|| sCode.length() == 0 || (!AppEngine.isValidId(inputId))) {
				app.gameCanvas.showAlert(new Alert(QqStringTable.getString(16), QqStringTable.getString(165), null,
						AlertType.ERROR));
				return;
			}
			// When the store is not locked and holds no data, a two-button dialog tagged
			// loginTaskId asks first. onSuccess or onFailure then call startLogin(true) and
			// onCancel calls startLogin(false), each after flushStore.
			if (!AppEngine.isStoreLocked() && !AppEngine.hasStoredData()) {
				app.showAlert(QqStringTable.getString(583),
						QqStringTable.getString(288),
						QqStringTable.getString(289), 1, loginTaskId, this);
				return;
			}
			startLogin(false);
			break;

		case 5: // '\005'
			app.openLink(ResourceRegistry.getStoredString((byte) 4));
			break;

		case 6: // '\006'
			// Fills the settings submenu for id 0x40c, shows it and attaches it to the command
			// menu under this command.
			app.prepareSubMenu(settingsMenu, 0x40c, false);
			settingsMenu.setVisible(true);
			commandMenu.attachSubMenu(settingsMenu, action);
			break;

		case 8: // '\b'
			app.gameCanvas.exitApp();
			break;

		// Confirmation tagged deleteTaskId: onSuccess or onFailure run autoLogin, and onCancel
		// only closes the box.
		case 1024: 
			app.messageBox.show(
					QqStringTable.getString(729),
					QqStringTable.getString(0),
					QqStringTable.getString(2), 2, deleteTaskId, this,
					true);
			break;

		case 1006: 
			ResourceRegistry.showItemText(10, 0);
			break;
		}
	}

	/**
	 * True while any of this screen's own overlays or inputs is active.
	 */
	public final boolean isSelectable() {
		return loggingIn || commandMenu.isVisible() || accountField.isEditing() || passwordField.isEditing() || accountMenuOpen;
	}

	public final void onHide() {
		super.onHide();
	}

	/**
	 * The tips page opens only when showTips is set, AppEngine reports a first run, the tip text
	 * is non-empty and no popup is showing; otherwise the form shows. When showTips is false,
	 * screenState keeps its old value.
	 */
	public final void show() {
		super.show();
		if (showTips) {
			tipText = ResourceRegistry.getStringItem(2, 0);
			boolean show = AppEngine.isFirstRun();
			if (show && tipText != null && tipText.length() > 0
					&& !app.mainMenu.isPopupShown()) {
				screenState = 1;
				tipLines = DrawUtil.wrapText(tipText, tipFont,
						app.gameCanvas.getContentRect().width - 16);
				scrollOffset = 0;
				int itemHeight = tipFont.getHeight() + 4;
				// Whole rows that fit the screen height; the remainder is ignored.
				visibleLines = parent.getHeight() / itemHeight;
				lineCount = tipLines.size();
			} else {
				screenState = 0;
			}
		}
		reloadAccounts();
		if (accountCount > 0) {
			loadAccount(0);
		}

	}

	/**
	 * Both answers are handled the same way.
	 */
	public final void onSuccess(Object item) {
		onFailure(item);
	}

	/**
	 * Closes the message box after acting on its dialog id. For alertDialogId it only closes.
	 */
	public final void onFailure(Object item) {
		if (app.messageBox.getDialogId() == loginTaskId) {
			AppEngine.flushStore();
			startLogin(true);
			app.messageBox.close();
			return;
		}
		if (app.messageBox.getDialogId() == alertDialogId) {
			app.messageBox.close();
		} else if (app.messageBox.getDialogId() == deleteTaskId) {
			autoLogin();
			app.messageBox.close();
		}
	}

	/**
	 * Defaults: only entries 0 and 8 are set, the same as checkStates' initial values.
	 */
	private void resetOptions() {
		checkStates[0] = true;
		checkStates[1] = false;
		checkStates[2] = false;
		checkStates[3] = false;
		checkStates[4] = false;
		checkStates[5] = false;
		checkStates[6] = false;
		checkStates[7] = false;
		checkStates[8] = true;
	}

	/**
	 * Cancelling the store prompt still logs in, without the 0x200 bit. Cancelling the result
	 * alert opens the info form after the box closes.
	 */
	public final void onCancel(Object item) {
		if (app.messageBox.getDialogId() == loginTaskId) {
			AppEngine.flushStore();
			startLogin(false);
			app.messageBox.close();
		} else if (app.messageBox.getDialogId() == alertDialogId) {
			app.messageBox.close();
			AboutScreen.showInfoForm(app.gameCanvas, app);
		} else if (app.messageBox.getDialogId() == deleteTaskId) {
			app.messageBox.close();
		}
	}

	/**
	 * Each of these setters writes one checkStates entry, most of them as the negation of the
	 * given state; setVibrateOn stores it as given.
	 */
	public final void setSoundOn(boolean state) {
		checkStates[2] = !state;
	}

	public final void setStatusOn(boolean state) {
		checkStates[3] = false;
	}

	public final void setVibrateOn(boolean state) {
		checkStates[4] = state;
	}

	public final void setPopupOn(boolean state) {
		checkStates[5] = !state;
	}

	public final void setMessagesOn(boolean state) {
		checkStates[6] = !state;
	}

	public final void setGroupsOn(boolean state) {
		checkStates[7] = !state;
	}

	public final void setSystemOn(boolean state) {
		checkStates[8] = !state;
	}

	// the connection ended: back to the form with the reason
	public final void appendText(String msg, int code) {
		showResult(msg, code);
	}

	/**
	 * Passes the id to loadAccountById, which only acts on a saved id.
	 */
	public final void setTimestamp(long id) {
		loadAccountById(id);
	}

	public final void setLabel(String msg) {
		setMessage(msg);
	}

	public final void setText(String msg) {
		showMessage(msg);
	}

	// back to the offline form with the saved accounts
	public final void refreshOffline() {
		// Does the same reset as setParent: leaves the in-progress view, rereads the saved
		// accounts and loads the first one.
		loggingIn = false;
		reloadAccounts();
		if (accountCount > 0)
			loadAccount(0);
	}
}
