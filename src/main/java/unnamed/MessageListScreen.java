/*
 * A full-screen list of channel items with a header of two column labels, one row per ChannelItem
 * and a slider track, with a popup menu and a message box layered on top. Each row shows the
 * item's head icon, sort key and label. The constructor keeps the caller's Vector without copying
 * it, and onBoundsChanged works out how many rows fit. onCommand sends each key to whichever layer
 * is showing first, then moves the selection and scroll offset that paint reads. close empties the
 * list and returns to the previous screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

public final class MessageListScreen extends Panel implements Callback
{
    /**
     * Two distinct command ids, taken once at class load, let onCancel tell this screen's confirm
     * prompt apart from its plain message dialog.
     */
    private static final int confirmCommandId;
    private static final int okCommandId;
    private final String leftLabel;
    private final String rightLabel;
    private final String softKeyLabel;
    private final String listHint;
    private MainCanvas host2;
    private Vector items;
    private PopupMenu overlay;
    private String title;
    private boolean loading;
    private boolean active2;
    private int fontHeight;
    private int itemPadding;
    private int iconWidth;
    private int rowHeight;
    private int selectedIndex;
    private int scrollTop;
    private int visibleRows;
    private long timestamp;

    static {
        confirmCommandId = ScrollTextPanel.nextId();
        okCommandId = ScrollTextPanel.nextId();
    }

    public MessageListScreen(final MainCanvas host2, final String title, final PopupMenu overlay, final Vector items) {
        super(host2.gameCanvas);
        this.loading = false;
        this.active2 = false;
        this.leftLabel = QqStringTable.getString(28);
        this.rightLabel = QqStringTable.getString(29);
        this.softKeyLabel = QqStringTable.getString(1);
        this.listHint = QqStringTable.getString(30);
        this.fontHeight = TextRenderer.itemFont.getHeight();
        this.itemPadding = 6;
        this.iconWidth = 6;
        // Each row is the item font height plus 4 px, so a 16 px font gives 20 px rows.
        this.rowHeight = this.fontHeight + 4;
        this.selectedIndex = 0;
        this.scrollTop = 0;
        this.timestamp = 0L;
        this.setActive(true);
        this.host2 = host2;
        this.title = title;
        this.overlay = overlay;
        this.items = items;
        // The row count is computed only after rowHeight is set, since onBoundsChanged divides by
        // it.
        this.onBoundsChanged();
        this.active2 = true;
    }

    @Override
    public final void onBoundsChanged() {
        // Screen height minus the 48 px of title and column header and the 24 px bottom bar,
        // divided by the row height: a 320 px screen with 20 px rows fits (320 - 72) / 20 = 12
        // rows.
        this.visibleRows = (this.bounds.height - 48 - 24) / this.rowHeight;
    }

    public final boolean isActive2() {
        return this.active2;
    }

    public final void showError(final String s, final int n) {
        // The prompt box is hidden first, so the info message is shown without it.
        if (this.host2.promptBox.isShown()) {
            this.host2.promptBox.hide();
        }
        this.host2.showInfo(s, n);
    }

    public final void onConfirm(final boolean b) {
        // True shows the confirm prompt, tagged with confirmCommandId and with this screen as
        // callback; false hides the prompt.
        if (b) {
            this.host2.showPrompt(QqStringTable.getString(27), "", QqStringTable.getString(1), MessageListScreen.confirmCommandId, this);
            return;
        }
        this.host2.promptBox.hide();
    }

    public final void showDialog(final String s) {
        this.host2.messageBox.show(s, "", QqStringTable.getString(1), 1, MessageListScreen.okCommandId, this, true);
    }

    public final void close() {
        if (this.host2.promptBox.isShown()) {
            this.host2.promptBox.hide();
        }
        this.host.goBack();
        this.loading = false;
        if (this.items != null) {
            // items is the very Vector passed to the constructor or to setItems, so emptying it
            // also empties the caller's list.
            this.items.removeAllElements();
        }
        this.items = null;
        this.active2 = false;
    }

    public final void setItems(final Vector items) {
        this.items = items;
        // Selection and scroll restart at the top, so both start within the new list's size.
        this.selectedIndex = 0;
        this.scrollTop = 0;
    }

    protected final void paint(final Graphics graphics) {
        // While the scrolling message box is up, it and its soft-key labels are the only things
        // painted.
        if (ScrollTextPanel.isShown()) {
            this.host2.messageBox.paint(this.bounds.height - 24, graphics);
            this.host2.drawBottomBar(false, this.host2.messageBox.getLeftLabel(), this.host2.messageBox.getRightLabel(), graphics);
            return;
        }
        // The background, headers and rows are repainted only when no popup is open or the popup
        // reports a change; otherwise only the popup and the bottom bar are drawn over the
        // previous frame.
        if (!this.overlay.isVisible() || PopupMenu.isChanged()) {
            graphics.setColor(MainCanvas.skin.background);
            graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
            this.host2.drawTopText(this.title, MainCanvas.modeSelect, graphics);
            graphics.setColor(MainCanvas.skin.headerFill);
            graphics.fillRect(0, 24, this.bounds.width, 24);
            graphics.setColor(MainCanvas.skin.headerShadow);
            graphics.drawLine(this.bounds.width / 2 - 1, 27, this.bounds.width / 2 - 1, 44);
            graphics.drawLine(0, 46, this.bounds.width, 46);
            graphics.setColor(MainCanvas.skin.headerHighlight);
            graphics.drawLine(this.bounds.width / 2, 27, this.bounds.width / 2, 44);
            graphics.drawLine(0, 47, this.bounds.width, 47);
            graphics.setColor(MainCanvas.skin.textColor);
            // Vertical offset that centres the header labels in the 24 px band at y 24. Anchor 17
            // is HCENTER|TOP, so each label is centred at a quarter and at three quarters of the
            // width.
            final int n = (24 - graphics.getFont().getHeight()) / 2;
            TextRenderer.drawString(this.leftLabel, this.bounds.width / 4, n + 24, 17, graphics);
            TextRenderer.drawString(this.rightLabel, this.bounds.width * 3 / 4, n + 24, 17, graphics);
            graphics.setFont(TextRenderer.itemFont);
            if (this.items != null) {
                // Draws at most visibleRows rows starting at scrollTop, and fewer near the end: 15
                // items, scrollTop 10 and 12 visible rows paint 5 rows.
                final int min = Math.min(this.visibleRows, this.items.size() - this.scrollTop);
                for (int i = 0; i < min; ++i) {
                    final ChannelItem channelItem = (ChannelItem)this.items.elementAt(i + this.scrollTop);
                    final boolean selected = i + this.scrollTop == this.selectedIndex;
                    final int rowY = 48 + i * this.rowHeight + this.itemPadding;
                    if (selected) {
                        MainCanvas.drawSelection(3, rowY, this.bounds.width - 5 - 6, this.rowHeight, graphics);
                        graphics.setColor(MainCanvas.skin.selectedTextColor);
                    }
                    else {
                        graphics.setColor(MainCanvas.skin.textColor);
                    }
                    // (rowHeight - 16) / 2 centres a 16 px tall icon in the row; anchor 20 is
                    // TOP|LEFT.
                    GameIcons.drawHeadIcon(channelItem.getSubtype(), channelItem.getState(), channelItem.isSelectable(), this.iconWidth, rowY + (this.rowHeight - 16) / 2, 20, graphics);
                    // The sort key goes in a column at x = iconWidth * 2 + 16, which is 28 px with
                    // the default width.
                    TextRenderer.drawString(String.valueOf(channelItem.getSortKey()), (this.iconWidth << 1) + 16, rowY + (this.rowHeight - this.fontHeight) / 2, 20, graphics);
                    String label;
                    // Labels longer than 8 characters are cut to their first 8 and centred in the
                    // right-hand column.
                    if ((label = channelItem.getLabel()).length() > 8) {
                        label = label.substring(0, 8);
                    }
                    TextRenderer.drawString(label, 3 * this.bounds.width / 4, rowY + (this.rowHeight - this.fontHeight) / 2, 17, graphics);
                }
                MainCanvas.drawSliderTrack(this.selectedIndex, this.items.size(), this.visibleRows, this.bounds.width - 5, 48, this.bounds.height - 48 - 24, graphics);
            }
            if (this.overlay.isVisible()) {
                UiPaint.drawShadow(graphics, 0, 0, this.bounds.width, this.bounds.height - 24);
            }
            if (this.host2.promptBox.isShown()) {
                this.host2.promptBox.paint(this.bounds.height - 24, graphics);
            }
            graphics.setFont(TextRenderer.defaultFont);
            // Clearing the change flag after a full repaint means that later frames with the popup
            // open skip the background until the popup changes again.
            PopupMenu.clearChanged();
        }
        if (this.overlay.isVisible()) {
            // The popup sits directly above the 24 px bottom bar, so its top is the screen height
            // minus 24 minus its own height.
            this.overlay.paintAt(0, this.bounds.height - 24 - this.overlay.getHeight(), graphics);
            this.host2.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), graphics);
            return;
        }
        // The left soft-key hint appears only when there is something to select, matching
        // onCommand, which opens the popup only for a non-empty list.
        if (this.items != null && this.items.size() != 0) {
            this.host2.drawBottomBar(false, this.listHint, this.softKeyLabel, graphics);
            return;
        }
        this.host2.drawBottomBar(false, "", this.softKeyLabel, graphics);
    }

    public final ChannelItem getSelectedItem() {
        // Returns null for a missing or empty list; otherwise it relies on selectedIndex being
        // within range.
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (ChannelItem)this.items.elementAt(this.selectedIndex);
    }

    @Override
    public final void onCommand(final int keyCode) {
        // Keys go to the first layer that is showing, the message box and then the popup menu; the
        // list itself reacts only when neither is up.
        if (ScrollTextPanel.isShown()) {
            this.host2.messageBox.handleKey(keyCode);
            return;
        }
        if (this.overlay.isVisible()) {
            this.overlay.handleKey(keyCode);
            return;
        }
        if (keyCode == SoftKeys.leftSoftKey() && this.items != null && this.items.size() > 0) {
            this.overlay.setVisible(true);
            return;
        }
        final ListEntry selectedItem = this.getSelectedItem();
        // The right soft key or back closes the screen even when the list is empty, because
        // selectedItem is tested only afterwards.
        if (keyCode == SoftKeys.rightSoftKey() || keyCode == SoftKeys.backKey()) {
            this.close();
            return;
        }
        if (selectedItem != null) {
            // Game actions 1, 6 and 8 are the MIDP UP, DOWN and FIRE actions; moving past either
            // end of the list does nothing.
            switch (this.host.getGameAction(keyCode)) {
                case 1: {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex < this.scrollTop) {
                            --this.scrollTop;
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.selectedIndex < this.items.size() - 1) {
                        ++this.selectedIndex;
                        // Scrolls by one row once the selection passes the last visible row: with
                        // 12 rows and scrollTop 0, moving from index 11 to 12 sets scrollTop to 1.
                        if (this.selectedIndex > this.scrollTop + this.visibleRows - 1) {
                            ++this.scrollTop;
                        }
                    }
                    break;
                }
                case 8: {
                    // a buddy's own chat; a member who is not a buddy: a temporary session (category 10, cmd 134)
                    ListEntry chat = AppEngine.isFriend(selectedItem.getSortKey()) ? AppEngine.findOrCreateMessage(selectedItem.getSortKey()) : null;
                    if (chat == null && selectedItem instanceof ChannelItem) {
                        ChannelItem temp;
                        (temp = new ChannelItem(selectedItem.getSortKey(), (short) 10)).setName(((ChannelItem) selectedItem).getName());
                        chat = temp;
                    }
                    this.host2.chatList.openChat(chat);
                    break;
                }
                default: {
                    break;
                }
            }
            // Number keys jump through the list by page or to either end
            switch (keyCode) {
                // Key codes 49, 51, 52 and 54 are the keypad digits 1, 3, 4 and 6; this switch
                // runs after the game-action switch for the same key.
                case 49: {
                    // Page up moves the selection one page up, clamped at 0, and the view follows
                    // only if the selection went above it: from index 15 with 12 rows and
                    // scrollTop 10, selection and scrollTop both become 3.
                    this.selectedIndex -= this.visibleRows;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }
                    if (this.selectedIndex < this.scrollTop) {
                        this.scrollTop = this.selectedIndex;
                        return;
                    }
                    break;
                }
                case 51: {
                    this.selectedIndex = 0;
                    this.scrollTop = 0;
                    return;
                }
                case 52: {
                    // Page down clamps to the last item and, if needed, scrolls so the selection
                    // is the bottom visible row: 20 items, 12 rows, index 5 and scrollTop 0 give
                    // index 17 and scrollTop 6.
                    this.selectedIndex += this.visibleRows;
                    final int size = this.items.size();
                    if (this.selectedIndex > size - 1) {
                        this.selectedIndex = size - 1;
                    }
                    if (this.selectedIndex > this.scrollTop + this.visibleRows - 1) {
                        this.scrollTop = this.selectedIndex - (this.visibleRows - 1);
                        return;
                    }
                    break;
                }
                case 54: {
                    this.selectedIndex = this.items.size() - 1;
                    // The end key puts the last item at the bottom of the view. A list shorter
                    // than a page, such as 5 items with 12 rows, gives 4 - 11 = -7, which is
                    // clamped to 0.
                    this.scrollTop = this.selectedIndex - (this.visibleRows - 1);
                    if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public final void onSuccess(final Object o) {
    }

    @Override
    public final void onFailure(final Object o) {
    }

    @Override
    public final void onCancel(final Object o) {
        // The command id is read before the message box is dismissed, and only cancelling the
        // confirm prompt leaves the screen.
        final int commandId = this.host2.messageBox.getCommandId();
        this.host2.messageBox.dismiss();
        if (commandId == MessageListScreen.confirmCommandId) {
            this.host.goBack();
        }
    }

    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}
