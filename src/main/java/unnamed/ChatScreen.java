/*
 * Keeps up to ten open conversations as a row of tabs and shows the selected one's messages as
 * bubbles in a scrolling list. It turns key presses, popup-menu picks and system TextBox or List
 * commands into sends, file-transfer actions and navigation. onCommand routes keys by viewState
 * and calls onSelect with numeric action ids, and the popup menus deliver the same ids back to
 * onSelect. Network callbacks change the view only while dirty is true, which openChat sets when
 * it shows the screen. onBoundsChanged computes the layout rectangles that paint and the task bars
 * reuse.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import com.tencent.kqq2006.SoftKeys;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class ChatScreen extends Panel implements ResultListener, ChatListener, SelectListener, Listener, ScreenListener, CommandListener {

    /**
     * Upper bound on open conversations, set to 10 in the static block. It sizes the messages
     * array in resetMessages, and openChat refuses a new chat once messageCount reaches it.
     */
    private static int maxMessages;
    private static final int lineHeight;
    private static int timeWidth;
    private final int actionWidth;
    private final int statusWidth;
    private static int iconFirst;
    private static int iconSecond;
    private static int iconLast;
    private static final int buttonWidth;
    private static final int buttonHeight;
    private static String[] defaultItems;
    private final String titleText;
    private final String okText;
    private final String cancelText;
    private final String backText;
    private static final int timeoutTimerId;
    private static final int dialogTimerId;
    private MainCanvas app;
    /**
     * Decides which region owns the keys and how paint colours the screen. 0 is the send-button
     * row, 1 the toolbar, 2 the focused bubble list and 3 the task or wait bar buttons. 4 is set
     * only by switchToTextInput while the system input box is showing. The send, cancel and
     * post-send paths put it back to 0.
     */
    private int viewState;
    /**
     * Set true only by openChat when it shows this screen, and cleared by commitChanges and
     * onOpen. The incoming-message, task and image callbacks test it so they do nothing while the
     * chat view is not displayed. isOpen reports it.
     */
    private boolean dirty;
    private static final Font boldFont;
    private static final Font smallFont;
    private ImageRenderer editor;
    private ScrollList bubbleList;
    private PopupMenu mainMenu;
    private PopupMenu subMenu;
    private PopupMenu popupMenu;
    private Rect2 clipRect;
    /**
     * Chosen in showMessage from the type of the current entry. 200 is a ChannelItem of any
     * category but 10, 203 is a ChannelItem of category 10 and 201 is a CacheEntry. It picks the
     * toolbar icons, the menu entries, how bubbles are labelled and which send call onSelect(202)
     * makes.
     */
    private int contentKind;
    private int itemCount;
    private Rect2 headerArea;
    private Rect2 listArea;
    private Rect2 toolbarArea;
    private Rect2 buttonArea;
    private Rect2 footerArea;
    private Rect2 bodyArea;
    private Rect2 inputArea;
    private Rect2 recordArea;
    private Rect2 taskBarArea;
    private int messageCount;
    /**
     * Dense array of the open conversations. Slots 0 to messageCount-1 are filled and later slots
     * are null. removeMessageAt shifts entries left to keep it dense.
     */
    private ListEntry[] messages;
    private int selectedMessageIndex;
    /**
     * Index of the first tab in the visible window of seven. selectMessage moves it so the
     * selected tab stays inside that window.
     */
    private int firstVisibleIndex;
    private ListEntry currentMessage;
    private String inputText;
    private TextBox inputBox;
    private Command moreCommand;
    private Command cancelCommand;
    private Command sendCommand;
    private Command attachCommand;
    private Command insertImageCommand;
    private Vector menuItems;
    private boolean addingNewItem;
    private List itemList;
    private Command listCancelCommand;
    private Command listBackCommand;
    private Command addItemCommand;
    private Command editItemCommand;
    private Command deleteItemCommand;
    private TextBox itemEditBox;
    private Command cancelEditCommand;
    private Command saveEditCommand;
    private Image toolbarIcons;
    private Image toolbarIconsDim;
    /**
     * Toolbar slot that holds focus in viewState 1. Left and right move it modulo toolbarCount,
     * and paint draws the focus box at x offset 6 + 22 * toolbarFocus.
     */
    private int toolbarFocus;
    /**
     * Number of toolbar slots for the current content. It is 2 for contentKinds 201 and 203. For
     * 200 it is 7 when SoftKeys.legacyLayout is set and 6 otherwise, matching the slot positions
     * fixed in the static block.
     */
    private int toolbarCount;
    private SettingsRecord selectedTask;
    private Image attachmentImage;
    private boolean recordingActive;
    private int imageWidth;
    private int imageHeight;
    private long recordStartTime;
    /**
     * Shown in the wait bar as a counter. paint increments it once every ten host ticks while
     * sessionTimer runs and waitingForReply is set. resetInput and the cancel keys set it back to
     * 0.
     */
    private int waitTicks;
    /**
     * True between onSelect(205) starting the 10-second session timer and either onDataReceived,
     * an error code or the user cancelling. While true the list is shortened to make room for
     * recordArea, and viewState 3 shows two buttons.
     */
    private boolean waitingForReply;
    private String savedFileName;
    private boolean taskSelected;
    private int buttonFocus;
    private boolean imageMode;
    /**
     * Shared by every instance. onFileChosen fills it with the default save folder on the first
     * save pick if it is still null. Accepting an incoming transfer on the legacy layout writes
     * straight into it when it is non-empty, and asks the user for a location otherwise.
     */
    private static String saveDirectory;
    /**
     * Category-10 chat a send is outstanding for. While it is non-null, onSelect(202) refuses
     * further sends to such chats. paint clears it when pendingTicks runs out, and onDeliveryError
     * clears it on code 0.
     */
    private ListEntry pendingMessage;
    private int pendingTicks;
    /**
     * Id of the last CacheEntry shown by showMessage. A ChannelItem does not change it, so it can
     * still hold an earlier group's id. The 1107 menu entries and onSelect(102) read it.
     */
    private long lastTaskId;

    public ChatScreen(MainCanvas ui) {
        super(ui.gameCanvas);
        // Both widths are measured once with the small font. paint uses actionWidth to size and
        // place the task-bar action buttons, and statusWidth to place the file icon to the left of
        // the status text.
        this.actionWidth = ChatScreen.smallFont.stringWidth(QqStringTable.getString(339));
        this.statusWidth = ChatScreen.smallFont.stringWidth(QqStringTable.getString(374));
        this.titleText = QqStringTable.getString(30);
        this.okText = QqStringTable.getString(1);
        this.cancelText = QqStringTable.getString(0);
        this.backText = QqStringTable.getString(2);
        this.viewState = 0;
        this.dirty = false;
        this.clipRect = new Rect2();
        this.contentKind = 0;
        this.itemCount = 0;
        this.messageCount = 0;
        this.messages = null;
        this.selectedMessageIndex = 0;
        this.firstVisibleIndex = 0;
        this.inputText = "";
        this.insertImageCommand = new Command(QqStringTable.getString(35), 1, 2);
        this.addingNewItem = false;
        this.listBackCommand = new Command(QqStringTable.getString(1), 2, 1);
        this.addItemCommand = new Command(QqStringTable.getString(200), 1, 3);
        this.editItemCommand = new Command(QqStringTable.getString(204), 1, 2);
        this.deleteItemCommand = new Command(QqStringTable.getString(201), 1, 4);
        this.cancelEditCommand = new Command(QqStringTable.getString(1), 2, 1);
        this.saveEditCommand = new Command(QqStringTable.getString(107), 1, 1);
        this.toolbarIcons = null;
        this.toolbarIconsDim = null;
        this.toolbarFocus = 0;
        this.toolbarCount = 0;
        this.selectedTask = null;
        this.attachmentImage = null;
        this.recordingActive = false;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.recordStartTime = 0L;
        this.waitTicks = 0;
        this.waitingForReply = false;
        this.savedFileName = "";
        this.taskSelected = false;
        this.buttonFocus = 0;
        this.pendingMessage = null;
        this.pendingTicks = 0;
        this.lastTaskId = 0L;
        this.setActive(true);
        this.app = ui;
        // The array must exist before anything reads messageCount, and editor and the menu items
        // are set up before the input box is built.
        this.resetMessages();
        this.editor = new ImageRenderer(this, this.app);
        this.setMenuItems(null);
        this.inputText = "";
        // 190 is the input box's maximum size. appendText, appendItemText and onSelect(210)
        // enforce the same limit on inputText, so text moved between inputText and this box always
        // fits.
        this.inputBox = new TextBox(QqStringTable.getString(383), "", 190, 0);
        this.cancelCommand = new Command(QqStringTable.getString(1), 2, 1);
        this.sendCommand = new Command(QqStringTable.getString(39), 1, 1);
        this.attachCommand = new Command(QqStringTable.getString(40), 1, 2);
        this.moreCommand = new Command(QqStringTable.getString(351), 1, 2);
        this.listCancelCommand = new Command(this.cancelText, 1, 1);
        ((Displayable) this.inputBox).addCommand(this.cancelCommand);
        ((Displayable) this.inputBox).addCommand(this.sendCommand);
        ((Displayable) this.inputBox).addCommand(this.attachCommand);
        ((Displayable) this.inputBox).addCommand(this.moreCommand);
        // The insert command is offered only when the clipboard helper reports content.
        // switchToTextInput re-checks this each time the box is shown.
        if (TextInputHelper.hasClipboard()) {
            ((Displayable) this.inputBox).addCommand(this.insertImageCommand);
        }
        ((Displayable) this.inputBox).setCommandListener(this);
        try {
            final InputStream resourceStream;
            // The PNG bytes are decoded once as they are. DrawUtil.grayscalePlte then rewrites the
            // same array and a second decode gives the dimmed strip for unavailable actions. Any
            // failure leaves one or both images null, because the exception is caught and ignored.
            final byte[] array = DrawUtil.readAll(resourceStream = this.getClass().getResourceAsStream("/toolbar.png"));
            this.toolbarIcons = Image.createImage(array, 0, array.length);
            DrawUtil.grayscalePlte(array);
            this.toolbarIconsDim = Image.createImage(array, 0, array.length);
            resourceStream.close();
        } catch (Exception ex) {
        }
        // Three menu instances share the host canvas. The second and third constructor arguments
        // distinguish the submenu and the bubble popup from the main action menu.
        this.mainMenu = new PopupMenu(this.host);
        this.subMenu = new PopupMenu(this.host, 1);
        this.popupMenu = new PopupMenu(this.host, 2);
        this.itemEditBox = new TextBox(QqStringTable.getString(202), "", 15, 0);
        ((Displayable) this.itemEditBox).addCommand(this.saveEditCommand);
        ((Displayable) this.itemEditBox).addCommand(this.cancelEditCommand);
        ((Displayable) this.itemEditBox).setCommandListener(this);
        // Called last because it reads bounds and the fonts and creates bubbleList, which
        // showMessage and paint use.
        this.onBoundsChanged();
    }

    private void setMenuItems(final Vector menuItems) {
        // A null or empty vector falls back to a fresh vector with the seven default quick
        // phrases. Any other vector is stored by reference, so edits in commandAction change the
        // vector the caller passed in before AppEngine.setStoreList writes it back.
        if (menuItems == null || menuItems.size() == 0) {
            (this.menuItems = new Vector()).addElement(ChatScreen.defaultItems[0]);
            this.menuItems.addElement(ChatScreen.defaultItems[1]);
            this.menuItems.addElement(ChatScreen.defaultItems[2]);
            this.menuItems.addElement(ChatScreen.defaultItems[3]);
            this.menuItems.addElement(ChatScreen.defaultItems[4]);
            this.menuItems.addElement(ChatScreen.defaultItems[5]);
            this.menuItems.addElement(ChatScreen.defaultItems[6]);
        } else {
            this.menuItems = menuItems;
        }
    }

    public final void onBoundsChanged() {
        // Lays rows out from the top and bottom edges inward: a 48-pixel header, a 24-pixel
        // footer, a 27-pixel toolbar above the footer, then the centred send button. The body
        // takes the rest. Example with bounds 0,0,240,320 and buttonHeight 20: footer y 296,
        // toolbar y 269, buttonArea y 239 height 30, inputArea y 239 height 57, body y 48 height
        // 191, listArea 3,51 size 234 by 185.
        this.headerArea = new Rect2(super.bounds.x, super.bounds.y, super.bounds.width, 48);
        this.footerArea = new Rect2(super.bounds.x, super.bounds.y + super.bounds.height - 24, super.bounds.width, 24);
        this.toolbarArea = new Rect2(super.bounds.x, this.footerArea.y - 24 - 3, super.bounds.width, 27);
        this.buttonArea = new Rect2((super.bounds.width - ChatScreen.buttonWidth) / 2, this.toolbarArea.y - ChatScreen.buttonHeight - 7 - 3, ChatScreen.buttonWidth, ChatScreen.buttonHeight + 7 + 3);
        this.inputArea = new Rect2(super.bounds.x, this.buttonArea.y, super.bounds.width, this.buttonArea.height + this.toolbarArea.height);
        // Both bars sit directly above inputArea with a 3-pixel gap. recordArea is one text line
        // plus 6 pixels high and is used by the task and wait bars. taskBarArea is a fixed 68
        // pixels and is used by the recording bar. Whichever is showing, the list is shortened by
        // its height.
        this.recordArea = new Rect2(super.bounds.x + 3, this.inputArea.y - ChatScreen.lineHeight - 6 - 3, super.bounds.width - 6, ChatScreen.lineHeight + 6);
        this.taskBarArea = new Rect2(super.bounds.x + 3, this.inputArea.y - 68 - 3, super.bounds.width - 6, 68);
        this.bodyArea = new Rect2(super.bounds.x, super.bounds.y + this.headerArea.height, super.bounds.width, super.bounds.height - this.headerArea.height - this.inputArea.height - this.footerArea.height);
        this.listArea = new Rect2(this.bodyArea.x + 3, this.bodyArea.y + 3, this.bodyArea.width - 6, this.bodyArea.height - 6);
        // The list is built only on the first call, with rows at least 23 pixels or the bold font
        // height plus 3 if that is larger. Later calls keep its contents and only resize it for
        // the bar now showing.
        if (this.bubbleList == null) {
            this.bubbleList = new ScrollList(this.app, 20, 4, this.listArea.width, this.listArea.height, (ChatScreen.boldFont.getHeight() + 3 > 23) ? (ChatScreen.boldFont.getHeight() + 3) : 23);
        }
        else {
            if (this.recordingActive) {
                this.bubbleList.setHeight(this.listArea.height - this.taskBarArea.height);
            }
            else if (this.waitingForReply || this.taskSelected) {
                this.bubbleList.setHeight(this.listArea.height - this.recordArea.height);
            }
            else {
                this.bubbleList.setHeight(this.listArea.height);
            }
            this.bubbleList.setWidth(this.listArea.width);
        }
        this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
    }

    private void selectMessage(final int selectedMessageIndex) {
        // Indexes outside 0..messageCount-1 are ignored. The window of seven tabs scrolls just
        // enough to contain the new index. Example: with firstVisibleIndex 0, selecting 8 gives 8
        // - 7 + 1 = 2, so tabs 2..8 show. Selecting 1 afterwards pulls it back to 1.
        if (selectedMessageIndex < 0 || selectedMessageIndex >= this.messageCount) {
            return;
        }
        this.selectedMessageIndex = selectedMessageIndex;
        if (this.firstVisibleIndex > selectedMessageIndex) {
            this.firstVisibleIndex = selectedMessageIndex;
        }
        if (selectedMessageIndex >= this.firstVisibleIndex + 7) {
            this.firstVisibleIndex = selectedMessageIndex - 7 + 1;
        }
    }

    private void selectNext() {
        // With fewer than two chats there is nothing to cycle. Otherwise the index wraps, so with
        // three chats index 2 moves to 0, and the newly selected chat is rebuilt by showMessage.
        if (this.messageCount <= 1) {
            return;
        }
        this.selectMessage((this.selectedMessageIndex + 1) % this.messageCount);
        this.showMessage(this.selectedMessageIndex);
    }

    private void selectPrevious() {
        if (this.messageCount <= 1) {
            return;
        }
        // Adding messageCount before the modulo keeps the result non-negative. With three chats,
        // index 0 gives (0 - 1 + 3) % 3 = 2.
        this.selectMessage((this.selectedMessageIndex - 1 + this.messageCount) % this.messageCount);
        this.showMessage(this.selectedMessageIndex);
    }

    private void removeMessageAt(final int n) {
        // Indexes past the last filled slot are ignored. Before the chat is dropped, a network
        // item keyed by its sort key is cancelled and the task and wait state is cleared, so no
        // bar keeps referring to it.
        if (n > this.messageCount - 1) {
            return;
        }
        final SettingsRecord item;
        if ((item = this.app.netHandler.getItem(this.messages[n].getSortKey())) != null) {
            this.app.netHandler.cancelItem(item.sessionId);
            this.selectedTask = null;
            this.waitingForReply = false;
            this.taskSelected = false;
        }
        // Shifting left and nulling the old last slot keeps the array dense, as openChat and paint
        // expect.
        for (int i = n; i < this.messageCount - 1; ++i) {
            this.messages[i] = this.messages[i + 1];
        }
        this.messages[this.messageCount - 1] = null;
        --this.messageCount;
        if (this.messageCount > 0) {
            // The selection stays at the same index, or wraps to 0 when it was the removed last
            // slot. Example: three chats, index 2 removed, gives count 2 and selection 2 % 2 = 0.
            // With no chats left the selection becomes -1, which onSelect(1025) and onFailure test
            // before calling showMessage.
            this.selectedMessageIndex %= this.messageCount;
            if (this.firstVisibleIndex > this.selectedMessageIndex) {
                this.firstVisibleIndex = this.selectedMessageIndex;
            }
        }
        else {
            this.selectedMessageIndex = -1;
        }
        this.app.slotOne.refresh();
    }

    public final void removeMessage(final ListEntry obj) {
        for (int i = 0; i < this.messageCount; ++i) {
            if (obj.equals(this.messages[i])) {
                this.removeMessageAt(i);
                return;
            }
        }
    }

    private void clearMessages() {
        // The count is read once up front because each removeMessageAt call lowers messageCount.
        // Index 0 is always removed, since the array shifts after each removal.
        for (int messageCount = this.messageCount, i = 0; i < messageCount; ++i) {
            this.removeMessageAt(0);
        }
    }

    public final ListEntry[] getMessages() {
        return this.messages;
    }

    public final int getMessageCount() {
        return this.messageCount;
    }

    public final void resetMessages() {
        // Drops every open chat by replacing the array. It makes no removeMessageAt calls, so no
        // network item is cancelled here.
        this.messageCount = 0;
        this.messages = new ListEntry[maxMessages];
        this.selectedMessageIndex = 0;
        this.firstVisibleIndex = 0;
    }

    public final boolean isOpen() {
        return this.dirty;
    }

    private boolean showMessage(final int n) {
        ListEntry currentMessage = null;
        int storeList = 0;
        Vector pendingItems = new Vector();
        final ListEntry chatItem;
        // lastTaskId changes only for CacheEntry chats.
        if ((chatItem = this.messages[n]) instanceof CacheEntry) {
            this.lastTaskId = ((CacheEntry) chatItem).getId();
        }
        currentMessage = chatItem;
        // The quick-phrase list is reloaded from store list 7 each time a chat opens.
        // clearSelection then drops the previous chat's task and recording state before this
        // chat's own task is looked up.
        this.setMenuItems(AppEngine.getStoreList(7));
        this.clearSelection();
        if (currentMessage instanceof ChannelItem) {
            // Category-10 chats read their pending messages without removing them. Other channels
            // count the pending items first and then drainAll them, so later opens do not show
            // them again. In both branches a failure is logged and the chat opens with no history.
            if (currentMessage.getCategory() == 10) {
                this.contentKind = 203;
                this.toolbarCount = 2;
                try {
                    pendingItems = ((ChannelItem) currentMessage).getPendingItems();
                    storeList = pendingItems.size();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    pendingItems = new Vector();
                    storeList = 0;
                }
            } else {
                try {
                    storeList = ((ChannelItem) currentMessage).getPendingItems().size();
                    pendingItems = ((ChannelItem) currentMessage).drainAll();
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                    storeList = 0;
                    pendingItems = new Vector();
                }
                this.contentKind = 200;
                if (SoftKeys.legacyLayout) {
                    this.toolbarCount = 7;
                } else {
                    this.toolbarCount = 6;
                }
                // A network item stored under this chat's sort key reopens the task bar. A kind-2
                // task whose deadline equals the sort key and whose index is 30 or 31 also reopens
                // the recording bar, keeping the earlier start time because startRecording is
                // called with false.
                this.showTask(this.app.netHandler.getItem(currentMessage.getSortKey()));
                if (this.selectedTask != null && this.selectedTask.kind == 2 && this.selectedTask.deadline == currentMessage.getSortKey() && (this.selectedTask.index == 30 || this.selectedTask.index == 31)) {
                    this.startRecording(false);
                }
            }
        } else if (currentMessage instanceof CacheEntry) {
            pendingItems = ((CacheEntry) currentMessage).getEntries();
            storeList = pendingItems.size();
            this.contentKind = 201;
            this.toolbarCount = 2;
        }
        this.currentMessage = currentMessage;
        // The list is emptied before the history is added, so switching tabs never mixes bubbles
        // from two chats.
        this.bubbleList.reset();
        this.inputText = "";
        this.appendHistory(pendingItems, storeList);
        this.viewState = 0;
        // Task index 28 shows two buttons, so the screen opens with focus on the task bar and the
        // first button.
        if (this.selectedTask != null && this.selectedTask.index == 28) {
            this.viewState = 3;
            this.buttonFocus = 0;
        }
        if (currentMessage instanceof ChannelItem) {
            final ChannelItem channelItem;
            // An empty list gets a single explanatory bubble: one text for a channel in state 0,
            // and another for one with a deadline that is not in state 10.
            if ((channelItem = (ChannelItem) currentMessage).getState() == 0 && this.bubbleList.size() == 0) {
                final TextLayout textLayout;
                (textLayout = new TextLayout("", QqStringTable.getString(586), ChatScreen.boldFont, this.listArea.width - 12 - 4)).addSegment(QqStringTable.getString(587));
                this.bubbleList.append(textLayout, true);
                this.bubbleList.selectLast();
            } else if (channelItem.hasDeadline() && channelItem.getState() != 10 && this.bubbleList.size() == 0) {
                final TextLayout textLayout2;
                (textLayout2 = new TextLayout("", QqStringTable.getString(585), ChatScreen.boldFont, this.listArea.width - 12 - 4)).addSegment(QqStringTable.getString(587));
                this.bubbleList.append(textLayout2, true);
                this.bubbleList.selectLast();
            }
        }
        return true;
    }

    public final boolean openChat(final ListEntry chatItem) {
        // Only CacheEntry and ChannelItem can be opened, and anything else returns false without
        // change. An existing tab matches on both sort key and category.
        if (!(chatItem instanceof CacheEntry) && !(chatItem instanceof ChannelItem)) {
            return false;
        }
        final long sortKey = chatItem.getSortKey();
        int selectedMessageIndex = -1;
        for (int i = 0; i < this.messageCount; ++i) {
            if (sortKey == this.messages[i].getSortKey() && chatItem.getCategory() == this.messages[i].getCategory()) {
                selectedMessageIndex = i;
                break;
            }
        }
        // A new chat when ten are already open shows an info message and returns false. Otherwise
        // the new chat is appended as the last tab and refresh is called on slotOne.
        if (selectedMessageIndex == -1 && this.messageCount >= ChatScreen.maxMessages) {
            this.app.showInfo(QqStringTable.getString(540), 1);
            return false;
        }
        if (selectedMessageIndex == -1) {
            if (this.messageCount < ChatScreen.maxMessages) {
                this.messages[this.messageCount] = chatItem;
                ++this.messageCount;
                this.app.slotOne.refresh();
            }
            selectedMessageIndex = this.messageCount - 1;
        }
        this.selectMessage(selectedMessageIndex);
        this.showMessage(selectedMessageIndex);
        // The screen is pushed only if it is not already on top, and that push is the only place
        // dirty becomes true.
        if (!this.host.getTopScreen().equals(this)) {
            this.host.showScreen(this, true);
            this.dirty = true;
        }
        return true;
    }

    public final void commitChanges() {
        // Leaves the screen through the host's back navigation. The open chats stay in messages.
        this.host.back();
        this.dirty = false;
    }

    public final void close() {
        this.commitChanges();
    }

    // all chats closed (logout)
    public final void onOpen() {
        // Empties the tab array without the network cancellation that removeMessageAt performs.
        this.resetMessages();
        this.dirty = false;
    }

    // switches to the chat at index
    private void appendHistory(final Vector vector, final int itemCount) {
        // itemCount starts at the requested count and drops by one for each bubble built, so it
        // ends at 0 after a full pass. Each bubble is inserted at list index 0, ahead of the ones
        // added before it. The loop trusts that the vector holds at least itemCount Message2
        // objects.
        this.itemCount = itemCount;
        if (vector == null || vector.size() == 0 || itemCount == 0) {
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            final TextLayout bubble = this.buildBubble((Message2) vector.elementAt(i));
            this.bubbleList.insert(bubble, 0, true);
            --this.itemCount;
        }
        this.bubbleList.selectLast();
    }

    public final void resetView() {
        // Only chats of kind 200 are reset: toolbar focus to the first slot, an empty list and
        // input, viewState 0, and the slot count for the current layout.
        if (this.contentKind == 200) {
            this.toolbarFocus = 0;
            this.bubbleList.reset();
            this.contentKind = 200;
            this.inputText = "";
            this.viewState = 0;
            if (SoftKeys.legacyLayout) {
                this.toolbarCount = 7;
            } else {
                this.toolbarCount = 6;
            }
        }
    }

    private static void drawLeftArrow(final int n, final int n2, final int n3, final Graphics graphics) {
        // Draws a filled triangle pointing left, with its tip at x 3 and a base 5 pixels to the
        // right, spanning n2 - 5 to n2 + 5.
        graphics.fillTriangle(3, n2, 8, n2 - 5, 8, n2 + 5);
    }

    private static void drawRightArrow(final int n, final int n2, final int n3, final Graphics graphics) {
        // Mirror of drawLeftArrow with the tip at x n and the base at n - 5.
        graphics.fillTriangle(n, n2, n - 5, n2 - 5, n - 5, n2 + 5);
    }

    private void showActionMenu() {
        // In viewState 2 the menu depends on the focused bubble. Kind 0 bubbles get copy, link,
        // dialog and view actions plus chat-kind extras. Kind 1 file bubbles get an open entry,
        // and only when the file is held by netHandler or a path is stored. Every other viewState
        // gets the general chat menu.
        this.mainMenu.clearItems();
        if (this.viewState == 2) {
            final TextLayout current;
            if ((current = this.bubbleList.getCurrent()) != null) {
                if (current.kind == 0) {
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(34), 209, this, 0));
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(229), 225, this, 0));
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(227), 2001, this, 0));
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(228), 1012, this, 0));
                    if (this.contentKind == 201) {
                        this.mainMenu.addItem(new Tab(QqStringTable.getString(46), 53, this, 0));
                        // The 1107 entry is always listed for group chats, but with flag 2 instead
                        // of 0 when no group id has been recorded.
                        if (this.lastTaskId > 0L) {
                            this.mainMenu.addItem(new Tab(QqStringTable.getString(721), 1107, this, 0));
                        } else {
                            this.mainMenu.addItem(new Tab(QqStringTable.getString(721), 1107, this, 2));
                        }
                    } else {
                        this.mainMenu.addItem(new Tab(QqStringTable.getString(46), 213, this, 0));
                    }
                } else if (current.kind == 1) {
                    final String fileName = getFileName(current.text);
                    final String filePath = getFilePath(current.text);
                    final int fileType = getFileType(current.text);
                    if (this.app.netHandler.hasData(fileName) || (filePath != null && filePath.length() > 0)) {
                        if (fileType == 3) {
                            this.mainMenu.addItem(new Tab(QqStringTable.getString(384), 220, this, 0));
                        } else if (fileType == 1) {
                            this.mainMenu.addItem(new Tab(QqStringTable.getString(340), 220, this, 0));
                        }
                    }
                }
            }
            this.mainMenu.addItem(new Tab(QqStringTable.getString(33), 219, this, 0));
        } else {
            this.mainMenu.addItem(new Tab(QqStringTable.getString(199), 1043, this, 1));
            this.mainMenu.addItem(new Tab(QqStringTable.getString(40), 201, this, 0));
            if (this.menuItems != null && this.menuItems.size() > 0) {
                this.mainMenu.addItem(new Tab(QqStringTable.getString(351), 203, this, 0));
            } else {
                this.mainMenu.addItem(new Tab(QqStringTable.getString(351), 203, this, 2));
            }
            if (this.contentKind == 200) {
                final ChannelItem channelItem = (ChannelItem) this.currentMessage;
                // Entry 1032 gets flag 1 only when netHandler has no item under -1, no reply is
                // awaited and the channel is in state 30 or 10; otherwise flag 3.
                if (this.app.netHandler.getItem(-1L) == null && !this.waitingForReply && (channelItem.getState() == 30 || channelItem.getState() == 10)) {
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(630), 1032, this, 1));
                } else {
                    this.mainMenu.addItem(new Tab(QqStringTable.getString(630), 1032, this, 3));
                }
                this.mainMenu.addItem(new Tab(QqStringTable.getString(43), 207, this, 1));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(46), 213, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(588), 1027, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(546), 1025, this, 0));
            } else if (this.contentKind == 203) {
                this.mainMenu.addItem(new Tab(QqStringTable.getString(46), 213, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(588), 1027, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(546), 1025, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(92), 1016, this, 0));
            } else if (this.contentKind == 201) {
                this.mainMenu.addItem(new Tab(QqStringTable.getString(44), 211, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(45), 102, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(588), 1027, this, 0));
                this.mainMenu.addItem(new Tab(QqStringTable.getString(546), 1025, this, 0));
            }
        }
        // The menu is anchored at the left edge with its bottom on the footer's top edge.
        this.mainMenu.setPosition(0, this.footerArea.y - this.mainMenu.getHeight());
        this.mainMenu.setVisible(true);
    }

    private void showSubMenu(final int n) {
        // Builds the submenu for the parent id and attaches it to mainMenu under that id. Entries
        // whose precondition fails are still listed with flag 2, so the list length does not
        // change with state.
        this.subMenu.clearItems();
        if (n == 207) {
            this.subMenu.addItem(new Tab(QqStringTable.getString(597), 84, this, 0));
            this.subMenu.addItem(new Tab(QqStringTable.getString(598), 85, this, 0));
        } else if (n == 1032) {
            if (this.canSaveFile()) {
                this.subMenu.addItem(new Tab(QqStringTable.getString(631), 204, this, 0));
            } else {
                this.subMenu.addItem(new Tab(QqStringTable.getString(631), 204, this, 2));
            }
            if (this.canDownloadFile()) {
                this.subMenu.addItem(new Tab(QqStringTable.getString(548), 205, this, 0));
            } else {
                this.subMenu.addItem(new Tab(QqStringTable.getString(548), 205, this, 2));
            }
            if (this.canDeleteFile()) {
                this.subMenu.addItem(new Tab(QqStringTable.getString(679), 206, this, 0));
            } else {
                this.subMenu.addItem(new Tab(QqStringTable.getString(679), 206, this, 2));
            }
            if (SoftKeys.legacyLayout) {
                this.subMenu.addItem(new Tab(QqStringTable.getString(636), 1033, this, 0));
                this.subMenu.addItem(new Tab(QqStringTable.getString(635), 1034, this, 0));
            }
        } else if (n == 1043) {
            this.subMenu.addItem(new Tab(QqStringTable.getString(683), 219, this, 0));
            if (this.contentKind == 200) {
                final ChannelItem channelItem;
                final long updateTime;
                // For a kind-200 channel, entry 1003 gets flag 0 when bit 0x20 or 0x40 of
                // getUpdateTime is set or the channel is in state 0. Every other case gets flag 2.
                if (((updateTime = (channelItem = (ChannelItem) currentMessage).getUpdateTime()) & 0x20L) != 0L || (updateTime & 0x40L) != 0x0L || channelItem.getState() == 0) {
                    this.subMenu.addItem(new Tab(QqStringTable.getString(220), 1003, this, 0));
                } else {
                    this.subMenu.addItem(new Tab(QqStringTable.getString(220), 1003, this, 2));
                }
            } else {
                this.subMenu.addItem(new Tab(QqStringTable.getString(220), 1003, this, 2));
            }
        }
        this.subMenu.setPosition(0, this.footerArea.y - this.subMenu.getHeight());
        this.mainMenu.attachSubMenu(this.subMenu, n);
    }

    private void showItemList() {
        // A new implicit List is built each time, so it shows menuItems as they are now. Picking a
        // row raises List.SELECT_COMMAND, which commandAction handles like listCancelCommand.
        this.itemList = new List("", 3);
        for (int i = 0; i < this.menuItems.size(); ++i) {
            this.itemList.append((String) this.menuItems.elementAt(i), (Image) null);
        }
        ((Displayable) this.itemList).addCommand(this.listBackCommand);
        ((Displayable) this.itemList).addCommand(this.listCancelCommand);
        // Add is offered only below ten items, matching appendItemText's cap. Edit needs at least
        // one item and delete at least two, so the last phrase cannot be deleted.
        if (this.menuItems.size() < 10) {
            ((Displayable) this.itemList).addCommand(this.addItemCommand);
        }
        if (this.itemList.size() > 0) {
            ((Displayable) this.itemList).addCommand(this.editItemCommand);
        }
        if (this.itemList.size() > 1) {
            ((Displayable) this.itemList).addCommand(this.deleteItemCommand);
        }
        ((Displayable) this.itemList).setCommandListener(this);
        this.host.showDisplayable(this.itemList, true);
    }

    private boolean canSaveFile() {
        // The four can* checks share one pattern: a ChannelItem in state 10 or 30 plus one device
        // or permission flag. They gate the toolbar icons, the submenu flags and the toolbar fire
        // actions. They use non-short-circuit &, so every operand is evaluated.
        if (this.currentMessage instanceof ChannelItem) {
            final ChannelItem channelItem = (ChannelItem) this.currentMessage;
            return SoftKeys.hasCamera() & channelItem.isAllowedBy(2L) & (channelItem.getState() == 10 || channelItem.getState() == 30);
        }
        return false;
    }

    private boolean canDeleteFile() {
        if (this.currentMessage instanceof ChannelItem) {
            final ChannelItem channelItem = (ChannelItem) this.currentMessage;
            return SoftKeys.shareEnabled & (channelItem.getUpdateTime() & 0x80L) != 0x0L & (channelItem.getState() == 10 || channelItem.getState() == 30);
        }
        return false;
    }

    private boolean canDownloadFile() {
        if (this.currentMessage instanceof ChannelItem) {
            final ChannelItem channelItem = (ChannelItem) this.currentMessage;
            return SoftKeys.hasAudioCapture() & channelItem.isAllowedBy(1L) & (channelItem.getState() == 10 || channelItem.getState() == 30);
        }
        return false;
    }

    private boolean canPlayFile() {
        if (this.currentMessage instanceof ChannelItem) {
            final ChannelItem channelItem = (ChannelItem) this.currentMessage;
            return SoftKeys.legacyLayout & (channelItem.getState() == 10 || channelItem.getState() == 30);
        }
        return false;
    }

    public final boolean rejectMessage(final ChannelItem channelItem, final Message2 attachment) {
        // Unlike acceptMessage, this also requires the category to match the current chat. Both
        // append the bubble, and move to the newest one only when the list has no focus, so a user
        // reading older bubbles keeps their place.
        if (attachment == null || channelItem == null || !this.dirty) {
            return false;
        }
        if (channelItem.equals(this.currentMessage) && channelItem.getCategory() == this.currentMessage.getCategory()) {
            final TextLayout bubble = this.buildBubble(attachment);
            this.bubbleList.append(bubble, true);
            if (!this.bubbleList.isFocused()) {
                this.bubbleList.selectLast();
            }
            return true;
        }
        return false;
    }

    public final boolean acceptMessage(final ChannelItem channelItem, final Message2 attachment) {
        if (attachment == null || channelItem == null || !this.dirty) {
            return false;
        }
        if (channelItem.equals(this.currentMessage)) {
            final TextLayout bubble = this.buildBubble(attachment);
            this.bubbleList.append(bubble, true);
            if (!this.bubbleList.isFocused()) {
                this.bubbleList.selectLast();
            }
            return true;
        }
        return false;
    }

    public final void onDeliveryError(final int n) {
        // Code 0, no pending send or a hidden screen just clears the pending send. For the current
        // chat, code 8 shows one fixed notice and any other code a second one. In that branch
        // pendingMessage is left set, so paint's countdown still clears it later.
        if (this.pendingMessage == null || n == 0 || !this.dirty) {
            this.pendingTicks = 0;
            this.pendingMessage = null;
            return;
        }
        if (this.pendingMessage.getSortKey() == this.currentMessage.getSortKey() && this.pendingMessage.getCategory() == this.currentMessage.getCategory()) {
            if (n == 8) {
                this.showNotice("临时会话已超时，发送失败！");
                return;
            }
            this.showNotice("消息发送失败，服务器错误！");
        }
    }

    public final boolean onItem(final CacheEntry chatGroup, final Message2 attachment) {
        // Same handling as acceptMessage for group entries: only while shown and only for the
        // current chat.
        if (attachment == null || chatGroup == null || !this.dirty) {
            return false;
        }
        if (chatGroup.equals(this.currentMessage)) {
            final TextLayout bubble = this.buildBubble(attachment);
            this.bubbleList.append(bubble, true);
            if (!this.bubbleList.isFocused()) {
                this.bubbleList.selectLast();
            }
            return true;
        }
        return false;
    }

    public final void handleErrorCode(final int n) {
        // resetInput runs first for every code, so any error ends the wait state. Codes 105 and
        // 106 show the same text, and codes not listed only reset.
        this.resetInput();
        if (n == 100) {
            this.showNotice(QqStringTable.getString(347));
            return;
        }
        if (n == 103) {
            this.showNotice(QqStringTable.getString(359));
            return;
        }
        if (n == 101) {
            this.showNotice(QqStringTable.getString(348));
            return;
        }
        if (n == 105) {
            this.showNotice(QqStringTable.getString(360));
            return;
        }
        if (n == 106) {
            this.showNotice(QqStringTable.getString(360));
        }
    }

    public final void onDataReceived(final int n, final byte[] array) {
        // Only type 1 is handled. waitingForReply is copied before resetInput clears it, so the
        // upload happens only if a wait was active. Payloads of 10 bytes or less are dropped
        // silently, and larger ones are queued as kind 1 under a generated name ending in "0".
        if (n == 1) {
            final boolean waitingForReply = this.waitingForReply;
            this.resetInput();
            if (waitingForReply) {
                if (array == null || array.length <= 0) {
                    this.showNotice(QqStringTable.getString(347));
                    return;
                }
                final byte[] array2 = array;
                if (array2 != null && array2.length > 10) {
                    this.app.netHandler.addData(this.currentMessage.getSortKey(), 1, new StringBuffer(String.valueOf(generateGuid())).append("0").toString(), array2);
                    this.waitTicks = 0;
                }
            }
        }
    }

    protected final void paint(final Graphics graphics) {
        // Timing is tied to paint. waitTicks grows once every ten host ticks while waiting.
        // pendingTicks, set to 100 by a category-10 send, counts down once per paint, and at 0 a
        // timeout notice appears if that chat is still current.
        if (this.host.getTickCount() % 10 == 0 && this.app.sessionTimer.isRunning() && this.waitingForReply) {
            ++this.waitTicks;
        }
        if (this.pendingTicks > 0) {
            --this.pendingTicks;
            if (this.pendingTicks <= 0) {
                if (this.pendingMessage != null && this.pendingMessage.getSortKey() == this.currentMessage.getSortKey()) {
                    this.showNotice("您刚才发送的消息超时，服务器没有响应");
                }
                this.pendingMessage = null;
                this.pendingTicks = 0;
            }
        }
        // A visible message box replaces the whole chat view for this frame.
        if (ScrollTextPanel.isShown()) {
            this.app.messageBox.paint(super.bounds.y + super.bounds.height - 24, graphics);
            this.app.drawBottomBar(false, this.app.messageBox.getTitle(), this.app.messageBox.getHint(), graphics);
            return;
        }
        // The background, tabs, list and bars are redrawn unless the main menu is open and
        // PopupMenu reports no change, in which case only the menu and bottom bar are painted over
        // the previous frame.
        if (!this.mainMenu.isVisible() || PopupMenu.isChanged()) {
            UiPaint.fillGradientClipped(0, 0, super.bounds.width, 12, MainCanvas.skin.topColorA, MainCanvas.skin.topColorB, 1, false, graphics);
            graphics.setColor(MainCanvas.skin.topLine);
            graphics.fillRect(0, 12, super.bounds.width, 12);
            final boolean b = this.viewState == 2 || this.viewState == 3;
            graphics.setColor(b ? MainCanvas.skin.focusLine : MainCanvas.skin.line);
            graphics.drawLine(0, 23, super.bounds.width, 23);
            UiPaint.fillGradientClipped(0, 24, super.bounds.width, 24, b ? MainCanvas.skin.focusTop : MainCanvas.skin.top, b ? MainCanvas.skin.focusBottom : MainCanvas.skin.bottom, 1, false, graphics);
            int selectedMessageIndex = this.selectedMessageIndex;
            // The tab strip is drawn only while the selected tab lies inside the seven-tab window.
            // Each tab is (width - 42) / 7 wide, starting at x 21. Example: width 240 gives
            // 28-pixel tabs at x 21, 49, 77 and so on.
            if (selectedMessageIndex >= this.firstVisibleIndex && selectedMessageIndex <= this.firstVisibleIndex + 7 - 1) {
                final int messageCount2 = this.messageCount;
                final int min = Math.min(7, messageCount2);
                final int n = (super.bounds.width - 42) / 7;
                int x = 21;
                graphics.setFont(TextRenderer.font);
                for (int i = 0; i < min; ++i) {
                    // The modulo keeps indexes in range. A null slot ends the loop, so fewer than
                    // seven chats draws only the filled tabs.
                    final int n2 = (this.firstVisibleIndex + i) % messageCount2;
                    final ListEntry chatItem = this.messages[n2];
                    if (chatItem == null) {
                        break;
                    }
                    if (n2 == selectedMessageIndex) {
                        graphics.setColor((b ? MainCanvas.skin.selectedBgA : MainCanvas.skin.selectedBgB));
                        // The selected tab gets a 24 by 22 box centred in its slot, outlined on
                        // top and both sides. Its label is clipped to the header's left part so it
                        // stays clear of the clock and sound icon.
                        graphics.fillRect(x + (n - 24) / 2, 4, 24, 22);
                        graphics.setColor(b ? MainCanvas.skin.focusLine : MainCanvas.skin.line);
                        graphics.drawLine(x + (n - 24) / 2 + 1, 3, x + (n - 24) / 2 + 24 - 2, 3);
                        graphics.drawLine(x + (n - 24) / 2, 4, x + (n - 24) / 2, 23);
                        graphics.drawLine(x + (n + 24) / 2 - 1, 4, x + (n + 24) / 2 - 1, 23);
                        int n3 = 12;
                        this.clipRect.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                        graphics.setClip(12, 0, super.bounds.width - ChatScreen.timeWidth - 3 - 16 - 24, 48);
                        if (chatItem instanceof ChannelItem) {
                            final ChannelItem channelItem;
                            // A channel with a deadline draws a level badge at x 12 and shifts its
                            // label to x 27 so the two do not overlap.
                            if ((channelItem = (ChannelItem) chatItem).hasDeadline()) {
                                GameIcons.drawLevelBadge(12, 30, (int) channelItem.getDeadline(), graphics);
                                n3 = 27;
                                graphics.setColor((b ? MainCanvas.skin.itemTextA : MainCanvas.skin.itemTextB));
                            } else {
                                graphics.setColor((b ? MainCanvas.skin.itemTextC : MainCanvas.skin.itemTextD));
                            }
                        } else {
                            graphics.setColor((b ? MainCanvas.skin.itemTextC : MainCanvas.skin.itemTextD));
                        }
                        TextRenderer.drawText(chatItem.getLabel(), n3, 24 + (24 - ChatScreen.lineHeight) / 2, 20, graphics);
                        DrawUtil.applyClip(this.clipRect, graphics);
                    }
                    // Selected tab icons sit 2 pixels lower than the others.
                    final int n4 = (n2 == selectedMessageIndex) ? 2 : 0;
                    if (chatItem instanceof CacheEntry) {
                        MainCanvas.drawIconFor(chatItem, true, x + (n - 16) / 2, n4 + 4, 20, graphics);
                    } else if (chatItem instanceof ChannelItem) {
                        final ChannelItem channelItem2 = (ChannelItem) chatItem;
                        GameIcons.drawHeadIcon(channelItem2.getIconType(), channelItem2.getState(), channelItem2.isSelectable(), x + (n - 16) / 2, n4 + 4, 20, graphics);
                    }
                    x += n;
                }
                if (this.messageCount > 1) {
                    if (this.viewState == 3 || this.viewState == 1) {
                        graphics.setColor(MainCanvas.skin.arrowB);
                    } else {
                        graphics.setColor(MainCanvas.skin.arrowA);
                    }
                    drawLeftArrow(3, 12, 5, graphics);
                    drawRightArrow(super.bounds.width - 3, 12, 5, graphics);
                }
                this.app.drawSoundIcon(super.bounds.width - 16 - 12, 28, 20, graphics);
                graphics.setColor(b ? MainCanvas.skin.itemTextC : MainCanvas.skin.itemTextD);
                graphics.setFont(TextRenderer.font);
                // The clock is right-aligned left of the sound icon and formatted from the
                // device's current time on each repaint.
                TextRenderer.drawText(DrawUtil.formatHourMinute(System.currentTimeMillis()), super.bounds.width - 3 - 16 - 12, (24 - ChatScreen.lineHeight) / 2 + 24, 24, graphics);
            }
            graphics.setColor((this.viewState == 2 || this.viewState == 3) ? MainCanvas.skin.inputBgA : MainCanvas.skin.inputBgB);
            graphics.fillRect(this.bodyArea.x, this.bodyArea.y, this.bodyArea.width, this.bodyArea.height);
            this.bubbleList.paint(graphics);
            UiPaint.fillGradient(this.inputArea, MainCanvas.skin.inputTopA, MainCanvas.skin.inputTopB, 1, false, graphics);
            if (this.viewState == 2 || this.viewState == 3) {
                graphics.setColor(MainCanvas.skin.activeA);
                graphics.drawLine(this.inputArea.x, this.inputArea.y, this.inputArea.x + this.inputArea.width, this.inputArea.y);
                graphics.setColor(MainCanvas.skin.activeB);
                graphics.drawLine(this.inputArea.x, this.inputArea.y + 1, this.inputArea.x + this.inputArea.width, this.inputArea.y + 1);
                graphics.setColor(MainCanvas.skin.activeC);
                graphics.drawLine(this.inputArea.x, this.inputArea.y + 2, this.inputArea.x + this.inputArea.width, this.inputArea.y + 2);
            } else {
                graphics.setColor(MainCanvas.skin.sepA);
                graphics.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 3, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 3);
                graphics.setColor(MainCanvas.skin.sepB);
                graphics.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 2, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 2);
                graphics.setColor(MainCanvas.skin.sepC);
                graphics.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 1, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 1);
                graphics.setColor(MainCanvas.skin.inputTopA);
                graphics.fillRect(this.inputArea.x, this.inputArea.y - 3 + 1, this.inputArea.width, 4);
                graphics.drawLine(this.inputArea.x + 1, this.inputArea.y - 3, this.inputArea.x + this.inputArea.width - 2, this.inputArea.y - 3);
            }
            // In toolbar mode a 22-pixel focus box is drawn behind the focused icon. Icons follow
            // at the same 22-pixel pitch starting 6 pixels in.
            if (this.viewState == 1) {
                UiPaint.drawInsetBox(this.toolbarArea.x + 6 + 22 * this.toolbarFocus + 1 - 2, this.toolbarArea.y + 1, 22, 22, MainCanvas.skin.focusBox, MainCanvas.skin.focusBox, graphics);
            }
            if (this.contentKind == 200) {
                // Each icon is a 20-pixel cell of the strip at source x 0, 20, 40, 60, 80, 100 or
                // 120. Slots 0 and 1 always use cells 0 and 100. Slots 2 and 3 use 60 and 40, and
                // the iconFirst, iconSecond and iconLast slots use 20, 80 and 120. The dimmed
                // strip replaces the bright one when the matching can* check fails.
                graphics.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbarArea.x + 6, this.toolbarArea.y + 2, 20);
                graphics.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22, this.toolbarArea.y + 2, 20);
                if (this.canDownloadFile()) {
                    graphics.drawRegion(this.toolbarIcons, 60, 0, 20, 20, 0, this.toolbarArea.x + 6 + 44, this.toolbarArea.y + 2, 20);
                } else {
                    graphics.drawRegion(this.toolbarIconsDim, 60, 0, 20, 20, 0, this.toolbarArea.x + 6 + 44, this.toolbarArea.y + 2, 20);
                }
                if (this.canSaveFile()) {
                    graphics.drawRegion(this.toolbarIcons, 40, 0, 20, 20, 0, this.toolbarArea.x + 6 + 66, this.toolbarArea.y + 2, 20);
                } else {
                    graphics.drawRegion(this.toolbarIconsDim, 40, 0, 20, 20, 0, this.toolbarArea.x + 6 + 66, this.toolbarArea.y + 2, 20);
                }
                if (SoftKeys.legacyLayout) {
                    if (this.canPlayFile()) {
                        graphics.drawRegion(this.toolbarIcons, 20, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22 * ChatScreen.iconFirst, this.toolbarArea.y + 2, 20);
                    } else {
                        graphics.drawRegion(this.toolbarIconsDim, 20, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22 * ChatScreen.iconFirst, this.toolbarArea.y + 2, 20);
                    }
                }
                if (this.canDeleteFile()) {
                    graphics.drawRegion(this.toolbarIcons, 80, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22 * ChatScreen.iconSecond, this.toolbarArea.y + 2, 20);
                } else {
                    graphics.drawRegion(this.toolbarIconsDim, 80, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22 * ChatScreen.iconSecond, this.toolbarArea.y + 2, 20);
                }
                graphics.drawRegion(this.toolbarIcons, 120, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22 * ChatScreen.iconLast, this.toolbarArea.y + 2, 20);
            } else if (this.contentKind == 201 || this.contentKind == 203) {
                graphics.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbarArea.x + 6, this.toolbarArea.y + 2, 20);
                graphics.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbarArea.x + 6 + 22, this.toolbarArea.y + 2, 20);
            }
            // The label for the focused slot is right-aligned in the toolbar. iconFirst is -1 on
            // the non-legacy layout, so that branch can never match there.
            String s = "";
            if (this.viewState == 1) {
                if (this.toolbarFocus == 0) {
                    s = QqStringTable.getString(40);
                } else if (this.toolbarFocus == 1) {
                    s = QqStringTable.getString(351);
                } else if (this.toolbarFocus == 2) {
                    s = QqStringTable.getString(42);
                } else if (this.toolbarFocus == 3) {
                    s = QqStringTable.getString(41);
                } else if (this.toolbarFocus == ChatScreen.iconFirst) {
                    s = QqStringTable.getString(654);
                } else if (this.toolbarFocus == ChatScreen.iconSecond) {
                    s = QqStringTable.getString(341);
                } else if (this.toolbarFocus == ChatScreen.iconLast) {
                    s = QqStringTable.getString(43);
                }
            }
            graphics.setColor(MainCanvas.skin.buttonText);
            TextRenderer.drawString(s, this.toolbarArea.x + this.toolbarArea.width - 6, this.toolbarArea.y + (this.toolbarArea.height - ChatScreen.smallFont.getHeight()) / 2, 24, ChatScreen.smallFont, graphics);
            final int colorFrameA;
            final int colorFrameB;
            final int colorFillA;
            final int colorFillB;
            final int colorEdgeA;
            final int colorEdgeB;
            final int colorEdgeC;
            // viewState 0 and 2 have their own colour sets, and any other state uses the third
            // set.
            if (this.viewState == 0) {
                colorFrameA = MainCanvas.skin.normalFrameA;
                colorFrameB = MainCanvas.skin.normalFrameB;
                colorFillA = MainCanvas.skin.normalFillA;
                colorFillB = MainCanvas.skin.normalFillB;
                colorEdgeA = MainCanvas.skin.normalEdgeA;
                colorEdgeB = MainCanvas.skin.normalEdgeB;
                colorEdgeC = MainCanvas.skin.normalEdgeC;
            } else if (this.viewState == 2) {
                colorFrameA = MainCanvas.skin.activeFrameA;
                colorFrameB = MainCanvas.skin.activeFrameB;
                colorFillA = MainCanvas.skin.activeFillA;
                colorFillB = MainCanvas.skin.activeFillB;
                colorEdgeA = MainCanvas.skin.activeEdgeA;
                colorEdgeB = MainCanvas.skin.activeEdgeB;
                colorEdgeC = MainCanvas.skin.activeEdgeC;
            } else {
                colorFrameA = MainCanvas.skin.otherFrameA;
                colorFrameB = MainCanvas.skin.otherFrameB;
                colorFillA = MainCanvas.skin.otherFillA;
                colorFillB = MainCanvas.skin.otherFillB;
                colorEdgeA = MainCanvas.skin.otherEdgeA;
                colorEdgeB = MainCanvas.skin.otherEdgeB;
                colorEdgeC = MainCanvas.skin.otherEdgeC;
            }
            // The button face starts 7 pixels below buttonArea.y. The top half is a gradient and
            // the bottom half a flat fill, with a frame and two edge lines on top.
            final int n5 = this.buttonArea.y + 7;
            UiPaint.fillGradientClipped(this.buttonArea.x, n5, this.buttonArea.width + 1, ChatScreen.buttonHeight / 2, colorFrameA, colorFrameB, 1, false, graphics);
            graphics.setColor(colorFillA);
            graphics.fillRect(this.buttonArea.x, n5 + ChatScreen.buttonHeight / 2, this.buttonArea.width + 1, ChatScreen.buttonHeight / 2 + 1);
            UiPaint.drawFrame(this.buttonArea.x, n5, this.buttonArea.width, ChatScreen.buttonHeight, colorFillB, graphics);
            graphics.setColor(colorEdgeB);
            graphics.drawLine(this.buttonArea.x + 1, n5, this.buttonArea.x + this.buttonArea.width - 1, n5);
            graphics.setColor(colorEdgeA);
            graphics.drawLine(this.buttonArea.x + 1, n5 + ChatScreen.buttonHeight, this.buttonArea.x + this.buttonArea.width - 1, n5 + ChatScreen.buttonHeight);
            final int height = TextRenderer.font.getHeight();
            graphics.setFont(TextRenderer.font);
            if (this.viewState == 0) {
                // focus frame around the send button
                final int frameX = this.buttonArea.x - 1;
                final int frameWidth = this.buttonArea.width + 3;
                final int frameHeight = ChatScreen.buttonHeight + 3;
                final int frameY = n5 - 1;
                graphics.setColor(MainCanvas.skin.focusFrame);
                graphics.drawLine(frameX - 1, frameY - 2, frameX + frameWidth, frameY - 2);
                graphics.drawLine(frameX - 1, frameY + frameHeight + 1, frameX + frameWidth, frameY + frameHeight + 1);
                graphics.drawLine(frameX - 2, frameY - 1, frameX - 2, frameY + frameHeight);
                graphics.drawLine(frameX + frameWidth + 1, frameY - 1, frameX + frameWidth + 1, frameY + frameHeight);
                graphics.drawRect(frameX - 1, frameY - 1, frameWidth + 1, frameHeight + 1);
            }
            graphics.setColor(colorEdgeC);
            graphics.drawString(QqStringTable.getString(542), this.buttonArea.x + this.buttonArea.width / 2, n5 + (ChatScreen.buttonHeight - height) / 2, 17);
            // Tab-switch arrows are repeated beside the button row in viewStates 0 and 2, where
            // left and right change chat.
            if ((this.viewState == 0 || this.viewState == 2) && this.messageCount > 1) {
                graphics.setColor(MainCanvas.skin.arrowA);
                drawLeftArrow(3, this.buttonArea.y + this.buttonArea.height / 2, 5, graphics);
                drawRightArrow(super.bounds.width - 3, this.buttonArea.y + this.buttonArea.height / 2, 5, graphics);
            }
            // The recording bar takes precedence over the task and wait bars. It shows the
            // attachment image framed on the left and splits the 68-pixel height into three rows
            // of (68 - 2) / 3 = 22 pixels. The action button goes on the bottom row and the status
            // text and timer on the top two.
            if (this.recordingActive) {
                graphics.setFont(ChatScreen.smallFont);
                graphics.setColor(MainCanvas.skin.recordBgA);
                graphics.fillRect(this.taskBarArea.x, this.taskBarArea.y - 1, this.taskBarArea.width, this.taskBarArea.height + 1);
                graphics.setColor(MainCanvas.skin.recordLine);
                graphics.drawLine(this.taskBarArea.x, this.taskBarArea.y, this.taskBarArea.x + this.taskBarArea.width - 1, this.taskBarArea.y);
                if (this.attachmentImage != null) {
                    graphics.drawImage(this.attachmentImage, this.taskBarArea.x + 3 + 2, this.taskBarArea.y + 1 + (this.taskBarArea.height - this.imageHeight) / 2, 20);
                }
                graphics.setColor(MainCanvas.skin.recordFrame);
                graphics.drawRect(this.taskBarArea.x + 3, this.taskBarArea.y + 1 + (this.taskBarArea.height - this.imageHeight - 4) / 2, this.imageWidth + 4, this.imageHeight + 2);
                final int n7 = this.taskBarArea.x + this.taskBarArea.width - 3 - this.actionWidth - 2;
                final int n8 = (this.taskBarArea.height - 2) / 3;
                final int n9 = this.taskBarArea.y + (n8 << 1) + (n8 - ChatScreen.lineHeight) / 2;
                if (this.viewState == 3) {
                    UiPaint.drawInsetBox(n7 - 2, n9 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 2, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                    graphics.setColor(MainCanvas.skin.btnTextFocus);
                } else {
                    graphics.setColor(MainCanvas.skin.btnText);
                }
                TextRenderer.drawText(QqStringTable.getString(555), n7, n9, 20, graphics);
                graphics.drawLine(n7, n9 + ChatScreen.lineHeight, n7 + this.actionWidth - 1, n9 + ChatScreen.lineHeight);
                graphics.setColor(MainCanvas.skin.btnText);
                final int n10 = this.taskBarArea.x + this.taskBarArea.width - 3;
                final int n11 = this.taskBarArea.y + 2 + (n8 - ChatScreen.lineHeight) / 2;
                TextRenderer.drawText(QqStringTable.getString(374), n10, n11, 24, graphics);
                GameIcons.drawFileIcon(2, 3, n10 - this.statusWidth - 6 - 16, this.taskBarArea.y + 2 + (n8 - 16) / 2, graphics);
                // Elapsed time since recordStartTime as minutes:seconds. Example: 125000 ms gives
                // 125000 / 60000 = 2 and 125000 / 1000 % 60 = 5, drawn as "02:05".
                final long currentTimeMillis = System.currentTimeMillis();
                final StringBuffer append = new StringBuffer();
                final int n12 = (int) (currentTimeMillis - this.recordStartTime) / 60000;
                final int n13 = (int) (currentTimeMillis - this.recordStartTime) / 1000 % 60;
                append.append(DrawUtil.padNumber(n12, 2)).append(":").append(DrawUtil.padNumber(n13, 2));
                TextRenderer.drawText(append.toString(), n10, n11 + n8, 24, graphics);
            } else if (this.taskSelected || this.waitingForReply) {
                graphics.setFont(ChatScreen.smallFont);
                graphics.setColor(MainCanvas.skin.recordBgA);
                graphics.fillRect(this.recordArea.x, this.recordArea.y - 1, this.recordArea.width, this.recordArea.height + 1);
                graphics.setColor(MainCanvas.skin.recordLine);
                graphics.drawLine(this.recordArea.x, this.recordArea.y, this.recordArea.x + this.recordArea.width - 1, this.recordArea.y);
                int n14 = 0;
                final int n15 = this.recordArea.y + 1 + (this.recordArea.height - 2 - ChatScreen.lineHeight) / 2;
                if (this.taskSelected) {
                    int index = -1;
                    if (this.selectedTask != null) {
                        index = this.selectedTask.index;
                    }
                    // Task indexes 0, 2, 3, 8, 29 and 30 get one action button. Index 28 gets two,
                    // and buttonFocus picks which is highlighted. Any other index draws no button,
                    // so n14 stays 0 and the clip below has a negative width.
                    switch (index) {
                        case 0:
                        case 2:
                        case 3:
                        case 8:
                        case 29:
                        case 30: {
                            n14 = this.recordArea.x + this.recordArea.width - 3 - this.actionWidth;
                            if (this.viewState == 3) {
                                UiPaint.drawInsetBox(n14 - 2, n15 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 3, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                                graphics.setColor(MainCanvas.skin.btnTextFocus);
                            } else {
                                graphics.setColor(MainCanvas.skin.btnText);
                            }
                            TextRenderer.drawText(QqStringTable.getString(2), n14, n15, 20, graphics);
                            graphics.drawLine(n14, n15 + ChatScreen.lineHeight, n14 + this.actionWidth - 1, n15 + ChatScreen.lineHeight);
                            break;
                        }
                        case 28: {
                            n14 = this.recordArea.x + this.recordArea.width - 6 - 3 - (this.actionWidth << 1);
                            if (this.buttonFocus == 0 && this.viewState == 3) {
                                UiPaint.drawInsetBox(n14 - 2, n15 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 3, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                                graphics.setColor(MainCanvas.skin.btnTextFocus);
                            } else {
                                graphics.setColor(MainCanvas.skin.btnText);
                            }
                            TextRenderer.drawText(QqStringTable.getString(339), n14, n15, 20, graphics);
                            graphics.drawLine(n14, n15 + ChatScreen.lineHeight, n14 + this.actionWidth - 1, n15 + ChatScreen.lineHeight);
                            if (this.buttonFocus == 1 && this.viewState == 3) {
                                UiPaint.drawInsetBox(n14 + 6 + this.actionWidth - 2, n15 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 3, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                                graphics.setColor(MainCanvas.skin.btnTextFocus);
                            } else {
                                graphics.setColor(MainCanvas.skin.btnText);
                            }
                            TextRenderer.drawText(QqStringTable.getString(338), n14 + 6 + this.actionWidth, n15, 20, graphics);
                            graphics.drawLine(n14 + 6 + this.actionWidth, n15 + ChatScreen.lineHeight, n14 + 6 + (this.actionWidth << 1) - 1, n15 + ChatScreen.lineHeight);
                            break;
                        }
                    }
                }
                else if (this.waitingForReply) {
                    n14 = this.recordArea.x + this.recordArea.width - 6 - 3 - (this.actionWidth << 1);
                    if (this.buttonFocus == 0 && this.viewState == 3) {
                        UiPaint.drawInsetBox(n14 - 2, n15 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 3, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                        graphics.setColor(MainCanvas.skin.btnTextFocus);
                    } else {
                        graphics.setColor(MainCanvas.skin.btnText);
                    }
                    TextRenderer.drawText(QqStringTable.getString(39), n14, n15, 20, graphics);
                    graphics.drawLine(n14, n15 + ChatScreen.lineHeight, n14 + this.actionWidth - 1, n15 + ChatScreen.lineHeight);
                    if (this.buttonFocus == 1 && this.viewState == 3) {
                        graphics.setColor(16777215);
                        UiPaint.drawInsetBox(n14 + 6 + this.actionWidth - 2, n15 - 1, this.actionWidth + 4, ChatScreen.lineHeight + 3, MainCanvas.skin.btnFocus, MainCanvas.skin.btnFocus, graphics);
                        graphics.setColor(MainCanvas.skin.btnTextFocus);
                    } else {
                        graphics.setColor(MainCanvas.skin.btnText);
                    }
                    TextRenderer.drawText(QqStringTable.getString(238), n14 + 6 + this.actionWidth, n15, 20, graphics);
                    graphics.drawLine(n14 + 6 + this.actionWidth, n15 + ChatScreen.lineHeight, n14 + 6 + (this.actionWidth << 1) - 1, n15 + ChatScreen.lineHeight);
                }
                // The icon and status text are clipped to end 6 pixels before the first button, so
                // long descriptions never run under it.
                final Rect2 captureClip = DrawUtil.captureClip(graphics);
                graphics.setClip(0, this.recordArea.y, n14 - 6, this.recordArea.height);
                if (this.taskSelected && this.selectedTask != null) {
                    GameIcons.drawFileIcon(this.selectedTask.kind, getIconForType(this.selectedTask.index), this.recordArea.x + 3, this.recordArea.y + 2 + (this.recordArea.height - 2 - 16) / 2, graphics);
                } else if (this.waitingForReply) {
                    GameIcons.drawFileIcon(1, 3, this.recordArea.x + 3, this.recordArea.y + 2 + (this.recordArea.height - 2 - 16) / 2, graphics);
                }
                final int n16 = this.recordArea.x + 16 + 6 + 3;
                graphics.setColor(MainCanvas.skin.btnText);
                if (this.taskSelected) {
                    TextRenderer.drawText(describeTask(this.selectedTask), n16, n15, 20, graphics);
                } else if (this.waitingForReply) {
                    TextRenderer.drawText(new StringBuffer(String.valueOf(QqStringTable.getString(346))).append(":").append(this.waitTicks).append(QqStringTable.getString(349)).toString(), n16, n15, 20, graphics);
                }
                DrawUtil.applyClip(captureClip, graphics);
            }
            // The changed flag is cleared after a full redraw. An open main menu gets a shadow
            // over everything but the footer.
            PopupMenu.clearChanged();
            if (this.mainMenu.isVisible()) {
                UiPaint.drawShadow(graphics, 0, 0, super.bounds.width, super.bounds.height - 24);
            }
        }
        if (this.mainMenu.isVisible()) {
            this.mainMenu.paint(graphics);
        }
        // The popup is centred horizontally at the focused bubble's y. If it would pass the list
        // bottom, it is moved up to end at the bottom when there is room above, otherwise centred
        // in the list. Example: list 51..236, popup 60 high, bubble at 200: 260 passes 236, 140 >
        // 51, so y = 176.
        if (this.popupMenu.isVisible()) {
            final int n17 = (this.host.getWidth() - this.popupMenu.getWidth()) / 2;
            int n18 = this.bubbleList.getCurrentY();
            final int n19 = this.listArea.y + this.listArea.height;
            final int y = this.listArea.y;
            if (n18 + this.popupMenu.getHeight() >= n19) {
                if (n18 - this.popupMenu.getHeight() > y) {
                    n18 = n19 - this.popupMenu.getHeight();
                } else {
                    n18 = y + (n19 - y - this.popupMenu.getHeight()) / 2;
                }
            }
            this.popupMenu.paintAt(n17, n18, graphics);
        }
        // The bottom bar shows the message box's labels, the wait-state labels or the normal
        // title. Any open menu replaces them with fixed menu labels.
        if (!this.popupMenu.isVisible() && !this.mainMenu.isVisible()) {
            if (ScrollTextPanel.isShown()) {
                this.app.drawBottomBar(false, this.app.messageBox.getTitle(), this.app.messageBox.getHint(), graphics);
                return;
            }
            if (this.waitingForReply) {
                this.app.drawBottomBar(false, QqStringTable.getString(39), QqStringTable.getString(2), graphics);
                return;
            }
            this.app.drawTopText(this.titleText, this.okText, graphics);
        } else {
            this.app.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), graphics);
        }
    }

    protected final void onBack(final int n) {
    }

    protected final void onCommand(final int n) {
        // Overlays take keys in order: message box, submenu, main menu, bubble popup. Only when
        // none is visible does viewState decide. Raw codes 53, 48, 52 and 54 are the MIDP number
        // keys 5, 0, 4 and 6. Game actions 1, 6, 2, 5 and 8 are up, down, left, right and fire.
        if (ScrollTextPanel.isShown()) {
            this.app.messageBox.handleKey(n);
            return;
        }
        if (this.subMenu.isVisible()) {
            this.subMenu.handleKey(n);
            return;
        }
        if (this.mainMenu.isVisible()) {
            this.mainMenu.handleKey(n);
            return;
        }
        if (this.popupMenu.isVisible()) {
            this.popupMenu.handleKey(n);
            return;
        }
        switch (this.viewState) {
            case 0: {
                final int gameAction = this.host.getGameAction(n);
                if (n == SoftKeys.middleSoftKey()) {
                    break;
                }
                if (n == SoftKeys.leftSoftKey()) {
                    this.showActionMenu();
                    break;
                }
                if (n == SoftKeys.rightSoftKey() || n == SoftKeys.backKey()) {
                    this.onSelect(200);
                    break;
                }
                if (n == 53) {
                    this.app.handleAccept();
                    break;
                }
                if (n == 48) {
                    this.app.applySkin(this.app.getColorIndex() + 1);
                    break;
                }
                // Fire opens the system text box. Up moves to the task bar when one is showing and
                // otherwise focuses the list. Down enters the toolbar at slot 0. Left and right
                // cycle chats.
                if (gameAction == 8) {
                    this.switchToTextInput();
                    break;
                }
                if (gameAction == 1) {
                    if (this.taskSelected || this.waitingForReply) {
                        this.viewState = 3;
                        this.buttonFocus = 0;
                        break;
                    }
                    this.viewState = 2;
                    this.bubbleList.setFocused(true);
                    break;
                }
                else if (gameAction == 6) {
                    this.viewState = 1;
                    this.toolbarFocus = 0;
                    break;
                }
                else if (gameAction == 2) {
                    this.selectPrevious();
                    break;
                }
                else {
                    if (gameAction == 5) {
                        this.selectNext();
                        break;
                    }
                    break;
                }
            }
            case 1: {
                final int gameAction2 = this.host.getGameAction(n);
                if (n == 53) {
                    this.app.handleAccept();
                    break;
                }
                if (n == 48) {
                    this.app.applySkin(this.app.getColorIndex() + 1);
                    break;
                }
                // In toolbar mode, down jumps to the list, and only when it has bubbles. Up
                // returns to the button row.
                if (gameAction2 == 6) {
                    if (this.bubbleList.size() > 0) {
                        this.viewState = 2;
                        this.bubbleList.setFocused(true);
                        break;
                    }
                    break;
                }
                else {
                    if (n == SoftKeys.leftSoftKey()) {
                        this.showActionMenu();
                        break;
                    }
                    if (n == SoftKeys.rightSoftKey() || n == SoftKeys.backKey()) {
                        this.onSelect(200);
                        break;
                    }
                    if (gameAction2 == 1) {
                        this.toolbarFocus = 0;
                        this.viewState = 0;
                        break;
                    }
                    if (gameAction2 == 2) {
                        // Focus wraps in both directions. With toolbarCount 6, left from slot 0
                        // gives (0 + 6 - 1) % 6 = 5.
                        this.toolbarFocus = (this.toolbarFocus + this.toolbarCount - 1) % this.toolbarCount;
                        break;
                    }
                    if (gameAction2 == 5) {
                        this.toolbarFocus = (this.toolbarFocus + 1) % this.toolbarCount;
                        break;
                    }
                    // Fire runs the focused slot's action through onSelect. Slots guarded by a
                    // can* check do nothing when it fails, matching the dimmed icon.
                    if (gameAction2 == 8) {
                        if (this.toolbarFocus == 0) {
                            this.onSelect(201);
                            break;
                        }
                        if (this.toolbarFocus == 1) {
                            this.showItemList();
                            break;
                        }
                        if (this.toolbarFocus == 2) {
                            if (this.canDownloadFile()) {
                                this.onSelect(205);
                                break;
                            }
                            break;
                        }
                        else if (this.toolbarFocus == 3) {
                            if (this.canSaveFile()) {
                                this.onSelect(204);
                                break;
                            }
                            break;
                        }
                        else if (this.toolbarFocus == ChatScreen.iconFirst) {
                            if (this.canPlayFile()) {
                                this.onSelect(1033);
                                break;
                            }
                            break;
                        }
                        else if (this.toolbarFocus == ChatScreen.iconSecond) {
                            if (this.canDeleteFile()) {
                                this.onSelect(206);
                                break;
                            }
                            break;
                        }
                        else if (this.toolbarFocus == ChatScreen.iconLast) {
                            this.onSelect(84);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            case 2: {
                final int gameAction3 = this.host.getGameAction(n);
                if (n == SoftKeys.rightSoftKey() || n == SoftKeys.backKey()) {
                    this.onSelect(200);
                    break;
                }
                if (n == 48) {
                    this.app.applySkin(this.app.getColorIndex() + 1);
                    break;
                }
                if (n == 53) {
                    this.app.handleAccept();
                    break;
                }
                if (n == SoftKeys.leftSoftKey()) {
                    this.showActionMenu();
                    break;
                }
                if (gameAction3 == 2) {
                    this.selectPrevious();
                    break;
                }
                if (gameAction3 == 5) {
                    this.selectNext();
                    break;
                }
                // Fire on a kind 1 bubble opens the image view only when its changed flag is set.
                // Kinds other than 1 and 2 open the bubble popup. Kind 2 bubbles that are
                // selectable call sendToFriend for a channel in state 0 or with a deadline.
                if (gameAction3 == 8) {
                    final TextLayout current;
                    if ((current = this.bubbleList.getCurrent()) == null) {
                        break;
                    }
                    if (current.kind == 1) {
                        if (current.changed) {
                            final ChatScreen chatScreen = this;
                            final TextLayout current2 = this.bubbleList.getCurrent();
                            final ImageMessageView chatGroupView;
                            (chatGroupView = new ImageMessageView(chatScreen.app)).setMessage(current2, chatScreen.currentMessage);
                            break;
                        }
                        break;
                    }
                    else {
                        if (current.kind != 2) {
                            final ChatScreen chatScreen2 = this;
                            TextLayout current3;
                            if ((current3 = this.bubbleList.getCurrent()) == null) {
                                break;
                            }
                            chatScreen2.popupMenu.clearItems();
                            switch (current3.kind) {
                                case 0: {
                                    chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(228), 1012, chatScreen2, 0));
                                    chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(34), 209, chatScreen2, 0));
                                    chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(229), 225, chatScreen2, 0));
                                    chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(227), 2001, chatScreen2, 0));
                                    if (chatScreen2.contentKind == 201) {
                                        if (chatScreen2.lastTaskId > 0L) {
                                            chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(721), 1107, chatScreen2, 0));
                                            break;
                                        }
                                        chatScreen2.popupMenu.addItem(new Tab(QqStringTable.getString(721), 1107, chatScreen2, 2));
                                        break;
                                    }
                                    break;
                                }
                            }
                            chatScreen2.popupMenu.setVisible(true);
                            break;
                        }
                        if (!current.isSelectable()) {
                            break;
                        }
                        if (!(this.currentMessage instanceof ChannelItem)) {
                            break;
                        }
                        final ChannelItem channelItem;
                        if ((channelItem = (ChannelItem) this.currentMessage).getState() == 0) {
                            this.app.sendToFriend(channelItem);
                            break;
                        }
                        if (channelItem.hasDeadline()) {
                            this.app.sendToFriend(channelItem);
                        }
                        break;
                    }
                }
                else {
                    // The list consumes keys first. Down or keys 4 and 6 are seen here only when
                    // it declines them, and they leave the list for the button row, or for the
                    // task bar when one is showing.
                    if (this.bubbleList.handleKey(n)) {
                        break;
                    }
                    if (gameAction3 == 6 || n == 52 || n == 54) {
                        this.bubbleList.setFocused(false);
                        if (!this.taskSelected && !this.waitingForReply) {
                            this.viewState = 0;
                            break;
                        }
                        this.viewState = 3;
                        this.buttonFocus = 0;
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            case 3: {
                // In the task bar, left and right switch buttons only when two are shown, for task
                // index 28 or while waiting. Back or right soft key while waiting stops the timer
                // and leaves the wait state. The left soft key only restarts the count.
                if (n == 53) {
                    if (!this.waitingForReply) {
                        this.app.handleAccept();
                        break;
                    }
                    break;
                }
                else if (n == 48) {
                    this.app.applySkin(this.app.getColorIndex() + 1);
                    break;
                }
                else if (n == SoftKeys.backKey() || n == SoftKeys.rightSoftKey()) {
                    if (this.waitingForReply) {
                        this.waitingForReply = false;
                        this.app.sessionTimer.stop();
                        this.waitTicks = 0;
                        this.viewState = 0;
                        break;
                    }
                    this.onSelect(200);
                    break;
                }
                else if (n == SoftKeys.leftSoftKey()) {
                    if (this.waitingForReply) {
                        this.app.sessionTimer.stop();
                        this.waitTicks = 0;
                        break;
                    }
                    this.showActionMenu();
                    break;
                }
                else {
                    final int gameAction4 = this.host.getGameAction(n);
                    int index2 = -1;
                    if (this.selectedTask != null) {
                        index2 = this.selectedTask.index;
                    }
                    if (gameAction4 == 2) {
                        if (index2 != 28 && !this.waitingForReply) {
                            break;
                        }
                        this.buttonFocus = 0;
                        break;
                    }
                    else if (gameAction4 == 5) {
                        if (index2 != 28 && !this.waitingForReply) {
                            break;
                        }
                        this.buttonFocus = 1;
                        break;
                    }
                    else if (gameAction4 == 1) {
                        if (this.waitingForReply || this.bubbleList.size() <= 0) {
                            break;
                        }
                        this.viewState = 2;
                        this.bubbleList.setFocused(true);
                        break;
                    }
                    else if (gameAction4 == 6) {
                        if (this.waitingForReply) {
                            break;
                        }
                        this.viewState = 0;
                        break;
                    }
                    else {
                        // While waiting, fire on the first button stops the timer but stays
                        // waiting, and the second button ends the wait. Otherwise index 28 accepts
                        // through onSelect(224) or removes the item, and any other task is
                        // cancelled.
                        if (gameAction4 == 8) {
                            if (this.waitingForReply) {
                                if (this.buttonFocus == 0) {
                                    this.app.sessionTimer.stop();
                                    this.waitTicks = 0;
                                    break;
                                }
                                this.waitingForReply = false;
                                this.app.sessionTimer.stop();
                                this.waitTicks = 0;
                                this.viewState = 0;
                                break;
                            }
                            else {
                                if (index2 == 28) {
                                    if (this.buttonFocus == 0) {
                                        this.onSelect(224);
                                        break;
                                    }
                                    this.app.netHandler.removeItem(this.selectedTask.sessionId);
                                    break;
                                }
                                else {
                                    this.app.netHandler.cancelItem(this.selectedTask.sessionId);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public static int parseState(final String s) {
        // Reads the "state" parameter from the text with TextUtil.getQueryParam. A missing or
        // non-numeric value gives -1, so callers fall through to their default cases.
        int intValue;
        try {
            intValue = Integer.parseInt(TextUtil.getQueryParam("state", s));
        } catch (Exception ex) {
            ex.printStackTrace();
            intValue = -1;
        }
        return intValue;
    }

    /**
     * Missing or failing parameters give "" rather than null.
     */
    public static String getFileName(final String s) {
        String queryParam = "";
        try {
            queryParam = TextUtil.getQueryParam("filename", s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryParam;
    }

    public static String getFilePath(final String s) {
        String queryParam = "";
        try {
            queryParam = TextUtil.getQueryParam("filepath", s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryParam;
    }

    /**
     * Missing or non-numeric values give -1, which matches no file type the callers test.
     */
    public static int getFileType(final String s) {
        int intValue = -1;
        try {
            intValue = Integer.parseInt(TextUtil.getQueryParam("filetype", s));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return intValue;
    }

    private TextLayout buildBubble(final Message2 attachment) {
        // Own messages are labelled with the account name and side 1. For others the label is the
        // channel's name for kinds 200 and 203 or the sender's name for 201, with side 2. The side
        // stays 0 in any other case. The text is wrapped to the list width less 16 pixels.
        String string = "";
        int n2 = 0;
        final int width = this.listArea.width - 12 - 4;
        final long n;
        if ((n = AppEngine.getUserId()) == attachment.getSenderId()) {
            string = AppEngine.getAccountName();
            n2 = 1;
        } else if (this.contentKind == 200) {
            string = ((ChannelItem) this.currentMessage).getLabel();
            n2 = 2;
        } else if (this.contentKind == 203) {
            string = ((ChannelItem) this.currentMessage).getLabel();
            n2 = 2;
        } else if (this.contentKind == 201) {
            string = attachment.getSenderName();
            n2 = 2;
        }

        TextLayout result;
        if (attachment.getKind() == 1) {
            final String label = string + " " + DrawUtil.formatDateTime(attachment.getTime());
            result = new TextLayout(label, attachment.getText(), ChatScreen.boldFont, width, 4, n2, false, false);
            result.setTag(attachment.getSenderId());
        } else if (attachment.getKind() == 2) {
            final String label = string + " " + DrawUtil.formatDateTime(attachment.getTime());
            final String text = attachment.getText();
            final int state = parseState(text);
            final int typeIcon = getIconForType(state);
            final int fileType = getFileType(text);
            String s2 = describeStatus(fileType, state);
            // States 20 to 23 map to icon 5 and become plain notice bubbles with no sender header.
            // Other file bubbles get their size prefixed unless the file type is 2.
            if (typeIcon != 5) {
                final String fileSize = getFormattedSize(text);
                if (fileType != 2) {
                    s2 = fileSize + " " + s2;
                }
                result = new TextLayout(label, s2, text, typeIcon, fileType, ChatScreen.boldFont, width, n2);
                result.setTag(attachment.getSenderId());
                final String fileName = getFileName(text);
                final String filePath;
                // An open entry is added for state 31 with a stored path, for the sender's own
                // bubble with a path, or when netHandler holds the file's data. Received files in
                // state 31 also get the save location appended in the accent colour.
                if ((filePath = getFilePath(text)) != null && filePath.length() > 0 && state == 31) {
                    if (fileType == 3) {
                        result.addSegment(QqStringTable.getString(384));
                    } else if (fileType == 1) {
                        result.addSegment(QqStringTable.getString(340));
                    }
                    if (n != attachment.getSenderId()) {
                        result.appendWrapped(QqStringTable.getString(634) + " " + filePath + fileName, MainCanvas.skin.accentColor);
                    }
                } else if (filePath != null && filePath.length() > 0 && n == attachment.getSenderId()) {
                    if (fileType == 3) {
                        result.addSegment(QqStringTable.getString(384));
                    } else if (fileType == 1) {
                        result.addSegment(QqStringTable.getString(340));
                    }
                } else if (this.app.netHandler.hasData(fileName)) {
                    if (fileType == 3) {
                        result.addSegment(QqStringTable.getString(384));
                    } else if (fileType == 1) {
                        result.addSegment(QqStringTable.getString(340));
                    } else if (fileType == 0) {
                        result.addSegment(QqStringTable.getString(384));
                    }
                }
            } else {
                result = new TextLayout("", s2, ChatScreen.boldFont, width);
            }
        } else if (attachment.getKind() == 3) {
            final String label = string + " " + DrawUtil.formatDateTime(attachment.getTime());
            result = new TextLayout(label, QqStringTable.getString(343), ChatScreen.boldFont, width);
        } else {
            result = new TextLayout("", "", ChatScreen.boldFont, width, 4, n2, false, true);
            result.setTag(attachment.getSenderId());
        }
        return result;
    }

    public static String getFormattedSize(final String s) {
        // A missing or non-numeric size formats as 0, so a bubble always shows some size.
        final String queryParam = TextUtil.getQueryParam("filesize", s);
        int intValue = 0;
        try {
            intValue = Integer.parseInt(queryParam);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return DrawUtil.formatSize(intValue);
    }

    private void showNotice(final String s) {
        // Notices are headerless bubbles appended at the end and brought into view, so they read
        // as status lines within the chat.
        final TextLayout textLayout = new TextLayout("", s, ChatScreen.boldFont, this.listArea.width - 12 - 4);
        this.bubbleList.append(textLayout, true);
        this.bubbleList.selectLast();
    }

    public final void appendText(final String obj) {
        // Text that would push the total past 190 characters is dropped whole, not truncated.
        // Outside the input box the combined text is sent at once through onSelect(202).
        if (this.viewState == 4) {
            final String string;
            if ((string = this.inputBox.getString()).length() + obj.length() > 190) {
                return;
            }
            this.inputBox.setString(String.valueOf(string) + obj);
        } else {
            if (this.inputText.length() + obj.length() > 190) {
                return;
            }
            this.inputText = String.valueOf(this.inputText) + obj;
            this.onSelect(202);
        }
    }

    private void appendItemText(final int index) {
        // Indexes above 9 are ignored, matching the ten-phrase cap.
        if (index > 9) {
            return;
        }
        final String str = (String) this.menuItems.elementAt(index);
        if (this.viewState == 4) {
            final String string;
            if ((string = this.inputBox.getString()).length() + str.length() > 190) {
                return;
            }
            this.inputBox.setString(String.valueOf(string) + str);
        } else {
            if (this.inputText.length() + str.length() > 190) {
                return;
            }
            this.inputText = String.valueOf(this.inputText) + str;
            this.onSelect(202);
        }
    }

    private void switchToTextInput() {
        // The input box is loaded with the draft and focus leaves the list. The insert command is
        // removed and re-added only if the clipboard has content, so the menu reflects the current
        // clipboard.
        this.inputBox.setString(this.inputText);
        this.viewState = 4;
        this.bubbleList.setFocused(false);
        ((Displayable) this.inputBox).removeCommand(this.insertImageCommand);
        if (TextInputHelper.hasClipboard()) {
            ((Displayable) this.inputBox).addCommand(this.insertImageCommand);
        }
        this.host.showDisplayable(this.inputBox, true);
    }

    public static void setClipboard(final String s) {
        TextInputHelper.copyText(s);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Send and cancel both keep the box text as the draft and return to viewState 0, but only
        // send posts it. An empty send shows an alert and leaves the box open. Attach keeps the
        // draft and opens the image editor over the box.
        if (command == this.sendCommand) {
            this.inputText = this.inputBox.getString();
            if (this.inputText.length() > 0) {
                this.host.back();
                this.viewState = 0;
                this.onSelect(202);
            } else {
                final Alert alert;
                (alert = new Alert("")).setString(QqStringTable.getString(344));
                this.host.showAlert(alert);
            }
        } else if (command == this.cancelCommand) {
            this.inputText = this.inputBox.getString();
            this.host.back();
            this.viewState = 0;
        } else if (command == this.attachCommand) {
            this.inputText = this.inputBox.getString();
            this.editor.show(displayable);
        } else if (command == this.listBackCommand) {
            this.host.back();
        } else if (command == this.moreCommand) {
            this.showItemList();
        } else if (command == this.listCancelCommand || command == List.SELECT_COMMAND) {
            if (this.itemList.size() > 0) {
                this.appendItemText(this.itemList.getSelectedIndex());
            }
            this.host.back();
        } else if (command == this.addItemCommand) {
            this.addingNewItem = true;
            this.itemEditBox.setString("");
            this.host.showDisplayable(this.itemEditBox, true);
        } else if (command == this.editItemCommand) {
            this.addingNewItem = false;
            this.itemEditBox.setString(this.itemList.getString(this.itemList.getSelectedIndex()));
            this.host.showDisplayable(this.itemEditBox, true);
        } else if (command == this.deleteItemCommand) {
            // Deleting the only phrase is refused with an alert. Otherwise the list row and the
            // vector entry are removed at the same index so they stay in step, and the vector is
            // saved to store list 7.
            if (this.itemList.size() == 1) {
                final Alert alert2;
                (alert2 = new Alert("")).setString(QqStringTable.getString(395));
                this.host.showAlert(alert2);
                return;
            }
            final int selectedIndex = this.itemList.getSelectedIndex();
            this.itemList.delete(selectedIndex);
            this.menuItems.removeElementAt(selectedIndex);
            AppEngine.setStoreList(7, this.menuItems);
            if (this.itemList.size() < 10) {
                ((Displayable) this.itemList).addCommand(this.addItemCommand);
            }
            if (this.itemList.size() == 1) {
                this.itemList.removeCommand(this.deleteItemCommand);
            }
            if (this.itemList.size() > 0) {
                // Selection moves to the same row, or the new last row if the deleted one was
                // last.
                this.itemList.setSelectedIndex(Math.min(selectedIndex, this.itemList.size() - 1), true);
            }
        } else if (command == this.cancelEditCommand) {
            this.host.back();
        } else if (command == this.saveEditCommand) {
            final String string2;
            // Blank or all-space text is rejected. An edit replaces the row and vector entry at
            // the selected index, and an add appends to both. The add and delete commands are then
            // re-evaluated against the caps before saving.
            if ((string2 = this.itemEditBox.getString()).trim().length() == 0) {
                final Alert alert3;
                (alert3 = new Alert("")).setString(QqStringTable.getString(203));
                this.host.showAlert(alert3);
                return;
            }
            if (this.addingNewItem) {
                this.itemList.append(string2, (Image) null);
                this.menuItems.addElement(string2);
            } else {
                final int selectedIndex2 = this.itemList.getSelectedIndex();
                this.itemList.delete(selectedIndex2);
                this.itemList.insert(selectedIndex2, string2, (Image) null);
                this.menuItems.removeElementAt(selectedIndex2);
                this.menuItems.insertElementAt(string2, selectedIndex2);
            }
            if (this.itemList.size() < 10) {
                ((Displayable) this.itemList).addCommand(this.addItemCommand);
            } else {
                this.itemList.removeCommand(this.addItemCommand);
            }
            if (this.itemList.size() == 1) {
                this.itemList.removeCommand(this.deleteItemCommand);
            } else {
                ((Displayable) this.itemList).addCommand(this.deleteItemCommand);
            }
            AppEngine.setStoreList(7, this.menuItems);
            this.host.back();
        } else if (command.equals(this.insertImageCommand) && displayable instanceof TextBox) {
            // A result of -1 from the insert helper raises an error alert. Other results need no
            // handling here.
            final int insertIntoBox = TextInputHelper.insertIntoBox((TextBox) displayable);
            if (insertIntoBox == -1) {
                this.app.gameCanvas.showAlert(new Alert(QqStringTable.getString(16), QqStringTable.getString(363), (Image) null, AlertType.ERROR));
            }
        }
    }

    public final void onSelect(final int n) {
        // Central dispatcher for numeric action ids from menus, soft keys and toolbar slots. Ids
        // 100001 and above insert a quick phrase. Ids with no branch are ignored.
        if (n == 200) {
            this.commitChanges();
        } else if (n == 201) {
            this.editor.show();
        } else if (n == 53) {
            final ListEntry id;
            if ((id = AppEngine.findOrCreateMessage(this.bubbleList.getCurrent().getTag())) != null) {
                this.app.openChat(id.getSortKey(), id.getCategory());
            }
        } else if (n == 102) {
            final Vector historyList = AppEngine.getHistoryList();
            CacheEntry obj = null;
            // The loop does not stop early, so with duplicate ids the last matching history entry
            // is opened.
            for (int i = 0; i < historyList.size(); ++i) {
                CacheEntry chatGroup;
                if ((chatGroup = (CacheEntry) historyList.elementAt(i)).getId() == this.lastTaskId) {
                    obj = chatGroup;
                }
            }
            if (obj == null) {
                return;
            }
            this.app.openEntry(obj.getId());
        } else if (n == 202) {
            // The bubble is appended locally before the network call. Category-10 chats allow one
            // send in flight: a second gets a notice, and a first starts the 100-paint countdown
            // that paint uses for the timeout notice.
            if (this.inputText == null) {
                return;
            }
            if (this.inputText.length() == 0) {
                return;
            }
            final String sanitize = ImageRenderer.sanitize(this.inputText);
            final TextLayout layout;
            (layout = new TextLayout(AppEngine.getAccountName() + " " + DrawUtil.formatDateTime(System.currentTimeMillis()), sanitize, ChatScreen.boldFont, this.listArea.width - 12 - 4, 4, 1, false, false)).setTag(AppEngine.getUserId());
            this.bubbleList.append(layout, true);
            this.bubbleList.selectLast();
            if (this.contentKind == 200) {
                AppEngine.sendMessage((ChannelItem) this.currentMessage, ImageRenderer.sanitize(this.inputText));
            } else if (this.contentKind == 201) {
                AppEngine.sendItem((CacheEntry) this.currentMessage, ImageRenderer.sanitize(this.inputText));
            } else if (this.contentKind == 203) {
                if (this.pendingMessage != null) {
                    this.showNotice("临时会话消息发送过快，请稍候再试！");
                } else {
                    this.pendingTicks = 100;
                    this.pendingMessage = this.currentMessage;
                    AppEngine.sendToUser((ChannelItem) this.currentMessage, ImageRenderer.sanitize(this.inputText));
                }
            }
            this.inputText = "";
            this.mainMenu.setVisible(false);
        } else if (n == 219) {
            this.switchToTextInput();
        } else if (n == 203) {
            this.showItemList();
        } else if (n == 84) {
            this.app.chatPanel.showFolder((ChannelItem) this.currentMessage);
        } else if (n == 208) {
            this.showSubMenu(208);
        } else if (n == 211) {
            this.app.sendEntry((CacheEntry) this.currentMessage);
        } else if (n == 1107) {
            this.app.sendGift(this.bubbleList.getCurrent().getTag(), this.lastTaskId);
        } else if (n == 212) {
            this.app.openEntry(((CacheEntry) this.currentMessage).getId());
        } else if (n == 209) {
            final TextLayout current;
            if ((current = this.bubbleList.getCurrent()) != null) {
                TextInputHelper.copyText(current.getText() + "\n" + ImageRenderer.format(current.text));
            }
        } else if (n == 225) {
            final TextLayout current2;
            if ((current2 = this.bubbleList.getCurrent()).text != null) {
                SmartLinkScreen.parseAndShow(this.app, current2.text);
            }
        } else if (n == 210) {
            if (TextInputHelper.getMode() != 1) {
                return;
            }
            final String text;
            if ((text = TextInputHelper.getText()) == null) {
                return;
            }
            if (text.length() == 0) {
                return;
            }
            // Clipboard text is appended and the result cut to 190 characters, unlike appendText,
            // which rejects over-long input.
            this.inputText = this.inputText + text;
            if (this.inputText.length() > 190) {
                this.inputText = this.inputText.substring(0, 190);
            }
            this.inputBox.setString(this.inputText);
        } else if (n == 217) {
            this.bubbleList.reset();
            this.viewState = 0;
        } else if (n == 213) {
            if (this.currentMessage instanceof ChannelItem) {
                final ListEntry channelItem = (ChannelItem) this.currentMessage;
                this.app.openChat(channelItem.getSortKey(), channelItem.getCategory());
            }
        } else if (n == 220) {
            final TextLayout current3;
            if ((current3 = this.bubbleList.getCurrent()) != null) {
                final ImageMessageView chatGroupView;
                (chatGroupView = new ImageMessageView(this.app)).setMessage(current3, this.currentMessage);
            }
        } else if (n == 204) {
            // Any item under key -1 in netHandler blocks a new transfer with the busy notice.
            // totalMemory / 1000 below 200 means less than 200,000 bytes, which shows an alert
            // instead. A camera opens the picture preview, whose result comes back through
            // onFailure.
            if (this.app.netHandler.getItem(-1L) != null) {
                this.showNotice(this.getTaskErrorText(11));
                return;
            }
            this.app.sessionTimer.reset();
            if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
                this.app.gameCanvas.showAlert(new Alert(QqStringTable.getString(164), QqStringTable.getString(361), (Image) null, AlertType.INFO));
            } else if (SoftKeys.hasCamera()) {
                PicPreviewScreen.open(this.app, null, QqStringTable.getString(39), QqStringTable.getString(265), this);
            } else {
                this.app.gameCanvas.showAlert(new Alert(QqStringTable.getString(164), QqStringTable.getString(364), (Image) null, AlertType.INFO));
            }
        } else if (n == 205) {
            if (this.app.netHandler.getItem(-1L) != null) {
                this.showNotice(this.getTaskErrorText(11));
                return;
            }
            this.app.sessionTimer.reset();
            if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
                this.showNotice(QqStringTable.getString(361));
            } else {
                // Starts the wait state: a 10-second session timer, a zeroed counter, a list
                // shortened for the wait bar, and focus on the first bar button.
                if (this.app.netHandler.getItem(-1L) == null) {
                    this.waitTicks = 0;
                    this.app.sessionTimer.start(10000L);
                    this.waitingForReply = true;
                    this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
                    this.bubbleList.setHeight(this.listArea.height - this.recordArea.height);
                    this.buttonFocus = 0;
                    this.viewState = 3;
                    return;
                }
                final SettingsRecord item3 = this.app.netHandler.getItem(-1L);
                String s = null;
                if (item3 != null) {
                    if (item3.kind == 1) {
                        s = QqStringTable.getString(558) + QqStringTable.getString(548);
                    } else if (item3.kind == 3) {
                        s = QqStringTable.getString(558) + QqStringTable.getString(547);
                    } else if (item3.kind == 2) {
                        s = QqStringTable.getString(341);
                    }
                }
                if (s == null) {
                    s = QqStringTable.getString(558) + QqStringTable.getString(559);
                }
                this.showNotice(QqStringTable.getFormatted(381, new String[]{s}));
            }
        } else if (n == 221) {
            this.app.netHandler.cancelItem(this.selectedTask.sessionId);
        } else if (n == 206) {
            if (this.app.netHandler.getItem(-1L) != null) {
                this.showNotice(this.getTaskErrorText(11));
                return;
            }
            if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
                this.app.gameCanvas.showAlert(new Alert(QqStringTable.getString(164), QqStringTable.getString(361), (Image) null, AlertType.INFO));
                return;
            }
            // Queues a kind 2 item for this chat with no name and no data.
            this.app.netHandler.addData(this.currentMessage.getSortKey(), 2, "", new byte[0]);
        }
        else if (224 == n) {
            // Accepts a transfer. Kind 2 gets no stream. On the legacy layout a known save folder
            // gets a new uniquely named file, otherwise the user is asked where to save. The
            // non-legacy layout buffers into memory.
            if (this.selectedTask.kind == 2) {
                this.app.netHandler.addStream(this.selectedTask.sessionId, null);
            } else if (SoftKeys.legacyLayout) {
                if (ChatScreen.saveDirectory != null && ChatScreen.saveDirectory.length() != 0) {
                    this.selectedTask.fileName = uniqueFileName(this.selectedTask.fileName);
                    final RecordStream entryState = new RecordStream(this.selectedTask.fileName, ChatScreen.saveDirectory, true);
                    this.app.netHandler.addStream(this.selectedTask.sessionId, entryState);
                    return;
                }
                this.app.getStats().browseSave(this, this.selectedTask.fileName, false, "保存文件");
            } else {
                final RecordStream entryState2 = new RecordStream(new ByteArrayOutputStream());
                this.app.netHandler.addStream(this.selectedTask.sessionId, entryState2);
            }
        } else if (222 == n) {
            this.app.netHandler.removeItem(this.selectedTask.sessionId);
        } else if (223 == n) {
            this.app.netHandler.cancelItem(this.selectedTask.sessionId);
        } else if (61 == n) {
            this.app.sendMail(this.currentMessage.getSortKey(), 4);
        } else if (2001 == n) {
            final TextLayout current4;
            if ((current4 = this.bubbleList.getCurrent()) != null) {
                this.app.dialogs.open(this.app, 0, null, 103, ImageRenderer.format(current4.text), AppEngine.isSettingsReady());
            }
        } else if (n == 1010) {

        } else if (n == 1012) {
            final TextLayout current5;
            if ((current5 = this.bubbleList.getCurrent()) != null && current5 != null) {
                final ImageMessageView chatGroupView2;
                (chatGroupView2 = new ImageMessageView(this.app)).setMessage(current5, this.currentMessage);
            }
        } else if (1017 == n) {
            this.popupMenu.setVisible(false);
        } else if (n == 1011) {

        } else if (n >= 100001) {
            this.appendItemText(n - 100001);
            this.subMenu.setVisible(false);
            this.mainMenu.setVisible(false);
        } else if (n == 1025) {
            // Closing a chat that has a network item asks for confirmation first, under
            // timeoutTimerId. Closing with no chats left leaves the screen, otherwise the next
            // selected chat is shown.
            if (this.app.netHandler.getItem(this.messages[this.selectedMessageIndex].getSortKey()) != null) {
                this.app.showAlert(QqStringTable.getString(350), this.cancelText, this.backText, 1, ChatScreen.timeoutTimerId, this);
                return;
            }
            this.removeMessageAt(this.selectedMessageIndex);
            if (this.selectedMessageIndex >= 0) {
                this.showMessage(this.selectedMessageIndex);
                return;
            }
            this.commitChanges();
        } else if (n == 1027) {
            // Closing all chats asks for confirmation, under dialogTimerId, whenever any item is
            // under -1.
            if (this.app.netHandler.getItem(-1L) != null) {
                this.app.showAlert(QqStringTable.getString(350), this.cancelText, this.backText, 1, ChatScreen.dialogTimerId, this);
                return;
            }
            this.clearMessages();
            this.commitChanges();
        } else if (n == 207) {
            this.showSubMenu(207);
        } else if (n == 85) {
            this.app.sendCommand(((ChannelItem) this.currentMessage).getSortKey(), "g_f=763");
        } else if (n == 1016) {
            if (this.currentMessage != null && this.currentMessage instanceof ChannelItem) {
                this.app.tipPanel.showStatus(this.currentMessage.getSortKey());
            }
        } else if (n == 1003) {
            if (this.currentMessage instanceof ChannelItem) {
                final ChannelItem channelItem2 = (ChannelItem) this.currentMessage;
                this.app.sendToFriend(channelItem2);
            }
        } else if (n == 1033) {
            if (this.app.netHandler.getItem(-1L) != null) {
                this.showNotice(this.getTaskErrorText(11));
                return;
            }
            this.app.getStats().addFilter(".jpg");
            this.app.getStats().addFilter(".gif");
            this.app.getStats().addFilter(".bmp");
            this.imageMode = true;
            this.app.getStats().browse(this, 3, QqStringTable.getString(632));
        } else if (n == 1034) {
            if (this.app.netHandler.getItem(-1L) != null) {
                this.showNotice(this.getTaskErrorText(11));
                return;
            }
            this.imageMode = false;
            this.app.getStats().browse(this, 3, QqStringTable.getString(632));
        } else if (n == 1032) {
            this.showSubMenu(n);
        } else if (n == 1043) {
            this.showSubMenu(n);
        }
    }

    /**
     * Both outcomes are handled the same way by onFailure.
     */
    public final void onSuccess(final Object o) {
        this.onFailure(o);
    }

    public final void onFailure(final Object o) {
        // The message box selection is read before any branch, because the confirmation branches
        // compare it with the two ids issued in the static block.
        final int currentCode = this.app.messageBox.getSelection();
        if (o instanceof PicPreviewScreen) {
            final byte[] imageBytes;
            if ((imageBytes = PicPreviewScreen.getImageBytes()) == null) {
                PicPreviewScreen.dismiss();
                return;
            }
            // The bytes are copied into a new array before the preview is dismissed. Null bytes
            // only dismiss. More than 10 bytes are queued as kind 3 under a generated name ending
            // in ".jpg".
            final byte[] array = new byte[imageBytes.length];
            System.arraycopy(imageBytes, 0, array, 0, imageBytes.length);
            this.viewState = 0;
            PicPreviewScreen.dismiss();
            final byte[] array2 = array;
            if (array2 != null && array2.length > 10) {
                this.savedFileName = new StringBuffer(String.valueOf(generateGuid())).append(".jpg").toString();
                this.app.netHandler.addData(this.currentMessage.getSortKey(), 3, this.savedFileName, array2);
                this.waitTicks = 0;
            }
            return;
        }
        // Confirmed close requests repeat the closing done by onSelect for ids 1025 and 1027,
        // after resetting the message box.
        if (currentCode == ChatScreen.timeoutTimerId) {
            this.app.messageBox.reset();
            this.removeMessageAt(this.selectedMessageIndex);
            if (this.selectedMessageIndex >= 0) {
                this.showMessage(this.selectedMessageIndex);
                return;
            }
            this.commitChanges();
        } else if (currentCode == ChatScreen.dialogTimerId) {
            this.app.messageBox.reset();
            this.clearMessages();
            this.commitChanges();
        }
    }

    public final void onCancel(final Object o) {
        // Cancelling the preview closes it if an image is loaded and dismisses it otherwise.
        // Cancelling a confirmation only resets the message box.
        final int currentCode = this.app.messageBox.getSelection();
        if (o instanceof PicPreviewScreen) {
            if (PicPreviewScreen.isLoaded()) {
                PicPreviewScreen.close();
                return;
            }
            PicPreviewScreen.dismiss();
            return;
        } else {
            if (currentCode == ChatScreen.timeoutTimerId) {
                this.app.messageBox.reset();
                return;
            }
            if (currentCode == ChatScreen.dialogTimerId) {
                this.app.messageBox.reset();
            }
        }
    }

    public static int getIconForType(final int n) {
        // Maps a task or file state to one of six icon numbers. Any state not listed, such as 9,
        // gives 0, the same as 8. Example: 31 gives 3 and 22 gives 5. buildBubble treats 5 as a
        // plain notice.
        int n2 = 0;
        switch (n) {
            case 0:
            case 2:
            case 3: {
                n2 = 2;
                break;
            }
            case 1:
            case 4:
            case 5:
            case 7:
            case 24:
            case 25:
            case 26:
            case 27: {
                n2 = 4;
                break;
            }
            case 6:
            case 31: {
                n2 = 3;
                break;
            }
            case 8: {
                n2 = 0;
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                n2 = 5;
                break;
            }
            case 29:
            case 30:
            case 28: {
                n2 = 1;
                break;
            }
        }
        return n2;
    }

    public static String describeTask(final SettingsRecord entry) {
        // null gives "". Sizes are whole kilobytes by integer division, so 5000 bytes prints "4K".
        // Index 8 shows the entry's host, and indexes not listed give "".
        if (entry == null) {
            return "";
        }
        String string = "";
        switch (entry.index) {
            case 28: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(551);
                    break;
                }
                string = entry.bytesSent / 1024L + "K ";
                if (entry.kind == 1) {
                    string += QqStringTable.getString(548);
                    break;
                }
                if (entry.kind == 3) {
                    string += QqStringTable.getString(547);
                    break;
                }
                if (entry.kind == 0) {
                    string += entry.fileName;
                    break;
                }
                break;
            }
            case 3: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(374);
                    break;
                }
                string = entry.bytesReceived / 1024L + "K/" + entry.bytesSent / 1024L + "K " + QqStringTable.getString(550);
                break;
            }
            case 30: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(374);
                    break;
                }
                string = entry.bytesReceived / 1024L + "K/" + entry.bytesSent / 1024L + "K " + QqStringTable.getString(549);
                break;
            }
            case 2: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(366);
                    break;
                }
                string = entry.bytesSent / 1024L + "K " + QqStringTable.getString(366);
                break;
            }
            case 29: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(366);
                    break;
                }
                string = entry.bytesSent / 1024L + "K " + QqStringTable.getString(366);
                break;
            }
            case 0: {
                if (entry.kind == 2) {
                    string = QqStringTable.getString(365);
                    break;
                }
                string = entry.bytesSent / 1024L + "K " + QqStringTable.getString(366);
                break;
            }
            case 8: {
                string = entry.host;
                break;
            }
        }
        return string;
    }

    public static String describeStatus(final int n, final int n2) {
        // The text depends on the state and on whether the file type is 2. States 6 and 31 use one
        // text for non-type-2 files, and for type 2 state 6 gives "". States not listed give "".
        String string = "";
        switch (n2) {
            case 1: {
                if (n == 2) {
                    string = QqStringTable.getString(375);
                    break;
                }
                string = QqStringTable.getString(376);
                break;
            }
            case 4: {
                if (n == 2) {
                    string = QqStringTable.getString(367);
                    break;
                }
                string = QqStringTable.getString(552);
                break;
            }
            case 5: {
                if (n == 2) {
                    string = QqStringTable.getString(372);
                    break;
                }
                string = QqStringTable.getString(557);
                break;
            }
            case 6: {
                if (n != 2) {
                    string = QqStringTable.getString(368);
                }
                break;
            }
            case 7:
            case 25: {
                string = QqStringTable.getString(369);
                break;
            }
            case 10: {
                string = QqStringTable.getString(382);
                break;
            }
            case 24: {
                if (n == 2) {
                    string = QqStringTable.getString(370);
                    break;
                }
                string = QqStringTable.getString(371);
                break;
            }
            case 26: {
                if (n == 2) {
                    string = QqStringTable.getString(554);
                    break;
                }
                string = QqStringTable.getString(556);
                break;
            }
            case 27: {
                if (n == 2) {
                    string = QqStringTable.getString(554);
                    break;
                }
                string = QqStringTable.getString(553);
                break;
            }
            case 31: {
                if (n != 2) {
                    string = QqStringTable.getString(368);
                    break;
                }
                string = QqStringTable.getString(554);
                break;
            }
            default: {
                string = "";
                break;
            }
        }
        return string;
    }

    private String getTaskErrorText(final int n) {
        // Codes 11 and 20 describe the active transfer by kind, with a generic text when there is
        // none, and use templates 381 and 380 respectively. Codes 21 to 23 map to fixed strings
        // and anything else gives "".
        String s = "";
        switch (n) {
            case 11:
            case 20: {
                String str = "";
                final SettingsRecord item;
                if ((item = this.app.netHandler.getItem(-1L)) != null) {
                    if (item.kind == 1) {
                        str = QqStringTable.getString(558) + QqStringTable.getString(548);
                    }
                    else if (item.kind == 3) {
                        str = QqStringTable.getString(558) + QqStringTable.getString(547);
                    }
                    else if (item.kind == 2) {
                        str = QqStringTable.getString(341);
                    }
                }
                if (str.equals("")) {
                    str = QqStringTable.getString(558) + QqStringTable.getString(559);
                }
                if (n == 11) {
                    s = QqStringTable.getFormatted(381, new String[] { str });
                    break;
                }
                s = QqStringTable.getFormatted(380, new String[] { str });
                break;
            }
            case 21: {
                s = QqStringTable.getString(379);
                break;
            }
            case 22: {
                s = QqStringTable.getString(377);
                break;
            }
            case 23: {
                s = QqStringTable.getString(378);
                break;
            }
        }
        return s;
    }

    private static String generateGuid() {
        // Joins a fixed prefix, the first ten hex characters of the timestamp bytes and a closing
        // brace. Two calls in the same millisecond therefore return the same name.
        final String s = "{EADD2367-2334-4234-2434-22";
        final String s2 = "}";
        final long currentTimeMillis = System.currentTimeMillis();
        final byte[] array = new byte[8];
        // little-endian bytes of the current time
        for (int i = 7; i >= 0; --i) {
            array[i] = (byte) (currentTimeMillis >> 8 * i);
        }
        return new StringBuffer(String.valueOf(s)).append(TextUtil.toHexString(array).substring(0, 10)).append(s2).toString();
    }

    private void resetInput() {
        // Ends the wait state, leaves task-bar focus, and gives the list back its full height.
        if (this.viewState == 3) {
            this.viewState = 0;
        }
        this.waitingForReply = false;
        this.waitTicks = 0;
        this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
        this.bubbleList.setHeight(this.listArea.height);
    }

    private void showTask(final SettingsRecord selectedTask) {
        // null leaves the current task state alone. Otherwise the task bar shows and the list is
        // shortened by recordArea's height.
        if (selectedTask != null) {
            this.taskSelected = true;
            this.selectedTask = selectedTask;
            this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
            this.bubbleList.setHeight(this.listArea.height - this.recordArea.height);
        }
    }

    private void startRecording(final boolean b) {
        // true always restarts the timer. false keeps an earlier positive start time, so reopening
        // a chat continues the same count. The list is shortened by the 68-pixel taskBarArea.
        this.recordingActive = true;
        if (b) {
            this.recordStartTime = System.currentTimeMillis();
        } else if (this.recordStartTime <= 0L) {
            this.recordStartTime = System.currentTimeMillis();
        }
        this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
        this.bubbleList.setHeight(this.listArea.height - this.taskBarArea.height);
    }

    private void clearSelection() {
        // Clears both task and recording state and restores the full list height. viewState 3
        // falls back to 0 so focus is not left on a bar that no longer exists.
        this.selectedTask = null;
        if (this.viewState == 3) {
            this.viewState = 0;
        }
        this.taskSelected = false;
        this.recordingActive = false;
        this.bubbleList.setPosition(this.listArea.x, this.listArea.y);
        this.bubbleList.setHeight(this.listArea.height);
    }

    public final void onTaskDone(final long sortKey) {
        // Only the displayed chat's bars are cleared.
        if (this.dirty && this.currentMessage != null && sortKey == this.currentMessage.getSortKey()) {
            this.clearSelection();
        }
    }

    private static String uniqueFileName(String name) {
        String extension;
        String suffix;
        // appends a time-based suffix until no file of that name exists in the save directory
        for (; FileStore.fileExists(name, ChatScreen.saveDirectory); name = name + "_" + suffix + extension) {
            // 46 is the code of '.'. A dot at index 0 is not treated as an extension. Each pass
            // adds the last seven digits of the current time before the extension. Example:
            // "a.txt" taken gives "a_1234567.txt". If that is also taken, the next pass keeps the
            // first suffix: "a_1234567_1234599.txt".
            final int dot = name.lastIndexOf(46);
            extension = "";
            if (dot > 0) {
                extension = name.substring(dot, name.length());
                name = name.substring(0, dot);
            }
            final String time = String.valueOf(System.currentTimeMillis());
            suffix = time.substring(time.length() - 7, time.length());
        }
        return name;
    }

    public final boolean handleTask(final long n, final SettingsRecord entry) {
        // On the legacy layout an index 28 transfer larger than the save folder's free space is
        // refused. On the other layout kind 0 is refused, and so is anything over 100000 bytes,
        // since it would be buffered in memory. A refusal shows a notice, removes the item and
        // returns true.
        if (SoftKeys.legacyLayout) {
            if (entry.index == 28 && ChatScreen.saveDirectory != null && ChatScreen.saveDirectory.length() > 0 && entry.bytesSent > FileStore.getFreeSpace(ChatScreen.saveDirectory)) {
                this.showNotice(QqStringTable.getString(655));
                this.app.netHandler.removeItem(entry.sessionId);
                return true;
            }
        } else {
            if (entry.kind == 0) {
                this.showNotice(QqStringTable.getString(377));
                this.app.netHandler.removeItem(entry.sessionId);
                return true;
            }
            if (entry.bytesSent > 100000L) {
                this.showNotice(QqStringTable.getString(378));
                this.app.netHandler.removeItem(entry.sessionId);
                return true;
            }
        }
        // Small kind 3 transfers under 51200 bytes and all kind 1 transfers with index 28 are
        // accepted without asking. On the legacy layout this happens only when a save folder is
        // known.
        if (entry.index == 28 && ((entry.kind == 3 && entry.bytesSent < 51200L) || entry.kind == 1)) {
            if (SoftKeys.legacyLayout) {
                if (ChatScreen.saveDirectory != null && ChatScreen.saveDirectory.length() > 0) {
                    entry.fileName = uniqueFileName(entry.fileName);
                    final RecordStream entryState = new RecordStream(entry.fileName, ChatScreen.saveDirectory, true);
                    this.app.netHandler.addStream(entry.sessionId, entryState);
                }
            } else {
                final RecordStream entryState2 = new RecordStream(new ByteArrayOutputStream());
                this.app.netHandler.addStream(entry.sessionId, entryState2);
            }
        }
        if (entry.kind == 2) {
            this.recordStartTime = System.currentTimeMillis();
        }
        // For the displayed chat the task bar opens and true is returned. Otherwise a sound plays,
        // the device vibrates for 500 ms, and false is returned.
        if (this.dirty && this.currentMessage != null && n == this.currentMessage.getSortKey()) {
            this.showTask(entry);
            return true;
        }
        this.app.playSound(1);
        this.app.vibrate2(500);
        return false;
    }

    public final void onImageLoaded(final long n, final SettingsRecord entry, final byte[] array) {
        // Only the displayed chat's selected task is accepted. The first call opens the recording
        // bar with a new start time and does not decode that call's bytes. Later calls decode each
        // image and record its size for the frame drawn in paint, and a decode failure is logged,
        // keeping the previous image.
        if (this.dirty && this.currentMessage != null && n == this.currentMessage.getSortKey() && this.selectedTask != null && entry.sessionId == this.selectedTask.sessionId && this.dirty) {
            if (!this.recordingActive) {
                this.startRecording(true);
            } else {
                final byte[] array2 = array;
                if (array2 != null) {
                    try {
                        this.attachmentImage = Image.createImage(array2, 0, array2.length);
                        this.imageWidth = this.attachmentImage.getWidth();
                        this.imageHeight = this.attachmentImage.getHeight();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public final void onTaskFailed(final long n, final SettingsRecord entry) {
        // The failure text comes from the task's index, so indexes getTaskErrorText does not know
        // give an empty notice.
        if (this.currentMessage != null && n == this.currentMessage.getSortKey()) {
            this.showNotice(this.getTaskErrorText(entry.index));
        }
    }

    public final void onFileChosen(final int n, final int n2) {
        // A negative handle means nothing was chosen and shows an info message. Mode 1 sends the
        // chosen file as kind 3 when image mode is on and the name looks like an image, otherwise
        // as kind 0. Mode 0 saves an incoming transfer there if the free space exceeds its size.
        // If not, the item is removed and the handle closed.
        if (n >= 0) {
            if (n2 == 1) {
                final String path = FileStore.getPath(n);
                final RewindableStream source = new RewindableStream(n);
                if (this.imageMode && FileNames.isImageName(path)) {
                    this.app.netHandler.addSource(this.currentMessage.getSortKey(), 3, path, source);
                } else {
                    this.app.netHandler.addSource(this.currentMessage.getSortKey(), 0, path, source);
                }
            } else if (n2 == 0) {
                if (ChatScreen.saveDirectory == null) {
                    this.app.getStats();
                    ChatScreen.saveDirectory = FileNames.defaultSaveDirectory();
                }
                if (this.selectedTask != null) {
                    this.selectedTask.fileName = FileStore.getPath(n);
                    if (FileStore.getAvailableSize(n) > this.selectedTask.bytesSent) {
                        final RecordStream entryState = new RecordStream(n);
                        this.app.netHandler.addStream(this.selectedTask.sessionId, entryState);
                    } else {
                        this.showNotice(QqStringTable.getString(655));
                        this.app.netHandler.removeItem(this.selectedTask.sessionId);
                        FileStore.closeHandle(n);
                    }
                }
            }
        } else {
            this.app.showInfo(QqStringTable.getString(651), 3);
        }
    }

    public final void onHide() {
    }

    static {
        // Slot layout for the toolbar: the legacy layout uses seven slots with play at 4, delete
        // at 5 and the last action at 6. The other layout has six, and iconFirst -1 means no play
        // slot. The two ids from ScrollTextPanel.nextId tell the two confirmation dialogs apart in
        // onFailure and onCancel.
        maxMessages = 10;
        lineHeight = TextRenderer.font.getHeight();
        ChatScreen.timeWidth = TextRenderer.font.stringWidth("00:00");

        if (SoftKeys.legacyLayout) {
            ChatScreen.iconFirst = 4;
            ChatScreen.iconSecond = 5;
            ChatScreen.iconLast = 6;
        } else {
            ChatScreen.iconFirst = -1;
            ChatScreen.iconSecond = 4;
            ChatScreen.iconLast = 5;
        }
        buttonWidth = TextRenderer.font.stringWidth(QqStringTable.getString(542)) + 20;
        buttonHeight = TextRenderer.font.getHeight() + 6;
        defaultItems = new String[] { QqStringTable.getString(352), QqStringTable.getString(353), QqStringTable.getString(354), QqStringTable.getString(355), QqStringTable.getString(356), QqStringTable.getString(357), QqStringTable.getString(358) };
        timeoutTimerId = ScrollTextPanel.nextId();
        dialogTimerId = ScrollTextPanel.nextId();
        boldFont = TextRenderer.font;
        smallFont = TextRenderer.font;
    }
}
