/*
 * Keeps a browsing history of title and address pairs, newest first, and stores it through
 * RecordStore2 as an enabled flag, an entry count and a blob of UTF string pairs. The constructor
 * loads the saved list, and addEntry moves or inserts an entry at the front and then saves
 * straight away. paint and onCommand share firstRow, selectedRow and visibleRows, and layout must
 * set these before any drawing or navigation. Keys go first to the owner's text panel when
 * ScrollTextPanel is shown, then to the popup menu, then to list navigation; menu commands arrive
 * in onSelect.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.kqq2006.SoftKeys;

public final class HistoryScreen extends Panel implements Callback, SelectListener {

    /**
     * These three record keys must stay the same between save and load, or the stored count will
     * not match the blob it describes.
     */
    private static int enabledKey = AppConfig.historyEnabledKey;

    private static int countKey = AppConfig.historyCountKey;

    private static int dataKey = AppConfig.historyDataKey;

    /**
     * This id is given to the clear-history confirmation alert. The Callback methods act only when
     * the text panel's selection equals it, so answers to other dialogs are ignored.
     */
    private static final int refreshCommand = ScrollTextPanel.nextId();

    private Theme colors = null;

    private int unusedOffset = 0;

    /**
     * Each element is a String[2] holding the title and then the address; index 0 is the most
     * recent visit.
     */
    private Vector history = new Vector();

    private Font font = TextRenderer.font;

    private int fontHeight;

    private int rowHeight;

    private int rowMargin;

    private int listHeight;

    private int visibleRows;

    private int firstRow;

    private int selectedRow;

    private int padding;

    private boolean focused;

    /**
     * lastText and lastTextWidth cache the measured width of the selected label, so stringWidth
     * runs only when the selection shows a different label.
     */
    private String lastText;

    private int lastTextWidth;

    private int scrollOffset;

    private PopupMenu menu;

    private String openLabel;

    private String clearLabel;

    private String cancelLabel;

    private String confirmTitle;

    private BrowserCanvas owner;

    public HistoryScreen(BrowserCanvas owner) {
        super(owner.getDisplay());
        this.fontHeight = this.font.getHeight();
        this.rowHeight = 24;
        this.rowMargin = 0;
        this.listHeight = 0;
        this.padding = 4;
        this.focused = false;
        this.lastText = "";
        this.lastTextWidth = 0;
        this.scrollOffset = 0;
        this.openLabel = QqStringTable.getString(242);
        this.clearLabel = QqStringTable.getString(245);
        this.cancelLabel = QqStringTable.getString(1);
        this.confirmTitle = QqStringTable.getString(246);
        this.owner = owner;
        this.colors = MainCanvas.skin;
        this.setActive(true);
        // Loading here means a newly built screen already shows the saved entries. If a read fails
        // partway, the pairs read before the failure are kept.
        this.load();
        this.menu = new PopupMenu(owner.getDisplay());
    }

    public final void layout() {
        RecentBuddyCache.register(this, true);
        // Two 24-pixel bands, the header at the top and the soft-key bar at the bottom, are taken
        // out of the list area.
        this.listHeight = this.bounds.height - 24 - 24;
        this.visibleRows = this.listHeight / this.rowHeight;
        // Leftover pixels are split above and below the rows. For example, height 320 gives
        // listHeight 272, 11 rows of 24 (264 pixels) and rowMargin 4.
        this.rowMargin = (this.listHeight - this.rowHeight * this.visibleRows) / 2;
        // Each time layout runs, the selection and the scroll position go back to the top.
        this.firstRow = 0;
        this.selectedRow = 0;
    }

    public final void addEntry(String title, String url) {
        // A null or empty address is dropped without saving, and a null title is stored as an
        // empty string.
        if (url != null && url.length() != 0) {
            if (title == null) {
                title = "";
            }

            String[] entry;
            (entry = new String[2])[0] = title;
            entry[1] = url;
            int size = this.history.size();
            boolean found = false;
            int foundIndex = 0;

            // The scan does not stop at the first match, so with duplicates foundIndex ends on the
            // last one. A revisited address is removed and reinserted at the front with its new
            // title.
            for (int i = 0; i < size; ++i) {
                String existing;
                if ((existing = ((String[]) this.history.elementAt(i))[1]) != null && existing.equals(url)) {
                    foundIndex = i;
                    found = true;
                }
            }

            if (found) {
                this.history.removeElementAt(foundIndex);
            } else if (size > 10) {
                this.history.removeElementAt(this.history.size() - 1);
            }

            this.history.insertElementAt(entry, 0);
            // Every change is written at once, so the store follows the vector.
            this.save();
        }
    }

    private void save() {
        int size = this.history.size();
        // The count is stored before the blob, and load relies on it to know how many pairs to
        // read.
        RecordStore2.putBoolean(enabledKey, true);
        RecordStore2.putInt(countKey, size);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < size; ++i) {
                String[] entry = (String[]) this.history.elementAt(i);

                // Null fields are written as empty strings because writeUTF does not accept null,
                // so load gets "" back, never null.
                if (entry[0] == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(entry[0]);
                }

                if (entry[1] == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(entry[1]);
                }
            }

            buffer.flush();
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = buffer.toByteArray();
        RecordStore2.putBytes(dataKey, data);

    }

    private boolean load() {
        // Returns the enabled flag, not whether entries were read. It returns false early only
        // when the flag and a positive count are set but the blob is missing or empty.
        boolean enabled = RecordStore2.getBoolean(enabledKey);
        int count;

        if (enabled && (count = RecordStore2.getInt(countKey)) > 0) {
            byte[] buf;
            if ((buf = RecordStore2.getBytes(dataKey)) == null || buf.length == 0) {
                return false;
            }

            ByteArrayInputStream buffer = new ByteArrayInputStream(buf);
            DataInputStream in = new DataInputStream(buffer);
            try {
                // Pairs are read in the order save wrote them. If the blob holds fewer pairs than
                // the count, readUTF throws and the entries read so far stay in history.
                for (int i = 0; i < count; ++i) {
                    String[] data = new String[2];
                    data[0] = in.readUTF();
                    data[1] = in.readUTF();
                    this.history.addElement(data);
                }

                in.close();
                buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enabled;
    }

    protected final void paint(Graphics g) {
        // While a text panel is open, it is painted above the bottom bar and the list is not
        // drawn.
        if (ScrollTextPanel.isShown()) {
            this.owner.textPanel.paint(this.bounds.y + this.bounds.height - 24, g);
            this.owner.engine.drawBottomBar(false, this.owner.textPanel.getTitle(), this.owner.textPanel.getHint(), g);
        } else {
            g.setColor(this.colors.backgroundColor);
            g.fillRect(0, 0, this.bounds.width, this.bounds.height);
            this.owner.drawHeader(QqStringTable.getString(247), g);
            g.setFont(TextRenderer.font);
            int count;
            if ((count = this.history.size()) > 0) {
                for (int i = 0; i < count; ++i) {
                    // Only rows firstRow to firstRow + visibleRows - 1 are drawn, and row is the
                    // slot within that visible window.
                    if (i >= this.firstRow && i - this.firstRow < this.visibleRows) {
                        int row = i - this.firstRow;
                        String[] entry;
                        String label = (entry = (String[]) this.history.elementAt(i))[0];
                        String url = entry[1];
                        // Entries whose title and address are both empty are skipped but keep
                        // their slot, which leaves a blank row.
                        if (label != null && label.length() != 0 || url != null && url.length() != 0) {
                            // Entries without a title show their address instead
                            if (label == null || label.length() == 0) {
                                label = url;
                            }

                            int iconWidth = 0;
                            int iconHeight = 0;
                            Image icon;
                            if ((icon = ImageCache.loadImage("/tabicon.png")) != null) {
                                // The icon is treated as square, so its height is used as its
                                // width too.
                                iconWidth = iconHeight = icon.getHeight();
                            }

                            int iconX = this.padding + 2;
                            // This is the width left for text after both paddings, a 10-pixel gap,
                            // the icon and a 4-pixel spacer. At width 240 with a 16-pixel icon:
                            // 240 - 8 - 10 - 16 - 4 = 202.
                            int textWidth = this.bounds.width - (this.padding << 1) - 10 - iconWidth - 4;
                            int height = this.rowHeight;
                            // Rows start below the 24-pixel header plus rowMargin. Visible slot 2
                            // with rowMargin 4 starts at y 24 + 4 + 48 = 76.
                            int rowY = 24 + this.rowMargin + row * this.rowHeight;
                            int textY = rowY + (height - this.fontHeight) / 2 + 1;
                            int textX = iconX + iconWidth + 4 + 2;
                            DrawUtil.drawImageRegion(icon, iconX, rowY + (height - iconHeight) / 2, 0, 0, iconWidth, iconHeight, 20, g);
                            // The selected row gets a panel frame and the selected text colour,
                            // and clipping limits its label to the row.
                            if (this.selectedRow == i) {
                                MainCanvas.drawPanelFrame(iconX + iconWidth + 4, rowY, textWidth + 4, height, g);
                                g.setClip(iconX + iconWidth + 4, rowY, textWidth, height);
                                g.setColor(this.colors.selectedColor);
                                // The width is measured again, and scrollOffset reset, only when
                                // the selected label changes.
                                if (!label.equals(this.lastText)) {
                                    this.lastText = label;
                                    this.lastTextWidth = this.font.stringWidth(this.lastText);
                                    this.scrollOffset = 0;
                                }

                                if (this.lastTextWidth <= textWidth - 4 - iconWidth) {
                                    TextRenderer.drawText(label, textX, textY, 20, g);
                                } else {
                                    g.setClip(textX, rowY, textWidth, height);
                                    g.setColor(this.colors.selectedColor);
                                    TextRenderer.drawText(label, textX, textY, 20, g);
                                }
                            } else {
                                g.setClip(textX, rowY, textWidth, height);
                                g.setColor(this.colors.textColor);
                                TextRenderer.drawText(label, textX, textY, 20, g);
                            }

                            // The clip is restored after every row so the next row, the bottom bar
                            // and the slider can draw on the whole panel.
                            g.setClip(0, 0, this.bounds.width, this.bounds.height);
                        }
                    }
                }
            } else {
                // An empty history shows one message line where the first row would start.
                TextRenderer.drawText(QqStringTable.getString(663), this.padding, 24 + this.rowMargin, 20, g);
            }

            g.setFont(TextRenderer.smallFont);
            String leftLabel = "";
            // The left soft-key label appears only when there are entries to act on.
            if (this.history.size() > 0) {
                leftLabel = QqStringTable.getString(30);
            }

            String rightLabel = QqStringTable.getString(1);
            // While the menu is open, the soft-key labels change and the menu is drawn just above
            // the bottom bar.
            if (this.menu.isVisible()) {
                leftLabel = QqStringTable.getString(218);
                rightLabel = QqStringTable.getString(238);
                this.menu.paintAt(0, this.bounds.height - 24 - this.menu.getHeight(), g);
            }

            this.owner.engine.drawBottomBar(false, leftLabel, rightLabel, g);
            // The slider range is count - visibleRows + 1 positions. With 20 entries and 11
            // visible rows, firstRow runs from 0 to 9, which is 10 positions.
            this.owner.engine.drawSlider(this.firstRow, count - this.visibleRows + 1, this.bounds.width - 5, 24, this.listHeight, g);
        }
    }

    @Override
    public final void onSelect(int command) {
        switch (command) {
            // Open hands the selected entry's address to the owner. An entry that is not a
            // two-element array, or whose address is empty, does nothing.
            case 13001:
                RecentBuddyCache.refreshAll();
                String url;
                String[] entry;
                if (history != null && this.history.size() != 0) {
                    url = "";
                    if ((entry = ((String[]) this.history.elementAt(selectedRow))) != null && entry.length == 2) {
                        url = entry[1];
                    }
                } else {
                    url = "";
                }

                String target = url;
                if (url != null && target.length() > 0) {
                    this.owner.showHistoryScreen2(target, false);
                }
                return;
            case 13002:
                // Clear does not delete anything here. It shows a confirmation alert tagged with
                // refreshCommand, and the deleting happens later in onSuccess or onFailure.
                this.owner.engine.showAlert(confirmTitle, QqStringTable.getString(0), QqStringTable.getString(2), 2, refreshCommand, this);
                return;
            case 13003:
                // Cancel leaves the screen by ending the display's modal mode.
                this.owner.getDisplay().exitModalMode();
                break;
            default:
            break;
        }
    }

    protected final void onCommand(int key) {
        // The game action is worked out before routing, but only the list-navigation switch at the
        // end uses it.
        int action = this.owner.getDisplay().getGameAction(key);
        // Keys are routed in this order: an open text panel first, then a visible popup menu, then
        // the list itself.
        if (ScrollTextPanel.isShown()) {
            this.owner.textPanel.handleKey(key);
        } else if (this.menu.isVisible()) {
            this.menu.handleKey(key);
        } else {
            if (key == SoftKeys.getLeftSoftKey()) {
                // The menu is rebuilt on every press. With an empty history it still becomes
                // visible, but with no items.
                this.menu.clearItems();
                int size;
                if ((size = this.history.size()) > 0) {
                    this.menu.addItem(new Tab(this.openLabel, 13001, this, 0));
                    this.menu.addItem(new Tab(this.clearLabel, 13002, this, 0));
                    this.menu.addItem(new Tab(this.cancelLabel, 13003, this, 0));
                }

                this.menu.setVisible(true);
            } else if (key != SoftKeys.getRightSoftKey() && key != SoftKeys.getBackKey()) {
                // Key codes 51, 54, 49 and 52 jump to the top, jump to the bottom, page up and
                // page down. Each returns before the game-action switch.
                if (key == 51) {
                    this.firstRow = 0;
                    this.selectedRow = 0;
                    return;
                } else if (key == 54) {
                    int size;
                    if ((size = this.history.size()) > 0) {
                        this.selectedRow = size - 1;
                        if (size <= this.visibleRows) {
                            this.firstRow = 0;
                        } else {
                            // Puts the last entry on the bottom visible row. With 20 entries and
                            // 11 visible rows, selectedRow becomes 19 and firstRow 9.
                            this.firstRow = 1 + this.selectedRow - this.visibleRows;
                        }
                    }
                    return;
                } else if (key == 49) {
                    // Page up moves the selection back a full page, stopping at 0. firstRow
                    // follows only when the selection goes above the window.
                    this.selectedRow -= this.visibleRows;
                    if (this.selectedRow < 0) {
                        this.selectedRow = 0;
                    }

                    if (this.firstRow > this.selectedRow) {
                        this.firstRow = this.selectedRow;
                    }
                    return;
                } else if (key == 52) {
                    int size;
                    if ((size = this.history.size()) > 0) {
                        this.selectedRow += this.visibleRows;
                        if (this.selectedRow > size - 1) {
                            this.selectedRow = size - 1;
                        }

                        if (size <= this.visibleRows) {
                            this.firstRow = 0;
                        } else {
                            // Page down stops at the last entry and keeps a full page in view.
                            // With 20 entries and 11 visible rows, selection 5 moves to 16 and
                            // firstRow becomes min(16, 9) = 9.
                            this.firstRow = Math.min(this.selectedRow, size - this.visibleRows);
                        }
                    }
                    return;
                }
            } else {
                // After modal mode ends, execution still continues into the game-action switch
                // below.
                this.owner.getDisplay().exitModalMode();
            }

            // Game actions are the MIDP Canvas values: 1 is UP, 6 is DOWN and 8 is FIRE.
            switch (action) {
                case 1:
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                        if (this.selectedRow < this.firstRow) {
                            --this.firstRow;
                        }
                    } else {
                        int size;
                        if ((size = this.history.size()) > 0) {
                            this.selectedRow = size - 1;
                            if (size <= this.visibleRows) {
                                this.firstRow = 0;
                            } else {
                                this.firstRow = 1 + this.selectedRow - this.visibleRows;
                            }
                        }
                    }
                    break;
                case 6:
                    int size = this.history.size();
                    if (this.selectedRow < size - 1) {
                        ++this.selectedRow;
                        // DOWN scrolls by one row when the selection would pass the last visible
                        // row. From the last entry it wraps back to the top.
                        if (this.selectedRow > this.firstRow + this.visibleRows - 1) {
                            ++this.firstRow;
                        }
                    } else {
                        this.selectedRow = 0;
                        this.firstRow = 0;
                    }
                    break;
                case 8:
                    // FIRE opens the selected entry, the same as the menu's open command.
                    this.onSelect(13001);
            }

        }
    }

    private void clearAll() {
        this.history.removeAllElements();
        // Saving after the clear writes a count of 0, so the next load reads no pairs.
        this.save();
    }

    public final void onSuccess(Object source) {
        // Both the accept and the failure answer from the confirmation clear the history. Only the
        // alert tagged with refreshCommand is acted on.
        if (this.owner.textPanel.getSelection() == refreshCommand) {
            this.owner.textPanel.reset();
            this.clearAll();
        }
    }

    public final void onFailure(Object source) {
        if (this.owner.textPanel.getSelection() == refreshCommand) {
            this.owner.textPanel.reset();
            this.clearAll();
        }
    }

    public final void onCancel(Object source) {
        if (this.owner.textPanel.getSelection() == refreshCommand) {
            // Cancel only dismisses the alert and keeps the history.
            this.owner.textPanel.reset();
        }
    }
}
