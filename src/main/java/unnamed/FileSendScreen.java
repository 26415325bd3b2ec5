/*
 * Runs a single shared list screen with two modes, 1 and 2, set through postEvent and enterMode.
 * On first show, or when a refresh is pending, it shows a loading prompt and waits. Otherwise it
 * fills a FileList from AppEngine slot ids and hands each entry to host3.avatarCache.openNote.
 * Keys in onCommand go, in turn, to the message box, the prompt, the popup menu or the list. The
 * fire key builds a popup whose choices come back through onSelect, and those open a text box
 * handled in commandAction or ask a question answered in onFailure and onCancel. paint turns a
 * prompt that waits more than ten seconds into a timeout message, and handleGameKey takes numeric
 * result codes that end the wait.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.tencent.kqq2006.SoftKeys;

public final class FileSendScreen extends Panel implements Callback, SelectListener, CommandListener {

    /**
     * Each id is drawn from the shared ScrollTextPanel counter, so it differs from other ids taken
     * from it; prompt indexes and message-box selections are compared against these values.
     */
    private static final int STATE_LOADING = ScrollTextPanel.nextId();
    private static final int STATE_CONFIRM = ScrollTextPanel.nextId();
    private static final int ACTION_TIMEOUT = ScrollTextPanel.nextId();
    private static final int ACTION_DELETE = ScrollTextPanel.nextId();
    private static final int ACTION_SEND = ScrollTextPanel.nextId();
    /**
     * enterMode sets the mode; with any other value the fire key does nothing, and soft keys fall
     * through to the list.
     */
    private static final int MODE_SEND_TO_FRIEND = 1;
    private static final int MODE_SEND_TO_QZONE = 2;

    private final String defaultStatus;
    private final String defaultHint;
    private final String waitingHint;
    private final String selectedHint;

    private String statusText;
    private MainCanvas host3;                 // 主控中枢
    private static FileSendScreen instance;
    private PopupMenu menu;           // 弹出菜单
    private TextBox inputBox;           // 自定义文案输入框
    private Command okCommand;    // 确认命令（自定义文案时使用）
    private Command cancelCommand;// 取消命令（自定义文案时使用）
    private Toast dialog;
    private ScrollTextPanel dialogManager;
    private FileList fileList;
    private boolean firstShow = true;
    /**
     * Static, so requestRefresh can set it without an instance; while true, enterMode shows the
     * loading prompt and resets the journal instead of filling the list.
     */
    private static boolean refreshPending = true;
    private String message;
    /**
     * idleStart stays 0 until paint first sees the waiting prompt; it then holds the time from
     * which the 10-second timeout is measured.
     */
    private long idleStart = 0L;
    private long now = 0L;
    private boolean waiting = false;

    private String currentHint;
    private String currentTitle;
    /**
     * Sort keys that onSelect gathers for option 1104; the ACTION_SEND branch of onFailure passes
     * them to AppEngine.updateIds.
     */
    private long[] selectedIds = null;
    /**
     * Set while an ACTION_SEND update is outstanding, so handleGameKey code 170 only refreshes the
     * list instead of leaving the screen; cleared by mode 1 and code 12.
     */
    private volatile boolean busy = false;
    private int mode = 0;
    private int lastIndex = 0;
    /**
     * Given by enterMode in mode 2; the fire key and handleGameKey code 170 use it.
     */
    private long selectedId = 0L;

    static {
        // 额外占用一个编号
        ScrollTextPanel.nextId();
    }

    public FileSendScreen(MainCanvas host) {
        super(host.gameCanvas);
        defaultStatus = QqStringTable.getString(1);
        defaultHint = QqStringTable.getString(30);
        waitingHint = QqStringTable.getString(0);
        selectedHint = QqStringTable.getString(107);
        ((Panel) this).setActive(true);
        host3 = host;
        dialog = host.promptBox;
        dialogManager = host.messageBox;
        menu = new PopupMenu(host.gameCanvas);
        // Maximum size 8 with constraint 0 (ANY); onSelect cuts the prefilled label to 8
        // characters so setString stays within that size.
        inputBox = new TextBox("", "", 8, 0);
        // Command types 4 (OK) and 3 (CANCEL); commandAction compares the command objects
        // themselves, not their types.
        okCommand = new Command(QqStringTable.getString(0), 4, 1);
        cancelCommand = new Command(QqStringTable.getString(2), 3, 1);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        fileList = new FileList(host);
        currentHint = defaultHint;
        currentTitle = defaultStatus;
    }

    /**
     * Clears any active prompt, forwards a mode-2 event with the given target through
     * host3.avatarCache, then shows this screen.
     */
    public final void showResult(int index, long id, String text) {
		if (dialog.isActive()) {
			dialog.reset();
		}
		host3.avatarCache.postEvent(2, index, id, text);
		host3.gameCanvas.showScreen(this, true);
	}

    public final void goBack() {
		if (dialog.isActive()) {
			dialog.reset();
		}
		// Forwards a mode-1 event with no target, using -1 for the index and id.
		host3.avatarCache.postEvent(1, -1, -1L, (String)null);
		host3.gameCanvas.showScreen(this, true);
	}

    /**
     * Lazy singleton; the host passed on later calls is ignored.
     */
    public static synchronized FileSendScreen getInstance(MainCanvas host) {
        if (instance == null) {
            instance = new FileSendScreen(host);
        }
        return instance;
    }

    private void addItem(String label, int index, int extra) {
        fileList.items.addElement(new IndexedLabel(index, extra, label));
    }

    public final void openNote(String label, int index, int extra) {
        addItem(label, index, extra);
    }

    public final void postEvent(int newMode, int index, long id, String name) {
        enterMode(newMode, index, id, name);
    }

    public final void clearAvatars() {
        requestRefresh();
    }

    public final void loadAvatar(int code) {
        handleGameKey(code);
    }

    /**
     * Both callbacks share one handler, and the action depends on the message box's current
     * selection id, not on which callback fired.
     */
    public final void onSuccess(Object result) {
        onFailure(result);
    }

    public final void onFailure(Object result) {
        int type;
        // A timeout answer returns to the main menu and marks the list for reload on the next
        // enterMode.
        if ((type = dialogManager.getSelection()) == ACTION_TIMEOUT) {
            host3.gameCanvas.switchScreen(host3.mainMenu);
            refreshPending = true;
        } else if (type == ACTION_DELETE) {
            host3.promptBox.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
            startWaiting();
            fileList.clearMarks();
            fileList.setEnabled(false);
            fileList.setSelecting(false);
        } else if (type == ACTION_SEND) {
            int length;
            // selectedIds is non-null here, because onSelect shows ACTION_SEND only after filling
            // it; a zero array of the same length goes with it, e.g. three keys give {0, 0, 0}.
            int[] ids = new int[length = selectedIds.length];
            int k = 0;
            while (k < length) {
                ids[k] = 0;
                k++;
            }
            busy = true;
            AppEngine.updateIds(selectedIds, ids);
            host3.promptBox.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
            startWaiting();
        }
        // Closes the message box after every answer, including selections that match no branch.
        dialogManager.reset();
    }

    public final void onCancel(Object result) {
        int type;
        // Cancelling a timeout box does nothing and leaves it open; delete leaves marking mode and
        // rebuilds; send only closes the box.
        if ((type = dialogManager.getSelection()) == ACTION_TIMEOUT) {
            return;
        }
        if (type == ACTION_DELETE) {
            fileList.setSelecting(false);
            refreshState();
            dialogManager.reset();
            return;
        }
        if (type == ACTION_SEND) {
            dialogManager.reset();
        }
    }

    public final void onBoundsChanged() {}

    private void startWaiting() {
        // Zeroing idleStart makes paint restart the 10-second clock on its next frame.
        idleStart = 0L;
        waiting = true;
    }

    private void stopWaiting() {
        waiting = false;
        // Also clears the prompt, so every result code that stops waiting removes it from the
        // screen.
        dialog.reset();
        idleStart = 0L;
    }

    public final void onCommand(int key) {
        // Order matters: an open message box, then an active prompt, then a visible popup each
        // take the key exclusively before the list sees it.
        if (ScrollTextPanel.isShown()) {
            host3.messageBox.handleKey(key);
            return;
        }
        if (dialog.isActive()) {
            int index = dialog.getIndex();
            // While a prompt is up, only a soft key on the loading prompt acts, by going back and
            // clearing the prompt; other keys are swallowed.
            if ((key == SoftKeys.left() || key == SoftKeys.right()) && index == STATE_LOADING) {
                host3.gameCanvas.goBack();
                dialog.reset();
            }
            return;
        }
        if (menu.isVisible()) {
            menu.handleKey(key);
            return;
        }
        // Key code 48 (the 0 key) moves the skin colour index up by one.
        if (key == 48) {
            host3.applySkin(host3.getColorIndex() + 1);
            return;
        }
        if (key == SoftKeys.fire()) {
            if (mode == MODE_SEND_TO_FRIEND) {
                // Outside marking mode, fire rebuilds the popup. The last Tab argument switches
                // between 0 and 2 by item count: with 0 items, 1102, 1104 and 1105 get 2; 1103
                // gets 2 from 14 items up; 1105 gets 0 only above one item.
                if (!fileList.isMarked()) {   // 展开菜单
                    FileSendScreen screen = this;
                    screen.menu.clearItems();
                    int size;
                    if ((size = (fileList).items.size()) == 0) {
                        screen.menu.addItem(new Tab(QqStringTable.getString(704), 1102, screen, 2));
                        screen.menu.addItem(new Tab(QqStringTable.getString(706), 1104, screen, 2));
                    } else {
                        screen.menu.addItem(new Tab(QqStringTable.getString(704), 1102, screen, 0));
                        screen.menu.addItem(new Tab(QqStringTable.getString(706), 1104, screen, 0));
                    }
                    if (size < 14) {
                        screen.menu.insertItem(new Tab(QqStringTable.getString(705), 1103, screen, 0), 1);
                    } else {
                        screen.menu.insertItem(new Tab(QqStringTable.getString(705), 1103, screen, 2), 1);
                    }
                    if (size > 1) {
                        screen.menu.addItem(new Tab(QqStringTable.getString(707), 1105, screen, 0));
                    } else {
                        screen.menu.addItem(new Tab(QqStringTable.getString(707), 1105, screen, 2));
                    }
                    menu.setVisible(true);
                    return;
                }
                    // In marking mode, fire with any marks shows the confirm prompt and clears
                    // them; marking mode ends either way.
                    if (fileList.hasMarks()) {
                        dialog.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
                        startWaiting();
                        fileList.clearMarks();
                    }
                    fileList.setSelecting(false);
                    return;
            }
            if (mode == MODE_SEND_TO_QZONE) {
                // Sends selectedId with the index of the focused item; elementAt needs a non-empty
                // list here.
                dialog.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
                startWaiting();
                long id = selectedId;
                int index = ((IndexedLabel) fileList.items.elementAt(fileList.selectedIndex)).index;
                AppEngine.updateIds(new long[]{id}, new int[]{index});
            }
            return;
        }
        if (key == SoftKeys.left() || key == SoftKeys.right()) {
            if (mode == MODE_SEND_TO_FRIEND) {
                // In marking mode, either soft key asks the ACTION_DELETE question if items are
                // marked, or else just leaves marking mode; outside it, the key goes back.
                if (fileList.isMarked()) {
					if (fileList.hasMarks()) {
						dialogManager.show(QqStringTable.getString(714), "是", "否", 1, ACTION_DELETE, this, true);
						return;
					}
					fileList.setSelecting(false);
					return;
                }
                host3.gameCanvas.goBack();
                return;
            }
            if (mode == MODE_SEND_TO_QZONE) {
                host3.gameCanvas.goBack();
                return;
            }
        } else {
            // 游戏动作 8 即 FIRE，未标记时按确认键处理
            int gameAction;
            if ((gameAction = host3.gameCanvas.getGameAction(key)) == 8 && !fileList.isMarked()) {
                onCommand(SoftKeys.fire());
            }
        }
        // Reached by keys other than soft keys in modes 1 and 2, so a FIRE game action that was
        // just handled as fire also moves the list.
        fileList.handleKey(key);
    }

    protected final void paint(Graphics graphics) {
        if (ScrollTextPanel.isShown()) {
            // An open message box covers the screen, with the bottom 24 pixels kept for the bar.
            dialogManager.paint(super.bounds.height - 24, graphics);
            host3.drawBottomBar(false, host3.messageBox.getTitle(), host3.messageBox.getHint(), graphics);
            return;
        }

		FileSendScreen screen = this;
        // Timeout check: the prompt index picks the message, the first frame stamps idleStart, and
        // after more than 10000 ms the prompt becomes an ACTION_TIMEOUT box. This depends on
        // repaints; with no paint calls it never fires.
        if (waiting && screen.dialog.isActive()) {
			if (screen.dialog.getIndex() == STATE_LOADING) {
				screen.message = QqStringTable.getString(712);
			} else if (screen.dialog.getIndex() == STATE_CONFIRM) {
				screen.message = QqStringTable.getString(713);
			}
			if (screen.idleStart == 0L) {
				screen.idleStart = System.currentTimeMillis();
			}
			screen.now = System.currentTimeMillis();
			if (screen.now - screen.idleStart > 10000) {
				if (screen.firstShow) {
					screen.firstShow = false;
				}
				screen.dialog.reset();
				screen.dialogManager.show(screen.message, QqStringTable.getString(0), "", 3, ACTION_TIMEOUT, screen, true);
				screen.stopWaiting();
			}
		}
        // The background and list are redrawn only when the menu is hidden or PopupMenu reports a
        // change, so an unchanged open menu skips repainting behind it.
        if ((!menu.isVisible()) || PopupMenu.isChanged()) {
            graphics.setColor(MainCanvas.skin.backgroundColor);
            graphics.fillRect(0, 0, super.bounds.width, super.bounds.height);
            host3.drawLabel(statusText, MainCanvas.modeSelect, graphics);
            graphics.setFont(TextRenderer.font);
            fileList.paint(graphics);
            if (menu.isVisible()) {
                UiPaint.drawShadow(graphics, 0, 0, super.bounds.width, super.bounds.height - 24);
            }
            PopupMenu.clearChanged();
        }
        if (menu.isVisible()) {
            menu.paintAt(0, super.bounds.height - 24 - menu.getHeight(), graphics);
            host3.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), graphics);
            return;
        }
        // The hint is chosen each frame from the mode and marking state, and is overridden below
        // while a prompt is active.
        if (mode == MODE_SEND_TO_QZONE) {
            currentHint = waitingHint;
        } else if (mode == MODE_SEND_TO_FRIEND) {
            if (fileList.isMarked()) {
				currentHint = selectedHint;
			} else {
				currentHint = defaultHint;
			}
        }
        if (dialog.isActive()) {
            dialog.paintMarquee(host3.gameCanvas.getHeight() - 24, graphics);
            host3.drawBottomBar(false, dialog.getTitle(), dialog.getSubtitle(), graphics);
            return;
        }
        host3.drawBottomBar(false, currentHint, currentTitle, graphics);
    }

    public final void onSelect(int index) {
        // The ids match the popup built in onCommand: 1105 enters marking mode over the slot ids,
        // 1104 acts on cache entries, and 1103 and 1102 open the text box.
        if (index != 1105) {
            if (index == 1104) {
				FileList list = this.fileList;
                int count = 0;
                long[] ids = null;
                // Two passes: first count the cache entries whose type equals the focused item's
                // index, then fill an array of that size with their sort keys; e.g. types 3, 5, 3
                // with type 3 give two keys.
                int type = ((IndexedLabel) fileList.items.elementAt(list.selectedIndex)).index;
                Vector entries = AppEngine.getCacheEntries();

                int scan;
                for (scan = 0; scan < entries.size(); scan++) {
                    if (((ChannelItem) entries.elementAt(scan)).getType() == type) {
                        count++;
                    }
                }
                if (count > 0) {
                    ids = new long[count];
                    int write = 0;
						for (int read = 0; read < entries.size(); read++) {
                        ChannelItem item = (ChannelItem) entries.elementAt(read);
						ListEntry entry = item;
                        if (item.getType() == type) {
                            ids[write++] = entry.getSortKey();
                        }
                    }
                }
                selectedIds = ids;
                // With no match, selectedIds is null, so the list is refreshed and the confirm
                // prompt shown directly, without the ACTION_SEND question.
                if (selectedIds != null) {
                    host3.messageBox.show(QqStringTable.getString(715), QqStringTable.getString(0), QqStringTable.getString(2), 1, ACTION_SEND, this, true);
                    return;
                }
                fileList.refresh();
                host3.promptBox.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
                startWaiting();
                return;
            } else if (index == 1103) {
                inputBox.setString("");
                inputBox.setTitle(QqStringTable.getString(705));
                host3.gameCanvas.showScreen(inputBox, true);
                return;
            } else if (index != 1102) {
                return;
            }
            String label;
			FileList list = this.fileList;
			// The prefill is cut to 8 characters, the text box maximum.
			if ((label = ((IndexedLabel) fileList.items.elementAt(list.selectedIndex)).label).length() > 8) {
                label = label.substring(0, 8);
            }
            inputBox.setString(label);
            inputBox.setTitle(QqStringTable.getString(704));
            host3.gameCanvas.showScreen(inputBox, true);
            return;
        } else {
            fileList.clear();

            int[] ids;
            if ((ids = AppEngine.getSlotIds()) != null && ids.length > 0) {
                fileList.setIds(ids);
            }
            fileList.setEnabled(false);
            fileList.setSelecting(true);
        }
    }

    private void enterMode(int newMode, int index, long id, String name) {
        mode = newMode;
        fileList.setSelecting(false);
        if (mode == MODE_SEND_TO_FRIEND) {
            statusText = QqStringTable.getString(708);
            busy = false;
        } else if (mode == MODE_SEND_TO_QZONE) {
            String text;
            // The name is stripped of control characters and cut to 6, so a 9-character name keeps
            // its first 6 between strings 719 and 720.
            String shortName = (text = TextUtil.stripControlChars(name)).length() > 6 ? text.substring(0, 6) : text;
            statusText = new StringBuffer(String.valueOf(QqStringTable.getString(719))).append(shortName).append(QqStringTable.getString(720)).toString();
            lastIndex = index;
            selectedId = id;
        }
        // Both first show and a pending refresh show the loading prompt and wait; only a refresh
        // locks the list and resets the journal; otherwise the list is filled now.
        if (firstShow) {
            dialog.showWith(QqStringTable.getString(709), "", QqStringTable.getString(1), STATE_LOADING, this);
            startWaiting();
        } else if (refreshPending) {
            fileList.lock();
			FileSendScreen screen = this;
                dialog.showWith(QqStringTable.getString(709), "", QqStringTable.getString(1), STATE_LOADING, screen);
				AppEngine.resetJournal();
                screen.startWaiting();
		} else {
            updateList(mode, index);
        }
        // Runs on every path, including the refresh branch that locked the list.
        fileList.unlock();
    }

    private void refreshState() {
        // Rebuilds only when this screen is current; index -1 means that in mode 2 the extra first
        // entry is added and only a slot whose id is -1 would be skipped.
        if (host3.gameCanvas.getCurrent().equals(this)) {
            updateList(mode, -1);
        }
    }

    /**
     * In mode 2 a leading entry from string 144 is posted unless index is 0, and the slot equal to
     * index is left out; e.g. ids {4, 7} with index 7 post the extra entry and slot 4 only.
     */
    private void updateList(int listMode, int index) {
        fileList.lock();
        int[] ids = AppEngine.getSlotIds();
        if (listMode == MODE_SEND_TO_QZONE) {
			if (index != 0) {
				host3.avatarCache.openNote(QqStringTable.getString(144), 0, 0);
			}
		}
        if (ids != null) {
            int[] idsCopy = ids;
            fileList.setIds(idsCopy);
            int k = 0;
            while (k < ids.length) {
                String name = AppEngine.getSlotName(ids[k]);
                int id = ids[k];
                if (listMode != MODE_SEND_TO_QZONE || index != id) {
                    // Slot values are read by the same position k as ids, so both arrays must line
                    // up.
                    host3.avatarCache.openNote(name, id, AppEngine.getSlotValues()[k]);
                }
                k++;
            }
        }
        fileList.unlock();
    }

    public final void deactivate() {
        // Clearing both flags makes the next enterMode fill the list directly.
        refreshPending = false;
        firstShow = false;
        refreshState();
        stopWaiting();
    }

    public final void commandAction(Command command, Displayable displayable) {
        String text;
        // The text box title tells its two uses apart, and text that is empty after stripping
        // becomes a single space.
        if (inputBox.getTitle().equals(QqStringTable.getString(704))) {
            if (command == okCommand) {
                String s;
                if ((s = TextUtil.stripControlChars(text = inputBox.getString())).length() == 0) {
                    s = new String(" ");
                }
                // Goes back first, then renames the focused item locally and logs the change
                // through AppEngine.addLogEntry before waiting for confirmation.
                host3.gameCanvas.goBack();
                FileList list = this.fileList;
                String label = s;
                int index = ((IndexedLabel) fileList.items.elementAt(list.selectedIndex)).index;
                ((IndexedLabel) fileList.items.elementAt(list.selectedIndex)).label = label;
                AppEngine.addLogEntry(index, label);
                dialog.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, this);
                startWaiting();
                return;
            } else if (command == cancelCommand) {
                host3.gameCanvas.goBack();
                return;
            }
        } else if (inputBox.getTitle().equals(QqStringTable.getString(705))) {
            FileSendScreen screen = this;
            if (command == okCommand) {
                String s;
                if ((s = TextUtil.stripControlChars(text = inputBox.getString())).length() == 0) {
                    s = new String(" ");
                }
                host3.gameCanvas.goBack();
                AppEngine.addLog(s);
                screen.dialog.showWith(QqStringTable.getString(711), "", "", STATE_CONFIRM, screen);
                screen.startWaiting();
                return;
            } else if (command == cancelCommand) {
                host3.gameCanvas.goBack();
            }
        }
    }

    public static void requestRefresh() {
		refreshPending = true;
	}

    public final void handleGameKey(int key) {
        if (key == 12) {
            // the group table is in: the screen shows it without asking again (deactivate)
            firstShow = false;
            refreshPending = false;
            stopWaiting();
            busy = false;
            refreshState();
            fileList.unlock();
            return;
        }
        // Code 170 ends the send: while busy it only refreshes; otherwise it removes the node
        // found for selectedId from host3.slotOne, if any, and returns to the main menu.
        if (key == 170) {
            if (busy) {
				fileList.refresh();
				return;
            } else {
				stopWaiting();
                ChannelItem item = AppEngine.findOrCreateMessage(selectedId);
                TreeNode3 node;
                if ((node = host3.slotOne.find(item, true)) != null) {
                    host3.slotOne.removeNode(node);
                }
                host3.gameCanvas.switchScreen(host3.mainMenu);
                host3.tipPanel.setVisible(false);
                return;
            }
        } else {
            if (key == 29) {
                stopWaiting();
                return;
            } else if (key == 27) {
                refreshState();
                fileList.selectedIndex = (fileList).items.size() - 1;
                // Scrolls so the last item is the bottom visible row, e.g. 10 items with 4 rows
                // give index 9 and offset 6; short or empty lists get offset 0.
                fileList.scrollOffset = fileList.selectedIndex - fileList.visibleRows + 1 > 0 ? fileList.selectedIndex - fileList.visibleRows + 1 : 0;
                stopWaiting();
                return;
            } else if (key == 16) {
                stopWaiting();
                return;
            } else {
                return;
            }
        }
    }

    public final void setStatusText(String text) {
		statusText = text;
	}
}
