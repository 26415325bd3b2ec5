/*
 * Shows a scrollable, tree-shaped list of categories (kind 0 rows) whose entries (kind 1 and 2
 * rows) can be expanded below them, painting only the rows in the visible window and answering
 * keys with moves, category toggles and popup menus. The `type` fixed at construction picks the
 * content: 0 builds contact and channel categories with "(visible/total)" counts, 1 builds four
 * engine-fed categories under a rotating banner, and 2 builds a flat list of groups. `focus` and
 * `topIndex` index the flattened rows, with focus -1 meaning the banner, and setFocus and clampTop
 * bring them back into range after rebuilds and toggles. Menu items carry command ids that come
 * back through onSelect into onCommand, which acts on the node stored in `selected`, and
 * confirmation dialogs report back through onSuccess and onFailure. setParent has to run before
 * layout or paint, because both read their size from the stored frame.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import com.tencent.kqq2006.SoftKeys;
import com.tencent.kqq2006.media.Notifier;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives dialog results through onSuccess, onFailure and onCancel, and menu picks through
 * onSelect, which forwards the picked id unchanged to onCommand.
 */
public final class ChatListPanel extends TreeList implements Callback, SelectListener
{
    /**
     * Shared dialog id, drawn once from ScrollTextPanel.nextId, used for the alert raised when
     * ending a chat whose network session still exists; onFailure matches the dialog selection
     * against it to remove that chat.
     */
    private static int cancelId = ScrollTextPanel.nextId();
    /**
     * Top margin in pixels above the first row; layout and onShow recompute it with Math.max, so
     * it can grow to centre leftover space but never drops below its current value.
     */
    private int topOffset = 6;
    /**
     * Width of two digits in the list font, used as the step after the update counter drawn on the
     * category with id -2.
     */
    private final static int numberWidth = TextRenderer.font.stringWidth("99");
    /**
     * Space kept free at the right end of every entry name so that a right-aligned "(n)" counter
     * is not overdrawn by the name.
     */
    private final static int parenNumberWidth = TextRenderer.font.stringWidth("(99)");
    /**
     * Hint shown when a collapsed category row is focused; unreadLabel below is the hint for an
     * expanded one.
     */
    private final String allLabel = QqStringTable.get(150);
    private final String unreadLabel = QqStringTable.get(149);
    private final String refreshLabel;
    private final String extraLabel;
    private final String viewLabel;
    private final String contactLabel;
    private final String okLabel;
    private final String groupHint;
    private final String channelHint;
    /**
     * 0 for the contact tree, 1 for the engine-fed categories with a banner, 2 for the flat group
     * list; refresh, onShow and several key paths branch on it.
     */
    private final int type;
    /**
     * Kept across drawEntry calls and cleared only when the network has no session for the
     * channel, so a kind 10 channel that has a session reuses whatever text the previous row left
     * here.
     */
    private String statusText;
    private int width;
    private int height;
    private int rows; // number of visible rows
    private int topIndex; // top row of the visible list
    /**
     * Counts flattened rows: each top-level item in order, followed by the children of every
     * expanded kind 0 category.
     */
    private int focus; // focused row, -1 is the banner
    /**
     * mainMenu opens from the left soft key, subMenu hangs off a mainMenu item through
     * attachSubMenu, itemMenu opens from the right soft key, and contextMenu opens beside the
     * focused row on fire.
     */
    private PopupMenu mainMenu, subMenu, itemMenu, contextMenu;
    private int fontHeight;
    /**
     * Row pitch, font height plus four pixels; every row's y is topOffset + row * cellHeight, plus
     * sealedHeight in type 1.
     */
    private int cellHeight;
    /**
     * One "(visible/total)" string per category, index-aligned with items; only rebuildContacts
     * and updateChatCategory fill it, and while it is null drawNode shows the plain child count
     * instead.
     */
    private String[] counts; // count info per category
    private MainCanvas main;
    /**
     * When true, rebuilds leave out channels with status 20, and in the -4 category also status
     * 40; flipped by the '*' key and set by commands 1028 and 1029.
     */
    private boolean hideInactive;
    /**
     * Scroll state for the focused channel's signature: how many characters have scrolled off, a
     * step counter that waits ten steps before scrolling and is set to -1 to stop after one pass,
     * and the signature this state belongs to.
     */
    private int selectStringIndex;
    private int selectStringTimes;
    private String selectString;
    /**
     * 72 in type 1 when the current banner has an image, otherwise 0; it is added to row positions
     * only in type 1.
     */
    private int sealedHeight; // extra height taken by the banner
    private Image bannerImages[];
    private String bannerTitles[];
    /**
     * Counts paints while the banner rotates; every 50th paint moves on to the next banner.
     */
    private int tick;
    private int bannerIndex;
    private boolean animating;
    private int bannerCount;
    /**
     * Node that the open menu or dialog acts on; set when a menu opens or when fire or the right
     * soft key picks a row, and read by onCommand and by onFailure for channel removal.
     */
    private TreeNode3 selected;
    /**
     * In type 2, the node focused when the left soft menu was opened; restoreFocus moves back to
     * it once and then clears it.
     */
    private TreeNode3 pinned;
    private ScreenEvent frame; // the tab frame holding this list

    /**
     * Fixes the list type and the shared canvas, loads the labels and creates all four menus on
     * the game canvas; width, height and rows stay zero until layout runs.
     */
    public ChatListPanel(int gidx, String gname, MainCanvas canvas, int type)
    {
        super(gidx, gname);
        QqStringTable.get(708);
        refreshLabel = QqStringTable.get(399);
        extraLabel = QqStringTable.get(263);
        viewLabel = QqStringTable.get(232);
        contactLabel = QqStringTable.get(384);
        okLabel = QqStringTable.get(30);
        groupHint = QqStringTable.get(46);
        channelHint = QqStringTable.get(590);
        statusText = null;
        width = 0;
        height = 0;
        rows = 0;
        topIndex = 0;
        focus = 0;
        fontHeight = TextRenderer.font.getHeight();
        cellHeight = fontHeight + 4;
        hideInactive = false;
        selectStringIndex = 0;
        selectStringTimes = 0;
        selectString = "";
        sealedHeight = 0;
        bannerImages = null;
        bannerTitles = null;
        tick = 0;
        bannerIndex = 0;
        animating = true;
        bannerCount = 0;
        pinned = null;
        main = canvas;
        mainMenu = new PopupMenu(canvas.gameCanvas);
        subMenu = new PopupMenu(canvas.gameCanvas, 1);
        itemMenu = new PopupMenu(canvas.gameCanvas);
        contextMenu = new PopupMenu(canvas.gameCanvas);
        this.type = type;
    }

    /**
     * Draws one frame: rotates the banner, redraws the list when no full menu hides it, draws the
     * status line, then sets the soft-key title and description for whatever has focus. It is
     * synchronized, like the rebuild methods that replace `items`.
     */
    public final synchronized void paint(Graphics g)
    {
        // cycle through the banner images
        if (animating && bannerCount > 1) {
            if (animating) {
                tick ++;
                if (tick > Integer.MAX_VALUE)
                    tick = 0;
                // With tick at 50, 100, 150 and so on the index steps 0, 1, 2 and wraps to 0 at
                // bannerCount; the new index is reported to Notifier only while it is below the
                // current item count of resource 8.
                if ((tick % 50) == 0) {
                    bannerIndex++;
                    if (bannerIndex >= bannerCount)
                        bannerIndex = 0;
                    if ((bannerIndex >= 0) && (bannerIndex < ResourceRegistry.readIntItem(8))) {
                        Notifier.add(ResourceRegistry.getLongItem(8, bannerIndex));
                        Notifier.update();
                    }
                }
            }
        }

        // While mainMenu or itemMenu is open and PopupMenu reports no change, the list beneath is
        // not redrawn, so the open menu is not painted over every frame.
        if ((!mainMenu.isVisible() && !itemMenu.isVisible()) || PopupMenu.isChanged()) {
            g.setFont(TextRenderer.font);
            g.setColor(MainCanvas.skin.background);
            g.fillRect(0, 0, width, height);
            main.drawTopStrip(0, 0, g);

            // j is the flattened row index; a row is drawn only when it falls in topIndex to
            // topIndex + rows, one row more than fits, so a partly visible last row is still
            // painted.
            int j = 0;
            int m = items.size();
            // Alternates 0 for five ticks and 1 for the next five (tick 7 gives 7 % 10 / 5 = 1,
            // tick 3 gives 0); passed to the draw methods as the blink or jiggle offset.
            int fidx = main.gameCanvas.getTicks() % 10 / 5;
            for (int i = 0; i < m; i++) {
                TreeNode3 cat = (TreeNode3)items.elementAt(i);
                TreeNode3 node;
                if ((j >= topIndex) && (j - topIndex < rows + 1)) {
                    drawNode(cat, j == focus, j - topIndex, fidx, g);
                }
                j ++;
                // Only expanded kind 0 categories add child rows; any other top-level item, such
                // as the type 2 leaves, stays a single row.
                if ((cat.kind != 0) || (cat.expanded != true))
                    continue;

                int n = cat.children.size();
                for (int idx = 0; idx < n; idx ++) {
                    node = (TreeNode3)cat.children.elementAt(idx);
                    if ((j >= topIndex) && (j - topIndex < rows + 1)) {
                        drawNode(node, j == focus, j - topIndex, fidx, g);
                    }
                    j ++;
                }
            }

            // The banner is centred horizontally and vertically inside a 64-pixel band starting at
            // y 10 and highlighted when focus is -1; the font is put back because the label is
            // drawn in the title font.
            if (bannerImages != null && bannerImages.length > 0 && bannerImages[bannerIndex] != null
                    && bannerTitles != null && bannerTitles.length > 0 && bannerTitles[bannerIndex] != null) {
                int px = (frame.getWidth() - bannerImages[bannerIndex].getWidth()) / 2;
                int py = 10 + (64 - bannerImages[bannerIndex].getHeight()) / 2;
                Font old = g.getFont();
                main.drawImageWithLabel(px, py, focus == -1, bannerTitles[bannerIndex], TextRenderer.titleFont,
                                1, bannerImages[bannerIndex], g);
                g.setFont(old);
            }

            // Scroll indicator at x width - 5, placed from the focused row against count() and the
            // number of visible rows.
            MainCanvas.drawSliderTrack(focus, count(), rows, width - 5,
                                     0, height, g);

            PopupMenu.clearChanged();

            // With no full menu open, an open contextMenu receives the rectangle of the focused
            // row through setListener and the list is marked focused; with nothing open at all it
            // is unmarked.
            if (!mainMenu.isVisible() && !itemMenu.isVisible()) {
                if (contextMenu.isVisible()) {
                    setListener(new Rect2(4, topOffset + (focus - topIndex) * cellHeight - 1 + sealedHeight, width - 5 - 8, cellHeight));
                    setFocused(true);
                } else if (!itemMenu.isVisible() && !mainMenu.isVisible() && !contextMenu.isVisible()) {
                    setFocused(false);
                }
            } else {
                setFocused(true);
            }
        }

        // Drawn 24 pixels above the bottom on every paint, even when the list itself was not
        // redrawn this frame.
        if ((main.getStatus() != null) && (main.getStatus().length() > 0))
            main.drawStatusLine(height - 24, g);

        // okLabel is the default title; any open menu replaces title and description with strings
        // 218 and 238.
        title = okLabel;
        if (mainMenu.isVisible()) {
            // mainMenu sits at the bottom-left corner of the frame, itemMenu at the bottom-right
            // corner.
            mainMenu.setPosition(0, frame.getHeight() - mainMenu.getHeight());
            main.mainMenu.attachPopup(mainMenu);
            title = QqStringTable.get(218);
            description = QqStringTable.get(238);
        } else if (itemMenu.isVisible()) {
            itemMenu.setPosition((frame.getWidth() - itemMenu.getWidth()), (frame.getHeight() - itemMenu.getHeight()));
            main.mainMenu.attachPopup(itemMenu);
            title = QqStringTable.get(218);
            description = QqStringTable.get(238);
        } else if (contextMenu.isVisible()) {
            // The context menu is centred horizontally. If it would reach the bottom of the rows
            // it moves up so its bottom lines up with the focused row's bottom, when that keeps it
            // below the top margin, else it is centred in the list area; with topOffset 6,
            // cellHeight 20, rows 10, focused row 8 and menu height 60, y1 is 166 and y2 206, so
            // y1 becomes 166 + 20 - 60 = 126.
            int menuX = (frame.getWidth() - contextMenu.getWidth()) / 2;
            // center the menu if there isn't enough place.
            int y1 = topOffset + (focus - topIndex) * cellHeight + sealedHeight;
            int y2 = topOffset + rows * cellHeight;
            int margin = topOffset;
            if (y1 + contextMenu.getHeight() >= y2) {
                if (y1 - contextMenu.getHeight() > margin)
                    y1 = y1 + cellHeight - contextMenu.getHeight();
                else
                    y1 = margin + (y2 - margin - contextMenu.getHeight()) / 2;
            }
            contextMenu.setPosition(menuX, y1);
            main.mainMenu.attachPopup(contextMenu);
            title = QqStringTable.get(218);
            description = QqStringTable.get(238);
        } else {
            // nodeAt can return null, for banner focus or an empty list; then reading node.kind
            // throws inside the try, gname stays 0 and the null branch below clears the hint. The
            // catch also absorbs a parent whose data is not an Integer.
            TreeNode3 node = nodeAt(focus);
            int gname = 0;
            try {
                if (node.kind == 1)
                    gname = ((Integer)node.parent.data).intValue();
            } catch (Exception ex) {
            }
            if (node == null) {
                description = "";
            } else if (gname == -1) {
                description = "\u7ed3\u675f\u4f1a\u8bdd";
            } else if (gname == -4) {
                description = channelHint;
            } else if (node.data instanceof ChannelItem) {
                int ltype = ((ChannelItem)node.data).getKind();
                // A kind 9 channel gets no hint at all; every other channel gets channelHint.
                if (ltype == 9)
                    description = "";
                else
                    description = channelHint;
            } else if (node.data instanceof CacheEntry) {
                description = groupHint;
            } else if (node.data instanceof Contact) {
                description = contactLabel;
            } else if (node.kind == 0) {
                if (node.expanded) {
                    description = unreadLabel;
                } else {
                    description = allLabel;
                }
            }
        }
        // While the engine is busy the soft keys show only string 2, and each paint closes at most
        // one open menu, checking subMenu, then mainMenu, then itemMenu; the context menu is left
        // open.
        if (AppEngine.isBusy()) {
            title = "";
            description = QqStringTable.get(2);
            if (subMenu.isVisible()) {
                subMenu.setVisible(false);
                return;
            }
            if (mainMenu.isVisible()) {
                mainMenu.setVisible(false);
                return;
            }
            if (itemMenu.isVisible()) {
                itemMenu.setVisible(false);
                return;
            }
        }
    }

    // draws a category row, entries are passed on to drawEntry
    private void drawNode(TreeNode3 node, boolean focused, int row, int offset, Graphics g)
    {
        // Entries under a category are indented by 16 pixels, kind 2 rows start at the left edge;
        // only kind 0 rows are drawn by the rest of this method.
        if (node.kind == 1) {
            drawEntry(node, focused, 16, row, offset, g);
            return;
        }
        if (node.kind == 2) {
            drawEntry(node, focused, 0, row, offset, g);
            return;
        }
        // In type 1 every row is pushed down by the banner's height.
        int py = topOffset + row * cellHeight;
        if (type == 1) {
            py += sealedHeight;
        }
        // Collapsed categories get a dark and a light separator line under their row; for expanded
        // ones drawEntry draws it under the last child instead.
        if (node.kind == 0 && !node.expanded) {
            g.setColor(MainCanvas.skin.separatorDark);
            g.drawLine(4, py + cellHeight - 1, width - 5 - 8, py + cellHeight - 1);
            g.setColor(MainCanvas.skin.separatorLight);
            g.drawLine(4, py + cellHeight, width - 5 - 8, py + cellHeight);
        }
        if (focused) {
            MainCanvas.drawSelection(4, py, width - 5 - 8, cellHeight, g);
        }
        if (focused) {
            g.setColor(MainCanvas.skin.selectedText);
        } else {
            g.setColor(MainCanvas.skin.text);
        }
        // first child entry that is active
        ListEntry active = null;
        // Each child must carry ListEntry data, since every one is cast while looking for the
        // first active entry.
        int size = node.children.size();
        for (int i = 0; i < size; i++) {
            ListEntry entry = (ListEntry)((TreeNode3)node.children.elementAt(i)).data;
            if (entry.isActive()) {
                active = entry;
                break;
            }
        }
        // Stays -1 when the category data is not an Integer, so such a category is handled like
        // the -1 category and never blinks.
        int groupId = -1;
        try {
            groupId = ((Integer)node.data).intValue();
        } catch (Exception ex) {
        }
        // The offset survives only for a collapsed category that holds an active entry and whose
        // id is not -1; the text is then drawn only on frames where the offset is 0, which makes
        // it blink.
        if (active == null) {
            offset = 0;
        } else if (node.expanded) {
            offset = 0;
        } else if (groupId == -1) {
            offset = 0;
        }
        // the text blinks while a collapsed category holds an active entry
        if (offset == 0) {
            // Text is clipped to stop before the right-hand count: width - 17, minus the width of
            // this category's count string when counts exist, after which the clip is reset to the
            // whole frame.
            int clipWidth = width - 5 - 12;
            if (counts != null) {
                clipWidth -= TextRenderer.font.stringWidth(counts[items.indexOf(node)]);
            }
            g.setClip(4, py + (cellHeight - fontHeight) / 2, clipWidth, cellHeight);
            TextRenderer.draw(node.text, 26, py + (cellHeight - fontHeight) / 2, 20, g);
            g.setClip(0, 0, width, frame.getHeight());
            // The -2 category shows the update and notice counters when they are positive, each as
            // a 14 by 14 icon cut from /update.png at source x 0 or 14 followed by its number; the
            // first icon starts 8 pixels past the title text and each icon advances px by 22.
            if (groupId == -2) {
                int px = 26 + (TextRenderer.font.stringWidth(node.text) + 8);
                if (AppEngine.getUpdateCount() > 0L) {
                    DrawUtil.drawRegion(ImageCache.loadImage("/update.png"), px, py + (cellHeight - 14) / 2, 0, 0, 14, 14, 20, g);
                    px += 22;
                    TextRenderer.draw(new StringBuffer().append(AppEngine.getUpdateCount()).toString(), px, py + (cellHeight - fontHeight) / 2, 20, g);
                    px += numberWidth + 8;
                }
                if (AppEngine.getNoticeCount() > 0L) {
                    DrawUtil.drawRegion(ImageCache.loadImage("/update.png"), px, py + (cellHeight - 14) / 2, 14, 0, 14, 14, 20, g);
                    px += 22;
                    TextRenderer.draw(new StringBuffer().append(AppEngine.getNoticeCount()).toString(), px, py + (cellHeight - fontHeight) / 2, 20, g);
                }
            }
            // Anchor 24 is RIGHT | TOP, so the count ends 13 pixels from the right edge; offset is
            // always 0 inside this branch.
            if (counts != null) {
                TextRenderer.draw(counts[items.indexOf(node)], width - 5 - 4 - 4 + offset, py + (cellHeight - fontHeight) / 2, 24, g);
            } else {
                TextRenderer.draw("(" + String.valueOf(node.children.size()) + ")",
                        width - 5 - 4 - 4 + offset, py + (cellHeight - fontHeight) / 2, 24, g);
            }
        }
        // Collapsed categories get a right-pointing triangle with its tip at x 16; expanded ones
        // get a downward triangle with its tip at x 14, two pixels lower, each drawn as a fill
        // plus two edge lines in separate skin colours.
        if (node.kind == 0) {
            int ay = py + (cellHeight - 16) / 2;
            if (!node.expanded) {
                int cy = ay + 8;
                g.setColor(MainCanvas.skin.arrowFill);
                g.fillTriangle(16, cy, 11, cy - 5, 11, cy + 5);
                g.setColor(MainCanvas.skin.arrowTop);
                g.drawLine(16, cy, 11, cy - 5);
                g.setColor(MainCanvas.skin.arrowBottom);
                g.drawLine(16, cy, 11, cy + 5);
                return;
            }
            int cy = ay + 8 + 2;
            g.setColor(MainCanvas.skin.arrowFill);
            g.fillTriangle(14, cy, 9, cy - 5, 19, cy - 5);
            g.setColor(MainCanvas.skin.arrowTop);
            g.drawLine(14, cy, 19, cy - 5);
            g.setColor(MainCanvas.skin.arrowBottom);
            g.drawLine(14, cy, 9, cy - 5);
        }
    }

    /**
     * Draws one entry row: a separator when it closes an expanded category, the selection, an
     * icon, channel or group extras such as status text, badges and member counts, and finally the
     * name in a colour picked from the entry's state.
     */
    private void drawEntry(TreeNode3 node, boolean focused, int indent, int row, int offset, Graphics g)
    {
        int py = topOffset + row * cellHeight;
        if (type == 1) {
            py += sealedHeight;
        }
        // separator below the last entry of an expanded category
        if (node.kind == 1 && node.parent != null && node.parent.expanded && items.indexOf(node.parent) != items.size() - 1
                && node.parent.children.size() - 1 == node.parent.children.indexOf(node)) {
            g.setColor(MainCanvas.skin.separatorDark);
            g.drawLine(4, py + cellHeight - 1, width - 5 - 8, py + cellHeight - 1);
            g.setColor(MainCanvas.skin.separatorLight);
            g.drawLine(4, py + cellHeight, width - 5 - 8, py + cellHeight);
        }
        if (focused) {
            MainCanvas.drawSelection(4, py, width - 5 - 8, cellHeight, g);
        }
        // Stays 0 when the row has no parent or the parent data is not an Integer; rows inside the
        // -1 category never jiggle.
        int groupId = 0;
        try {
            groupId = ((Integer)node.parent.data).intValue();
        } catch (Exception ex) {
        }
        if (groupId == -1) {
            offset = 0;
        }
        ListEntry entry = (ListEntry)node.data;
        boolean active = entry.isActive();
        // Only active entries move: with offset 1 their icon and name shift one pixel right and
        // down during every other five ticks.
        int shift = active ? offset : 0;
        // On the night skin, unfocused contacts without an icon id show their photo, looked up in
        // ImageCache with the contact's hash code as text; on a miss the photo is taken from the
        // contact and stored under that hash before it is drawn.
        if (MainCanvas.skin.night && !focused) {
            if (entry instanceof Contact && entry.getIconId() == -1) {
                Contact contact = (Contact)entry;
                int hash = contact.hashCode();
                Image image = ImageCache.loadImage(new StringBuffer(String.valueOf(hash)).toString());
                if (image != null) {
                    g.drawImage(image, indent + 4 + 11 + shift, py + cellHeight / 2 + shift, 3);
                } else {
                    Image photo = contact.getPhoto();
                    if (photo != null) {
                        ImageCache.storeImage(hash, photo);
                        g.drawImage(photo, indent + 4 + 11 + shift, py + cellHeight / 2 + shift, 3);
                    }
                }
            } else {
                // Other night-skin icons are 16 by 16 cells of /head_night.png at source x cell *
                // 16, centred by anchor 3 (HCENTER | VCENTER). Channels use cell 1 unless their
                // status is 10, 30 or 0, and status 30 adds mark cell 4 on top; groups use cell 2
                // with mark 3 when their saved state is 0. A mark of -1 draws no overlay.
                int iy = py + cellHeight / 2 + shift;
                int ix = indent + 4 + 11 + shift;
                int cell = 0;
                int mark = -1;
                if (entry instanceof Contact) {
                    GameIcons.drawIcon(entry.getIconId(), ix, iy, 3, g);
                } else {
                    if (entry instanceof ChannelItem) {
                        short status = ((ChannelItem)entry).getStatus();
                        if (status != 10 && status != 30 && status != 0) {
                            cell = 1;
                        } else {
                            cell = 0;
                        }
                        if (status == 30) {
                            mark = 4;
                        }
                    } else if (entry instanceof CacheEntry) {
                        cell = 2;
                        if (((CacheEntry)entry).getSavedState() == 0) {
                            mark = 3;
                        }
                    }
                    DrawUtil.drawRegion(ImageCache.loadImage("/head_night.png"), ix, iy, cell * 16, 0, 16, 16, 3, g);
                    if (mark > 0) {
                        DrawUtil.drawRegion(ImageCache.loadImage("/head_night.png"), ix, iy, mark * 16, 0, 16, 16, 3, g);
                    }
                }
            }
        } else {
            MainCanvas.drawIconFor(entry, true, indent + 4 + 11 + shift, py + cellHeight / 2 + shift, 3, g);
        }
        // In the -1 category a channel row shows the task text of its network session after the
        // name, clipped to leave 16 pixels for the state icon at the right; a kind 2 session with
        // index 30 or 31 shows string 374 instead.
        if (node.data instanceof ChannelItem) {
            Image levelImage = ImageCache.loadImage("/uinlevel.png");
            ChannelItem channel = (ChannelItem)node.data;
            if (groupId == -1) {
                if (focused) {
                    g.setColor(MainCanvas.skin.selectedText);
                } else {
                    g.setColor(MainCanvas.skin.text);
                }
                SettingsRecord session = main.netHandler.getItem(channel.getId());
                if (session != null && channel.getKind() != 10) {
                    statusText = ChatScreen.describeTask(session);
                    if (session.kind == 2) {
                        if (session.index != 30) {
                            if (session.index == 31) {
                                statusText = QqStringTable.get(374);
                            }
                        } else {
                            statusText = QqStringTable.get(374);
                        }
                    }
                } else if (session == null) {
                    statusText = null;
                }
                if (statusText != null) {
                    int tx = indent + 4 + 24 + g.getFont().stringWidth(channel.getDisplayLabel()) + 10;
                    g.setClip(0, py, width - 5 - 12 - 16, cellHeight);
                    TextRenderer.draw(statusText, tx, py + (cellHeight - fontHeight) / 2 + shift, 20, g);
                    g.setClip(0, 0, width, frame.getHeight());
                    // statusText is null whenever session is null, so session is set whenever this
                    // line runs.
                    GameIcons.drawState(session.kind, -1, width - 5 - 8 - 16, py + (cellHeight - 16) / 2 + shift, g);
                }
            } else if (focused) {
                int bx = width - 5 - 8 - 12;
                int by = py + (cellHeight - 12) / 2 + shift;
                long flags = channel.getFlags();
                boolean badge = false;
                if (channel.hasBadge()) {
                    GameIcons.drawBadge(bx, by, (int)channel.getBadge(), g);
                    badge = true;
                } else if ((flags & 0x20L) != 0L) {
                    DrawUtil.drawRegion(levelImage, bx, by, 24, 0, 12, 12, 20, g);
                    badge = true;
                } else if ((flags & 0x40L) != 0L) {
                    DrawUtil.drawRegion(levelImage, bx, by, 36, 0, 12, 12, 20, g);
                    badge = true;
                } else if (!ChannelItem.hasRight(channel.getRights(), (byte)14) && (flags & 0x80L) != 0L) {
                    DrawUtil.drawRegion(levelImage, bx, by, 0, 0, 12, 12, 20, g);
                    badge = true;
                }
                g.setColor(MainCanvas.skin.selectedText);
                int tx = indent + 4 + 24 + g.getFont().stringWidth(channel.getDisplayLabel()) + 10;
                int textWidth = width - tx - 5 - 8;
                int clipRight = width - 5 - 8;
                if (badge) {
                    textWidth = textWidth - 12 - 4;
                    clipRight = clipRight - 12 - 4;
                }
                // Signature scrolling: when the same signature is focused again it is drawn from
                // selectStringIndex, and only if it is wider than textWidth, on even ticks, the
                // step counter rises, from step 11 dropping one character per step. For "abc",
                // steps 11 and 12 give index 1 and 2 and step 13 pushes it to 3, past length - 1,
                // so it resets to 0 and the counter to -1, which stops scrolling until another
                // signature is focused.
                if (clipRight > 0) {
                    g.setClip(0, py, clipRight, cellHeight);
                    int ty = py + (cellHeight - fontHeight) / 2;
                    String signature = channel.getSignature();
                    if (signature.trim().length() != 0) {
                        int signatureWidth = g.getFont().stringWidth("(" + signature + ")");
                        // scroll the signature once when it doesn't fit
                        if (signature.equals(selectString)) {
                            TextRenderer.draw("(" + (signature + ")").substring(selectStringIndex), tx, ty, 20, g);
                            g.setClip(0, 0, textWidth, frame.getHeight());
                            if (textWidth < signatureWidth && main.gameCanvas.getTicks() % 2 == 0 && selectStringTimes >= 0) {
                                selectStringTimes++;
                                if (selectStringTimes > 10 && ++selectStringIndex > signature.length() - 1) {
                                    selectStringIndex = 0;
                                    selectStringTimes = -1;
                                }
                            }
                        } else {
                            // A new signature only restarts the scroll state here; it is drawn
                            // from the next frame on.
                            selectString = signature;
                            selectStringIndex = 0;
                            selectStringTimes = 0;
                        }
                    }
                    g.setClip(0, 0, width, frame.getHeight());
                }
            }
            // Name colour for channels: statuses other than 10 and 30 use the dim colour for
            // status 0 and the normal one otherwise; statuses 10 and 30 use dim when a badge is
            // set, the special colour for flag 4, else normal. Each choice has a focused variant.
            short status = channel.getStatus();
            if (status != 10 && status != 30) {
                if (status == 0) {
                    if (focused) {
                        g.setColor(MainCanvas.skin.selectedDimText);
                    } else {
                        g.setColor(MainCanvas.skin.dimText);
                    }
                } else if (focused) {
                    g.setColor(MainCanvas.skin.selectedText);
                } else {
                    g.setColor(MainCanvas.skin.text);
                }
            } else if (channel.hasBadge()) {
                if (focused) {
                    g.setColor(MainCanvas.skin.selectedDimText);
                } else {
                    g.setColor(MainCanvas.skin.dimText);
                }
            } else if ((channel.getFlags() & 4L) != 0L) {
                if (focused) {
                    g.setColor(MainCanvas.skin.selectedSpecialText);
                } else {
                    g.setColor(MainCanvas.skin.specialText);
                }
            } else if (focused) {
                g.setColor(MainCanvas.skin.selectedText);
            } else {
                g.setColor(MainCanvas.skin.text);
            }
        } else if (node.data instanceof CacheEntry) {
            CacheEntry group = (CacheEntry)node.data;
            if (group.getOnlineState() == 0) {
                if (focused) {
                    g.setColor(MainCanvas.skin.selectedSpecialText);
                } else {
                    g.setColor(MainCanvas.skin.specialText);
                }
            } else if (focused) {
                g.setColor(MainCanvas.skin.selectedText);
            } else {
                g.setColor(MainCanvas.skin.text);
            }
            if (group.getSavedState() == 1) {
                TextRenderer.draw("(" + String.valueOf(group.getMemberCount()) + ")", width - 5 - 4 - 4,
                        py + (cellHeight - fontHeight) / 2, 24, g);
            }
        } else if (node.data instanceof Contact) {
            if (focused) {
                g.setColor(MainCanvas.skin.selectedText);
            } else {
                g.setColor(MainCanvas.skin.text);
            }
        }
        // Ids 9903 and 9902 get a live counter: for 9903 everything from "[0]" on is cut before
        // the notice count is appended in brackets, so "Box[0]" with 3 notices reads "Box[3]";
        // 9902 just appends the update count.
        String name = entry instanceof ChannelItem ? ((ChannelItem)entry).getDisplayLabel() : entry.getName();
        if (entry.getId() == 9903L) {
            int cut = name.indexOf("[0]");
            if (cut != -1) {
                name = name.substring(0, cut);
            }
            name = name + '[' + AppEngine.getNoticeCount() + ']';
        }
        if (entry.getId() == 9902L) {
            name = name + '[' + AppEngine.getUpdateCount() + ']';
        }
        // The name is clipped to end parenNumberWidth before the right margin, then the earlier
        // clip width is put back and the list font restored for the next row.
        int clipWidth = g.getClipWidth();
        int textClip = width - 5 - 8 - parenNumberWidth;
        g.setClip(g.getClipX(), g.getClipY(), textClip, g.getClipHeight());
        TextRenderer.draw(name, indent + 4 + 24 + shift, py + (cellHeight - fontHeight) / 2 + shift, 20, g);
        g.setClip(g.getClipX(), g.getClipY(), clipWidth, g.getClipHeight());
        g.setFont(TextRenderer.font);
    }

    /**
     * Routes a key: while busy only the right soft key acts, cancelling; otherwise an open menu
     * takes it, checked as subMenu, mainMenu, itemMenu, contextMenu, and after that the list
     * handles soft keys, digits (Canvas key codes 48 to 57), '*' (42), '#' (35) and game actions.
     */
    public final void onKeyDown(int keyCode)
    {
        if (AppEngine.isBusy()) {
            if (keyCode == SoftKeys.rightSoft())
                main.cancelBusy();
            return;
        }
        if (subMenu.isVisible()) {
            subMenu.handleKey(keyCode);
            return;
        } else if (mainMenu.isVisible()) {
            mainMenu.handleKey(keyCode);
            return;
        } else if (itemMenu.isVisible()) {
            itemMenu.handleKey(keyCode);
            return;
        } else if (contextMenu.isVisible()) {
            contextMenu.handleKey(keyCode);
            return;
        }

        // The canvas sees every key first except '#', which it gets after the toggle along with
        // the previous expanded state; '*' is passed with hideInactive as it was before being
        // flipped.
        if (keyCode == 42) {
            main.handleKey(keyCode, hideInactive);
        } else if (keyCode != 35) {
            main.handleKey(keyCode, false);
        }

        // Left soft builds mainMenu: six fixed items, then items inserted by position for the
        // focused node. Positions count in the already grown list; with no node in type 2, 100 at
        // 0, 103 at 1 and 102 at 3 give 100, 103, 11, 102, 13, 14, 15, 16, 17. The last Tab
        // argument differs from case to case.
        if (keyCode == SoftKeys.leftSoft()) {
            TreeNode3 node = nodeAt(focus);
            selected = node;
            mainMenu.clearItems();
            mainMenu.addItem(new Tab(QqStringTable.get(145), 11, this, 1));
            mainMenu.addItem(new Tab(QqStringTable.get(97), 13, this, 1));
            mainMenu.addItem(new Tab(QqStringTable.get(146), 14, this, 1));
            mainMenu.addItem(new Tab(QqStringTable.get(147), 15, main, 0));
            mainMenu.addItem(new Tab(QqStringTable.get(148), 16, this, 1));
            mainMenu.addItem(new Tab(extraLabel, 17, main, 0));
            if (node == null) {
                if (type == 2) {
                    mainMenu.insertItem(new Tab(QqStringTable.get(152), 100, this, 2), 0);
                    mainMenu.insertItem(new Tab(QqStringTable.get(44), 103, this, 2), 1);
                    mainMenu.insertItem(new Tab(QqStringTable.get(45), 102, this, 2), 3);
                } else {
                    mainMenu.insertItem(new Tab(QqStringTable.get(199), 9, this, 2), 0);
                    mainMenu.insertItem(new Tab(QqStringTable.get(670), 11, this, 3), 2);
                    mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 2), 3);
                }
            } else {
                // A category gets a toggle item at the top whose id depends on whether it is
                // expanded; onCommand flips the category for either id.
                if (node.kind == 0) {
                    if (node.expanded) {
                        mainMenu.insertItem(new Tab(QqStringTable.get(674), 19, this, 0), 0);
                    } else {
                        mainMenu.insertItem(new Tab(QqStringTable.get(673), 18, this, 0), 0);
                    }
                    mainMenu.insertItem(new Tab(QqStringTable.get(670), 1039, this, 1), 2);
                    mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 1), 3);
                } else {
                    mainMenu.insertItem(new Tab(QqStringTable.get(670), 1039, this, 1), 1);
                    int cat = -100;
                    if (node.parent != null) {
                        try {
                            cat = ((Integer)node.parent.data).intValue();
                        } catch (Exception ex) {
                        }
                    }
                    // Channels in the -1 category offer command 1040 when active and the submenu 9
                    // otherwise.
                    if ((cat == -1) && (node.data instanceof ChannelItem)) {
                        ListEntry entry = (ListEntry)node.data;
                        if (entry.isActive()) {
                            mainMenu.insertItem(new Tab(QqStringTable.get(232), 1040, this, 0), 0);
                        } else {
                            mainMenu.insertItem(new Tab(QqStringTable.get(199), 9, this, 1), 0);
                        }
                        mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 2), 3);
                    } else if (node.data instanceof ChannelItem) {
                        ChannelItem channel = (ChannelItem)node.data;
                        short kind = channel.getKind();
                        // Channel kinds 3 and 4 always offer submenu 9 while other kinds depend on
                        // isActive; kinds 9, 3 and 10 get the submenu 12 item with a different
                        // last argument.
                        if (kind == 4) {
                            mainMenu.insertItem(new Tab(QqStringTable.get(199), 9, this, 3), 0);
                        } else if (kind == 3) {
                            mainMenu.insertItem(new Tab(QqStringTable.get(199), 9, this, 3), 0);
                        } else {
                            if (channel.isActive()) {
                                mainMenu.insertItem(new Tab(viewLabel, 1040, this, 0), 0);
                            } else {
                                mainMenu.insertItem(new Tab(QqStringTable.get(199), 9, this, 1), 0);
                            }
                        }
                        if ((kind != 9) && (kind != 3) && (kind != 10))
                            mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 1), 3);
                        else
                            mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 2), 3);
                    } else if (node.data instanceof Contact) {
                        Contact ct = (Contact)node.data;
                        if (!ct.isActive()) {
                            mainMenu.insertItem(new Tab(contactLabel, 1040, this, 0), 0);
                        } else {
                            mainMenu.insertItem(new Tab(viewLabel, 1040, this, 0), 0);
                        }
                        mainMenu.insertItem(new Tab(QqStringTable.get(401), 12, this, 2), 3);
                    } else if (node.data instanceof CacheEntry) {
                        // Groups drop the 1039 item inserted just above and offer 100 or 101 by
                        // saved state, which onCommand turns into setGroupSaved with 1 or 0.
                        mainMenu.removeItem(1039);
                        CacheEntry grp = (CacheEntry)node.data;
                        if (grp.getSavedState() == 0) {
                            mainMenu.insertItem(new Tab(QqStringTable.get(152), 100, this, 0), 0);
                        } else {
                            mainMenu.insertItem(new Tab(QqStringTable.get(153), 101, this, 0), 0);
                        }
                        mainMenu.insertItem(new Tab(QqStringTable.get(44), 103, this, 0), 2);
                        mainMenu.insertItem(new Tab(QqStringTable.get(45), 102, this, 0), 3);
                    }
                }
            }
            // Only type 2 keeps the node, so restoreFocus can return to it after the list is
            // rebuilt.
            if (type == 2) {
                if (selected != null)
                    pinned = selected;
            }
            mainMenu.setVisible(true);
            return;
        } else if (keyCode == SoftKeys.rightSoft()) {
            TreeNode3 node = nodeAt(focus);
            if (node != null && ((node.kind == 1) || (node.kind == 2))) {
                int grpId = 0;
                try {
                    grpId = ((Integer)node.parent.data).intValue();
                } catch (Exception ex) {
                }
                if (grpId == -1) {
                    if (main.netHandler.getItem(((ListEntry)node.data).getId()) != null) {
                        main.showAlert(QqStringTable.get(350), QqStringTable.get(0), QqStringTable.get(2), 1, ChatListPanel.cancelId, this);
                        return;
                    }
                    main.chatList.removeMessage((ListEntry)node.data);
                    return;
                }
                if (grpId == -4) {
                    buildItemMenu();
                    itemMenu.setVisible(true);
                    return;
                }
                if (node.data instanceof ChannelItem) {
                    if (((ChannelItem)node.data).getKind() != 9) {
                        buildItemMenu();
                        itemMenu.setVisible(true);
                        return;
                    }
                } else if (node.data instanceof Contact) {
                    selected = nodeAt(focus);
                    onCommand(1040);
                    return;
                } else if (node.data instanceof CacheEntry) {
                    CacheEntry grp = (CacheEntry)node.data;
                    main.mainMenu.setup(grp);
                    return;
                }
            } else if (node != null && node.kind == 0) {
                selected = node;
                onCommand(19);
                return;
            }
        } else if (keyCode == 53) {
            if (main.handleFunctionKey())
                return;
        } else if (keyCode == 55) {
            parent.selectPrevious();
            return;
        } else if (keyCode == 57) {
            parent.selectNext();
            return;
        } else if (keyCode == 49) {
            focus -= rows;
            if (focus < 0) {
                focus = 0;
            }
            setFocus(focus);
            return;
        } else if (keyCode == 52) {
            focus += rows;
            int n = getCount();
            if (focus > n - 1) {
                focus = n - 1;
            }
            setFocus(focus);
            return;
        } else if (keyCode == 50) {
            // Key 2 jumps to the entry of the last sender, expanding its category through
            // focusNode; when that entry is not in the list the key has no further effect.
            ListEntry info = AppEngine.getLastSender();
            if (info != null && info instanceof ListEntry) {
                TreeNode3 item = find(info, false);
                if (item != null) {
                    focusNode(item);
                    return;
                }
            }
        } else if (keyCode == 51) {
            setFocus(0);
            return;
        } else if (keyCode == 54) {
            setFocus(getCount() - 1);
            return;
        } else if (keyCode == 35) {
            // '#' toggles the focused category, or for a kind 1 entry toggles its category and
            // moves focus onto it, then pulls the window back so no empty rows show; the old
            // expanded state goes to the canvas.
            TreeNode3 node = nodeAt(focus);
            boolean sealed = false;
            if (node != null) {
                if (node.kind == 0) {
                    sealed = node.expanded;
                    node.expanded = !node.expanded;
                } else if (node.kind == 1) {
                    sealed = node.parent.expanded;
                    node.parent.expanded = !node.parent.expanded;
                    focusNode(node.parent);
                }

                clampTop();
            }
            main.handleKey(keyCode, sealed);
            return;
        } else if (keyCode == 42) {
            setHideInactive(!hideInactive);
            return;
        } else {
            // UP past row 0 enters the banner when there is one and DOWN leaves it; the window
            // scrolls by one row when focus crosses its edge, and the banner stops rotating while
            // focused.
            int action = main.gameCanvas.getGameAction(keyCode);
            switch (action) {
              case Canvas.UP:
                if (focus > 0) {
                    focus--;
                    if (focus < topIndex)
                        topIndex--;
                } else if (focus == 0) {
                    // enters the banner
                    if (bannerCount > 0)
                        focus = -1;
                }
                if (focus == -1) {
                    animating = false;
                } else {
                    animating = true;
                }
                break;

              case Canvas.DOWN:
                if (bannerCount > 0 && focus == -1) {
                    focus = 0;
                } else if (focus < getCount() - 1) {
                    focus++;
                    if (focus > topIndex + rows - 1)
                        topIndex++;
                }
                if (focus == -1) {
                    animating = false;
                } else {
                    animating = true;
                }
                break;

              // Fire on the banner shows its item text and removes its notification. Fire on a
              // category toggles it; entries act by parent id: -1 opens the chat, -7 shows the
              // profile through command 45, -6 does nothing, and other ids act by the entry's
              // class.
              case Canvas.FIRE:
                if (focus == -1) {
                    if ((focus == -1) && (bannerIndex >= 0) && (bannerIndex < ResourceRegistry.readIntItem(8))) {
                        ResourceRegistry.showItemText(8, bannerIndex);
                        Notifier.remove(ResourceRegistry.getLongItem(8, bannerIndex));
                        Notifier.update();
                    }
                    return;
                }
                TreeNode3 node = nodeAt(focus);
                if (node != null) {
                    if (node.kind == 0) {
                        selected = nodeAt(focus);
                        onCommand(19);
                        return;
                    }
                    if ((node.kind != 1) && (node.kind != 2)) {
                        break;
                    }
                    int grpId = -100;
                    if (node.parent != null) {
                        try {
                            grpId = ((Integer)node.parent.data).intValue();
                        } catch (Exception ex1) {
                        }
                    }
                    if (grpId == -1) {
                        main.chatList.openChat((ListEntry)node.data);
                        return;
                    }
                    if (grpId == -7) {
                        selected = nodeAt(focus);
                        onCommand(45);
                        return;
                    }
                    if (grpId != -6) {
                        if (node.data instanceof ChannelItem) {
                            ChannelItem channel = (ChannelItem)node.data;
                            // An inactive channel with status 0 gets a context menu offering 1003
                            // and 1040 instead of being entered; any other channel is entered
                            // directly.
                            if (channel.getStatus() == 0) {
                                if (channel.isActive()) {
                                    enterChannel(channel);
                                    return;
                                }
                                TreeNode3 current = nodeAt(focus);
                                selected = current;
                                if (current != null) {
                                    contextMenu.clearItems();
                                    if ((current.data instanceof ChannelItem) && (((ChannelItem)current.data).getStatus() == 0)) {
                                        contextMenu.addItem(new Tab(QqStringTable.get(223), 1003, this, 0));
                                        contextMenu.addItem(new Tab(QqStringTable.get(671), 1040, this, 0));
                                    }
                                    contextMenu.setVisible(true);
                                }
                                return;
                            }
                            enterChannel(channel);
                            return;
                        }
                        if (node.data instanceof CacheEntry) {
                            main.chatList.openChat((ListEntry)node.data);
                            return;
                        }
                        if (node.data instanceof Contact) {
                            selected = nodeAt(focus);
                            onCommand(1040);
                        }
                    }
                }
                break;

              default:
                break;
            }
        }
    }

    /**
     * Both branches resend a pending message as mode 1 with the session id and its text; without
     * one, kind 9 opens mode 0 with the recipient shown and empty text, while other kinds open the
     * chat.
     */
    private void enterChannel(ChannelItem channel) {
        if (channel.getKind() == 9) {
            int sid = channel.getSessionId();
            Message2 lastMsg = channel.getPendingMessage();
            if (lastMsg != null) {
                main.dialogs.send(1, channel, channel.getSessionId(), lastMsg.getText());
            } else {
                main.dialogs.smsSender.setShowRecipient(true);
                main.dialogs.send(0, channel, sid, "");
            }
        } else {
            Message2 msg = channel.getPendingMessage();
            if (msg != null) {
                main.dialogs.send(1, channel, channel.getSessionId(), msg.getText());
            } else {
                main.chatList.openChat(channel);
            }
        }
    }

    /**
     * Finds the flattened row of a top-level item or of a child of a kind 0 category, expands that
     * category as a side effect and focuses it; returns false when the node is nowhere. With A
     * expanded holding 3 children and B collapsed, B's child at index 2 gives 1 + 3 for A, 1 for
     * B, plus 2 = row 7, and B is expanded.
     */
    public final boolean focusNode(TreeNode3 node)
    {
        int n = items.size();
        int shift = 0;
        boolean found = false;
        for (int i = 0; i < n; i++) {
            TreeNode3 cat = (TreeNode3)items.elementAt(i);
            if (cat.equals(node)) {
                found = true;
                break;
            }
            ++shift;
            if (cat.kind == 0) {
                int nitem = cat.children.indexOf(node);
                if (nitem != -1) {
                    cat.expanded = true;
                    shift += nitem;
                    found = true;
                    break;
                } else if (cat.expanded) { // category is expanded.
                    shift += cat.children.size();
                }
            }
        }
        if (found == true) {
            setFocus(shift);
            return true;
        }
        return false;
    }

    /**
     * Clamps index to -1 through count - 1, so an empty list gives -1, and scrolls only when focus
     * leaves the window, putting it on the top row unless that would leave empty rows below: with
     * 30 rows, 10 visible and focus 25, topIndex becomes min(25, 20) = 20.
     */
    private void setFocus(int index) {
        int n1 = getCount();
        if (index < -1) {
            index = -1;
        }
        if (index > n1 - 1) {
            index = n1 - 1;
        }
        focus = index;

        if (focus < topIndex || focus > topIndex + rows - 1) {
            if (getCount() <= rows) {
                topIndex = 0;
            } else {
                // show the focused item on the top row when it is outside the visible rows
                topIndex = Math.min(focus, n1 - rows);
            }
        }

        if (focus == -1) {
            animating = false;
        } else {
            animating = true;
        }
    }

    /**
     * The rectangle is not used; size comes from the frame, and the list returns to its first row.
     */
    protected final void setBounds(Rect2 r)
    {
        layout();
        topIndex = 0;
        focus = 0;
    }

    /**
     * Fits as many whole rows as the frame height less 6 allows and centres the leftover: height
     * 200 and cellHeight 20 give 194 / 20 = 9 rows and topOffset max(14 / 2, 6) = 7. The banner
     * height is not subtracted here; onShow redoes the sums for type 1.
     */
    public final void layout()
    {
        width = frame.getWidth();
        height = frame.getHeight();
        int availHeight = height - 6;
        rows = availHeight / cellHeight;
        topOffset = Math.max((availHeight - rows * cellHeight) / 2, topOffset);
        if (focus > 0)
            setFocus(focus);
    }

    /**
     * Stops rotation and drops the banner arrays; paint skips the banner while they are null and
     * onShow reloads them.
     */
    public final void onHide()
    {
        animating = false;
        bannerImages = null;
        bannerTitles = null;
    }

    /**
     * Runs when the list appears. Type 0 raises Notifier.pending; type 1 refills the -8 category,
     * reloads banners from resource 8 with string 447 for empty titles, reserves 72 pixels when
     * the current banner has an image and resets focus to the top. Type 2 only relayouts.
     */
    public final void onShow()
    {
        layout();
        if (itemMenu != null) {
            itemMenu.setVisible(false);
        }

        if (type == 0) {
            Notifier.pending ++;
            Notifier.update();
            return;
        }

        if (type == 1) {
            reloadCategory(-8);

            bannerCount = ResourceRegistry.readIntItem(8);
            bannerImages = new Image[bannerCount];
            bannerTitles = new String[bannerCount];
            for (int i = 0; i < bannerCount; i++) {
                bannerImages[i] = ResourceRegistry.getImageItem(8, i);
                String title = ResourceRegistry.getTextItem(8, i);
                if ((title == null) || (title.length() <= 0)) {
                    title = QqStringTable.get(447);
                }
                bannerTitles[i] = title;
            }
            if (bannerIndex >= bannerCount) {
                bannerIndex = 0;
            }

            // Height 200 and cellHeight 20 give (194 - 72) / 20 = 6 rows and a centring offset of
            // 1, so topOffset keeps its current value.
            height = frame.getHeight();
            int availableHeight = height - 6;
            if (bannerCount > 0 && bannerImages[bannerIndex] != null) {
                sealedHeight = 72;
                rows = (availableHeight - sealedHeight) / cellHeight;
                topOffset = Math.max((availableHeight - sealedHeight - rows * cellHeight) / 2, topOffset);
                if ((bannerIndex >= 0) && (bannerIndex < bannerCount)) {
                    Notifier.add(ResourceRegistry.getLongItem(8, bannerIndex));
                    Notifier.update();
                }
                animating = true;
            } else {
                sealedHeight = 0;
                rows = availableHeight / cellHeight;
                topOffset = Math.max((availableHeight - rows * cellHeight) / 2, topOffset);
                animating = false;
            }
            focus = 0;
            topIndex = 0;
            return;
        }
    }

    /**
     * Replaces items with one leaf per engine group, saved groups first, then reclamps focus.
     */
    private synchronized void rebuildGroups()
    {
        Vector groups = AppEngine.getGroups();
        // The loop runs size() times and each pass either steps past a saved group or moves the
        // unsaved one at index to the end, so unsaved groups keep their order: [U1, S1, U2]
        // becomes [S1, U2, U1] and then [S1, U1, U2]. The vector from AppEngine.getGroups is
        // reordered in place.
        int index = 0;
        // saved groups first, the others are moved to the end
        for (int i = 0; i < groups.size(); i++) {
            CacheEntry grp = (CacheEntry)groups.elementAt(index);
            if (grp.getSavedState() == 1) {
                index++;
            } else {
                groups.removeElementAt(index);
                groups.addElement(grp);
            }
        }
        Vector categorys = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            CacheEntry grp = (CacheEntry)groups.elementAt(i);
            categorys.addElement(TreeNode3.createLeaf(grp.getName(), null, grp));
        }
        this.items = categorys;
        setFocus(focus);
    }

    /**
     * Builds the contact tree: the -2 category first, the -1 chat category only while chatList
     * holds messages, the 0 default category, then one category per engine group id that has a
     * name, added only while showGroups is set.
     */
    private synchronized void rebuildContacts() {
        TreeNode3 proxy = TreeNode3.createBranch(QqStringTable.get(400), null, new Integer(-2));
        TreeNode3 talking = TreeNode3.createBranch("\u6b63\u5728\u804a\u5929", null, new Integer(-1));
        TreeNode3 defaultcat = TreeNode3.createBranch(QqStringTable.get(144), null, new Integer(0));
        Vector cats = new Vector();
        cats.addElement(proxy);
        if (main.chatList.getMessageCount() > 0)
            cats.addElement(talking);
        cats.addElement(defaultcat);
        int gnames[] = AppEngine.getGroupIds();
        if (gnames != null) {
            for (int i = 0; i < gnames.length; i++) {
                String cname = AppEngine.getGroupName(gnames[i]);
                if ((cname != null) && (main.showGroups == true))
                    cats.addElement(TreeNode3.createBranch(cname, null, new Integer(gnames[i])));
            }
        }

        int catstat[] = new int[cats.size()];
        int catstatv[] = new int[cats.size()];
        int defaultIndex = cats.indexOf(defaultcat);

        // Every contact goes under -2 and counts toward both its visible and total figures.
        Vector contacts = AppEngine.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            ListEntry item = (ListEntry)contacts.elementAt(i);
            if (item instanceof Contact) {
                proxy.children.addElement(TreeNode3.createChild(null, null,
                                                    contacts.elementAt(i), proxy));
                catstat[0]++;
                catstatv[0]++;
            }
        }
        // add the channels to their categories, unmatched ones go to the default category.
        Vector channels = AppEngine.getChannels();
        // The search starts at index 1, so the -2 category never receives channels. Status 20
        // channels count toward the total but not the visible figure and are left out while
        // hideInactive is set; channels matching no category always go to the default one.
        int n = 1; // index
        label2:
        for (int i = 0; i < channels.size(); i++) {
            ChannelItem channel = (ChannelItem)channels.elementAt(i);
            n = 1;
            while (true) {
                if (n < cats.size()) {
                    TreeNode3 grp = (TreeNode3)cats.elementAt(n);
                    if (((Integer)grp.data).intValue() == channel.getGroupId()) {
                        catstat[n]++;
                        if (channel.getStatus() != 20) {
                            catstatv[n]++;
                            grp.children.addElement(TreeNode3.createChild(channel.getName(), null, channel, grp));
                        } else {
                            if (!hideInactive)
                                grp.children.addElement(TreeNode3.createChild(channel.getName(), null, channel, grp));
                        }
                        continue label2;
                    }
                    ++n;
                    continue;
                }
                defaultcat.children.addElement(TreeNode3.createChild(channel.getName(), null, channel, defaultcat));
                catstat[defaultIndex]++;
                if (channel.getStatus() != 20)
                    catstatv[defaultIndex]++;
                break;
            }
        }

        // Five channels of which three are not status 20 give "(3/5)"; the array is index-aligned
        // with cats, which becomes items.
        counts = new String[catstat.length];
        for (int i = 0; i < catstat.length; i++) {
            counts[i] = "(" + catstatv[i] + "/" + catstat[i] + ")";
        }
        // Both start collapsed unless the loop below finds a previous category with the same id.
        proxy.expanded = false;
        defaultcat.expanded = false;

        // keep the expanded state of the previous categories.
        n = 0;
        for (int i = 0; i < cats.size(); i++) {
            TreeNode3 node = (TreeNode3)cats.elementAt(i);
            Integer oldgidx = (Integer)node.data;
            // Each search starts at the last matched old position and the last match wins, so ids
            // are expected in the same order in both lists; every old item must hold Integer data
            // for the cast.
            for (int j = n; j < items.size(); j++) {
                TreeNode3 old = (TreeNode3)items.elementAt(j);
                int grpidx = ((Integer)old.data).intValue();
                if (grpidx == oldgidx.intValue()) {
                    node.expanded = old.expanded;
                    n = j;
                }
            }
        }

        this.items = cats;
        // Refills the -1 category and overwrites its count string.
        updateChatCategory();
    }

    /**
     * Replaces items with four categories, -4, -5, -6 and -8 in that order, each filled from its
     * engine list; expanded state is copied by position from the previous items.
     */
    private synchronized void rebuildMisc()
    {
        Vector catInfo = new Vector();
        TreeNode3 onlineList = TreeNode3.createBranch(QqStringTable.get(166), null, new Integer(-4));
        TreeNode3 offlineList = TreeNode3.createBranch(QqStringTable.get(167), null, new Integer(-5));
        TreeNode3 groupedList = TreeNode3.createBranch(QqStringTable.get(168), null, new Integer(-6));
        TreeNode3 netCallList = TreeNode3.createBranch(QqStringTable.get(169), null, new Integer(-8));
        fillCategory(onlineList);
        fillCategory(offlineList);
        fillCategory(groupedList);
        fillCategory(netCallList);
        catInfo.addElement(onlineList);
        catInfo.addElement(offlineList);
        catInfo.addElement(groupedList);
        catInfo.addElement(netCallList);

        // keep the expanded state of the previous categories.
        for (int i = 0; i < Math.min(this.items.size(), catInfo.size()); i++) {
            TreeNode3 node = (TreeNode3)catInfo.elementAt(i);
            TreeNode3 oldNode = (TreeNode3)this.items.elementAt(i);
            node.expanded = oldNode.expanded;
        }

        this.items = catInfo;
    }

    /**
     * Refills each top-level item whose id matches; only type 1 lists are touched.
     */
    public final void reloadCategory(int id)
    {
        if (type != 1) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            TreeNode3 node = (TreeNode3)items.elementAt(i);
            if (node.data instanceof Integer && ((Integer)node.data).intValue() == id) {
                fillCategory(node);
            }
        }
    }

    /**
     * Refills a type 1 category from the engine list for its id; unknown ids and a null list
     * return and leave the old children in place.
     */
    private synchronized void fillCategory(TreeNode3 node)
    {
        if (type == 1 && node.data instanceof Integer) {
            int id = ((Integer)node.data).intValue();
            Vector list;
            switch (id) {
              case -8:
                list = AppEngine.getNetCallList();
                // refresh the entries from the current channel data
                for (int i = 0; i < list.size(); i++) {
                    ChannelItem channel = (ChannelItem)list.elementAt(i);
                    long uin;
                    ChannelItem latest;
                    // Only entries with a positive id whose current channel is found take its
                    // display info, stamp, flags, status, badge and mark.
                    if (channel != null && (uin = channel.getId()) > 0L && (latest = AppEngine.findChannel(uin)) != null) {
                        channel.setDisplayInfo(latest.getDisplayInfo());
                        channel.setStamp(latest.getStamp());
                        channel.setFlags(latest.getFlags());
                        channel.setStatus(latest.getStatus());
                        channel.setBadge(latest.getBadge());
                        channel.setMarked((byte)(latest.isMarked() ? 1 : 0));
                    }
                }
                break;
              case -6:
                list = AppEngine.getGroupedList();
                break;
              case -5:
                list = AppEngine.getOfflineList();
                break;
              case -4:
                list = AppEngine.getOnlineList();
                break;
              default:
                return;
            }
            if (list == null) {
                return;
            }
            node.children.removeAllElements();
            for (int i = 0; i < list.size(); i++) {
                ListEntry entry = (ListEntry)list.elementAt(i);
                // Filters: -4 hides channels with status 20 or 40 while hideInactive is set, -8
                // keeps everything, and -5 and -6 hide status 20 channels while hiding, keep
                // contacts and drop entries of any other class.
                if (id == -4) {
                    if (!hideInactive || !(entry instanceof ChannelItem)
                            || ((ChannelItem)entry).getStatus() != 20 && ((ChannelItem)entry).getStatus() != 40) {
                        node.children.addElement(TreeNode3.createChild(null, null, list.elementAt(i), node));
                    }
                } else if (id == -8) {
                    node.children.addElement(TreeNode3.createChild(null, null, list.elementAt(i), node));
                } else if (entry instanceof ChannelItem) {
                    if (((ChannelItem)entry).getStatus() != 20) {
                        node.children.addElement(TreeNode3.createChild(null, null, entry, node));
                    } else if (!hideInactive) {
                        node.children.addElement(TreeNode3.createChild(null, null, entry, node));
                    }
                } else if (entry instanceof Contact) {
                    node.children.addElement(TreeNode3.createChild(null, null, list.elementAt(i), node));
                }
            }
            return;
        }
    }

    /**
     * Rebuilds for the current type, reclamps focus to the new row count and asks the canvas to
     * repaint.
     */
    public final void refresh()
    {
        if (type == 0) {
            rebuildContacts();
        } else if (type == 1) {
            rebuildMisc();
        } else if (type == 2) {
            rebuildGroups();
        }
        setFocus(focus);
        ((CanvasPlus) main.gameCanvas).repaint();
    }

    /**
     * Runs a menu command on `selected`; without a node only 11, 13, 14, 1036 and 16 get past this
     * check.
     */
    public final void onCommand(int cmd)
    {
        TreeNode3 node = selected;
        if (node == null && cmd != 11 && cmd != 13 && cmd != 14 && cmd != 1036 && cmd != 16) {
            return;
        }
        switch (cmd) {
          case -51:
            main.goBack();
            break;
          // Submenu commands fill subMenu for the id and attach it to mainMenu under that same id.
          case 9:
          case 11:
          case 12:
          case 13:
          case 14:
          case 1039:
            buildSubMenu(cmd);
            subMenu.setVisible(true);
            mainMenu.attachSubMenu(subMenu, cmd);
            return;
          case 16:
            buildSubMenu(cmd);
            subMenu.setVisible(true);
            mainMenu.attachSubMenu(subMenu, cmd);
            return;
          // 18 and 19 both flip the category and pull the window back if the list got shorter.
          case 18:
          case 19:
            node.expanded = !node.expanded;
            clampTop();
            return;
          // Confirmation dialogs: the dialog id picks the branch that onSuccess or onFailure runs
          // after the answer.
          case 23:
            main.messageBox.show(QqStringTable.get(398), QqStringTable.get(0), QqStringTable.get(2), 1, DialogId.LOG, main.mainMenu, true);
            return;
          case 24:
            return;
          case 26:
            main.messageBox.show(QqStringTable.get(138), QqStringTable.get(0), QqStringTable.get(2), 2, DialogId.REMOVE_CHANNEL, this, true);
            return;
          case 27:
            main.messageBox.show(QqStringTable.get(139), QqStringTable.get(0), QqStringTable.get(2), 2, DialogId.DELETE_CHANNEL, this, true);
            return;
          case 45:
            if (node.data instanceof ChannelItem) {
                ListEntry entry = (ChannelItem)node.data;
                main.showProfile(entry.getId(), entry.getType());
                return;
            }
            break;
          case 46:
            if (node.data instanceof ChannelItem) {
                main.showUserCard(((ChannelItem)node.data).getId());
                return;
            }
            break;
          // Sends a request carrying the channel id, resets its stamp to 0 and rebuilds the list.
          case 51:
            if (node.data instanceof ChannelItem) {
                ChannelItem channel = (ChannelItem)node.data;
                main.getNetwork().send(ResourceRegistry.buildRequest((byte)1, 4, "&B_UID=" + channel.getId()));
                channel.setStamp(0L);
                refresh();
                return;
            }
            break;
          case 52:
            if (node.data instanceof ChannelItem) {
                main.dialogs.showDetails((ChannelItem)node.data);
                return;
            }
            break;
          case 61:
            if (node.data instanceof ChannelItem) {
                ListEntry entry = (ChannelItem)node.data;
                main.showUserPage(entry.getId(), 4);
                return;
            }
            break;
          case 84:
            if (node.data instanceof ChannelItem) {
                ChannelItem channel = (ChannelItem)node.data;
                main.chatPanel.showFolder(channel);
                return;
            }
            break;
          case 100:
            if (node.data instanceof CacheEntry) {
                AppEngine.setGroupSaved((CacheEntry)node.data, (byte)1);
                return;
            }
            break;
          case 101:
            if (node.data instanceof CacheEntry) {
                AppEngine.setGroupSaved((CacheEntry)node.data, (byte)0);
                return;
            }
            break;
          case 102:
            if (node.data instanceof CacheEntry) {
                CacheEntry grp = (CacheEntry)node.data;
                main.mainMenu.openGroup(grp);
                return;
            }
            break;
          case 103:
            if (node.data instanceof CacheEntry) {
                CacheEntry grp = (CacheEntry)node.data;
                main.mainMenu.setup(grp);
                return;
            }
            break;
          // Sends a request with the session key when connected; otherwise launches resource 1
          // with the key.
          case 601:
            if (node.data instanceof ChannelItem) {
                ListEntry entry = (ChannelItem)node.data;
                if (AppEngine.isConnected()) {
                    main.getNetwork().request(7, AppEngine.getSessionKey(), "uin=" + entry.getId());
                    return;
                }
                ResourceRegistry.launch((byte)1, AppEngine.getSessionKey());
                return;
            }
            break;
          case 1003:
            if (node.data instanceof ChannelItem) {
                ChannelItem channel = (ChannelItem)node.data;
                if (channel.getKind() == 9) {
                    main.dialogs.smsSender.setShowRecipient(true);
                    main.dialogs.send(0, channel, 101, "");
                    return;
                }
                main.openChannel(channel);
                return;
            }
            return;
          // Creates a new kind 9 channel and opens mode 0 when connected; otherwise launches
          // resource 2 with the session key.
          case 1004:
            if (AppEngine.isConnected()) {
                ChannelItem channel = AppEngine.createChannel(0L, "", "", (short)9, 101);
                main.dialogs.send(0, channel, 101, "");
                return;
            }
            ResourceRegistry.launch((byte)2, AppEngine.getSessionKey());
            return;
          case 1013:
            if (node != null && node.kind == 1) {
                if (node.data instanceof ChannelItem) {
                    ListEntry entry = (ChannelItem)node.data;
                    main.showProfile(entry.getId(), entry.getType());
                    return;
                }
                if (node.data instanceof Contact) {
                    onCommand(1040);
                    return;
                }
            }
            break;
          case 1016:
            if (node != null && node.data instanceof ChannelItem) {
                ListEntry entry = (ChannelItem)node.data;
                main.tipPanel.showStatus(entry.getId());
                return;
            }
            break;
          case 1028:
            setHideInactive(true);
            return;
          case 1029:
            setHideInactive(false);
            return;
          // Opens the selected item: channels through enterChannel, groups as chats, contacts
          // below.
          case 1040:
            if (node.data instanceof ChannelItem) {
                enterChannel((ChannelItem)node.data);
                return;
            }
            if (node.data instanceof CacheEntry) {
                main.chatList.openChat((CacheEntry)node.data);
                return;
            }
            if (node.data instanceof Contact) {
                if (node.parent != null) {
                    Integer grpidx;
                    try {
                        grpidx = (Integer)node.parent.data;
                    } catch (Exception ne) {
                        ne.printStackTrace();
                        return;
                    }
                    int index;
                    // For contacts under -2 the notification at the same index in resource 10 is
                    // cleared, except for the category's last child.
                    if (grpidx.intValue() == -2 && (index = node.parent.children.indexOf(node)) >= 0
                            && index < node.parent.children.size() - 1) {
                        Notifier.clear(ResourceRegistry.getLongItem(10, index));
                        Notifier.update();
                    }
                }
                Contact contact = (Contact)node.data;
                // An active contact shows its next taken message by kind: 9 in the chat panel, 12
                // in a new mail canvas, 10 and 11 as group invites, 14 as text, 15 as status info,
                // anything else as an attachment; with no message nothing happens.
                if (contact.isActive()) {
                    Message2 msg = contact.takeMessage(false);
                    if (msg == null) {
                        return;
                    }
                    if (msg.getKind() == 9) {
                        main.chatPanel.showMessage(msg);
                        return;
                    }
                    if (msg.getKind() == 12) {
                        MailDetailCanvas gs = new MailDetailCanvas(main);
                        gs.load(msg.getText());
                        return;
                    }
                    if (msg.getKind() == 10) {
                        GroupInvites.show(msg.getText());
                        return;
                    }
                    if (msg.getKind() == 11) {
                        GroupInvites.show(msg.getText());
                        return;
                    }
                    if (msg.getKind() == 14) {
                        main.showText(msg.getText());
                        return;
                    }
                    if (msg.getKind() == 15) {
                        main.showStatusInfo("", msg.getText(), 7);
                        return;
                    }
                    main.tipPanel.openAttachment(msg);
                    return;
                }
                // An inactive contact opens its thread when it has no slot (-1), otherwise its
                // link message when present, otherwise the text of its resource 10 slot, resetting
                // the update count first for id 9902.
                int slot = contact.getSlot();
                if (slot == -1) {
                    main.chatPanel.showThread(contact);
                    return;
                }
                Message2 msg = contact.getLinkMessage();
                if (msg != null) {
                    main.showStatusInfo("", msg.getText(), 7);
                    return;
                }
                if (contact.getId() == 9902L) {
                    AppEngine.setUpdateCount(0L);
                }
                ResourceRegistry.showItemText(10, slot);
                return;
            }
            break;
          // In -4 removal only drops the engine's online entry and the row; elsewhere a channel is
          // also removed from the engine, the message cache and the chat list.
          case 1041:
            {
                int grpId = -100;
                if (node.parent != null) {
                    try {
                        grpId = ((Integer)node.parent.data).intValue();
                    } catch (Exception ex) {
                    }
                }
                if (grpId == -4) {
                    AppEngine.removeFromOnlineList(((ListEntry)node.data).getId());
                    node.parent.children.removeElement(node);
                    return;
                }
                if (node.data instanceof ChannelItem) {
                    ChannelItem channel = (ChannelItem)node.data;
                    AppEngine.removeChannel(channel);
                    AppEngine.messageCache.takeItem(channel);
                    main.chatList.removeMessage(channel);
                    node.parent.children.removeElement(node);
                    return;
                }
                break;
            }
          case 1042:
            main.messageBox.show(QqStringTable.get(678), QqStringTable.get(0), QqStringTable.get(2), 2, DialogId.CLEAR_ONLINE, this, true);
            return;
          case 1100:
            main.avatarCache.goBack();
            return;
          // Passes the channel's group id, id and remark to avatarCache.showResult.
          case 1106:
            {
                ChannelItem channel = (ChannelItem)node.data;
                byte groupId = channel.getGroupId();
                long uin = channel.getId();
                String remark = channel.getRemark();
                main.avatarCache.showResult(groupId, uin, remark);
                return;
            }
          default:
            break;
        }
    }

    /**
     * Any change rebuilds the list and returns focus to the first row.
     */
    private void setHideInactive(boolean sealed)
    {
        hideInactive = sealed;
        refresh();
        setFocus(0);
    }

    /**
     * Fills itemMenu for the focused row and makes that row the selected node; categories get an
     * empty menu. The caller shows the menu.
     */
    private void buildItemMenu()
    {
        TreeNode3 node = nodeAt(focus);
        selected = node;
        if (node == null) return;

        itemMenu.clearItems();
        switch (node.kind) {
          case 0:
            return;

          case 1:
          {
            short kind = ((ListEntry)node.data).getCategory();

            int grpId = -100;
            if (node.parent != null) {
                try {
                    grpId = ((Integer)node.parent.data).intValue();
                } catch (Exception ex) {
                }
            }
            // In -4, channels get 1013 unless their category is 9 and 84 when it is 1, groups get
            // 103, and every row gets 1041 and 1042.
            if (grpId == -4) {
                if (node.data instanceof ChannelItem) {
                    if (kind != 9)
                        itemMenu.addItem(new Tab(QqStringTable.get(46), 1013, this, 0));
                    if (kind == 1)
                        itemMenu.addItem(new Tab(QqStringTable.get(43), 84, this, 0));
                } else if (node.data instanceof CacheEntry) {
                    itemMenu.addItem(new Tab(QqStringTable.get(44), 103, this, 0));
                }
                itemMenu.addItem(new Tab(QqStringTable.get(672), 1041, this, 0));
                itemMenu.addItem(new Tab(QqStringTable.get(677), 1042, this, 0));
                return;
            }

            if (node.data instanceof ChannelItem)
            {
                // offset counts the optional refresh item so later inserts land after it: with
                // right 14 the menu [51, 1013, 61, -51] gains 84 at 2 and, when stored text 1 is
                // set, 601 at 4, giving [51, 1013, 84, 61, 601, -51].
                int offset = 0;
                ChannelItem channel = (ChannelItem)node.data;
                if (channel != null && ChannelItem.hasRight(channel.getRights(), (byte)14)) {
                    itemMenu.addItem(new Tab(refreshLabel, 51, this, 0));
                    offset++;
                }
                itemMenu.addItem(new Tab(QqStringTable.get(46), 1013, this, 0));
                itemMenu.addItem(new Tab(QqStringTable.get(445), 61, this, 0));
                itemMenu.addItem(new Tab(QqStringTable.get(260), -51, this, 0));

                switch (kind) {
                  case 1:
                    {
                        itemMenu.insertItem(new Tab(QqStringTable.get(43), 84, this, 0), offset + 1);
                        String grpname = ResourceRegistry.getStoredText((byte)1);
                        if ((grpname != null) && (grpname.length() > 0)) {
                            itemMenu.insertItem(new Tab(grpname, 601, this, 0), offset + 3);
                            return;
                        }
                        break;
                    }
                  case 2:
                  case 3:
                  case 4:
                  case 10:
                    itemMenu.addItem(new Tab(QqStringTable.get(92), 1016, this, 0));
                    break;
                  default:
                    break;
                }
            }
            break;
          }
          default:
            break;
        }
    }

    /**
     * Fills subMenu for a command id; for 11, 13, 14, 1039 and 16 the canvas fills it instead, 16
     * being passed on as 1036.
     */
    private void buildSubMenu(int cmd) {
        TreeNode3 node = nodeAt(focus);
        subMenu.clearItems();
        switch (cmd) {
          case 9:
            {
                // Each item starts with last argument 2 and is lowered to 0 by the focused entry.
                // In -1 a group lowers only 1040, while a channel lowers 1040 and 1004, and 1003
                // when flag 0x20 or 0x40 is set, a badge is shown or its status is 0. Outside -1 a
                // channel also lowers 1003 for kind 9, and lowers 1040 unless it is kind 9.
                int itemShareDataFilter = 2;
                int itemDeleteFilter = 2;
                int itemChannelSettingsFilter = 2;
                if ((node != null) && (node.kind != 0)) {
                    int grpId = -100;
                    if (node.parent != null) {
                        try {
                            grpId = ((Integer)node.parent.data).intValue();
                        } catch (Exception ex) {
                        }
                    }
                    if (grpId == -1) {
                        ListEntry info = (ListEntry)node.data;
                        if (info instanceof CacheEntry) {
                            itemShareDataFilter = 0;
                            itemDeleteFilter = 2;
                            itemChannelSettingsFilter = 2;
                        } else if (info instanceof ChannelItem) {
                            ChannelItem channel = (ChannelItem)info;
                            long flags = channel.getFlags();
                            if ((flags & 0x20L) == 0L && (flags & 0x40L) == 0L) {
                                if (!channel.hasBadge() && channel.getStatus() != 0) {
                                    itemDeleteFilter = 2;
                                } else {
                                    itemDeleteFilter = 0;
                                }
                            } else {
                                itemDeleteFilter = 0;
                            }
                            itemShareDataFilter = 0;
                            itemChannelSettingsFilter = 0;
                        }
                    } else {
                        ListEntry info = (ListEntry)node.data;
                        if (info instanceof ChannelItem) {
                            ChannelItem channel = (ChannelItem)info;
                            long flags = channel.getFlags();
                            if ((flags & 0x20L) == 0L && (flags & 0x40L) == 0L) {
                                if (!channel.hasBadge() && channel.getStatus() != 0 && channel.getKind() != 9) {
                                    itemDeleteFilter = 2;
                                } else {
                                    itemDeleteFilter = 0;
                                }
                            } else {
                                itemDeleteFilter = 0;
                            }
                            if (channel.getKind() != 9) {
                                itemShareDataFilter = 0;
                            } else {
                                itemShareDataFilter = 2;
                            }
                            itemChannelSettingsFilter = 0;
                        }
                    }
                }
                subMenu.addItem(new Tab(QqStringTable.get(683), 1040, this, itemShareDataFilter));
                subMenu.addItem(new Tab(QqStringTable.get(220), 1003, this, itemDeleteFilter));
                subMenu.addItem(new Tab(QqStringTable.get(221), 1004, this, itemChannelSettingsFilter));
                break;
            }

          case 11:
          case 13:
          case 14:
          case 1039:
            main.setMenu(subMenu, cmd, false);
            return;

          // Base items are 23, 1100 and the hide toggle (1029 while hiding, else 1028); channel
          // rows then insert by category value: 4 adds 1016 and 1041, 2 adds those plus 27, 1 adds
          // 52, 26, 27 and 1106, any other adds 1016 and 1041. Other rows get 52, 26, 27 with last
          // argument 2, plus 1106 when no entry is focused.
          case 12:
            {
                subMenu.addItem(new Tab(QqStringTable.get(151), 23, this, 0));
                subMenu.addItem(new Tab(QqStringTable.get(708), 1100, this, 0));
                if (hideInactive)
                    subMenu.addItem(new Tab(QqStringTable.get(592), 1029, this, 0));
                else
                    subMenu.addItem(new Tab(QqStringTable.get(591), 1028, this, 0));
                if (node != null && node.kind != 0) {
                    if (node.data instanceof ChannelItem) {
                        short ltype = ((ChannelItem)node.data).getCategory();
                        if (ltype == 4) {
                            subMenu.insertItem(new Tab(QqStringTable.get(92), 1016, this, 0), 1);
                            subMenu.insertItem(new Tab(QqStringTable.get(672), 1041, this, 0), 2);
                            return;
                        }
                        if (ltype == 2) {
                            subMenu.insertItem(new Tab(QqStringTable.get(92), 1016, this, 0), 1);
                            subMenu.insertItem(new Tab(QqStringTable.get(672), 1041, this, 0), 2);
                            subMenu.insertItem(new Tab(QqStringTable.get(48), 27, this, 0), 3);
                            return;
                        }
                        if (ltype == 1) {
                            subMenu.insertItem(new Tab(QqStringTable.get(106), 52, this, 0), 1);
                            subMenu.insertItem(new Tab(QqStringTable.get(47), 26, this, 0), 2);
                            subMenu.insertItem(new Tab(QqStringTable.get(48), 27, this, 0), 3);

                            // 1106 gets last argument 0 only when group ids exist and the entry is
                            // not in the -4 category.
                            int [] gnames = AppEngine.getGroupIds();
                            if ((gnames != null) && (gnames.length != 0) &&
                                (node.parent == null || ((Integer)node.parent.data).intValue() != -4)) {
                                subMenu.insertItem(new Tab(QqStringTable.get(716), 1106, this, 0), 4);
                                return;
                            }
                            subMenu.insertItem(new Tab(QqStringTable.get(716), 1106, this, 2), 4);
                            return;
                        }
                        subMenu.insertItem(new Tab(QqStringTable.get(92), 1016, this, 0), 1);
                        subMenu.insertItem(new Tab(QqStringTable.get(672), 1041, this, 0), 2);
                        return;
                    }
                    subMenu.insertItem(new Tab(QqStringTable.get(106), 52, this, 2), 1);
                    subMenu.insertItem(new Tab(QqStringTable.get(47), 26, this, 2), 2);
                    subMenu.insertItem(new Tab(QqStringTable.get(48), 27, this, 2), 3);
                    return;
                }
                subMenu.insertItem(new Tab(QqStringTable.get(106), 52, this, 2), 1);
                subMenu.insertItem(new Tab(QqStringTable.get(47), 26, this, 2), 2);
                subMenu.insertItem(new Tab(QqStringTable.get(48), 27, this, 2), 3);
                subMenu.insertItem(new Tab(QqStringTable.get(716), 1106, this, 2), 4);
                return;
            }

          case 16:
            main.setMenu(subMenu, 1036, false);
            return;

          default:
            break;
        }
    }

    /**
     * True while any of the four menus or a ScrollTextPanel is shown.
     */
    public final boolean hasPopup()
    {
        return mainMenu.isVisible() || subMenu.isVisible() || ScrollTextPanel.isShown() || itemMenu.isVisible() || contextMenu.isVisible();
    }

    /**
     * Pulls topIndex back when fewer than rows rows remain below it: 12 rows, 10 visible and
     * topIndex 5 leave 7, so topIndex becomes 2.
     */
    private void clampTop() {
        int n = getCount();
        if (topIndex >= 0 && topIndex < n && n - topIndex < rows)
            topIndex = Math.max(n - rows, 0);
    }

    /**
     * Both outcomes run the same code, which reads the dialog id from messageBox.getSelection
     * rather than from obj.
     */
    public final void onSuccess(Object obj)
    {
        onFailure(obj);
    }

    public final void onFailure(Object obj)
    {
        int id = main.messageBox.getSelection();
        // Removal uses the stored selected node; result 0 drops the chat and the row, 1 shows
        // string 142 and any other result string 143, each for 3000 ms.
        if (id == DialogId.REMOVE_CHANNEL) {
            TreeNode3 node = selected;
            if (node != null && node.kind == 1 && node.data instanceof ChannelItem) {
                ChannelItem channel = (ChannelItem)node.data;
                short result = AppEngine.removeChannel(channel);
                if (result == 0) {
                    main.chatList.removeMessage(channel);
                    node.parent.children.removeElement(node);
                } else if (result == 1) {
                    main.setStatus(QqStringTable.get(142), 3000L);
                } else {
                    main.setStatus(QqStringTable.get(143), 3000L);
                }
            }
        } else if (id == DialogId.DELETE_CHANNEL) {
            // Deletion acts on the row focused now, not on `selected`.
            TreeNode3 node = nodeAt(focus);
            if (node != null && node.kind == 1 && node.data instanceof ChannelItem) {
                ChannelItem channel = (ChannelItem)node.data;
                AppEngine.deleteChannel(channel);
                main.chatList.removeMessage(channel);
                node.parent.children.removeElement(node);
                main.setStatus(QqStringTable.get(141), 3000L);
            }
        } else if (id == DialogId.CLEAR_ONLINE) {
            // Empties the first -4 category found and then the engine's online list.
            for (int i = 0; i < items.size(); i++) {
                TreeNode3 node = (TreeNode3)items.elementAt(i);
                if (node.kind == 0) {
                    try {
                        int cat = ((Integer)node.data).intValue();
                        if (cat == -4) {
                            node.children.removeAllElements();
                            break;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            AppEngine.clearOnlineList();
        } else if (id == cancelId) {
            main.chatList.removeMessage((ListEntry)getAt(focus).data);
        }
        main.messageBox.reset();
    }

    public final void onCancel(Object obj)
    {
        main.messageBox.reset();
    }

    // rebuilds the category holding the current chats
    private void updateChatCategory()
    {
        // Only type 0 has a -1 category. Groups and channels not in status 20 count as visible,
        // contacts only toward the total; counts must already be built by rebuildContacts.
        if (type != 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            TreeNode3 node = (TreeNode3)items.elementAt(i);
            if (node.data instanceof Integer && ((Integer)node.data).intValue() == -1) {
                node.children.removeAllElements();
                int total = main.chatList.getMessageCount();
                int visible = 0;
                for (int j = 0; j < total; j++) {
                    ListEntry entry = main.chatList.getMessages()[j];
                    node.children.addElement(TreeNode3.createChild(null, null, entry, node));
                    if (entry instanceof CacheEntry) {
                        visible++;
                    } else if (entry instanceof ChannelItem && ((ChannelItem)entry).getStatus() != 20) {
                        visible++;
                    }
                }
                counts[i] = "(" + visible + "/" + total + ")";
                return;
            }
        }
    }

    /**
     * Matches pinned's data only against top-level items and uses the item's index as the row,
     * which equals the flattened row only when no category above it is expanded; pinned is cleared
     * whether or not it was found.
     */
    public final void restoreFocus()
    {
        if (pinned != null) {
            for (int i = 0; i < items.size(); i++) {
                if (pinned.data.equals(((TreeNode3)items.elementAt(i)).data)) {
                    setFocus(i);
                    break;
                }
            }
            pinned = null;
            return;
        }
    }

    /**
     * frame supplies the width and height read by layout, onShow and paint.
     */
    protected final void setParent(ScreenEvent parent)
    {
        super.setParent(parent);
        frame = parent;
    }

    private TreeNode3 nodeAt(int index)
    {
        return getAt(index);
    }

    private int getCount()
    {
        return count();
    }

    /**
     * Menu items report their command id here.
     */
    public final void onSelect(int id)
    {
        onCommand(id);
    }

    // reloads one category of the misc tab
    public final void navigate(int id)
    {
        // Has no effect outside type 1, since reloadCategory returns early.
        reloadCategory(id);
    }

    /**
     * Rebuilds the list for its type and repaints.
     */
    public final void update()
    {
        refresh();
    }

    // focuses the entry that was selected before the list was rebuilt
    public final void activate()
    {
        // Does nothing unless a type 2 left soft menu stored pinned.
        restoreFocus();
    }

    /**
     * Removes the node from its parent or from the top level, then reclamps focus to the new row
     * count.
     */
    public final void removeNode(TreeNode3 node)
    {
        if (node.parent != null) {
            node.parent.children.removeElement(node);
        } else {
            items.removeElement(node);
        }
        setFocus(focus);
    }

    // keys go to the list while one of its menus is open
    public final boolean isSelectable()
    {
        // True while a menu or a ScrollTextPanel is shown.
        return hasPopup();
    }
}
