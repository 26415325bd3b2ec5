/*
 * Shows a scrollable list of messages taken from a folder (showFolder) or a contact thread
 * (showThread), turning each message into a TextLayout row and offering popup menus and
 * confirmation dialogs for actions on the selected row. Only one window of at most visibleRows
 * messages is kept as layouts in rows, and the scrolling methods move topIndex through messages
 * and then slide or rebuild that window. onCommand sends keys first to an open popup or message
 * box, then to navigation or menu building. Menu items are built with this screen as listener, and
 * their command numbers are handled in onSelect. Dialog answers reach onSuccess, onFailure and
 * onCancel and are told apart by request id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.kqq2006.SoftKeys;

public final class MessageListScreen2 extends Panel implements Callback, SelectListener {
    private final String hintText = QqStringTable.getString(331);
    private final String footerText = QqStringTable.getString(1);
    private final String titleText = QqStringTable.getString(30);

    private static final String defaultTitle = QqStringTable.getString(14);
    private static final String replyLabel = QqStringTable.getString(333);
    private static final String deleteLabel = QqStringTable.getString(334);
    private static final String unsupportedText = QqStringTable.getString(335);
    private static final String imageText = QqStringTable.getString(324);

    /**
     * The two ids come from ScrollTextPanel.nextId and are the values passed to showAlert, so the
     * dialog callbacks can tell a delete confirmation from a reply confirmation by comparing the
     * message box selection with them.
     */
    private static final int deleteRequestId = ScrollTextPanel.nextId();
    private static final int replyRequestId = ScrollTextPanel.nextId();

    /**
     * The MainCanvas that owns status text, message box, bottom bar and chat list, kept apart from
     * the inherited host, which is only used here for showing and closing panels, key actions and
     * width.
     */
    private MainCanvas host4;
    private String senderName = "";
    private long ownUin = 0L;
    private String title = "";
    private int titleWidth = 0;
    private boolean loaded = false;
    private Vector messages;
    /**
     * Holds TextLayouts in screen order from top to bottom; because rows are inserted at index 0,
     * rows[0] holds the highest message index in the window and the last row holds
     * messages[topIndex].
     */
    private Vector rows;
    /**
     * Index of the selected screen row, 0 being the top; the same value is multiplied by rowHeight
     * to place the highlight and the sub menu.
     */
    private int selectedIndex = 0;
    /**
     * Index in messages of the message drawn in the bottom row; the window covers
     * messages[topIndex] up to messages[topIndex + min(size, visibleRows) - 1].
     */
    private int topIndex = 0;
    private int visibleRows = 0;
    private int rowHeight = 0;
    private ListEntry source;
    private TextLayout selectedRow;
    private PopupMenu contextMenu;
    private PopupMenu subMenu;
    private Rect2 headerArea;
    private Rect2 listArea;
    private Rect2 statusArea;
    private Rect2 footerArea;
    private Font font = TextRenderer.defaultFont;
    private Rect2 rowArea = new Rect2();

    /**
     * Geometry is computed by onBoundsChanged before the screen is activated, so headerArea,
     * statusArea and footerArea exist before setupArea reads their heights.
     */
    public MessageListScreen2(MainCanvas canvas) {
        super(canvas.gameCanvas);
        host4 = canvas;
        rows = new Vector();
        contextMenu = new PopupMenu(host);
        subMenu = new PopupMenu(host, 2);
        onBoundsChanged();
        setActive(true);
    }

    /**
     * A null folder is ignored. Otherwise state is cleared, the list area is sized for list mode,
     * the folder's messages are drained and laid out, and the panel is shown even when loading
     * failed so the hint text is painted.
     */
    public final void showFolder(ChannelItem folder) {
        if (folder == null) return;

        reset();

        senderName = AppEngine.getAccountName();
        ownUin = AppEngine.getUserId();

        title = folder.getLabel();
        titleWidth = font.stringWidth(title);
        source = folder;
        setupArea(false);

        try {
            messages = ((ChannelItem) source).drainAll();
            fillRows();
        } catch (Exception ex) {
            ex.printStackTrace();
            loaded = false;
        }

        // fillRows may have lowered visibleRows to the message count, so this selects the bottom
        // row, which shows messages[0]; with 10 messages and 4 rows the bottom row is index 3.
        if (loaded)
            selectedIndex = Math.min(visibleRows - 1, messages.size() - 1);

        host.showPanel(this, true);
    }

    /**
     * Same flow as showFolder, except the title is the fixed default title and the messages come
     * from the contact; the bottom row is again selected after loading.
     */
    public final void showThread(Contact thread) {
        if (thread == null) return;

        reset();

        senderName = AppEngine.getAccountName();
        ownUin = AppEngine.getUserId();

        title = defaultTitle;
        titleWidth = font.stringWidth(title);
        source = thread;
        setupArea(false);

        try {
            messages = thread.getMessages();
            fillRows();
        } catch (Exception ex) {
            ex.printStackTrace();
            loaded = false;
        }

        if (loaded)
            selectedIndex = Math.min(messages.size(), visibleRows) - 1;

        host.showPanel(this, true);
    }

    /**
     * Builds a single row for one message using the taller single-message list area, then hands it
     * to an ImageMessageView with no source; this screen is not shown and its row state is not
     * reset.
     */
    public final void showMessage(Message2 message) {
        if (message == null) return;

        title = defaultTitle;

        senderName = AppEngine.getAccountName();
        ownUin = AppEngine.getUserId();
        setupArea(true);

        ImageMessageView view;
        TextLayout row = buildRow(message);
        (view = new ImageMessageView(host4)).setMessage(row, null);
    }

    private void goBack() {
        host.closePanel();
        reset();
    }

    /**
     * Clears the window and message list, zeroes all indices and the row height, drops the source
     * and blanks the host status line; visibleRows and rowHeight become 0 here, so setupArea must
     * run again before rows are filled.
     */
    private void reset() {
        loaded = false;

        messages = new Vector();
        rows.removeAllElements();
        selectedIndex = topIndex = visibleRows = rowHeight = 0;
        source = null;

        host4.clearStatus();
        host4.setStatus("", 0L);
    }

    /**
     * Sizes listArea, which is inset 5 px on each side with width bounds.width - 14. In
     * single-message mode it starts right under the header and also covers the status strip; in
     * list mode it keeps a 5 px top margin and stops above the status strip with 10 px removed.
     * For a 240x320 panel in list mode the height is 320 - 24 - 24 - 24 - 10 = 238.
     */
    private void setupArea(boolean singleMessage) {
        if (singleMessage) {
            int n = bounds.width - 4 - 10;
            int n2 = bounds.height - headerArea.height - footerArea.height - statusArea.height;
            listArea = new Rect2(bounds.x + 5, bounds.y + headerArea.height, n, n2 + statusArea.height);
        } else {
            int n = bounds.width - 4 - 10;
            int n2 = bounds.height - headerArea.height - footerArea.height - statusArea.height - 10;
            listArea = new Rect2(bounds.x + 5, bounds.y + headerArea.height + 5, n, n2);
        }

        // Fonts taller than 22 px get room for three lines plus 2 px; smaller fonts use a fixed 68
        // px row.
        if (font.getHeight() > 22)
            rowHeight = 3 * font.getHeight() + 2;
        else
            rowHeight = 68;

        // The row count is rounded down and then the leftover pixels are spread over the rows: 238
        // / 68 gives 3 rows, and 238 / 3 gives a row height of 79.
        visibleRows = listArea.height / rowHeight;
        rowHeight = listArea.height / visibleRows;
    }

    /**
     * Lays out 24 px header, footer and status strips, with the status strip directly above the
     * footer. The list area here excludes only header and footer; setupArea later replaces it once
     * a source is chosen.
     */
    public final void onBoundsChanged() {
        headerArea = new Rect2(bounds.x, bounds.y, bounds.width, 24);
        footerArea = new Rect2(bounds.x, bounds.y + bounds.height - 24, bounds.width, 24);
        statusArea = new Rect2(bounds.x, footerArea.y - 24, bounds.width, 24);
        int n = bounds.width - 4 - 10;
        int n2 = bounds.height - headerArea.height - footerArea.height - 10;
        listArea = new Rect2(bounds.x + 5, bounds.y + headerArea.height + 5, n, n2);

        // Line height is taken as font height plus 3, so a 24 px font gives 27 > 22 and rows of 3
        // * 27 + 2 = 83 px.
        if (font.getHeight() + 3 > 22)
            rowHeight = 3 * (font.getHeight() + 3) + 2;
        else
            rowHeight = 68;

        visibleRows = listArea.height / rowHeight;
        rowHeight = listArea.height / visibleRows;
    }

    /**
     * Builds the first window from messages[0] onward and sets loaded only when every message in
     * it is non-null; a null list, an empty list or a null entry leaves loaded false, and rows may
     * hold part of a window in the last case.
     */
    private void fillRows() {
        if (messages == null) {
            loaded = false;
            return;
        }

        if (messages.size() == 0) {
            loaded = false;
            return;
        }

        // With fewer messages than rows, every message is laid out and visibleRows is cut to the
        // message count, so later selection and scrolling treat the list as exactly one page.
        if (visibleRows > messages.size()) {
            for (int i = 0; i < messages.size(); i++) {
                Message2 message;
                if ((message = (Message2) messages.elementAt(i)) == null) {
                    loaded = false;
                    return;
                }

                addRow(message, true);
            }

            visibleRows = messages.size();
        } else {
            for (int i = 0; i < visibleRows; i++) {
                Message2 message;
                if ((message = (Message2) messages.elementAt(i)) == null) {
                    loaded = false;
                    return;
                }

                addRow(message, true);
            }
        }

        loaded = true;
    }

    /**
     * Messages of type 1 become notice rows: a nickname and time header plus a body picked by
     * subtype, with a meta string for the layout. Others get a header of sender name and time,
     * with ownership passed to TextLayout as 1 for own and 2 for others; their body depends on
     * getKind. Most rows are tagged with the sender uin, but kind 3 rows and kind 2 rows with
     * display kind 5 are not.
     */
    private TextLayout buildRow(Message2 message) {
        TextLayout layout;
        if (message.getMsgType() == 1) {
            // system notice: the body text depends on the subtype
            String timeString = DrawUtil.formatDateTime(message.getTime());
            String nick = message.getNickname();
            String header = (new StringBuffer(String.valueOf(nick)))
                    .append(" ").append(timeString).toString();
            boolean skip = false;
            int subtype = message.getSubtype();
            String body;
            if (subtype == 1)
                body = (new StringBuffer(String.valueOf(message.getSenderUin())))
                        .append(QqStringTable.getString(24)).append(message.getText()).toString();
            else if (subtype == 0)
                body = (new StringBuffer(String.valueOf(message.getSenderUin())))
                        .append(QqStringTable.getString(25)).toString();
            else if (subtype == 6)
                body = (new StringBuffer(String.valueOf(message.getSenderUin())))
                        .append(QqStringTable.getString(15)).append(message.getText()).toString();
            else if (subtype == 8)
                body = unsupportedText;
            else if (subtype == 2)
                body = QqStringTable.getFormatted(20, new String[]{String.valueOf(message.getSenderUin())});
            else if (subtype == 3)
                body = QqStringTable.getFormatted(21, new String[]{String.valueOf(message.getSenderUin())});
            else if (subtype == 4)
                body = (new StringBuffer(String.valueOf(message.getSenderUin())))
                        .append(QqStringTable.getString(22)).append(QqStringTable.getString(23)).toString();
            else if (subtype == 7)
                body = (new StringBuffer(String.valueOf(message.getSenderUin())))
                        .append(imageText).toString();
            else if (subtype == 10) {
                // Subtype 10 text is passed through ConfigState.decodeText, and the skip flag
                // given to TextLayout is set only for this subtype.
                body = ConfigState.decodeText(message.getText());
                skip = true;
            } else
                body = message.getText();

            // The meta string always carries the raw subtype, sender uin and original text,
            // whatever body was chosen above, for example "SUBTYPE=2&FROMUIN=" followed by the
            // uin, then "&MSG=" and the text.
            String meta = (new StringBuffer("SUBTYPE="))
                    .append(subtype).append("&FROMUIN=").append(message.getSenderUin())
                    .append("&MSG=").append(message.getText()).toString();
            layout = new TextLayout(header, body, meta, font, listArea.width, skip);
            layout.setTag(message.getSenderUin());
        } else {
            boolean ownMessage;
            String sender;
            // A message counts as own when its sender uin equals the account's uin read in
            // showFolder or showThread; only other senders take the source label as name.
            if (ownUin == message.getSenderUin()) {
                sender = senderName;
                ownMessage = true;
            } else {
                sender = source.getLabel();
                ownMessage = false;
            }

            String timeString;
            if (message.getKind() == 1) {
                timeString = DrawUtil.formatDateTime(message.getTime());
                String header = (new StringBuffer(String.valueOf(sender)))
                        .append(" ").append(timeString).toString();
                layout = new TextLayout(header, message.getText(), font, listArea.width, -1, ownMessage ? 1 : 2, false, false);
                layout.setTag(message.getSenderUin());
            } else if (message.getKind() == 2) {
                timeString = DrawUtil.formatDateTime(message.getTime());
                String header = (new StringBuffer(String.valueOf(sender)))
                        .append(" ").append(timeString).toString();
                String messageText = message.getText();
                int category = ChatScreen.parseState(messageText);
                int displayKind = ChatScreen.getIconForType(category);
                int status = ChatScreen.getFileType(messageText);
                String picStatus = ChatScreen.describeStatus(status, category);
                String descriptor = ChatScreen.getFormattedSize(messageText);
                String displayText = ChatScreen.getFilePath(messageText);
                String descriptor2 = ChatScreen.getFileName(messageText);
                // Display kind 5 gets a bare layout with no header and no tag. Other kinds use the
                // file layout; unless status is 2 the status text is prefixed with the descriptor
                // and a space.
                if (displayKind != 5) {
                    if (status != 2) {
                        picStatus = (new StringBuffer(String.valueOf(descriptor)))
                                .append(" ").append(picStatus).toString();
                    }

                    layout = new TextLayout(header, picStatus, messageText, displayKind, status, font, listArea.width, ownMessage ? 1 : 2);
                    layout.setTag(message.getSenderUin());
                    // An extra hint line is added only for messages from others in categories 6 or
                    // 31 that carry a non-empty path, made of string 634, a space, the path and
                    // the name.
                    if (displayText != null && displayText.length() > 0 && ownUin != message.getSenderUin() && (category == 6 || category == 31)) {
                        layout.appendWrapped((new StringBuffer(String.valueOf(QqStringTable.getString(634))))
                                        .append(" ").append(displayText).append(descriptor2).toString(),
                                MainCanvas.skin.hintColor);
                    }
                } else {
                    layout = new TextLayout("", picStatus, font, listArea.width);
                }
            } else if (message.getKind() == 3) {
                layout = new TextLayout("", QqStringTable.getString(332), font, listArea.width);
            } else {
                layout = new TextLayout("", "", font, listArea.width, -1, ownMessage ? 1 : 2, false, true);
                layout.setTag(message.getSenderUin());
            }
        }

        return layout;
    }

    /**
     * Lays out one message only while the window is below visibleRows, so callers must remove a
     * row first when sliding. A true flag inserts the row at the top (index 0) and false adds it
     * at the bottom.
     */
    private void addRow(Message2 message, boolean append) {
        TextLayout row;
        if (rows.size() < visibleRows) {
            row = buildRow(message);

            if (append) {
                rows.insertElementAt(row, 0);
                return;
            }
            rows.addElement(row);
        }
    }

    /**
     * Slides the window one message toward higher indices: the bottom row (messages[topIndex]) is
     * dropped and messages[topIndex + n - 1] is inserted on top. With 10 messages, 4 rows and
     * topIndex 0 it moves to 1 and adds messages[4]; it does nothing once the top of the window
     * reaches the last message.
     */
    private void pageDown() {
        int total = messages.size();
        if (topIndex + visibleRows < total) {
            ++topIndex;
            rows.removeElementAt(rows.size() - 1);
            addRow((Message2) messages.elementAt(topIndex +
                    Math.min(total, visibleRows) - 1), true);
        }
    }

    /**
     * Slides the window one message back toward index 0: the top row is dropped and
     * messages[topIndex] is added at the bottom; at topIndex 0 nothing changes.
     */
    private void scrollUp() {
        if (topIndex != 0) {
            --topIndex;
            rows.removeElementAt(0);
            addRow((Message2) messages.elementAt(topIndex), false);
        }
    }

    /**
     * Selects the bottom row and, when the window is not already at index 0, rebuilds it from
     * messages[0]; inserting each message at the top reproduces the order fillRows makes.
     */
    private void scrollTop() {
        int n = Math.min(visibleRows, messages.size());
        selectedIndex = n - 1;
        if (topIndex != 0) {
            topIndex = 0;
            rows = new Vector();
            rows = new Vector();
            for (int i = 0; i < n; i++)
                addRow((Message2) messages.elementAt(topIndex +
                        i), true);
        }
    }

    /**
     * Moves the window a full page back toward index 0, or to 0 with the bottom row selected when
     * less than a page remains; when already at 0 only the selection moves to the bottom row.
     */
    private void pageUp() {
        if (topIndex != 0) {
            if (topIndex - visibleRows >= 0)
                topIndex -= visibleRows;
            else {
                topIndex = 0;
                selectedIndex = visibleRows - 1;
            }

            rows = new Vector();
            int n = Math.min(visibleRows, messages.size());
            for (int i = 0; i < n; i++)
                addRow((Message2) messages.elementAt(topIndex +
                        i), true);
        } else {
            selectedIndex = Math.min(visibleRows, messages.size()) - 1;
        }
    }

    /**
     * Moves the window a full page toward higher indices, clamping to the last full page and
     * selecting the top row when less than two pages remain. With 10 messages and 4 rows topIndex
     * goes 0, 4, then 6 with row 0 selected; at the end only the selection changes.
     */
    private void scrollDown() {
        if (topIndex + visibleRows < messages.size()) {
            if (topIndex + (visibleRows << 1) > messages.size()) {
                topIndex = messages.size() - visibleRows;
                selectedIndex = 0;
            } else {
                topIndex += visibleRows;
            }

            rows = new Vector();
            int n = Math.min(visibleRows, messages.size());
            for (int i = 0; i < n; i++)
                addRow((Message2) messages.elementAt(topIndex +
                        i), true);
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Builds the position label, counting from the end of messages: message index k shows as size
     * - k. Without messages the fixed 0/0 form is used.
     */
    private String pageLabel() {
        int n;
        String text;
        if (messages != null && (n = messages.size()) > 0) {
            // With 10 messages, 4 rows, topIndex 0 and the bottom row (3) selected this gives 10 -
            // 0 - 1 + 1 = 10; row 0 gives 7.
            int pos = messages.size() - topIndex - (Math.min(n, visibleRows) - selectedIndex) + 1;
            text = (new StringBuffer("\u7b2c")).append(pos).append("/").append(n).append("\u6761").toString();
        } else {
            text = "\u7b2c0/0\u6761";
        }
        return text;
    }

    /**
     * Open popups and the message box take keys first, in that order, so navigation below only
     * runs when none of them is showing.
     */
    protected final void onCommand(final int key) {
        if (contextMenu.isVisible()) {
            contextMenu.handleKey(key);
            return;
        }

        if (subMenu.isVisible()) {
            subMenu.handleKey(key);
            return;
        }

        if (ScrollTextPanel.isShown()) {
            host4.messageBox.handleKey(key);
            return;
        }

        // Raw codes 49, 52, 51 and 54 are the keypad digits 1, 4, 3 and 6 in MIDP, checked before
        // game actions, so these keys page or jump instead of acting as directions.
        int gameAction = host.getGameAction(key);
        if (key == 49)
            scrollDown();
        else if (key == 52)
            pageUp();
        else if (key == 51) {
            // Jumps to the last page of higher indices with the top row selected; topIndex is
            // clamped at 0 when there are fewer messages than rows.
            selectedIndex = 0;
            topIndex = messages.size() - visibleRows;
            if (topIndex < 0) topIndex = 0;
            rows = new Vector();
            int n = Math.min(visibleRows, messages.size());
            for (int i = 0; i < n; i++)
                addRow((Message2) messages.elementAt(i + topIndex), true);
        } else if (key == 54)
            scrollTop();
        else if (key == SoftKeys.getMenuKey()) {
            // Row-specific items come first from the selected row's kind, then items for the
            // source; kind 1 rows get an item only for categories 6 or 31 with status 3.
            contextMenu.clearItems();
            updateSelection();
            if (selectedRow != null)
                if (selectedRow.kind == 0) {
                    contextMenu.addItem(new Tab(QqStringTable
                            .getString(228), 403, this, 0));
                    // The copy item carries 0 as its last argument for folders and 2 for other
                    // sources.
                    if (source instanceof ChannelItem)
                        contextMenu.addItem(new Tab(QqStringTable
                                .getString(34), 406, this, 0));
                    else
                        contextMenu.addItem(new Tab(QqStringTable
                                .getString(34), 406, this, 2));
                    contextMenu.addItem(new Tab(QqStringTable
                            .getString(229), 225, this, 0));
                    contextMenu.addItem(new Tab(QqStringTable
                            .getString(227), 2001, this, 0));
                } else if (selectedRow.kind == 1) {
                    int category = ChatScreen.parseState(selectedRow.text);
                    int status = ChatScreen.getFileType(selectedRow.text);
                    if ((category == 6 || category == 31) && status == 3)
                        contextMenu.addItem(new Tab(QqStringTable
                                .getString(32), 403, this, 0));
                }

            // Folders get item 405 only when loaded, plus item 85 in every case; contacts get
            // items 403 and 408 only when loaded.
            if (source instanceof ChannelItem) {
                if (loaded)
                    contextMenu.addItem(new Tab(QqStringTable
                            .getString(36), 405, this, 0));
                contextMenu.addItem(new Tab(QqStringTable
                        .getString(598), 85, this, 0));
            } else if (source instanceof Contact && loaded) {
                contextMenu.addItem(new Tab(QqStringTable
                        .getString(228), 403, this, 0));
                contextMenu.addItem(new Tab(replyLabel, 408, this, 0));
            }

            if (contextMenu.getItemCount() > 0) {
                // Placed so that its bottom edge touches the footer, and shown only when at least
                // one item was added.
                contextMenu.setPosition(listArea.x - 5, footerArea.y - contextMenu.getHeight());
                contextMenu.setVisible(true);
            }
        } else if (key != SoftKeys.getBackKey() && key != SoftKeys.getCancelKey()) {
            // The sub menu is built only for a loaded list; for a contact it always holds the view
            // and reply items, otherwise items depend on row kind and source type as in the menu
            // key branch.
            if (gameAction == 8) {
                if (loaded) {
                    subMenu.clearItems();
                    updateSelection();
                    if (source instanceof Contact) {
                        subMenu.addItem(new Tab(QqStringTable
                                .getString(228), 403, this, 0));
                        subMenu.addItem(new Tab(replyLabel, 408, this, 0));
                        subMenu.setVisible(true);
                    } else {
                        if (selectedRow.kind == 0) {
                            subMenu.addItem(new Tab(QqStringTable
                                    .getString(228), 403, this, 0));
                            if (source instanceof ChannelItem)
                                subMenu.addItem(new Tab(QqStringTable
                                        .getString(34), 406, this, 0));
                            subMenu.addItem(new Tab(QqStringTable
                                    .getString(229), 225, this, 0));
                            subMenu.addItem(new Tab(QqStringTable
                                    .getString(227), 2001, this, 0));
                        } else if (selectedRow.kind == 1) {
                            int category = ChatScreen.parseState(selectedRow.text);
                            int status = ChatScreen.getFileType(selectedRow.text);
                            if ((category == 6 || category == 31) && status == 3) {
                                subMenu.addItem(new Tab(QqStringTable
                                        .getString(32), 403, this, 0));
                            }
                        }

                        if (source instanceof ChannelItem)
                            subMenu.addItem(new Tab(QqStringTable
                                    .getString(36), 405, this, 0));
                        else if (source instanceof Contact)
                            subMenu.addItem(new Tab(replyLabel, 408, this, 0));
                    }

                    if (subMenu.getItemCount() > 0)
                        subMenu.setVisible(true);
                }
            } else if (gameAction == 1) {
                // Moving up past the top row slides the window one message instead of moving the
                // highlight.
                if (selectedIndex > 0)
                    --selectedIndex;
                else
                    pageDown();
            } else if (gameAction == 6) {
                // Moving down past the bottom row slides the window back one message instead of
                // moving the highlight.
                if (selectedIndex < rows.size() - 1)
                    ++selectedIndex;
                else
                    scrollUp();
            } else if (gameAction == 2)
                scrollDown();
            else if (gameAction == 5)
                pageUp();
        } else
            goBack();
    }

    /**
     * Clears the message vector in place and zeroes the indices, so the status line then shows
     * 0/0; rows are left as they are, and callers set loaded to false so paint draws the hint text
     * instead of rows.
     */
    private void reload() {
        topIndex = 0;
        messages.removeAllElements();
        selectedIndex = 0;

        host4.setStatusTimed(pageLabel(), -1L, true);
    }

    /**
     * When the message box is up it and its bottom bar replace the whole screen. Otherwise the
     * list body is redrawn only when no popup is visible or PopupMenu reports a change; in other
     * frames only the bottom bar and popups are drawn over what is already there.
     */
    protected final void paint(Graphics g) {
        if (ScrollTextPanel.isShown()) {
            host4.messageBox.paint(bounds.y + bounds.height - 24, g);
            host4.drawBottomBar(false, host4.messageBox.getTitle(), host4.messageBox.getHint(), g);
            return;
        }

        if (!(subMenu.isVisible() || contextMenu.isVisible()) ||
                PopupMenu.isChanged()) {
            g.setColor(MainCanvas.skin.backgroundColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            host4.drawLabel(title, 0, g);
            g.setFont(font);
            // The clip keeps the right-aligned page label (anchor 24 is RIGHT|TOP in MIDP
            // Graphics) from drawing over the title on narrow screens.
            g.setClip(titleWidth + 10, 0, bounds.width - titleWidth - 10, bounds.height);
            TextRenderer.drawString(pageLabel(), bounds.width - 5,
                    (24 - font.getHeight()) / 2, 24, g);
            g.setClip(0, 0, bounds.width, bounds.height);
            if (!loaded) {
                g.setColor(MainCanvas.skin.textColor);
                TextRenderer.drawString(hintText, listArea.x, listArea.y, 20, g);
            } else if (rows.size() != 0) {
                // The highlight box is drawn before the rows, so row text is painted on top of it.
                UiPaint.drawFramedBox(listArea.x - 2, listArea.y + selectedIndex * rowHeight, listArea.width + 3,
                        rowHeight - 2, MainCanvas.skin.selectionColor, MainCanvas.skin.selectionColor, g);
                int y = 0;
                for (int i = 0; i < visibleRows && i <= rows.size() - 1; i++) {
                    TextLayout row = (TextLayout) rows.elementAt(i);
                    rowArea.set(listArea.x, listArea.y + y, listArea.width, rowHeight - 1);
                    row.drawAt(rowArea.x, rowArea.y, 0, 2,
                            i == selectedIndex, g);
                    // Rows with more than three lines get a 16x16 icon in their bottom-right
                    // corner.
                    if (row.lineCount > 3) {
                        Image image = ImageCache.loadImage("/soundstatus.png");
                        DrawUtil.drawImageAligned(image, rowArea.x + rowArea.width - 1 - 16,
                                rowArea.y + rowArea.height - 2 - 16, 144, 0, 16, 16, 20, g);
                    }

                    y += rowHeight;
                }

                // The scroll bar is skipped when all messages fit on one page; its position is the
                // label position minus one, counting from the end of the list.
                if (visibleRows != messages.size()) {
                    int total = messages.size();
                    int n = total - topIndex -
                            (Math.min(total, visibleRows) - selectedIndex);
                    host4.drawScrollBar(n, messages.size(), bounds.width - 4,
                            listArea.y - 5, listArea.height + 10, g);
                }
            }
            PopupMenu.clearChanged();
            // The context menu dims everything above the bottom 24 px; the sub menu dims the areas
            // above and below the selected row and a 4 px strip beside it, so only the selected
            // row stays bright.
            if (contextMenu.isVisible()) {
                UiPaint.drawShadow(g, 0, 0, bounds.width, bounds.height - 24);
            } else if (subMenu.isVisible()) {
                UiPaint.drawShadow(g, 0, 0, bounds.width, listArea.y +
                        selectedIndex * rowHeight);
                UiPaint.drawShadow(g, 0, listArea.y + (selectedIndex + 1) *
                        rowHeight, bounds.width, bounds.height - listArea.y -
                        (selectedIndex + 1) * rowHeight - 24);
                UiPaint.drawShadow(g, bounds.width - 4, listArea.y +
                        selectedIndex * rowHeight, 4, rowHeight);
            }
        }
        // A contact view that failed to load gets an empty left label on the bottom bar.
        if (!loaded && source instanceof Contact)
            host4.drawBottomBar(false, "", footerText, g);
        else
            host4.drawBottomBar(false, titleText, footerText, g);
        if (contextMenu.isVisible()) {
            contextMenu.paint(g);
            host4.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), g);
        }

        if (subMenu.isVisible()) {
            int x = (host.getWidth() - subMenu.getWidth()) / 2;
            int y = listArea.y + selectedIndex * rowHeight;
            int maxY = listArea.y + listArea.height;
            int minY = listArea.y;
            // If the sub menu would cross the list bottom, it is lifted to end 3 px above that
            // bottom when there is room above the row, or centred in the list otherwise.
            if (y + subMenu.getHeight() >= maxY) {
                if (y - subMenu.getHeight() > minY)
                    y = maxY - subMenu.getHeight() - 3;
                else
                    y = minY + (maxY - minY - subMenu.getHeight()) / 2;
            }
            subMenu.paintAt(x, y, g);
            host4.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), g);
        }
    }

    /**
     * Caches the layout under the highlight for the menu and command code; it becomes null when no
     * rows exist.
     */
    private void updateSelection() {
        if (rows != null && rows.size() > 0)
            selectedRow = (TextLayout) rows.elementAt(selectedIndex);
        else
            selectedRow = null;
    }

    /**
     * Commands 402 and 401 move the selection like the up and down keys and then re-run 403, which
     * opens the selected row in a new ImageMessageView. Commands 405 and 408 open confirmation
     * dialogs, and the request ids come back in the dialog callbacks.
     */
    public final void onSelect(final int command) {
        switch (command) {
            case 61:
                host4.sendMail(source.getSortKey(), 4);
                break;
            case 85:
                host4.sendCommand(source.getSortKey(), "g_f=764");
                break;
            case 209:
                break;
            case 225:
                updateSelection();
                if (selectedRow != null)
                    SmartLinkScreen.parseAndShow(host4, selectedRow.text);
                break;
            case 400:
                goBack();
                break;
            // This command moves toward higher message indices, the same as the up action in
            // onCommand.
            case 402:
                if (selectedIndex > 0)
                    --selectedIndex;
                else
                    pageDown();
                onSelect(403);
                break;
            case 401:
                if (selectedIndex < rows.size() - 1) {
                    ++selectedIndex;
                } else {
                    scrollUp();
                }

                onSelect(403);
                break;
            case 403:
                updateSelection();
                ImageMessageView view;
                (view = new ImageMessageView(host4)).setMessage(selectedRow, source);
                break;
            case 405:
                host4.showAlert(QqStringTable.getString(37), QqStringTable
                                .getString(0), QqStringTable.getString(2), 2,
                        deleteRequestId, this);
                break;
            case 406:
                updateSelection();
                if (selectedRow != null) {
                    String payload = (new StringBuffer(String.valueOf(selectedRow.getText())))
                            .append("\n")
                            .append(ImageRenderer.extractText(selectedRow.text))
                            .toString();
                    ChatScreen.setClipboard(payload);
                }
                break;
            case 407:
                if (source instanceof ChannelItem) {
                    // The folder is held in a local because goBack calls reset, which sets source
                    // to null.
                    ChannelItem folder = (ChannelItem) source;
                    goBack();
                    if (!(host.getCurrentPanel() instanceof ChatScreen))
                        host4.chatList.openChat(folder);
                }
                break;
            // Uses deleteLabel as the dialog text but replyRequestId as the id, so the answer is
            // handled by the reply branch of the callbacks.
            case 408:
                host4.showAlert(deleteLabel, QqStringTable.getString(0),
                        QqStringTable.getString(2), 2, replyRequestId, this);
                break;
            case 1010:
                break;
            case 2001:
                updateSelection();
                if (selectedRow != null)
                    host4.dialogs.open(host4, 0, null, 103,
                            ImageRenderer
                                    .extractText(selectedRow.text), false);
                break;
        }

    }

    public final void onSuccess(Object result) {
        // The request id is read before the message box is reset, so it belongs to the dialog that
        // just closed.
        int requestId = host4.messageBox.getSelection();
        host4.messageBox.reset();

        if (requestId == deleteRequestId) {
            AppEngine.clearStatus();
            loaded = false;
            if (host4.chatList.isOpen())
                host4.chatList.resetView();
            reload();
        } else if (requestId == replyRequestId) {
            AppEngine.resetStatus();
            loaded = false;
            reload();
        }
    }

    public final void onFailure(Object result) {
        int requestId = host4.messageBox.getSelection();
        host4.messageBox.reset();

        if (requestId == deleteRequestId) {
            AppEngine.clearStatus();
            loaded = false;
            if (host4.chatList.isOpen()) {
                host4.chatList.resetView();
            }
            reload();
        } else if (requestId == replyRequestId) {
            AppEngine.resetStatus();
            loaded = false;
            reload();
        }
    }

    /**
     * Only dialogs opened by this screen reset the message box on cancel; other ids leave it
     * untouched.
     */
    public final void onCancel(Object result) {
        int requestId;
        if ((requestId = host4.messageBox.getSelection()) == deleteRequestId)
            host4.messageBox.reset();
        else if (requestId == replyRequestId)
            host4.messageBox.reset();
    }
}
