/*
 * Drives the main tabbed screen. It paints a 48-pixel header holding the face, clock, account name
 * and a wrap-around tab strip, and draws the selected child component in the panel below it. Keys
 * go first to the message box, then the prompt box, then the tabs or the component. The class is
 * also the callback target for session events, and most of these are forwarded to the controller's
 * slots, chat list, tip panel or message box. scrollIndex, the first tab in the visible strip, is
 * rewritten by selectIndex, selectNext and selectPrevious. setup must run before onItems or
 * onSelect(int), because it creates the list view they use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenEvent implements Config, ChatUi, Callback, SelectListener, DataListener {
	/**
	 * Pixel width of the clock text "00:00". It is subtracted when clipping the account name, so
	 * the name stops before the clock.
	 */
	private static int zero = TextRenderer.font.stringWidth("00:00");
	/**
	 * Width of four wide characters, which is the text space reserved inside a selected tab.
	 */
	private static final int wideTextWidth = TextRenderer.font.stringWidth("\u554a\u554a\u554a\u554a");
	/**
	 * Width of the selected tab cell: 27 pixels of icon and padding plus the wide text width,
	 * rounded down to an even number. For example, a text width of 48 gives 75 / 2 * 2 = 74.
	 * Because the width is even, setColors fills both halves of the gradient exactly.
	 */
	private static int cellWidth = (27 + wideTextWidth) / 2 * 2;
	/**
	 * Width of the name text inside the selected cell, after the 18-pixel icon and 9 pixels of
	 * padding; a cell width of 74 gives 47.
	 */
	private static int infoWidth = cellWidth - 9 - 18;
	/**
	 * These tags come in order from ScrollTextPanel.nextId. onFailure compares them with the
	 * message box selection: tagNotice clears the engine status and tagList opens the quit prompt.
	 */
	public static final int tagMain = ScrollTextPanel.nextId();
	public static final int tagChat = ScrollTextPanel.nextId();
	public static final int tagList = ScrollTextPanel.nextId();
	public static final int tagNotice = ScrollTextPanel.nextId();
	public static final int tagMenu = ScrollTextPanel.nextId();
	public static final int confirmDialogId = tagNotice;
	private static final String defaultStatus = QqStringTable.getString(446);
	/**
	 * One-pixel highlight row drawn along the top of the selected tab. It is null until setColors
	 * runs, and while it is null the row is skipped.
	 */
	private static int[] gradient;
	/**
	 * Index of the first tab shown in the header strip. The strip wraps, so this can be any index
	 * below the item count.
	 */
	private int scrollIndex = 0;
	private MainCanvas controller;
	private int fontHeight = TextRenderer.font.getHeight();
	private int panelWidth;
	private int panelHeight;
	private MessageListScreen listView;
	/**
	 * The group passed to setup. Command 300 sets it to null, after which onItems ignores results.
	 */
	private CacheEntry source;
	private PopupMenu menu;
	/**
	 * While this is set, key presses and releases are ignored; onSelect() then runs the quit
	 * teardown and clears the flag.
	 */
	public boolean quitRequested = false;
	/**
	 * Checked by onSelect() only when quitRequested is clear. Its teardown passes the current user
	 * id on to the menu panel.
	 */
	public boolean exitRequested = false;
	private byte faceType = 0;
	/**
	 * Face images built by setFace. The offline copy has a grayscale palette and is drawn when the
	 * face kind is 20.
	 */
	private Image faceImage = null;
	private Image faceImageOffline = null;
	private String faceName = null;
	/**
	 * Painted over the panel when visible. setPopup shifts it below the header, while attachPopup
	 * stores it unmoved.
	 */
	private PopupMenu popup = null;

	public GameScreen(final GameScreen2 parent, final MainCanvas controller) {
		super(parent);
		TextRenderer.largeFont.getHeight();
		this.controller = controller;
		this.setActive(true);
		// The panel size is derived from bounds right away, so paint can use it before any size
		// change arrives.
		this.updateLayout();
	}

	public final void updateLayout() {
		this.panelWidth = this.bounds.width;
		// The panel excludes 51 pixels at the top (the 48-pixel header plus a 3-pixel separator)
		// and the 24-pixel bottom band where the message box is painted. For example, a height of
		// 320 gives 245.
		this.panelHeight = this.bounds.height - 51 - 24;
	}

	public final void setFace(final byte faceType, final byte[] faceData, final String faceName) {
		// Face data of four bytes or fewer counts as no face; both images are cleared and paint
		// falls back to the default picture.
		if (faceData != null && faceData.length > 4) {
			try {
				// Working on a copy leaves the caller's array as it was.
				final byte[] copy = new byte[faceData.length];
				System.arraycopy(faceData, 0, copy, 0, copy.length);
				this.faceImage = Image.createImage(copy, 0, copy.length);
				// the copy is recoloured in place for the offline face
				DrawUtil.grayscalePlte(copy);
				this.faceImageOffline = Image.createImage(copy, 0, copy.length);
			} catch (final Exception e) {
				e.printStackTrace();
				this.faceImage = null;
				this.faceImageOffline = null;
			}
		} else {
			this.faceImage = null;
			this.faceImageOffline = null;
		}

		this.faceType = faceType;
		this.faceName = faceName;
	}

	@Override
	public final void onVisibilityChanged(final boolean visible) {
		super.onVisibilityChanged(visible);
		// If the controller's handleMessage accepts the current component, the controller is
		// switched to mode 102.
		if (this.controller.getController().handleMessage(this.currentComponent())) {
			this.controller.getController().setMode(102);
		}
	}

	@Override
	public final void onSizeChanged(final int x, final int y, final int width, final int height) {
		super.onSizeChanged(x, y, width, height);
		this.currentComponent().onShow();
	}

	@Override
	protected final void paint(final Graphics g) {
		// While the message box is shown it replaces the whole panel and is painted in the bottom
		// 24-pixel band.
		if (this.controller.messageBox != null && ScrollTextPanel.isShown()) {
			this.controller.messageBox.paintAt(this.bounds.y + this.bounds.height - 24, g);
			this.controller.drawAtFlagged(false, this.controller.messageBox.getWidth(), this.controller.messageBox.getHeight(), g);
		} else {
			final BaseComponent component;
			if ((component = this.currentComponent()) != null) {
				// The component paints in panel coordinates: the origin moves down 51 pixels and
				// the clip is set to the panel size. Both are restored before the header is drawn.
				g.translate(this.bounds.x, 51);
				g.setClip(0, 0, this.panelWidth, this.panelHeight);
				component.paint(g);
				g.translate(-this.bounds.x, -51);
				g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				// The header is repainted whenever the component is unfocused, or when it is
				// focused and dirty.
				if (component.isDirty() && component.isFocused() || !component.isFocused()) {
					// header: face, clock, account name and the tab strip
					final Graphics header = g;
					final GameScreen screen = this;
					header.setColor(MainCanvas.skin.headerColor);
					header.fillRect(0, 0, screen.bounds.width, 48);
					UiPaint.fillGradientClipped(0, 1, screen.bounds.width, 13, MainCanvas.skin.headerGradientStart, MainCanvas.skin.headerGradientEnd, 1, false, header);
					header.setColor(MainCanvas.skin.bodyColor);
					header.fillRect(0, 13, screen.bounds.width, 35);
					header.setColor(MainCanvas.skin.borderColor);
					header.drawRect(3, 3, 41, 41);
					final short faceKind = screen.controller.session.getFaceKind();
					// With no face image the default picture is drawn; face kind 20 selects the
					// grayscale copy.
					if (screen.faceImage == null) {
						header.drawImage(ImageCache.loadImage("/unknowface.png"), 4, 4, 20);
					} else if (faceKind == 20) {
						header.drawImage(screen.faceImageOffline, 4, 4, 20);
					} else {
						header.drawImage(screen.faceImage, 4, 4, 20);
					}

					// Kinds 30 and 40 add a 16-pixel badge at 28,28, over the face's lower right
					// corner, each taken from a different area of sysico.png.
					if (faceKind == 30) {
						DrawUtil.drawImageAligned(ImageCache.loadImage("/sysico.png"), 28, 28, 112, 0, 16, 16, 20, header);
					} else if (faceKind == 40) {
						DrawUtil.drawImageAligned(ImageCache.loadImage("/sysico.png"), 28, 28, 96, 0, 16, 16, 20, header);
					}

					header.setColor(MainCanvas.skin.accentColor);
					// Two small triangles, each made of columns of 1, 3 and 5 pixels: one points
					// left at x 50, the other points right at the right edge.
					header.drawLine(50, 36, 50, 36);
					header.drawLine(51, 35, 51, 37);
					header.drawLine(52, 34, 52, 38);
					final int arrowX = screen.bounds.width - 2 - 1;
					header.drawLine(arrowX, 36, arrowX, 36);
					header.drawLine(arrowX - 1, 35, arrowX - 1, 37);
					header.drawLine(arrowX - 2, 34, arrowX - 2, 38);
					// Right anchor for the status icons: 18 pixels in from the edge, plus 24 more
					// when the soft-key layout is 2.
					int rightX = screen.bounds.width - 16 - 2;
					if (com.tencent.kqq2006.SoftKeys.getLayout() == 2) {
						rightX -= 24;
					}

					// The energy icon is shown only when the account is remembered and online; the
					// sound icon then moves left by the icon's width plus 3.
					if (AppEngine.isRemembered() && AppEngine.isOnline()) {
						header.drawImage(ImageCache.loadImage("/energy.png"), rightX, (24 - ImageCache.loadImage("/energy.png").getHeight()) / 2, 20);
						screen.controller.drawSoundIcon(rightX - 3 - ImageCache.loadImage("/energy.png").getWidth(), 4, 20, header);
					} else {
						screen.controller.drawSoundIcon(rightX, 4, 20, header);
					}

					header.setColor(MainCanvas.skin.textColor);
					header.setFont(TextRenderer.font);
					// The clock sits 6 pixels left of the icons, and moves further left by the
					// energy icon's width plus 3 when that icon is shown.
					final String time = DrawUtil.formatHourMinute(System.currentTimeMillis());
					if (AppEngine.isRemembered() && AppEngine.isOnline()) {
						TextRenderer.drawText(time, rightX - 6 - 3 - ImageCache.loadImage("/energy.png").getWidth(), (24 - screen.fontHeight) / 2, 24, header);
					} else {
						TextRenderer.drawText(time, rightX - 6, (24 - screen.fontHeight) / 2, 24, header);
					}

					final String title;
					// When online the engine's account name is shown; otherwise the name stored by
					// setFace is used.
					if (AppEngine.isOnline()) {
						title = AppEngine.getAccountName();
					} else {
						title = screen.faceName;
					}

					if (title != null && title.length() > 0) {
						final int clipX = header.getClipX();
						final int clipY = header.getClipY();
						final int clipWidth = header.getClipWidth();
						final int clipHeight = header.getClipHeight();
						// The clip ends before the clock's "00:00" width, so a long name is cut
						// off instead of overlapping; the previous clip is restored afterwards.
						if (AppEngine.isOnline() && AppEngine.isRemembered()) {
							header.setClip(0, clipY, rightX - 6 - GameScreen.zero - 3 - ImageCache.loadImage("/energy.png").getWidth(), clipHeight);
						} else {
							header.setClip(0, clipY, rightX - 6 - GameScreen.zero - 3, clipHeight);
						}

						TextRenderer.drawText(title, 50, (24 - screen.fontHeight) / 2, 20, header);
						header.setClip(clipX, clipY, clipWidth, clipHeight);
					}

					header.setColor(MainCanvas.skin.separatorColor);
					header.fillRect(0, 48, screen.bounds.width, 3);
					final int startX = 55;
					// The strip starts at x 55. The selected tab takes cellWidth, each other tab
					// takes an 18-pixel icon, and the leftover width is split into equal gaps.
					// With width 240, cellWidth 74 and five tabs: stripWidth is 177 and gap is
					// (177 - 74 - 72) / 4 = 7.
					final int stripWidth = screen.bounds.width - 55 - 4 - 3 - 1;
					int gap = 0;
					final int count = screen.itemCount();
					final int visible = Math.min(count, 5);
					// With one tab the gap stays 0. With no tabs the loop below never runs, so the
					// modulo never divides by zero.
					if (visible > 1) {
						gap = (stripWidth - GameScreen.cellWidth - (visible - 1) * 18) / (visible - 1);
					}

					int x = startX;

					// Walks the visible tabs starting at scrollIndex and wraps with the modulo;
					// for example, count 7 and scrollIndex 5 show tabs 5, 6, 0, 1, 2.
					for (int i = screen.scrollIndex; i < visible + screen.scrollIndex; ++i) {
						final int index = i % count;
						BaseComponent item;
						if ((item = screen.itemAt(index)) != null) {
							if (index == screen.selectedIndex()) {
								UiPaint.fillGradientClipped(x, 25, GameScreen.cellWidth, 23, MainCanvas.skin.selectedGradientStart, MainCanvas.skin.selectedGradientEnd, 1, false, header);
								if (GameScreen.gradient != null) {
									header.drawRGB(GameScreen.gradient, 0, GameScreen.cellWidth - 2, x + 1, 24, GameScreen.cellWidth - 2, 1, false);
								}

								GameIcons.drawTabIcon(item.componentId, false, x + 3, 27, 20, header);
								final int clipX = header.getClipX();
								final int clipY = header.getClipY();
								final int clipWidth = header.getClipWidth();
								final int clipHeight = header.getClipHeight();
								final int textX = x + 6 + 18;
								final int textWidth = GameScreen.infoWidth;
								// The name is clipped to infoWidth and centred within it, then the
								// previous clip is restored.
								header.setClip(textX, 0, textWidth, 48);
								header.setColor(MainCanvas.skin.selectedTextColor);
								TextRenderer.drawText(item.getName(), textX + textWidth / 2, 24 + (24 - screen.fontHeight) / 2, 17, header);
								header.setClip(clipX, clipY, clipWidth, clipHeight);
								x += gap + GameScreen.cellWidth;
							} else {
								GameIcons.drawColoredIcon(item.componentId, MainCanvas.skin.itemColor, x, 27, 20, header);
								x += gap + 18;
							}
						}
					}
				}

				// Shades everything except the focused component's listener area. With no area,
				// the whole screen above the bottom band is shaded; otherwise four rectangles
				// around the area are shaded, after shifting it 51 pixels into screen coordinates.
				if (component.isFocused() && component.isDirty()) {
					Rect2 area = null;
					if (component.getListener() != null) {
						area = new Rect2(component.getListener());
					}

					if (area == null) {
						UiPaint.drawShadow(g, 0, 0, this.bounds.width, this.bounds.height - 24);
					} else {
						area.y += 51;
						UiPaint.drawShadow(g, 0, 0, this.bounds.width, area.y);
						UiPaint.drawShadow(g, 0, area.y, area.x, area.height);
						UiPaint.drawShadow(g, area.x + area.width, area.y, this.bounds.width - area.x - area.width, area.height);
						UiPaint.drawShadow(g, 0, area.y + area.height, this.bounds.width, this.bounds.height - 24 - area.y - area.height);
					}

					component.clearDirty(false);
				}

				// A visible popup is painted over the panel, and the bottom bar is drawn through
				// drawAtFlagged instead of drawAt.
				if (this.popup != null && this.popup.isVisible()) {
					this.popup.paint(g);
					this.controller.drawAtFlagged(false, component.getTitle(), component.getDescription(), g);
				} else {
					this.controller.drawAt(component.getTitle(), component.getDescription(), g);
				}
			}
		}

	}

	public static void setColors(final int left, final int middle, final int right) {
		final int size;
		// The size is cellWidth - 2, which is even. With size 72, i runs from 0 to 35: indices 0
		// to 35 blend from the left colour and indices 71 down to 36 blend from the right colour,
		// both toward the middle colour.
		gradient = new int[size = GameScreen.cellWidth - 2];

		for (int i = 0; i < size / 2; ++i) {
			final int leftColor = UiPaint.blendColor(left, middle, i, size / 2);
			gradient[i] = leftColor;
			final int rightColor = UiPaint.blendColor(right, middle, i, size / 2);
			gradient[size - 1 - i] = rightColor;
		}

	}

	public final void setup(final CacheEntry group) {
		// Menu commands 1107, 53 and 301 come back to onSelect(int). The list view's timestamp
		// holds the group id, and command 1107 needs it to be non-zero.
		this.menu = new PopupMenu(this.controller.gameCanvas);
		this.menu.addItem(new Tab(QqStringTable.getString(721), 1107, this, 0));
		this.menu.addItem(new Tab(QqStringTable.getString(46), 53, this, 0));
		this.menu.addItem(new Tab(QqStringTable.getString(92), 301, this, 0));
		this.source = group;
		(this.listView = new MessageListScreen(this.controller, QqStringTable.getString(171), this.menu, new Vector())).setTimestamp(group.getId());
		this.listView.onConfirm(true);
		this.controller.gameCanvas.showScreen(this.listView, true);
		AppEngine.addItem(group);
	}

	protected final void handleKey(final int keyCode) {
		final int gameAction = this.host.getGameAction(keyCode);
		// While a quit is pending every key is dropped.
		if (!this.quitRequested) {
			if (ScrollTextPanel.isShown()) {
				this.controller.messageBox.handleKey(keyCode);
			} else if (this.controller.promptBox.isOpen() && (keyCode == com.tencent.kqq2006.SoftKeys.getLeftKeyCode() || keyCode == com.tencent.kqq2006.SoftKeys.getRightKeyCode())) {
				this.controller.promptBox.handleKey(keyCode);
			} else {
				final BaseComponent component = this.currentComponent();
				// Key code 48, the 0 key, cycles to the next skin when there is no component or it
				// cannot take selection keys.
				if (keyCode == 48 && (component == null || !component.isSelectable())) {
					this.controller.applySkin(this.controller.getColorIndex() + 1);
					this.controller.handleKey(keyCode, false);
				} else if (gameAction == 2) {
					if (component != null && component.isSelectable()) {
						component.onKeyDown(keyCode);
					} else {
						this.controller.handleKey(keyCode, false);
						this.selectPrevious();
					}
				} else if (gameAction == 5) {
					if (component != null && component.isSelectable()) {
						component.onKeyDown(keyCode);
					} else {
						this.controller.handleKey(keyCode, false);
						this.selectNext();
					}
				} else if (component != null) {
					component.onKeyDown(keyCode);
				}

			}
		}
	}

	@Override
	protected final void onKeyReleased(final int keyCode) {
		if (!this.quitRequested) {
			final BaseComponent component;
			if ((component = this.currentComponent()) != null) {
				component.onKeyUp(keyCode);
			}

		}
	}

	public final int getPanelHeight() {
		return this.panelHeight;
	}

	public final int getPanelWidth() {
		return this.panelWidth;
	}

	@Override
	public final void onClose2() {
		this.controller.slotTwo.navigate(-6);
	}

	@Override
	public final void onContact(final ChannelItem channel) {
		// The alert sound, vibration and a 3-second status with the unread count happen only while
		// the controller's info is not ready.
		if (!this.controller.getHxInfo().isReady()) {
			this.controller.playMusic(2);
			this.controller.vibrate2(500);
			this.controller.setStatus((new StringBuffer(String.valueOf(channel.getLabel()))).append(QqStringTable.getFormatted(176, new String[]{String.valueOf(channel.getUnread())})).toString(), 3000L);
		}

	}

	@Override
	public final void appendText(final StringBuffer text, final boolean statusOnly, final int kind) {
		// With statusOnly the text is shown as a 3-second status. Otherwise the session is torn
		// down, the text goes to the menu panel, and this screen is shown.
		if (!statusOnly) {
			this.onFailure(this.controller.slotTwo);
			this.onFailure(this.controller.slotOne);
			this.onFailure(this.controller.slotThree);
			this.controller.slotTwo.clear();
			this.controller.slotOne.clear();
			this.controller.slotThree.clear();
			this.quitRequested = false;
			this.exitRequested = false;
			this.controller.menuPanel.loggingIn = false;
			FileSendScreen.requestRefresh();
			// The menu panel is set up with the controller's current state, and onCancel then
			// resets the message box.
			this.setupSlot(this.controller.menuPanel, this.controller.getController().getState());
			this.onCancel(this.controller.menuPanel);
			PicPreviewScreen.reset();
			if (this.controller.netHandler != null) {
				this.controller.netHandler.flush();
			}

			this.controller.chatList.onOpen();
			this.controller.online = false;
			this.controller.getHxInfo().refresh();
			if (this.popup != null) {
				this.popup.setVisible(false);
			}

			this.controller.getController().setVisible(true);
			this.controller.closeOverlays();
			this.controller.menuPanel.appendText(text.toString(), kind);
			this.controller.gameCanvas.showScreen(this, true);
			System.gc();
		} else {
			this.controller.setStatus(text.toString(), 3000L);
		}

	}

	@Override
	public final void onBack() {
		this.controller.slotTwo.navigate(-4);
	}

	@Override
	public final void onOpen() {
		this.controller.slotTwo.navigate(-5);
	}

	@Override
	public final void onSave() {
		this.controller.slotOne.update();
		this.controller.slotTwo.update();
	}

	@Override
	public final void onRefresh() {
		// Acts only while the menu panel is logging in. The flag is cleared here, so a repeated
		// call does nothing.
		if (this.controller.menuPanel.loggingIn) {
			this.controller.online = true;
			this.controller.slotOne.update();
			this.controller.slotTwo.update();
			this.controller.slotThree.update();
			this.onFailure(this.controller.menuPanel);
			this.controller.menuPanel.loggingIn = false;
			// The three slots take consecutive states: state, state + 1 and state + 2.
			this.setupSlot(this.controller.slotTwo, this.controller.getController().getState());
			this.setupSlot(this.controller.slotOne, this.controller.getController().getState() + 1);
			this.setupSlot(this.controller.slotThree, this.controller.getController().getState() + 2);
			this.onCancel(this.controller.slotOne);
			this.controller.gameCanvas.popScreen();
			// selectedIndex 0 just shows this screen. Index 2 also opens the menu and resets the
			// index to 0. Any other value leaves the canvas as it was after the pop.
			switch (this.controller.selectedIndex) {
				case 0:
					this.controller.gameCanvas.showScreen(this, true);
					break;
				case 2:
					this.controller.gameCanvas.showScreen(this, true);
					this.controller.selectedIndex = 0;
					this.controller.showMenu();
					break;
				default:
					break;
			}
			com.tencent.kqq2006.store.SessionStore.lastUserId = AppEngine.getUserId();
			com.tencent.kqq2006.store.SessionStore.refresh();
		}
	}

	@Override
	public final boolean acceptMessage(final ChannelItem channel, final Message2 message) {
		this.controller.playMusic(1);
		this.controller.vibrate2(500);
		// Kind 5 messages are refused after the sound and vibration, without ever reaching the
		// chat list.
		return message.getKind() == 5 ? false : this.controller.chatList.acceptMessage(channel, message);
	}

	@Override
	public final void onClose() {
		this.controller.slotThree.update();
		this.controller.slotThree.activate();
	}

	@Override
	public final void onItems(final int type, final Vector items) {
		// Results are dropped unless the list view is active, and also once command 300 has
		// cleared source.
		if (!this.listView.isActive2()) {
			return;
		}

		if (this.source != null) {
			this.listView.setItems(items);
			this.listView.onConfirm(false);
		}

	}

	@Override
	public final void onKeyTimed(final short key, final long time) {
		this.controller.tipPanel.showTimed(key, time);
	}

	@Override
	public final void setItems(final Vector items) {
		ItemUtils.sort(items);
	}

	@Override
	public final boolean onItem(final CacheEntry group, final Message2 message) {
		// As in acceptMessage and rejectMessage, the sound and vibration come first, and the
		// decision is left to the chat list.
		this.controller.playMusic(1);
		this.controller.vibrate2(500);
		return this.controller.chatList.onItem(group, message);
	}

	@Override
	public final void onSelect(final int command) {
		// For command 301 with a selected entry, match mode 1 shows a dialog and any other mode
		// shows the entry's sort key in the tip panel.
		if (command == 301) {
			final ListEntry entry;
			if ((entry = this.listView.getSelectedItem()) != null) {
				if (entry.getMatchMode() == 1) {
					this.listView.showDialog(QqStringTable.getString(9));
				} else {
					this.controller.tipPanel.showText(entry.getSortKey());
				}

				return;
			}
		} else {
			// Command 300 clears the engine's items, closes the list and drops source, so later
			// onItems calls do nothing.
			if (command == 300) {
				AppEngine.clearItems();
				this.listView.close();
				this.source = null;
				return;
			}

			if (command == 53) {
				final ListEntry entry;
				if ((entry = this.listView.getSelectedItem()) != null) {
					this.controller.openChat(entry.getSortKey(), entry.getMatchMode());
					return;
				}
			} else if (command == 1107) {
				final ListEntry entry = this.listView.getSelectedItem();
				final long timestamp = this.listView.getTimestamp();
				// A gift is sent only when an entry is selected and the timestamp is non-zero.
				if (entry != null && timestamp != 0L) {
					this.controller.sendGift(entry.getSortKey(), timestamp);
				}
			}
		}

	}

	@Override
	public final void onSelect() {
		// Quit takes precedence over exit; each branch clears its own flag at the end.
		if (this.quitRequested) {
			this.controller.messageBox.reset();
			this.onFailure(this.controller.slotTwo);
			this.onFailure(this.controller.slotOne);
			this.onFailure(this.controller.slotThree);
			this.controller.slotTwo.clear();
			this.controller.slotOne.clear();
			this.controller.slotThree.clear();
			FileSendScreen.requestRefresh();
			if (this.controller.netHandler != null) {
				this.controller.netHandler.flush();
			}

			this.controller.chatList.onOpen();
			this.controller.gameCanvas.removeScreen(this.controller.playScreen);
			this.controller.menuPanel.loggingIn = false;
			this.setupSlot(this.controller.menuPanel, this.controller.getController().getState());
			this.onCancel(this.controller.menuPanel);
			this.controller.gameCanvas.showScreen(this, true);
			this.controller.online = false;
			this.quitRequested = false;
		} else if (this.exitRequested) {
			// The user id is read first and later handed to the menu panel, which is then marked
			// dirty.
			final long userId = AppEngine.getUserId();
			this.controller.messageBox.reset();
			this.onFailure(this.controller.slotTwo);
			this.onFailure(this.controller.slotOne);
			this.onFailure(this.controller.slotThree);
			this.controller.slotTwo.clear();
			this.controller.slotOne.clear();
			this.controller.slotThree.clear();
			this.controller.online = false;
			if (this.controller.netHandler != null) {
				this.controller.netHandler.flush();
			}

			this.controller.chatList.onOpen();
			this.controller.gameCanvas.removeScreen(this.controller.playScreen);
			this.setupSlot(this.controller.menuPanel, this.controller.getController().getState());
			this.onCancel(this.controller.menuPanel);
			this.controller.menuPanel.setTimestamp(userId);
			this.controller.menuPanel.dirty = true;
			this.controller.gameCanvas.showScreen(this, true);
			this.exitRequested = false;
		}

		System.gc();
	}

	@Override
	public final boolean isEnabledAt(final int index) {
		this.controller.playMusic(1);
		this.controller.vibrate2(500);
		if (index == 9) {
			return false;
		}

		return false;
	}

	@Override
	public final void onKey(final short code) {
		// Codes 0 to 7 each pick a status text, and code 1 also clears ready, which onClear sets
		// again. Any other code keeps the initial value.
		String status = "";
		switch (code) {
			case 0:
				status = QqStringTable.getString(183);
				break;
			case 1:
				status = QqStringTable.getString(178);
				this.controller.ready = false;
				break;
			case 2:
				status = QqStringTable.getString(182);
				break;
			case 3:
				status = QqStringTable.getString(180);
				break;
			case 4:
				status = QqStringTable.getString(181);
				break;
			case 5:
				status = QqStringTable.getString(184);
				break;
			case 6:
				status = QqStringTable.getString(179);
				break;
			case 7:
				status = defaultStatus;
				break;
		}

		this.controller.menuPanel.setLabel(status);
	}

	@Override
	public final void onClear() {
		this.controller.ready = true;
		this.controller.slotOne.update();
	}

	@Override
	public final void onLoad() {
		this.controller.avatarCache.clearAvatars();
	}

	@Override
	public final boolean selectNext() {
		final int count = this.itemCount();
		// Returns false for an empty strip or a selection outside 0 to count - 1.
		if (this.selectedIndex() >= 0 && this.selectedIndex() <= count - 1 && count != 0) {
			final int visible = Math.min(this.itemCount(), 5);
			final int offset;
			// offset is the selected tab's slot in the visible window, and the window moves only
			// from the last slot. For example, count 7, scroll 2 and selected 6 give offset 4 > 3,
			// so tab 0 is selected and scrollIndex becomes 3, showing 3, 4, 5, 6, 0.
			if ((offset = (this.selectedIndex() - this.scrollIndex + count) % count) > visible - 2) {
				final int nextScroll = (this.scrollIndex + 1) % count;
				final boolean selected = this.selectIndex((this.selectedIndex() + 1) % count);
				// Assigned after selectIndex, so it overrides the centring that selectIndex
				// applies.
				this.scrollIndex = nextScroll;
				return selected;
			} else {
				final int savedScroll = this.scrollIndex;
				final boolean selected = this.selectIndex((this.selectedIndex() + 1) % count);
				// Restores the window, so moving within it does not recentre the strip.
				this.scrollIndex = savedScroll;
				return selected;
			}
		} else {
			return false;
		}
	}

	@Override
	public final boolean selectPrevious() {
		final int count = this.itemCount();
		if (this.selectedIndex() >= 0 && this.selectedIndex() <= count - 1 && count != 0) {
			int offset;
			// From the first slot the window steps back one, and the new first tab is selected.
			// For example, count 7, scroll 0 and selected 0 give tab 6 and scrollIndex 6, showing
			// 6, 0, 1, 2, 3.
			if ((offset = (this.selectedIndex() - this.scrollIndex + count) % count) < 1) {
				offset = (this.scrollIndex + count - 1) % count;
				final boolean selected = this.selectIndex(offset);
				this.scrollIndex = offset;
				return selected;
			} else {
				final int savedScroll = this.scrollIndex;
				final boolean selected = this.selectIndex((this.selectedIndex() - 1 + count) % count);
				this.scrollIndex = savedScroll;
				return selected;
			}
		} else {
			return false;
		}
	}

	@Override
	public final boolean selectIndex(final int index) {
		final BaseComponent previous = this.currentComponent();
		final boolean selected;
		if (selected = super.selectIndex(index)) {
			// keep the selected tab centred in the visible strip
			final int current = this.selectedIndex();
			final int count = this.itemCount();
			final int visible = Math.min(count, 5);
			// For example, count 7 and selected 1 give visible 5, so scrollIndex = (1 + 7 - 2) % 7
			// = 6 and the strip shows 6, 0, 1, 2, 3.
			this.scrollIndex = (current + count - visible / 2) % count;
		}

		final BaseComponent next = this.currentComponent();
		// When the tab actually changes, the controller is hidden if handleMessage accepts both
		// tabs, and shown if it accepts only the previous one.
		if (previous != null && next != null && !previous.equals(next)) {
			if (this.controller.getController().handleMessage(previous) && !this.controller.getController().handleMessage(next)) {
				this.controller.getController().setVisible(true);
			} else if (this.controller.getController().handleMessage(previous) && this.controller.getController().handleMessage(next)) {
				this.controller.getController().setVisible(false);
			} else if (this.controller.getController().handleMessage(next)) {
				this.controller.getController().handleMessage(previous);
			}
		}

		return selected;
	}

	@Override
	public final void onReady() {
		this.controller.tipPanel.reset();
	}

	@Override
	public final void setBusy(final boolean busy) {
		// Only true shows the 5-second status; false does nothing.
		if (busy) {
			this.controller.setStatus(QqStringTable.getString(237), 5000L);
		}

	}

	@Override
	public final void onPause() {
		this.controller.slotOne.update();
	}

	@Override
	public final void refreshGuests() {
		this.controller.slotTwo.navigate(-8);
	}

	public final void onNotice(final byte type, final long senderId, final byte flag, final String name, final byte face, final byte status, final String text, final long time, final byte option, final byte extra) {
		this.controller.dialogs.forwardMessage(type, senderId, flag, name, face, status, text, time, option, extra);
	}

	public final void onProfile(final byte type, final byte flag, final String name, final byte[] data) {
		PhotoUploadForm.handleEvent(this.controller, type, flag, name, data);
	}

	@Override
	public final void onResume() {
		if (ScrollTextPanel.isShown()) {
			this.controller.messageBox.reset();
		}

		if (this.controller.promptBox.isOpen()) {
			this.controller.promptBox.close();
		}

		FileSendScreen.requestRefresh();
		this.controller.getHxInfo().refresh();
		final Panel screen;
		// With no current screen the method returns here, skipping the flush, the preview reset
		// and the status message.
		if ((screen = this.controller.gameCanvas.getCurrentScreen()) == null) {
			return;
		}

		if (this.controller.netHandler != null) {
			this.controller.netHandler.flush();
		}

		PicPreviewScreen.reset();
		// While online, any screen other than the main menu that the controller does not handle is
		// replaced by the main menu on slotOne's tab.
		if (this.controller.online && !screen.equals(this.controller.mainMenu) && !this.controller.getController().handleScreen(screen)) {
			this.controller.closeOverlays();
			this.controller.gameCanvas.showScreen(this.controller.mainMenu, true);
			this.controller.mainMenu.selectTab(this.controller.slotOne);
		}

		this.controller.setStatus(QqStringTable.getString(520), 5000L);
	}

	public final void showMessage(final String text, final boolean silent) {
		this.onFailure(this.controller.slotTwo);
		this.onFailure(this.controller.slotOne);
		this.onFailure(this.controller.slotThree);
		this.controller.slotTwo.clear();
		this.controller.slotOne.clear();
		this.controller.slotThree.clear();
		this.quitRequested = false;
		this.exitRequested = false;
		this.controller.menuPanel.loggingIn = false;
		this.setupSlot(this.controller.menuPanel, this.controller.getController().getState());
		this.onCancel(this.controller.menuPanel);
		PicPreviewScreen.reset();
		this.controller.online = false;
		// silent skips only the text; the teardown and the screen switch still happen.
		if (!silent) {
			this.controller.menuPanel.setText(text);
		}

		this.controller.gameCanvas.showScreen(this.controller.playScreen);
		this.controller.gameCanvas.showScreen(this, true);
	}

	@Override
	public final void onStart() {
		this.setFace(AppEngine.getFlags(), AppEngine.getSessionKey(), AppEngine.getAccountName());
	}

	@Override
	public final void onSuccess(final Object item) {
		// Success and failure share one path.
		this.onFailure(item);
	}

	@Override
	public final void onFailure(final Object item) {
		// The selection is read before reset, then matched against the tags.
		final int selection = this.controller.messageBox.getSelection();
		this.controller.messageBox.reset();
		if (selection == tagNotice) {
			AppEngine.clearStatus();
		} else if (selection == tagList) {
			this.controller.showQuitPrompt();
		}

	}

	@Override
	public final void onCancel(final Object item) {
		this.controller.messageBox.reset();
	}

	@Override
	public final void onStop() {
		this.controller.getController().setMode(100);
	}

	@Override
	public final boolean rejectMessage(final ChannelItem channel, final Message2 message) {
		this.controller.playMusic(1);
		this.controller.vibrate2(500);
		return this.controller.chatList.rejectMessage(channel, message);
	}

	@Override
	public final void setIndex(final int index) {
		this.controller.chatList.onDeliveryError(index);
	}

	public final void setPopup(final PopupMenu popup) {
		this.popup = popup;
		if (this.popup != null) {
			// Moves the popup down 51 pixels so it sits below the header in screen coordinates.
			this.popup.setPosition(this.popup.getBounds().x, this.popup.getBounds().y + 51);
		}

	}

	public final void onReset() {
		this.controller.getHxInfo().refresh();
	}

	public final void setLevel(final int level) {
		// The cache is flushed and slotOne refreshed before the avatar for this level is loaded.
		AppEngine.flushCache();
		this.controller.slotOne.update();
		this.controller.avatarCache.loadAvatar(level);
	}

	@Override
	public final void onEventNamed(final short code, final long time, final String text) {
		this.controller.tipPanel.showEvent(code, time, text);
	}

	public final void onDestroy() {
		if (this.controller.promptBox.isOpen()) {
			this.controller.promptBox.close();
		}

	}

	// 详细资料 (S45, command 102) of a group: what the server sent for it (cmd 109)
	public final void openGroup(final CacheEntry group) {
		this.controller.showInfo(group.getName() + "\n" + QqStringTable.getString(28) + ": " + group.getId() + "\n群主: " + group.getOwnerId() + "\n群公告: " + group.getNotice(), 1);
	}

	// face of the account chosen on the login screen
	public final void handlePacket(final byte faceType, final byte[] faceData, final String faceName) {
		this.setFace(faceType, faceData, faceName);
	}

	public final void attachPopup(final PopupMenu popup) {
		this.popup = popup;
	}

	public final boolean isPopupShown() {
		return this.popup != null && this.popup.isVisible();
	}
}
