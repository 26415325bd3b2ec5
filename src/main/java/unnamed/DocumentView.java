/*
 * Lays out a tree of TreeNode elements into rectangles and paints the visible part into two
 * off-screen images with a scrollbar, keeping focus and scroll state in a SessionState.
 * paintDocument with createNew set rebuilds the layout through layoutNode, layoutLeaf, layoutText
 * and wrapText, which also refill document.itemsList with the focusable nodes in document order,
 * then chooses or restores a focus. The navigation methods change document.mainRoot,
 * document.index and document.offsetY, add the scrolled distance to scrollOffset and set the dirty
 * flag, so the next paintDocument can either copy the last frame and redraw only the old and new
 * focus, shift the last frame and redraw an exposed strip, or repaint everything. The buffers,
 * fonts, trackedNode and viewClip are static and so shared by every instance. Focus changes are
 * made while holding lock, and painting runs while holding MessageQueue.paintLock.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DocumentView {

    // === 基本布局 ===
    private Rect bounds = new Rect();
    /**
     * Both sizes are bounds.bottom - bounds.top and bounds.right - bounds.left as computed in
     * setBounds; layout wraps lines at viewWidth and scrolling is clamped against viewHeight.
     */
    private short viewHeight = 0;
    private short viewWidth = 0;
    /**
     * Height of the root's laid-out rectangle; document.offsetY is kept between viewHeight -
     * contentHeight and 0 by scrollDown, scrollUp and the page methods.
     */
    private int contentHeight = 0;
    /**
     * Holds document.active across a relayout: it is read before layoutNode runs and written back
     * afterwards.
     */
    private boolean wasDirty = false;
    /**
     * Whether the view has input focus; every highlight in paintNode, paintFrame, paintChars and
     * paintInput also requires this flag.
     */
    private boolean focused = false;
    private Theme2 theme;
    /**
     * Last size passed to setFontSize; a change marks scrollPending so the scroll position can be
     * rescaled after the next relayout.
     */
    private int fontSize = 0;

    /**
     * Node that had focus before the latest navigation step; paintFocusedNodes repaints it so its
     * highlight is removed. Static, so shared by every view.
     */
    public static TreeNode trackedNode;
    /**
     * Session being shown; it is assigned only by paintDocument when createNew is true, so
     * navigation methods return false until then.
     */
    private SessionState document = null;
    /**
     * Together with lastContentHeight, lets paintDocument keep the same relative scroll position
     * once a font change has altered the content height.
     */
    private boolean scrollPending = false;
    private int lastContentHeight = 0;

    // === 字体 ===
    private static Font defaultFont = Font.getDefaultFont(); // 默认字体实例
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of one scroll step and of one text line; it is recomputed whenever setFontSize
     * replaces defaultFont.
     */
    private static short lineHeight = (short) (defaultFont.getHeight() + 4); // 行高，含padding

    // === 显示选项 ===
    private boolean showImages = true;
    /**
     * When true, four pixels at the right edge of bounds are reserved for the scrollbar.
     */
    private boolean scrollbarShown = true;
    /**
     * Loaded on first use by getErrorImage and then reused.
     */
    private Image errorImage = null;

    // === 状态 ===
    private boolean active = false;

    // === 选择状态 ===
    public int selectedIndex = -1;
    /**
     * One Integer per entry of document.pendingList; a nonzero value re-enables that entry on
     * refresh, used only when the counts match.
     */
    public Vector selectedFlags = null;

    // === 锚点 ===
    public ShortPair anchor = new ShortPair(); // 内容锚点

    // === 同步 ===
    private int[] lock = new int[0];
    /**
     * When true and no full repaint is requested, paintDocument only redraws the focus nodes over
     * the previous frame; see setDirty for how it changes.
     */
    private boolean dirty = false;

    // === 双缓冲 ===
    private static Image backBuffer;          // 后缓冲
    private static Image frontBuffer;         // 前缓冲
    private static Image swapBuffer;          // 交换缓冲

    // === 导航状态 ===
    private int scrollOffset = 0;
    /**
     * Number of itemsList positions moved by the last findNext* or findPrev* call, which skip
     * items hidden inside collapsed folders; callers add it to document.index.
     */
    private int nextStep = 1;
    private int prevStep = 1;

    // === 文本布局 ===
    private int charPos = 0;                  // 当前字符位置
    private int charsLeft = 0;                // 剩余字符数

    // === 绘制裁剪 ===
    private static Rect2 viewClip = new Rect2();

    /**
     * The clip is recreated here, replacing the static instance for every other view as well.
     */
    public DocumentView(short x, short y, short width, short height) {
        setBounds(x, y, width, height);
        viewClip = new Rect2();
    }

    /**
     * Rejects negative arguments with IllegalArgumentException before any state changes.
     */
    public final void setBounds(short x, short y, short width, short height) {
        if (x < 0 || y < 0 || height < 0 || width < 0) {
            throw new IllegalArgumentException();
        }

        // Dropping the old images first lets them be collected before the two new full-size images
        // are allocated.
        backBuffer = null;
        frontBuffer = null;
        swapBuffer = null;

        // Example: x 0, y 20, width 240, height 280 with the scrollbar shown gives left 1, top 20,
        // right 1 + 240 - 2 - 4 = 235 and bottom 299, so viewWidth is 234 and viewHeight 279.
        bounds.left = (short) (x + 1);
        bounds.top = (short) y;
        bounds.right = (short) (bounds.left + width - 1 - 1);
        bounds.bottom = (short) (bounds.top + height - 1);

        if (scrollbarShown) {
            bounds.right -= 4;
        }

        viewHeight = (short) (bounds.bottom - bounds.top);
        viewWidth = (short) (bounds.right - bounds.left);

        // A new size invalidates any saved frame, so the next paint must be a full repaint.
        MessageQueue.setRepaintAll(true);

        // The buffers measure width + x by height + y so the absolute screen coordinates used by
        // painting fall inside them.
        backBuffer = Image.createImage(width + x, height + y);
        frontBuffer = Image.createImage(width + x, height + y);
    }

    /**
     * Returns a new pair holding the document's x and y offsets, or 0 and 0 when no document has
     * been shown yet.
     */
    public final ShortPair getScrollOffset() {
        if (document != null) {
            return new ShortPair(document.offsetX, document.offsetY);
        }
        return new ShortPair((short) 0, (short) 0);
    }

    public final void setShowImages(boolean show) {
        this.showImages = show;
    }

    public final boolean isShowImages() {
        return showImages;
    }

    /**
     * Records the old content height only when the size really changes, so paintDocument can
     * rescale document.offsetY after the next relayout.
     */
    public final void setFontSize(int size) {
        if (size != fontSize) {
            scrollPending = true;
            lastContentHeight = contentHeight;
        }
        fontSize = size;

        // Replaces the static default font keeping its face and style; the size is handed to
        // Font.getFont, so it must be a size that method accepts. Layout picks up the new font
        // only at the next paintDocument with createNew.
        defaultFont = Font.getFont(
                defaultFont.getFace(),
                defaultFont.getStyle(),
                size
        );

        lineHeight = (short) (defaultFont.getHeight() + 4);
    }

    public final int getFontSize() {
        return fontSize;
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }

    public final int getWidth() {
        return viewWidth;
    }

    public final void setTheme(Theme2 theme) {
        this.theme = theme;
    }

    /**
     * Moves the right edge only when the setting actually flips, so repeated calls with the same
     * value never shift the bounds twice.
     */
    public final void setScrollbarShown(boolean shown) {
        if (shown && !scrollbarShown) bounds.right -= 4;
        if (!shown && scrollbarShown) bounds.right += 4;
        scrollbarShown = shown;
    }

    /**
     * Returns the previous focus state so a caller can restore it later.
     */
    public final boolean setFocused(boolean focused) {
        boolean result = this.focused;
        this.focused = focused;
        return result;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final boolean isScrollbarShown() {
        return scrollbarShown;
    }

    /**
     * Draws one frame onto g. With createNew it first adopts doc, relays it out and settles the
     * focus; it then paints into frontBuffer in one of three ways chosen by dirty and the
     * repaint-all flag, swaps the buffers and copies the result to g.
     */
    final void paintDocument(
            Graphics g,
            SessionState doc,
            boolean createNew,
            boolean refresh) {
        // Nothing can be painted until setBounds has allocated both buffers.
        if (frontBuffer == null || backBuffer == null) {
            return;
        }

        Graphics backGC = null;
        try {
            // Drawing goes to frontBuffer, which becomes backBuffer after the swap at the end of
            // this method.
            backGC = frontBuffer.getGraphics();
            backGC.setFont(defaultFont);

            if (doc != null) {
                if (createNew) {
                    this.document = doc;

                    if (this.document != null) {
                        // Restores each pending entry's enabled flag from selectedFlags, only on a
                        // refresh of a document with no focused item and only when both lists have
                        // the same length.
                        if (refresh && selectedFlags != null
                                && selectedFlags.size() == this.document.pendingList.size()
                                && this.document.index < 0) {
                            for (int i = 0; i < this.document.pendingList.size(); i++) {
                                ResourceEntry asset = (ResourceEntry) this.document.pendingList.elementAt(i);
                                asset.enabled = ((Integer) selectedFlags.elementAt(i)).intValue() != 0;
                            }
                        }
                        Font font = defaultFont;
                        SessionState ent = doc;
                        Font currentFont = font;
                        DocumentView this2View = this;
                        try {
                            // Relayout: itemsList is emptied and then refilled by layoutNode in
                            // document order, while document.active is saved and written back
                            // around it so layout does not change it.
                            TreeNode root = ent.getRoot();
                            this2View.wasDirty = ent.active;
                            this2View.document.itemsList.removeAllElements();

                            this2View.layoutNode(currentFont, new Rect(), root);
                            MessageQueue.setRepaintAll(true);
                            Rect s = root.getStyle();
                            // Content height is the root rectangle's height, for example top 0 and
                            // bottom 1200 gives 1200.
                            this2View.contentHeight = s.bottom - s.top;
                            ent.active = this2View.wasDirty;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // A refresh of a document without focus restores the focus saved in
                    // selectedIndex and the scroll offsets saved in anchor.
                    if (refresh) {
                        if (document.index < 0) {
                            if (selectedIndex >= 0) {
                                if (selectedIndex < document.itemsList.size()) {
                                    synchronized (lock) {
                                        TreeNode selected = (TreeNode) document.itemsList.elementAt(selectedIndex);
                                        document.active = true;
                                        document.mainRoot = selected;
                                        document.index = selectedIndex;
                                        document.mainRoot.expanded = true;
                                    }
                                } else {
                                    document.active = true;
                                }
                            }

                            short oldFx = anchor.first;
                            short oldSx = anchor.second;
                            short oldX = oldFx;
                            document.offsetX = oldX;
                            document.offsetY = oldSx;
                        }
                    }

                    // With no focus yet, the first item in itemsList whose level is not 206 gets
                    // focus and the view becomes focused; when every item has level 206 nothing is
                    // focused.
                    if (!document.active) {
                        for (int i = 0; i < document.itemsList.size(); i++) {
                            TreeNode item = (TreeNode) document.itemsList.elementAt(i);
                            if (item.getLevel() != 206) {
                                synchronized (lock) {
                                    item.expanded = true;
                                    focused = true;
                                    document.active = true;
                                    document.mainRoot = item;
                                    document.index = i;
                                    break;
                                }
                            }
                        }
                    }

                    // Keeps the same relative position after a font change: offsetY -300 with an
                    // old height of 1000 and a new one of 1500 becomes -450. Both heights must be
                    // positive to avoid dividing by zero.
                    if (scrollPending) {
                        if (contentHeight > 0 && lastContentHeight > 0) {
                            document.offsetY = (short) (document.offsetY * contentHeight / lastContentHeight);
                        }
                        scrollPending = false;
                    }
                }

                synchronized (MessageQueue.paintLock) {
                    TreeNode root = doc.getRoot();
                    DocumentView this5View = this;
                    // Fast path for a focus change without scrolling: the previous frame is copied
                    // unchanged and only the old and new focus nodes are redrawn inside the whole
                    // view.
                    if (dirty && !MessageQueue.isRepaintAll() && doc.mainRoot != null) {
                        backGC.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        viewClip.x = bounds.left;
                        viewClip.y = bounds.top;
                        viewClip.width = viewWidth;
                        viewClip.height = viewHeight;

                        paintFocusedNodes(backGC);
                    } else {
                        // Full or scroll repaint: the whole buffer is cleared, then the view area
                        // is filled, with theme.specialBackground when the document's
                        // secondaryText equals one fixed address string.
                        backGC.setColor(this5View.theme.background);
                        backGC.fillRect(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
                        if ("tencent://homepage/".equals(document.secondaryText)) {
                            backGC.setColor(this5View.theme.specialBackground);
                        } else {
                            backGC.setColor(this5View.theme.background);
                        }
                        backGC.fillRect(
                                bounds.left - 1,
                                bounds.top,
                                viewWidth + 1 + 1,
                                viewHeight + 1
                        );
                        backGC.setColor(this5View.theme.textColor);

                        // A requested full repaint covers the whole view and consumes the
                        // repaint-all flag.
                        if (MessageQueue.isRepaintAll()) {
                            viewClip.x = bounds.left;
                            viewClip.y = bounds.top;
                            viewClip.width = viewWidth;
                            viewClip.height = viewHeight;
                            MessageQueue.setRepaintAll(false);
                        } else {
                            backGC.drawImage(backBuffer, 0, scrollOffset,
                                    Graphics.TOP | Graphics.LEFT);

                            viewClip.x = bounds.left;
                            viewClip.y = scrollOffset <= 0 ?
                                    viewHeight + scrollOffset + bounds.top : bounds.top;
                            viewClip.width = viewWidth;
                            viewClip.height = Math.abs(scrollOffset);
                            // The strip is widened by one line toward the content that is already
                            // shown, so a line cut in half at the old edge is redrawn whole.
                            viewClip.y -= lineHeight;
                            viewClip.height += lineHeight;

                            // If the previously focused node reaches past the end of the strip,
                            // the strip is extended by that node's height so its old highlight is
                            // fully repainted.
                            if (trackedNode != null) {
                                if (viewClip.y + viewClip.height < trackedNode.getStyle().bottom) {
                                    viewClip.height += trackedNode.getStyle().bottom - trackedNode.getStyle().top;
                                }
                            }

                            // Keeps the strip between y 0 and bounds.bottom.
                            if (viewClip.y < 0) {
                                viewClip.height += viewClip.y;
                                viewClip.y = 0;
                            } else if (viewClip.y + viewClip.height > bounds.bottom) {
                                viewClip.height = bounds.bottom - viewClip.y;
                            }
                        }

                        Stack stack = null;
                        TreeNode aTreeNode1 = root;
                        Graphics graphics = backGC;
                        DocumentView this2 = this5View;
                        // Depth-first walk in document order: children are pushed last to first so
                        // the first child is popped next.
                        if (aTreeNode1 != null) {
                            stack = new Stack();
                            stack.push(aTreeNode1);
                            while (!stack.isEmpty()) {
                                TreeNode nt = (TreeNode) stack.pop();
                                int kid = nt.getLevel();

                                // Children of level 216 lists and of collapsed level 301 folders
                                // are not visited; list entries are drawn by paintListNode, and a
                                // collapsed folder hides its content.
                                if (kid != 216 &&
                                        (kid != 301 || ((ResourceEntry) nt).enabled) &&
                                        nt.getChildCount() > 0) {
                                    for (int i = nt.getChildCount() - 1; i >= 0; i--) {
                                        stack.push(nt.getChild(i));
                                    }
                                }

                                Rect rs = null;
                                if ((rs = nt.getStyle()) != null) {
                                    // The walk ends at the first node whose top is below the
                                    // visible bottom (-offsetY + viewHeight); that node is not
                                    // painted, and later nodes in document order are taken to be
                                    // lower still.
                                    if (rs.top > 0 - this2.document.offsetY + this2.viewHeight) {
                                        stack.removeAllElements();
                                        break;
                                    }
                                }

                                this2.paintNode(graphics, nt);
                            }
                        }

                        // The clip is widened back to the whole view so the focus highlights are
                        // repainted whole on top of the content.
                        viewClip.x = bounds.left;
                        viewClip.y = bounds.top;
                        viewClip.width = viewWidth;
                        viewClip.height = viewHeight;
                        paintFocusedNodes(backGC);

                        // The scrollbar fills the four-pixel strip at bounds.right; offsetY is
                        // zero or negative, so its negation is the distance scrolled.
                        if (scrollbarShown) {
                            int x = bounds.right;
                            int y = bounds.top;
                            int w = 4;
                            int h = viewHeight + 1;
                            int contentHeight1 = contentHeight;
                            int offsetY3 = document.offsetY;
                            paintScrollbar(backGC, x, y, w, h, contentHeight1, -offsetY3);
                        }
                    }
                    // After any path the pending scroll count and shift are cleared, and dirty is
                    // set so a following paint without scrolling can use the fast path.
                    MessageQueue.pendingScrolls = 0;
                    scrollOffset = 0;
                    setDirty(true, true);

                    // Swap: the frame just drawn becomes backBuffer and is drawn to g with anchor
                    // 0x14, which is Graphics.TOP | Graphics.LEFT.
                    swapBuffer = backBuffer;
                    backBuffer = frontBuffer;
                    frontBuffer = swapBuffer;
                    g.drawImage(backBuffer, 0, 0, 0x14);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the open dropdown of the focused level 216 list: rows of item text with the
     * highlighted row filled and, when not every row fits, a scrollbar. Returns at once unless
     * document.mainRoot is such a list.
     */
    final void paintListNode(Graphics g, SessionState doc, int highlightIndex) {
        if (doc.mainRoot.getLevel() != 216) {
            return;
        }

        AccountInfo list = (AccountInfo) doc.mainRoot;
        Font oldFont = g.getFont();
        // The popup uses the configured fontSize with the current face and style; the original
        // size is restored at the end.
        Font font = Font.getFont(g.getFont().getFace(), g.getFont().getStyle(), fontSize);
        g.setFont(font);

        int visibleCount = list.getChildCount();
        int rowHeight = font.getHeight() + 4;
        int maxHeight = visibleCount * rowHeight + 4;

        Rect itemRect = list.getStyle();
        // Space below the list on screen is viewHeight minus its bottom in view coordinates; when
        // the space above the list is larger, the popup opens upward instead.
        int availableTop = viewHeight - (itemRect.bottom + document.offsetY);
        boolean useBottom = true;

        if (itemRect.top + document.offsetY > availableTop) {
            availableTop = itemRect.top + document.offsetY;
            useBottom = false;
        }

        // Drops rows until the popup fits. Example: 10 items with rows of 20 need 204 pixels; with
        // 130 available it shrinks to 6 rows (124). Returns without painting when the popup does
        // not fit even with no rows.
        while (maxHeight > availableTop) {
            if (visibleCount <= 0) {
                return;
            }
            visibleCount--;
            maxHeight = visibleCount * rowHeight + 4;
        }

        int popupHeight = visibleCount;
        boolean bottomAnchored = useBottom;
        AccountInfo prevNode1 = list;
        Graphics g2 = g;
        DocumentView this5View = this;
        if (g2 != null && prevNode1 != null) {
            int savedColor;
            Rect styleRect;
            (styleRect = new Rect()).left = (short) (prevNode1.getStyle().left + (this5View.document.offsetX + this5View.bounds.left));
            styleRect.right = (short) (prevNode1.getStyle().right + (this5View.document.offsetX + this5View.bounds.left));
            // 行高 = 字体高度 + 4
            rowHeight = (short) (g2.getFont().getHeight() + 4);
            // Downward popups start at the list's bottom edge; upward ones end at its top edge.
            if (bottomAnchored) {
                styleRect.top = (short) (prevNode1.getStyle().bottom + (this5View.document.offsetY + this5View.bounds.top));
                styleRect.bottom = (short) (styleRect.top + rowHeight * popupHeight + 4);
            } else {
                styleRect.bottom = (short) (prevNode1.getStyle().top + (this5View.document.offsetY + this5View.bounds.top));
                styleRect.top = (short) (styleRect.bottom - rowHeight * popupHeight - 4);
            }
            savedColor = g2.getColor();
            g2.setColor(this5View.theme.background);
            g2.fillRect(styleRect.left, styleRect.top, styleRect.right - styleRect.left, styleRect.bottom - styleRect.top);
            g2.setColor(savedColor);

            // paintFrame insets styleRect by two pixels top and bottom, so row positions are
            // measured from the inset top.
            this5View.paintFrame(g2, styleRect, false);
            // extra is the first visible row; a negative value means no window has been set yet.
            int offset = prevNode1.extra;

            // First window: start at 0 when every row fits, otherwise centre on port (the current
            // selection) and clamp. Example: 20 items, 6 visible, port 12 gives 9, and 9 + 6 does
            // not exceed 20, so 9 is kept.
            if (offset < 0) {
                if (popupHeight == prevNode1.getChildCount()) {
                    offset = 0;
                } else if ((offset = prevNode1.port - popupHeight / 2) < 0) {
                    offset = 0;
                } else if (offset + popupHeight > prevNode1.getChildCount()) {
                    offset = prevNode1.getChildCount() - popupHeight;
                }
            }

            // Keeps the highlighted row (flags) inside the window. Example: window start 9 with 6
            // rows and flags 15 gives 15 > 14, so the window moves to start at 10.
            if (prevNode1.flags < offset) {
                offset = prevNode1.flags;
            } else if (prevNode1.flags > prevNode1.extra + popupHeight - 1) {
                offset = prevNode1.flags + 1 - popupHeight;
            }

            prevNode1.extra = offset;
            // 设置选中高亮颜色
            g2.setColor(this5View.theme.highlightBackground);
            // Each row takes its text from its first child when that child has level 218; a row
            // whose own level is 218 is left blank.
            for (int row = offset; row < offset + popupHeight && row <= prevNode1.getChildCount() - 1; ++row) {
                String nodeText2 = "";
                TreeNode item;
                if ((item = prevNode1.getChild(row)).getLevel() != 218) {
                    // 索引0的文本子节点包含显示文本
                    if (item != null && item.getChildCount() > 0 && item.getChild(0) != null &&
                            item.getChild(0).getLevel() == 218) {
                        nodeText2 = ((TreeNode2) item.getChild(0)).title;
                    }
                    if (nodeText2 == null) {
                        nodeText2 = "";
                    }

                    Rect textRect;
                    (textRect = new Rect()).left = styleRect.left;
                    textRect.right = styleRect.right;
                    textRect.top = (short) (styleRect.top + rowHeight * (row - offset));
                    textRect.bottom = (short) (textRect.top + rowHeight);

                    char[] availableHeight = nodeText2.toCharArray();
                    // The highlighted row is filled first, four pixels narrower when a scrollbar
                    // occupies the right side.
                    if (prevNode1.flags == row) {
                        int textWidth = 0;
                        if (popupHeight < prevNode1.getChildCount()) {
                            textWidth = 4;
                        }

                        // 背景填充
                        g2.fillRect(textRect.left + 1, textRect.top + 1,
                                textRect.right - textRect.left - 2 - textWidth,
                                textRect.bottom - textRect.top - 2);
                        this5View.paintChars(g2, textRect, availableHeight, true);
                    } else {
                        this5View.paintChars(g2, textRect, availableHeight, false);
                    }
                }
            }

            // The scrollbar is fed pixel sizes: the height of all rows as the page and the hidden
            // rows above the window as the offset.
            if (popupHeight < prevNode1.getChildCount()) {
                // 绘制滚动条
                this5View.paintScrollbar(g2, styleRect.right - 4, styleRect.top + 1,
                        4, styleRect.bottom - styleRect.top - 1,
                        rowHeight * prevNode1.getChildCount(), rowHeight * offset);
            }
        }

        g.setFont(
                Font.getFont(
                        g.getFont().getFace(),
                        g.getFont().getStyle(),
                        oldFont.getSize()
                )
        );
    }

    /**
     * Returns the itemsList entry after the focused one and sets nextStep to the distance moved.
     * When that entry lies in a collapsed folder, it keeps going until an entry with no folder
     * ancestor at all.
     */
    private TreeNode findNextSibling() {
        TreeNode result = null;
        nextStep = 1;

        if (document == null) {
            return result;
        }
        if (document.mainRoot == null) {
            return null;
        }

        // The focused item is already the last one, so there is nothing after it.
        if (document.index >= document.itemsList.size() - 1) {
            return null;
        }

        result = (TreeNode) document.itemsList.elementAt(document.index + 1);

        // Example: focus at 3, entries 4 and 5 inside a collapsed folder, entry 6 outside any
        // folder: nextStep ends at 3 and entry 6 is returned.
        ResourceEntry asset = findFolderAncestor(result);
        if (asset != null && !asset.enabled) {
            nextStep++;
            ResourceEntry asset2;
            for (; document.index + nextStep <= document.itemsList.size() - 1; nextStep++) {
                result = (TreeNode) document.itemsList.elementAt(document.index + nextStep);
                if ((asset2 = findFolderAncestor(result)) == null) {
                    break;
                }
            }

            // Reaching the end without finding an entry outside a folder leaves index + nextStep
            // equal to the list size, and null is returned.
            if (document.index + nextStep == document.itemsList.size()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Same search as findNextSibling but starting from any index and without requiring a focused
     * node; callers chain it by adding each nextStep to a running total.
     */
    private TreeNode findNextSiblingAt(int startIndex) {
        TreeNode result = null;
        nextStep = 1;

        if (document == null) {
            return result;
        }

        if (startIndex >= document.itemsList.size() - 1) {
            return null;
        }

        result = (TreeNode) document.itemsList.elementAt(startIndex + 1);

        ResourceEntry asset = findFolderAncestor(result);
        if (asset != null && !asset.enabled) {
            nextStep++;
            ResourceEntry asset2;
            for (; startIndex + nextStep <= document.itemsList.size() - 1; nextStep++) {
                result = (TreeNode) document.itemsList.elementAt(startIndex + nextStep);
                if ((asset2 = findFolderAncestor(result)) == null) {
                    break;
                }
            }

            if (startIndex + nextStep == document.itemsList.size()) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Mirror of findNextSibling toward the start of itemsList, reporting the distance in prevStep.
     */
    private TreeNode findPrevSibling() {
        TreeNode result = null;
        prevStep = 1;

        if (document == null) {
            return result;
        }
        if (document.mainRoot == null) {
            return null;
        }

        if (document.index <= 0) {
            return null;
        }

        result = (TreeNode) document.itemsList.elementAt(document.index - 1);

        ResourceEntry asset = findFolderAncestor(result);
        if (asset != null && !asset.enabled) {
            prevStep++;
            ResourceEntry asset2;
            for (; document.index - prevStep >= 0; prevStep++) {
                result = (TreeNode) document.itemsList.elementAt(document.index - prevStep);
                if ((asset2 = findFolderAncestor(result)) == null) {
                    break;
                }
            }

            // Running past entry 0 without finding an entry outside a folder gives index -
            // prevStep of -1 and a null result.
            if (document.index - prevStep == -1) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Backward counterpart of findNextSiblingAt, starting from any index.
     */
    private TreeNode findPrevSiblingAt(int startIndex) {
        TreeNode result = null;
        prevStep = 1;

        if (document == null) {
            return result;
        }

        if (startIndex <= 0) {
            return null;
        }

        result = (TreeNode) document.itemsList.elementAt(startIndex - 1);

        ResourceEntry asset = findFolderAncestor(result);
        if (asset != null && !asset.enabled) {
            prevStep++;
            ResourceEntry asset2;
            for (; startIndex - prevStep >= 0; prevStep++) {
                result = (TreeNode) document.itemsList.elementAt(startIndex - prevStep);
                if ((asset2 = findFolderAncestor(result)) == null) {
                    break;
                }
            }

            if (startIndex - prevStep == -1) {
                result = null;
            }
        }

        return result;
    }

    /**
     * More than one scroll since the last paint makes a shifted-frame repaint pointless, so a full
     * repaint is requested instead.
     */
    private static boolean updateDisplay() {
        // 连续多次滚动后改为整屏重绘
        if (MessageQueue.pendingScrolls > 1) {
            MessageQueue.setRepaintAll(true);
        }
        return MessageQueue.isRepaintAll();
    }

    /**
     * Moves the content up by amount pixels, stopping where the content's bottom meets the view's
     * bottom: viewHeight 280 and contentHeight 1000 give a lowest offset of -720.
     */
    private void scrollDown(int amount) {
        document.offsetY -= amount;
        if (document.offsetY < viewHeight - contentHeight) {
            document.offsetY = (short) (viewHeight - contentHeight);
        }
    }

    /**
     * Moves the content down by amount pixels, stopping at offset 0 where the content's top meets
     * the view's top.
     */
    private void scrollUp(int amount) {
        document.offsetY += amount;
        if (document.offsetY > 0) {
            document.offsetY = 0;
        }
    }

    /**
     * Moves focus to the nearest item on the next visual line down, or scrolls one line when there
     * is none or it is not yet visible. Returns false only when nothing changed.
     */
    final boolean scrollNext() {
        if (document == null) {
            return false;
        }

        TreeNode nextSibling;
        short previousOffset = document.offsetY;
        // The current focus is remembered so the next paint removes its highlight.
        trackedNode = document.mainRoot;

        nextSibling = findNextSibling();
        int siblingIndex = nextStep;
        // No later item: scroll a line while content still lies below the view; otherwise report
        // that nothing happened.
        if (nextSibling == null) {
            if (contentHeight > viewHeight - document.offsetY) {
                scrollDown(lineHeight);
                scrollOffset += document.offsetY - previousOffset;
                setDirty(false, true);
                updateDisplay();
                return true;
            } else {
                setDirty(true, false);
                updateDisplay();
                return false;
            }
        }

        Rect rSibling;
        // For folders (level 301) only the header row in primary counts, not the whole expanded
        // box.
        Rect rNode = document.mainRoot.getStyle();
        if (document.mainRoot.getLevel() == 301) {
            rNode = ((ResourceEntry) document.mainRoot).primary;
        }
        rSibling = nextSibling.getStyle();
        if (nextSibling.getLevel() == 301) {
            rSibling = ((ResourceEntry) nextSibling).primary;
        }

        // Skips items on the same line as the focus, meaning items whose top is above the focus's
        // bottom less one pixel. Example: focus spanning 40 to 60 skips items with top 40 and
        // stops at one with top 59 or lower down.
        while (rSibling.top < rNode.bottom - 1) {
            nextSibling = findNextSiblingAt(document.index + siblingIndex);
            siblingIndex += nextStep;
            if (nextSibling == null) {
                if (contentHeight > viewHeight - document.offsetY) {
                    scrollDown(lineHeight);
                    scrollOffset += document.offsetY - previousOffset;
                    setDirty(false, true);
                    updateDisplay();
                    return true;
                } else {
                    setDirty(true, false);
                    updateDisplay();
                    return false;
                }
            }
            rSibling = nextSibling.getStyle();
            if (nextSibling.getLevel() == 301) {
                rSibling = ((ResourceEntry) nextSibling).primary;
            }
        }

        // The candidate line must start at least one line above the view's bottom edge; otherwise
        // the view only scrolls a line so that it comes into sight first.
        if (rSibling.top + document.offsetY <= viewHeight - lineHeight) {
            short rf_bottom = rSibling.bottom;
            int f_x_center = (rNode.right + rNode.left) / 2;
            int minDistance;

            // Among items on the candidate line (bottoms within one line of the first one), picks
            // the horizontal centre nearest the focus's centre, stopping once the distance no
            // longer shrinks. Example: focus centre 100 and candidates 30, 90, 170 give distances
            // 70, 10, 130, so the one at 90 wins.
            if ((minDistance = (rSibling.right + rSibling.left) / 2 - f_x_center) < 0) {
                minDistance = -minDistance;
            }

            // 在同一行内选择水平中心最接近的节点
            TreeNode candidateNode;
            int stepValue;
            Rect rNext;
            do {
                candidateNode = nextSibling;
                nextSibling = findNextSiblingAt(document.index + siblingIndex);
                stepValue = siblingIndex;
                siblingIndex += nextStep;

                if (nextSibling == null) {
                    break;
                }

                rNext = nextSibling.getStyle();
                if (nextSibling.getLevel() == 301) {
                    rNext = ((ResourceEntry) nextSibling).primary;
                }
                int distance;
                if ((distance = (rNext.right + rNext.left) / 2 - f_x_center) < 0) {
                    distance = -distance;
                }

                if (minDistance <= distance) {
                    break;
                }
                minDistance = distance;
            } while (rNext.bottom - rf_bottom < lineHeight);

            // 同步更新数据（线程安全）
            synchronized (lock) {
                // 取消当前激活节点的展开状态
                document.mainRoot.expanded = false;
                // 将主根节点替换为选中的候选节点对象
                document.mainRoot = candidateNode;
                // 更新节点索引
                document.index += stepValue;
                // 标记新激活节点为展开状态
                document.mainRoot.expanded = true;
            }

            // After moving, a line is scrolled when the old focus's bottom was already within one
            // line of the view's bottom.
            if (rNode.bottom + document.offsetY >= viewHeight - lineHeight) {
                scrollDown(lineHeight);
            }
        } else {
            scrollDown(lineHeight);
        }

        // A pure focus change keeps the dirty state for the fast path; a scroll clears it and adds
        // the offset change to scrollOffset for the shifted repaint.
        if (previousOffset == document.offsetY) {
            setDirty(true, false);
        } else {
            setDirty(false, true);
            scrollOffset += document.offsetY - previousOffset;
        }
        updateDisplay();

        return true;
    }

    /**
     * Moves focus to the next item in itemsList order, ignoring position on screen, or scrolls a
     * line when that item is below the usable view. Returns false when there is no next item, even
     * if it scrolled.
     */
    final boolean selectNext() {
        TreeNode result = null;

        if (document == null) {
            return false;
        }

        result = findNextSibling();
        short previousOffset = document.offsetY;
        trackedNode = document.mainRoot;
        int step = nextStep;

        if (result == null) {
            if (contentHeight > viewHeight - document.offsetY) {
                scrollDown(lineHeight);
                scrollOffset += document.offsetY - previousOffset;
                setDirty(false, true);
            } else {
                setDirty(true, false);
            }
            updateDisplay();

            return false;
        }

        Rect rr;
        if ((rr = result.getStyle()).top + document.offsetY <= viewHeight - lineHeight) {
            synchronized (lock) {
                document.mainRoot.expanded = false;
                result.expanded = true;
                document.mainRoot = result;
                document.index += step;
            }
        } else {
            scrollDown(lineHeight);
        }

        if (previousOffset == document.offsetY) {
            setDirty(true, false);
        } else {
            setDirty(false, true);
            scrollOffset += document.offsetY - previousOffset;
        }
        updateDisplay();

        return true;
    }

    /**
     * Upward counterpart of scrollNext: finds the nearest item on the previous visual line, or
     * scrolls a line when there is none or it is still above the view.
     */
    final boolean scrollPrev() {
        TreeNode result = null;
        TreeNode candidate = null;

        if (document == null) {
            return false;
        }

        short previousOffset = document.offsetY;
        trackedNode = document.mainRoot;

        result = findPrevSibling();
        int lastStep = prevStep;
        if (result == null) {
            if (document.offsetY < 0) {
                scrollUp(lineHeight);
                scrollOffset += document.offsetY - previousOffset;
                setDirty(false, true);
                updateDisplay();

                return true;
            } else {
                setDirty(true, false);
                updateDisplay();

                return false;
            }
        }

        Rect rNode;
        Rect rSibling;

        rNode = document.mainRoot.getStyle();
        if (document.mainRoot.getLevel() == 301) {
            rNode = ((ResourceEntry) document.mainRoot).primary;
        }
        rSibling = result.getStyle();
        if (result.getLevel() == 301) {
            rSibling = ((ResourceEntry) result).primary;
        }

        // Skips items on the focus's own line, meaning items whose bottom is below the focus's top
        // plus one pixel.
        while (rSibling.bottom > rNode.top + 1) {
            result = findPrevSiblingAt(document.index - lastStep);
            lastStep += prevStep;
            if (result == null) {

                if (document.offsetY < 0) {
                    scrollUp(lineHeight);
                    scrollOffset += document.offsetY - previousOffset;
                    setDirty(false, true);
                    updateDisplay();

                    return true;
                }
                setDirty(true, false);
                updateDisplay();

                return false;
            }
            rSibling = result.getStyle();
            if (result.getLevel() == 301) {
                rSibling = ((ResourceEntry) result).primary;
            }
        }

        // The candidate line must end below the view's top edge to be visible; otherwise the view
        // only scrolls up a line.
        if (rSibling.bottom + document.offsetY > 0) {
            int h;
            short rf_bottom = rSibling.bottom;
            int f_x_center = (rNode.right + rNode.left) / 2;

            // Same nearest-centre choice as scrollNext, walking left along the previous line while
            // bottoms stay within one line of the first candidate's bottom.
            if ((h = (rSibling.right + rSibling.left) / 2 - f_x_center) < 0) {
                h = -h;
            }

            // 在同一行内选择水平中心最接近的节点
            int oldStep;
            do {
                candidate = result;
                result = findPrevSiblingAt(document.index - lastStep);
                oldStep = lastStep;
                lastStep += prevStep;

                if (result == null) {
                    break;
                }

                rSibling = result.getStyle();
                if (result.getLevel() == 301) {
                    rSibling = ((ResourceEntry) result).primary;
                }
                int distance;
                if ((distance = (rSibling.right + rSibling.left) / 2 - f_x_center) < 0) {
                    distance = -distance;
                }

                if (h <= distance) {
                    break;
                }
                h = distance;
            } while (rf_bottom - rSibling.bottom < lineHeight);

            synchronized (lock) {
                document.mainRoot.expanded = false;
                document.mainRoot = candidate;
                document.index -= oldStep;
                document.mainRoot.expanded = true;
            }

            // Scrolls up a line when the last examined item or the old focus is within one line of
            // the top edge, but only if the view is not already at the top.
            if (rSibling != null && rSibling.top + document.offsetY < lineHeight && document.offsetY < 0) {
                scrollUp(lineHeight);
            } else if (rNode.top + document.offsetY < lineHeight && document.offsetY < 0) {
                scrollUp(lineHeight);
            }
        } else {
            if (document.offsetY < 0) {
                scrollUp(lineHeight);
            }
        }

        if (previousOffset == document.offsetY) {
            setDirty(true, false);
        } else {
            setDirty(false, true);
            scrollOffset += document.offsetY - previousOffset;
        }
        updateDisplay();

        return true;
    }

    /**
     * Upward counterpart of selectNext: previous item in list order, taken as focus once its
     * bottom is at least one line into the view.
     */
    final boolean selectPrev() {
        TreeNode result = null;

        if (document == null) {
            return false;
        }

        result = findPrevSibling();
        short previousOffset = document.offsetY;
        trackedNode = document.mainRoot;
        int step = prevStep;

        if (result == null) {
            if (document.offsetY < 0) {
                scrollUp(lineHeight);
                scrollOffset += document.offsetY - previousOffset;
                setDirty(false, true);
                updateDisplay();
                return true;
            } else {
                setDirty(true, false);
                updateDisplay();
                return false;
            }
        }

        Rect rCurrent = document.mainRoot.getStyle();
        Rect rr;
        if ((rr = result.getStyle()).bottom + document.offsetY >= lineHeight) {
            synchronized (lock) {
                document.mainRoot.expanded = false;
                result.expanded = true;
                document.mainRoot = result;
                document.index -= step;
            }
            if (rCurrent.top + document.offsetY < lineHeight && document.offsetY < 0) {
                scrollUp(lineHeight);
            }
        } else if (document.offsetY < 0) {
            scrollUp(lineHeight);
        }

        if (previousOffset == document.offsetY) {
            setDirty(true, false);
        } else {
            setDirty(false, true);
            scrollOffset += document.offsetY - previousOffset;
        }
        updateDisplay();

        return true;
    }

    /**
     * Scrolls one page down less one line of overlap and moves focus to the first item below the
     * new top edge. At the bottom, or when everything fits, it instead moves focus down two lines
     * through scrollNext.
     */
    final boolean pageDown() {
        if (document == null) {
            return false;
        }

        MessageQueue.setRepaintAll(true);
        setDirty(false, true);
        if (document.offsetY == viewHeight - contentHeight || viewHeight >= contentHeight) {
            if (!scrollNext()) {
                return false;
            }
            scrollNext();
        } else {
            // Example: offsetY 0, viewHeight 280 and lineHeight 20 give -260, clamped to
            // viewHeight - contentHeight.
            int scrollDistance = document.offsetY - viewHeight + lineHeight;
            if (scrollDistance < viewHeight - contentHeight) {
                scrollDistance = viewHeight - contentHeight;
            }

            TreeNode result;
            int pageStep; // 相对于当前元素的偏移量

            result = findNextSibling();
            pageStep = nextStep;
            // 一直向下找，直到找到位于新视图内的元素
            while (result != null && result.getStyle().top <= -scrollDistance) {
                result = findNextSiblingAt(document.index + pageStep);
                pageStep += nextStep;
            }

            if (result != null) {
                synchronized (lock) {
                    document.mainRoot.expanded = false;
                    result.expanded = true;
                    document.mainRoot = result;
                    document.index = document.index + pageStep;
                }
            }

            document.offsetY = (short) scrollDistance;
            if (document.offsetY < viewHeight - contentHeight) {
                document.offsetY = (short) (viewHeight - contentHeight);
            }
        }
        return true;
    }

    /**
     * Scrolls one page up less one line, or, at the top already, moves focus up two lines through
     * scrollPrev.
     */
    final boolean pageUp() {
        if (document == null) {
            return false;
        }

        MessageQueue.setRepaintAll(true);
        setDirty(false, true);
        if (document.offsetY == 0) {
            if (!scrollPrev()) {
                return false;
            }
            scrollPrev();
        } else {
            // Example: offsetY -520, viewHeight 280 and lineHeight 20 give -260; anything above 0
            // is clamped to 0.
            int scrollDistance = document.offsetY + viewHeight - lineHeight;
            if (scrollDistance > 0) {
                scrollDistance = 0;
            }

            TreeNode prevResult = null;
            int prevResultStep = 0;
            TreeNode result;
            int pageStep;

            result = findPrevSibling();
            pageStep = prevStep;
            // 一直向上找，直到找到位于新视图之上的元素
            while (result != null && result.getStyle().top > -scrollDistance) {
                prevResult = result;
                prevResultStep = pageStep;
                result = findPrevSiblingAt(document.index - pageStep);
                pageStep += prevStep;
            }

            if (prevResult != null) {
                synchronized (lock) {
                    document.mainRoot.expanded = false;
                    prevResult.expanded = true;
                    document.mainRoot = prevResult;
                    document.index -= prevResultStep;
                }
            } else if (result != null) {
                synchronized (lock) {
                    document.mainRoot.expanded = false;
                    result.expanded = true;
                    document.mainRoot = result;
                    document.index -= pageStep;
                }
            }

            document.offsetY = (short) scrollDistance;
            if (document.offsetY > 0) {
                document.offsetY = 0;
            }
        }

        return true;
    }

    /**
     * Focuses the first item and scrolls to the top; returns true only when the offset changed,
     * although a full repaint is requested either way.
     */
    final boolean selectFirst() {
        if (document == null) {
            return false;
        }

        MessageQueue.setRepaintAll(true);
        setDirty(false, true);
        if (document.mainRoot != null) {
            document.mainRoot.expanded = false;
        }

        if (document.itemsList.size() > 0) {
            synchronized (lock) {
                document.mainRoot = (TreeNode) document.itemsList.elementAt(0);
                document.index = 0;
                document.mainRoot.expanded = true;
            }
        }

        if (document.offsetY != 0) {
            document.offsetY = 0;
            return true;
        }
        return false;
    }

    /**
     * Focuses the last item and scrolls to the bottom; returns false when already there or when
     * the content is shorter than the view.
     */
    final boolean selectLast() {
        if (document == null) {
            return false;
        }

        MessageQueue.setRepaintAll(true);
        setDirty(false, true);
        if (document.mainRoot != null) {
            document.mainRoot.expanded = false;
        }

        if (document.itemsList.size() > 0) {
            synchronized (lock) {
                document.mainRoot = (TreeNode) document.itemsList.elementAt(document.itemsList.size() - 1);
                document.index = document.itemsList.size() - 1;
                document.mainRoot.expanded = true;
            }
        }

        if (document.offsetY == viewHeight - contentHeight || viewHeight > contentHeight) {
            return false;
        }

        document.offsetY = (short) (viewHeight - contentHeight);

        return true;
    }

    /**
     * Moves the dropdown highlight (flags) of the focused list one row down, stopping at the last
     * row; an out-of-range value jumps to the last row. The focused node must be a list, or the
     * cast fails.
     */
    final boolean nextListItem() {
        if (document == null) {
            return false;
        }

        AccountInfo list = (AccountInfo) document.mainRoot;
        int itemCount = list.getChildCount();
        if (list.flags < itemCount - 1 && list.flags >= 0) {
            list.flags++;
        } else {
            list.flags = itemCount - 1;
        }

        return true;
    }

    /**
     * Moves the dropdown highlight one row up; values at 0 or out of range become 0.
     */
    final boolean prevListItem() {
        if (document == null) {
            return false;
        }

        AccountInfo list = (AccountInfo) document.mainRoot;
        int itemCount = list.getChildCount();
        if (list.flags > itemCount - 1 || list.flags <= 0) {
            list.flags = 0;
        } else {
            list.flags--;
        }

        return true;
    }

    /**
     * Recursively lays out node from the pen position in contentRect (right is the pen x, top the
     * current line's top, bottom its bottom) and returns the pen position after the node as (x,
     * line top). Each node's rectangle, in document coordinates, is stored with setStyle.
     */
    private ShortPair layoutNode(Font font, Rect contentRect, TreeNode node) {
        try {
            TreeNode node2 = node;

            // 元素信息
            int level = node.getLevel();

            // 可被选中的节点
            boolean isLeafNode;
            // These levels are focusable. Level 206 is focusable only outside levels 202, 130 and
            // 203, where the enclosing node is the one that gets focus.
            if (level == 202 || level == 203 ||
                    level == 207 ||
                    level == 216 ||
                    (level >= 303 && level <= 309) || level == 301) {
                isLeafNode = true;
            } else if (level == 206) {
                isLeafNode = node2.getParent().getLevel() != 202 &&
                        node2.getParent().getLevel() != 130 &&
                        node2.getParent().getLevel() != 203;
            } else {
                isLeafNode = false;
            }

            // 父节点不是折叠的ResourceEntry时加入列表
            if (isLeafNode) {
                TreeNode parent;
                // A focusable node whose direct parent is a collapsed folder is left out of
                // itemsList, so navigation cannot reach it.
                if (!((parent = node.getParent()) instanceof ResourceEntry) || ((ResourceEntry) parent).enabled) {
                    document.itemsList.addElement(node);
                }
            }

            // 复制布局起点矩形
            Rect styleRect;
            styleRect = new Rect(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
            ShortPair layoutPos = new ShortPair();

            // Moving the pen to the right edge makes the first text laid out inside a level 304
            // node start on a new line.
            if (node.getLevel() == 304) {
                styleRect.right = viewWidth;
            }

            // 子节点数量
            int itemCount = node.getChildCount();

            // 不包含子节点的单独处理
            if (itemCount <= 0 && node.getLevel() != 301) {
                return layoutLeaf(font, contentRect, node);
            }

            Font styledFont;
            // Level 221 lays out its content in bold and level 222 in the small size; the chosen
            // font passes down to all descendants.
            switch (node.getLevel()) {
                case 221:
                    styledFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
                    break;
                case 222:
                    styledFont = Font.getFont(
                            font.getFace(),
                            font.getStyle(),
                            Font.SIZE_SMALL
                    );
                    break;
                default:
                    styledFont = font;
                    break;
            }

            switch (node.getLevel()) {
                // Dropdown list: sized from its widest entry, placed after the pen or on the next
                // line, with the initially selected entry chosen from address.
                case 216: {
                    AccountInfo list = (AccountInfo) node;
                    Rect styleRect2 = styleRect;
                    Font currentFont = styledFont;
                    DocumentView this2View = this;
                    int nodeCount3 = list.getChildCount();
                    layoutPos = new ShortPair((short) 0, (short) 0);
                    Rect initRect;
                    (initRect = new Rect()).right = styleRect2.right;
                    initRect.bottom = styleRect2.bottom;
                    initRect.left = styleRect2.left;
                    initRect.top = styleRect2.top;

                    int maxWidth = 0;
                    for (int id = 0; id < nodeCount3; id++) {
                        TreeNode uid;
                        // Entries not at level 211 are removed, and the index and count are
                        // stepped back so the next entry is not skipped.
                        if ((uid = list.getChild(id)).getLevel() != 211) {
                            list.removeChild(uid);
                            id--;
                            nodeCount3--;
                        } else {

                            // Each entry gets an empty level 218 text child if it has none, so the
                            // popup always finds a title to draw.
                            if (uid.getChildCount() < 1) {
                                TreeNode2 txtN = new TreeNode2();
                                txtN.setLevel(218);
                                txtN.title = "";
                                uid.addChild(txtN);
                            }
                            TreeNode uid2 = uid.getChild(0);
                            if (uid2.getLevel() == 218) {
                                initRect.right = (short) (styleRect2.right + 2);
                                char[] drawChars2 = ((TreeNode2) uid2).title.toCharArray();

                                // Entry width is its text plus padding plus one wide character
                                // ('国') plus four pixels. If an entry does not fit after the pen,
                                // the list wraps to the next line, and an entry as wide as the
                                // view clamps the width and ends the scan.
                                short itemWidth = (short) (currentFont.charsWidth(drawChars2, 0, drawChars2.length) +
                                        4 + currentFont.charWidth('国') + 4);
                                if (itemWidth > this2View.viewWidth - initRect.right) {
                                    layoutPos.second = initRect.bottom;
                                    if (itemWidth >= this2View.viewWidth) {
                                        layoutPos.first = this2View.viewWidth;
                                        maxWidth = 1;
                                        break;
                                    }

                                    if (maxWidth == 0 || maxWidth != 0 && itemWidth > layoutPos.first) {
                                        layoutPos.first = itemWidth;
                                    }

                                    maxWidth = 1;
                                } else if (maxWidth == 0 && itemWidth > layoutPos.first - initRect.right) {
                                    layoutPos.first = (short) (initRect.right + itemWidth);
                                    layoutPos.second = initRect.top;
                                }
                            }
                        }
                    }

                    // maxWidth serves as a wrapped flag: a wrapped list starts at x 0; otherwise
                    // it starts two pixels after the pen.
                    if (maxWidth != 0) {
                        initRect.left = 0;
                    } else {
                        initRect.left = (short) (styleRect2.right + 2);
                    }
                    initRect.top = layoutPos.second;

                    // The final width adds room for the arrow, and the height is one font line
                    // plus eight pixels, but never less than the current line.
                    initRect.right = layoutPos.first = (short) (layoutPos.first +
                            currentFont.charWidth('国') + 4);
                    initRect.bottom = (short) (initRect.top + currentFont.getHeight() + 4 + 4);

                    if (initRect.bottom < styleRect2.bottom) {
                        initRect.bottom = styleRect2.bottom;
                    }

                    list.setStyle(initRect);
                    itemCount = list.getChildCount();

                    // When address is set, port becomes the index of the first entry whose value
                    // equals it; an out-of-range port then falls back to 0, and the highlight
                    // starts on port.
                    if (list.address != null && list.address.length() > 0) {
                        for (int id = 0; id < itemCount; id++) {
                            TreeNode uid = list.getChild(id);
                            if (uid.getLevel() == 211) {
                                if (uid.getChildCount() < 1) {
                                    list.addChild(new TreeNode2());
                                } else if (uid.getChild(0).getLevel() == 218 &&
                                        ((ValueNode) uid).value != null &&
                                        ((ValueNode) uid).value.compareTo(list.address) == 0) {
                                    list.port = id;
                                    break;
                                }
                            }
                        }
                    }
                    if (list.port < 0 || list.port >= itemCount) {
                        list.port = 0;
                    }
                    list.flags = list.port;
                    break;
                }
                // Folder: a header row in primary, with its content laid out below it from the
                // left margin; the stored rectangle covers only the header when collapsed and
                // header plus content when expanded.
                case 301: {
                    ResourceEntry asset = (ResourceEntry) node;
                    Font currentFont4 = font;
                    DocumentView this5View = this;
                    Rect iRect2 = new Rect(styleRect.left, styleRect.top, styleRect.right, styleRect.bottom);
                    layoutPos = new ShortPair();
                    // A folder that does not start at the left margin moves to the next line.
                    if (iRect2.right != 0) {
                        iRect2.right = 0;
                        iRect2.top = iRect2.bottom;
                        iRect2.bottom += defaultFont.getHeight();
                    }
                    Rect rPrimary;
                    Rect rFallback;
                    (rPrimary = new Rect()).left = 0;
                    // The header box is 18 pixels wide and 20 tall, at least one lineHeight.
                    rPrimary.right = (short) (rPrimary.left + 16 + 2);
                    rPrimary.top = iRect2.top;
                    rPrimary.bottom = (short) (iRect2.top + 16 + 4);
                    if (rPrimary.bottom < rPrimary.top + lineHeight) {
                        rPrimary.bottom = (short) (rPrimary.top + lineHeight);
                    }
                    rFallback = new Rect(rPrimary.left, rPrimary.top, rPrimary.right, rPrimary.bottom);
                    asset.primary = rFallback;

                    asset.primary.left = rFallback.left;
                    asset.primary.right = rFallback.right;

                    iRect2.left = 0;
                    iRect2.right = 0;
                    iRect2.top = rPrimary.bottom;
                    iRect2.bottom = (short) (rPrimary.bottom + defaultFont.getHeight());

                    // Children are laid out even when collapsed, so expanding only needs the
                    // stored rectangle swapped; their union with the header plus four pixels
                    // becomes fallback.
                    for (int i = 0; i < asset.getChildCount(); i++) {
                        TreeNode child = asset.getChild(i);
                        layoutPos = this5View.layoutNode(currentFont4, iRect2, child);
                        rPrimary = unionRect(rPrimary, child.getStyle());

                        iRect2.right = layoutPos.first;
                        iRect2.top = layoutPos.second;
                        iRect2.bottom = child.getStyle().bottom;
                    }

                    rPrimary.right += 4;
                    asset.fallback = rPrimary;

                    if (asset.enabled) {
                        asset.setStyle(asset.fallback);
                    } else {
                        asset.setStyle(asset.primary);
                    }

                    // Whatever follows a folder starts at the left margin four pixels below it.
                    layoutPos.first = 0;
                    layoutPos.second = (short) (asset.getStyle().bottom + 4);
                    break;
                }
                // Container: children are laid out one after another, each continuing from the pen
                // left by the one before, and the node's rectangle is the union of theirs.
                default: {
                    // 初始化
                    Rect pos = new Rect(30000, 30000, 0, 0);

                    // Level 212 starts its content on a new line and afterwards leaves the pen at
                    // the left margin under its content, with a full-width rectangle one line
                    // taller.
                    if (node.getLevel() == 212) {
                        styleRect.right = 0;
                        styleRect.top = styleRect.bottom;
                    }

                    // 递归调用每一个子节点的layout函数生成适合的矩形框，并在最后生成此节点的layout
                    for (int i = 0; i < itemCount; i++) {
                        TreeNode child = node.getChild(i);
                        layoutPos = layoutNode(styledFont, styleRect, child);
                        pos = unionRect(pos, child.getStyle());
                        styleRect.right = layoutPos.first;
                        styleRect.top = layoutPos.second;
                        styleRect.bottom = child.getStyle().bottom;
                    }

                    if (node.getLevel() == 212) {
                        layoutPos.first = 0;
                        layoutPos.second = pos.bottom;
                        pos.right = viewWidth;
                        pos.bottom = (short) (pos.bottom + font.getHeight() + 4);
                    }
                    // Level 304 also lays itself out as text on a new line below its children and
                    // takes a full-width rectangle one line taller.
                    if (node.getLevel() == 304) {
                        layoutPos = layoutLeaf(font, new Rect(0, pos.bottom, 0, pos.bottom), node);
                        pos.right = viewWidth;
                        pos.bottom = (short) (pos.bottom + font.getHeight() + 4);
                    }
                    // 生成此节点的layout矩形框
                    node.setStyle(pos);
                    break;
                }
            }

            return layoutPos;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Measures one childless node from the pen in initRect, stores its rectangle and returns the
     * next pen position as (x, line top). For most types it adds a two-pixel gap before the node.
     */
    private ShortPair layoutLeaf(Font font, Rect initRect, TreeNode root) {
        int j;
        Rect tmp_rect = new Rect();
        ShortPair pos = new ShortPair();
        short h = (short) font.getHeight();

        switch (root.getLevel()) {
            case 206: {
                initRect.right += 2;
                ImageNode img = (ImageNode) root;
                if (showImages) {
                    if (img.image != null) {
                        int iWidth = img.image.getWidth();
                        int iHeight = img.image.getHeight();
                        // Scale factors are 8.8 fixed point, where 256 means 1. Example: a 480 by
                        // 200 image in a 234 by 279 view gives a width factor of 124, so the image
                        // is drawn at 232 by 96. When scaling fails the original size is kept.
                        int vRatio = iHeight > viewHeight ? (viewHeight << 8) / iHeight : 256;
                        int hRatio = iWidth > viewWidth ? (viewWidth << 8) / iWidth : 256;
                        j = vRatio > hRatio ? hRatio : vRatio;
                        if (j < 256) {
                            int tmpH = iHeight * j >> 8;
                            int tmpW = iWidth * j >> 8;
                            img.scaled = DrawUtil.scaleImage(img.image, (short) tmpW, (short) tmpH);
                            if (img.scaled != null) {
                                img.drawHeight = (short) tmpH;
                                img.drawWidth = (short) tmpW;
                            } else {
                                img.drawHeight = iHeight;
                                img.drawWidth = iWidth;
                            }
                        } else {
                            img.drawHeight = iHeight;
                            img.drawWidth = iWidth;
                        }
                        // An image too wide for the rest of the line goes to the next line at x 0;
                        // its box is four pixels taller than the image.
                        if (initRect.right + img.drawWidth > viewWidth) {
                            tmp_rect.left = 0;
                            tmp_rect.top = initRect.bottom;
                        } else {
                            tmp_rect.left = initRect.right;
                            tmp_rect.top = initRect.top;
                        }

                        pos.first = tmp_rect.right = (short) (tmp_rect.left + img.drawWidth);
                        tmp_rect.bottom = (short) (tmp_rect.top + img.drawHeight + 4);
                        pos.second = tmp_rect.top;
                    } else if (img.failed) {

                        // A failed image gets an 18 by 22 box; when it wraps it takes the whole
                        // next line and moves the pen below it.
                        if (initRect.right + 18 >= viewWidth) {
                            tmp_rect.left = 0;
                            tmp_rect.top = initRect.bottom;
                            tmp_rect.right = viewWidth;
                            tmp_rect.bottom = (short) (tmp_rect.top + 22);

                            pos.first = 0;
                            pos.second = tmp_rect.bottom;
                        } else {
                            tmp_rect.left = initRect.right;
                            pos.second = tmp_rect.top = initRect.top;
                            pos.first = tmp_rect.right = (short) (tmp_rect.left + 18);
                            tmp_rect.bottom = (short) (tmp_rect.top + 22 + 4);
                        }
                    } else {
                        // An image still loading is sized to the width of the placeholder text
                        // that paintNode draws in its place.
                        short iw = (short) font.stringWidth("图片加载中…");
                        if (initRect.right + iw >= viewWidth) {
                            tmp_rect.left = 0;
                            tmp_rect.top = initRect.bottom;
                            tmp_rect.right = (short) (iw + 4);
                            tmp_rect.bottom = (short) (tmp_rect.top + h + 4 + 4);

                            pos.first = 0;
                            pos.second = tmp_rect.bottom;
                        } else {
                            tmp_rect.left = initRect.right;
                            pos.second = tmp_rect.top = initRect.top;
                            pos.first = tmp_rect.right = (short) (tmp_rect.left + iw + 4);
                            tmp_rect.bottom = (short) (tmp_rect.top + h + 4 + 4);
                        }
                    }
                } else if (img.altText != null && img.altText.length() != 0) {
                    short iw = (short) font.stringWidth(img.altText);
                    if (initRect.left + iw >= viewWidth) {
                        tmp_rect.left = 0;
                        tmp_rect.top = initRect.bottom;
                        tmp_rect.right = (short) (iw + 4);
                        tmp_rect.bottom = (short) (tmp_rect.top + h + 4 + 4);

                        pos.first = 0;
                        pos.second = tmp_rect.bottom;
                    } else {
                        tmp_rect.left = initRect.right;
                        pos.second = tmp_rect.top = initRect.top;
                        pos.first = tmp_rect.right = (short) (tmp_rect.left + iw + 4);
                        tmp_rect.bottom = (short) (tmp_rect.top + h + 4 + 4);
                    }
                } else {
                    short right = initRect.right;
                    tmp_rect.right = right;
                    tmp_rect.left = right;
                    pos.first = right;
                    pos.second = tmp_rect.top = initRect.top;
                    tmp_rect.bottom = initRect.bottom;
                }
                // A leaf is never shorter than the line it sits on.
                if (tmp_rect.bottom < initRect.bottom) {
                    tmp_rect.bottom = initRect.bottom;
                }
                root.setStyle(tmp_rect);
                pos.first += 2;
                break;
            }
            case 207: {
                initRect.right += 2;
                InputNode inputn = (InputNode) root;
                // Input width is columns wide characters plus four, with 8 columns when none are
                // given, widened to fit the current text and capped at viewWidth - 4. Example: 10
                // columns with a 12-pixel character gives 124.
                long iw = inputn.columns <= 0L ? 8L : inputn.columns;
                short w = 0;
                if ((inputn.text != null) && (inputn.text.length() > 0)) {
                    w = (short) font.charsWidth(inputn.text.toCharArray(), 0, inputn.text.length());
                }
                short cw = (short) (int) (iw * font.charWidth('国') + 4L);
                if (w + 4 > cw) {
                    cw = (short) (w + 4);
                }
                if (cw > viewWidth - 4) {
                    cw = (short) (viewWidth - 4);
                }
                if (initRect.right + cw > viewWidth) {
                    tmp_rect.left = 0;
                    tmp_rect.top = initRect.bottom;
                } else {
                    tmp_rect.left = initRect.right;
                    tmp_rect.top = initRect.top;
                }
                pos.first = tmp_rect.right = (short) (tmp_rect.left + cw);
                tmp_rect.bottom = (short) (tmp_rect.top + h + 4 + 4);
                pos.second = tmp_rect.top;
                if (tmp_rect.bottom < initRect.bottom) {
                    tmp_rect.bottom = initRect.bottom;
                }
                root.setStyle(tmp_rect);
                pos.first += 2;
                break;
            }
            // Line break: takes the rest of the current line and moves the pen to the left margin
            // at the line's bottom.
            case 212:
            case 220:
                pos.first = 0;
                pos.second = initRect.bottom;
                tmp_rect.left = initRect.right;
                tmp_rect.right = viewWidth;
                tmp_rect.top = initRect.top;
                tmp_rect.bottom = initRect.bottom;
                root.setStyle(tmp_rect);
                break;
            // Zero-size marker at the pen that leaves the pen where it is.
            case 213:
                pos.first = initRect.right;
                pos.second = initRect.top;
                tmp_rect.left = initRect.right;
                tmp_rect.right = initRect.right;
                tmp_rect.top = initRect.bottom;
                tmp_rect.bottom = initRect.bottom;
                root.setStyle(tmp_rect);
                break;
            // Text leaves are laid out by layoutText after a two-pixel gap, and the returned x
            // gets two more pixels.
            case 218: {
                initRect.right += 2;
                ShortPair ps = layoutText((TreeNode2) root, font, initRect);
                pos = ps;
                ps.first += 2;
                break;
            }
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309: {
                initRect.right += 2;
                ShortPair ps = layoutText((TreeNode2) root, font, initRect);
                pos = ps;
                ps.first += 2;
                break;
            }
            default:
                pos.first = initRect.right;
                pos.second = initRect.top;
                tmp_rect.left = initRect.right;
                tmp_rect.right = initRect.right;
                tmp_rect.top = initRect.top;
                tmp_rect.bottom = initRect.bottom;
                root.setStyle(tmp_rect);
                break;
        }
        return pos;
    }

    /**
     * Grows r1 in place to cover r2 and returns r1, so callers can keep accumulating into the same
     * object.
     */
    private static Rect unionRect(Rect r1, Rect r2) {
        r1.left = r1.left > r2.left ? r2.left : r1.left;
        r1.top = r1.top > r2.top ? r2.top : r1.top;
        r1.right = r1.right < r2.right ? r2.right : r1.right;
        r1.bottom = r1.bottom < r2.bottom ? r2.bottom : r1.bottom;

        return r1;
    }

    /**
     * 自动换行：从 charPos 处取出一行字符加入 lines
     *
     * @param strchars    全部文本
     * @param sfont       使用的字体
     * @param charperline 本行预计字符数
     * @param linewidth   本行可用宽度
     * @param lines       行列表
     * @return 该行文本宽度
     */
    private short wrapText(char[] strchars, Font sfont, int charperline,
                           int linewidth, Vector lines) {
        // Finds how many characters from charPos fit in linewidth. It shrinks the estimate until
        // it fits, then extends it one character at a time while it still fits. If that cuts an
        // ASCII word, it backs up to just after the last space or non-ASCII character, keeping the
        // hard cut when there is none.
        while (true) {
            int count = strchars.length;
            // Returns 0 and adds no line when nothing fits or no text is left.
            if (charperline == 0) {
                return 0;
            }
            if (charPos >= strchars.length) {
                return 0;
            }
            if (charperline > charsLeft) {
                charperline = charsLeft;
            }

            short offset;
            if ((offset = (short) sfont.charsWidth(strchars, charPos, charperline)) <= linewidth) {
                int charcount;
                int offset_pos;
                if (charperline != charsLeft) {
                    int currentWidth = offset;
                    for (offset_pos = charPos + charperline; offset_pos < count
                            && (currentWidth += sfont.charWidth(strchars[offset_pos])) <= linewidth; offset_pos++) {
                    }
                    char c;
                    // Example: "hello world" with room for 8 characters stops at 'r', backs up to
                    // the space at index 5, and takes "hello " (6 characters).
                    if (offset_pos < count && (c = strchars[offset_pos]) > ' ' && c < 127) {
                        // 单词被截断时回退到前一个空白或非ASCII字符之后
                        for (int posback = offset_pos - 1; posback > charPos; posback--) {
                            if (strchars[posback] <= ' ' || strchars[posback] >= 127 || posback < charPos) {
                                offset_pos = posback + 1;
                                break;
                            }
                        }
                    }
                    charcount = offset_pos - charPos;
                } else {
                    charcount = charperline;
                    offset_pos = count;
                }

                short strwidth;
                if (charcount > 0) {
                    char[] newpty = new char[charcount];
                    System.arraycopy(strchars, charPos, newpty, 0, charcount);
                    strwidth = (short) sfont.charsWidth(strchars, charPos, charcount);

                    // The chosen characters are copied into lines, and charPos and charsLeft
                    // advance past them.
                    charPos = offset_pos;
                    lines.addElement(newpty);
                    charsLeft -= charcount;
                } else {
                    strwidth = 0;
                }

                return strwidth;
            }
            charperline--;
        }
    }

    /**
     * Wraps a text node starting at the pen: the first line uses the space left on the current
     * line and later lines use the full view width. The lines and their pixel widths go into
     * children2 and parents, the first line's origin into attributes, and the next pen position is
     * returned.
     */
    private ShortPair layoutText(TreeNode2 node, Font font, Rect initRect) {
        int w_lineoffset = viewWidth - initRect.right;
        int f_h = font.getHeight();
        int linespace = 4; // 行距
        // With no room left after the pen, the text starts on a fresh line.
        if (w_lineoffset <= 0) {
            initRect.left = 0;
            initRect.right = 0;
            initRect.top = initRect.bottom;
            initRect.bottom = (short) (initRect.bottom + f_h + linespace);
            w_lineoffset = viewWidth - initRect.right;
        }
        ShortPair offset = new ShortPair();
        Rect newSize = new Rect();
        Rect iRect = new Rect(
                initRect.left, initRect.top,
                initRect.right, initRect.bottom);
        try {
            char[] strchars = node.title.toCharArray();
            Vector lines = new Vector();
            Vector sizes = new Vector();
            int chCount = strchars.length;
            charPos = 0;
            charsLeft = chCount;
            int itemheight = f_h + linespace;
            // When the current line box is taller than one text line, the text sits on its bottom
            // line so it aligns with the tallest item on that line.
            if (iRect.bottom > iRect.top + itemheight) {
                iRect.top = (short) (iRect.bottom
                        - itemheight);
            }
            // Empty text gets a zero-width rectangle at the pen and no line lists.
            if (chCount == 0) {
                short right = iRect.right;
                offset.first = right;
                newSize.right = right;
                newSize.left = right;
                newSize.top = offset.second = iRect.top;
                newSize.bottom = iRect.bottom;
                node.setStyle(newSize);

                return offset;
            }
            int f_w = font.charWidth('国');
            // The first estimate is how many wide characters fit in the remaining width, for
            // example 34 pixels left with 12-pixel characters gives 2.
            int charperline = w_lineoffset / f_w;
            if (iRect.bottom > iRect.top + itemheight) {
                iRect.top = (short) (iRect.bottom
                        - itemheight);
            }
            short lineWidth = wrapText(strchars, font, charperline,
                    w_lineoffset, lines);
            // Nothing fit after the pen, so the first line origin moves to the left margin at the
            // line's bottom.
            if (lineWidth == 0) {
                node.attributes.first = 0;
                offset.first = 0;
                newSize.left = 0;
                newSize.right = 0;
                short bottom = iRect.bottom;
                offset.second = bottom;
                newSize.top = bottom;
                newSize.bottom = bottom;
                node.attributes.second = bottom;
                if (offset.second == 0) {
                    offset.second = (short) (f_h + linespace);
                }
            } else {
                if (lineWidth <= 0) {
                    throw new Exception("the lineWidth invalide!");
                }
                // Text that continues past the first line spans the full width, so its rectangle
                // starts at x 0.
                if (charPos < chCount) {
                    newSize.left = 0;
                    offset.first = 0;
                } else {
                    newSize.left = iRect.right;
                    offset.first = (short) (newSize.left + lineWidth);
                }
                if (iRect.bottom == 0) {
                    offset.second = (short) (f_h + linespace);
                } else {
                    offset.second = (short) (iRect.top + f_h + linespace);
                }
                newSize.top = iRect.top;
                newSize.right = (short) (iRect.right + lineWidth);

                node.attributes.first = iRect.right;
                node.attributes.second = iRect.top;
            }
            // 后续行使用整行宽度
            while (charPos < chCount) {
                offset.first = wrapText(strchars, font, viewWidth / f_w, viewWidth, lines);
                offset.second = (short) (offset.second + f_h + linespace);
            }
            // The y value is moved back to the top of the last line, and the rectangle's bottom is
            // one line below that.
            offset.second -= f_h + linespace;
            newSize.bottom = (short) (offset.second
                    + f_h + linespace);

            if (newSize.bottom < iRect.bottom) {
                newSize.bottom = iRect.bottom;
            }
            lines.trimToSize();
            node.children2 = lines;
            int i_w;

            for (int i = 0; i < lines.size(); i++) {
                char[] lst = (char[]) lines.elementAt(i);
                i_w = font.charsWidth(lst, 0, lst.length);
                sizes.addElement(new Integer(i_w));
            }
            sizes.trimToSize();
            node.parents = sizes;
            node.setStyle(newSize);
            // Text ending on the line it started on returns that line's top as the pen y.
            if (offset.second < initRect.bottom) {
                offset.second = initRect.top;
            }
            return offset;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Repaints the previously focused node and then the current one, each with its direct
     * children, so the old highlight is removed before the new one is drawn. A folder's children
     * are not repainted here.
     */
    private void paintFocusedNodes(Graphics g) {
        // 绘制上一个焦点节点
        TreeNode tmpRoot = trackedNode;

        if (tmpRoot != null) {
            paintNode(g, tmpRoot);

            if (!(tmpRoot instanceof ResourceEntry)) {
                for (int j = 0; j < tmpRoot.getChildCount(); j++) {
                    paintNode(g, tmpRoot.getChild(j));
                }
            }
        }

        tmpRoot = this.document.mainRoot;
        if (tmpRoot != null) {
            this.paintNode(g, tmpRoot);
            if (!(tmpRoot instanceof ResourceEntry)) {
                for (int j = 0; j < tmpRoot.getChildCount(); j++) {
                    paintNode(g, tmpRoot.getChild(j));
                }
            }
        }
    }

    /**
     * Paints one node at screen position = document position + document offset + bounds origin,
     * and skips it when it lies wholly outside viewClip.
     */
    private void paintNode(Graphics g, TreeNode tmpRoot) {
        if (tmpRoot == null) {
            return;
        }

        if (tmpRoot.getStyle() == null) {
            return;
        }

        // Visibility test in document coordinates: with offsetY -100, bounds.top 20, clip y 40 and
        // height 40, only nodes overlapping 120 to 160 are painted.
        if (tmpRoot.getStyle().top >= (-document.offsetY + viewClip.y
                + viewClip.height - bounds.top)
                || tmpRoot.getStyle().bottom <= (-document.offsetY + viewClip.y
                - bounds.top)) {
            return;
        }

        switch (tmpRoot.getLevel()) {
            case 206: {
                ImageNode tmpImage = (ImageNode) tmpRoot;
                if (tmpImage == null) {
                    break;
                }
                try {
                    Rect iRect2;
                    if ((iRect2 = tmpImage.getStyle()) == null) {
                        break;
                    }

                    Image image;
                    if (tmpImage.scaled != null) {
                        image = tmpImage.scaled;
                    } else {
                        image = tmpImage.image;
                    }

                    TreeNode parent = tmpImage.getParent();
                    int tmpColor = g.getColor();
                    // A one-pixel frame around the image is cleared first, so a highlight drawn
                    // earlier disappears when focus has moved.
                    g.setColor(theme.background);
                    g.drawRect(iRect2.left + (document.offsetX + bounds.left) - 2,
                            iRect2.top + 2 + (document.offsetY + bounds.top) - 2,
                            iRect2.right - iRect2.left + 3,
                            iRect2.bottom - iRect2.top - 4 + 3);
                    g.setColor(tmpColor);

                    // The focus frame appears when the image itself is focused, when its level 202
                    // parent is focused and holds only this image, or when its level 203 parent is
                    // focused.
                    if ((tmpImage.expanded && focused)
                            || (parent != null && parent.getLevel() == 202
                            && parent.expanded
                            && focused
                            && parent.getChildCount() == 1)
                            || (parent != null && parent.getLevel() == 203
                            && parent.expanded && focused)) {
                        g.setColor(this.theme.highlightBackground);
                        g.drawRect(iRect2.left + (document.offsetX + bounds.left) - 2, iRect2.top + 2
                                + (document.offsetY + bounds.top) - 2, iRect2.right - iRect2.left + 3,
                                iRect2.bottom - iRect2.top - 4 + 3);
                        g.setColor(theme.highlightText);
                        g.drawRect(iRect2.left + (document.offsetX + bounds.left) - 1, iRect2.top + 2
                                + (document.offsetY + bounds.top) - 1, iRect2.right - iRect2.left + 1,
                                iRect2.bottom - iRect2.top - 4 + 1);
                    }

                    // Running out of memory while drawing marks the image as failed and drops it,
                    // so later paints show the error image.
                    if (image != null && showImages
                            && tmpImage.drawHeight != 0 && tmpImage.drawWidth != 0) {
                        try {
                            g.drawImage(image, iRect2.left
                                            + (document.offsetX + bounds.left),
                                    iRect2.top + 2
                                            + (document.offsetY + bounds.top),
                                    Graphics.LEFT | Graphics.TOP);
                        } catch (OutOfMemoryError error) {
                            tmpImage.image = null;
                            tmpImage.failed = true;
                            g.drawImage(this.getErrorImage(), iRect2.left
                                            + (document.offsetX + bounds.left) + 1,
                                    iRect2.top + 2
                                            + (document.offsetY + bounds.top) + 1,
                                    Graphics.LEFT | Graphics.TOP);
                            error.printStackTrace();
                        }
                        break;
                    }

                    // With images hidden, the alt text is drawn with a line along the top and left
                    // edges of the box.
                    if (!showImages) {
                        g.setColor(theme.textColor);
                        g.drawLine(iRect2.left + (document.offsetX + bounds.left), iRect2.top + 2
                                + (document.offsetY + bounds.top), iRect2.right + (document.offsetX + bounds.left),
                                iRect2.top + 2 + (document.offsetY + bounds.top));
                        g.drawLine(iRect2.left + (document.offsetX + bounds.left), iRect2.top + 2
                                        + (document.offsetY + bounds.top),
                                iRect2.left + (document.offsetX + bounds.left), iRect2.bottom - 2
                                        + (document.offsetY + bounds.top));
                        if (tmpImage.altText == null) {
                            tmpImage.altText = "";
                        }
                        g.drawString(tmpImage.altText,
                                iRect2.left + 1 + (document.offsetX + bounds.left),
                                iRect2.top + 1 + 2 + (document.offsetY + bounds.top),
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    }

                    if (tmpImage.failed) {
                        g.drawImage(this.getErrorImage(), iRect2.left
                                        + (document.offsetX + bounds.left) + 1,
                                iRect2.top + 2
                                        + (document.offsetY + bounds.top) + 1,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    }

                    // Otherwise the image is still loading and the placeholder text from
                    // layoutLeaf is drawn.
                    g.setColor(theme.textColor);
                    g.drawLine(iRect2.left + (document.offsetX + bounds.left), iRect2.top + 2
                                    + (document.offsetY + bounds.top),
                            iRect2.right + (document.offsetX + bounds.left), iRect2.top + 2
                                    + (document.offsetY + bounds.top));
                    g.drawLine(iRect2.left + (document.offsetX + bounds.left), iRect2.top + 2
                                    + (document.offsetY + bounds.top),
                            iRect2.left + (document.offsetX + bounds.left), iRect2.bottom - 2
                                    + (document.offsetY + bounds.top));
                    g.drawString("图片加载中…", iRect2.left + 1
                                    + (document.offsetX + bounds.left),
                            iRect2.top + 1 + 2 + (document.offsetY + bounds.top), Graphics.LEFT
                                    | Graphics.TOP);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
                break;
            }
            case 207: {
                InputNode inputn = (InputNode) tmpRoot;
                Graphics graphics = g;
                DocumentView view = this;
                if ((graphics == null) || (inputn == null)) {
                    break;
                }

                Rect iRect;
                (iRect = new Rect()).left = (short) (inputn.getStyle().left + (view.document.offsetX + view.bounds.left));
                iRect.right = (short) (inputn.getStyle().right + (view.document.offsetX + view.bounds.left));
                iRect.top = (short) (inputn.getStyle().top + (view.document.offsetY + view.bounds.top));
                iRect.bottom = (short) (inputn.getStyle().bottom + (view.document.offsetY + view.bounds.top));

                // The icon is loaded on first paint; if loading fails the path is cleared so it is
                // not tried again.
                if ((inputn.imagePath != null)
                        && (inputn.imagePath.length() > 0)
                        && (inputn.image == null)) {
                    try {
                        inputn.image = Image.createImage(inputn.imagePath);
                    } catch (Throwable e) {
                        inputn.imagePath = null;
                    }
                }

                // An input with an icon gets a band across the full view width behind its row and
                // a line under it.
                if (inputn.image != null) {
                    graphics.setColor(view.theme.imageBackground);
                    graphics.fillRect(view.bounds.left - 1, iRect.top, view.bounds.right - view.bounds.left + 1,
                            iRect.bottom - iRect.top);
                    graphics.setColor(view.theme.imageLine);
                    graphics.drawLine(view.bounds.left - 1, iRect.bottom,
                            view.bounds.right + 1, iRect.bottom);
                }

                // The field is kept two pixels inside the view's right edge and then inset two
                // pixels top and bottom.
                if ((iRect.right > view.bounds.right - 2)) {
                    iRect.right = (short) (view.bounds.right - 2);
                }

                iRect.top += 2;
                iRect.bottom -= 2;
                view.paintInput(inputn, iRect, graphics);

                break;
            }
            case 216: {
                AccountInfo list = (AccountInfo) tmpRoot;
                Graphics graphics = g;
                DocumentView view = this;
                // A null graphics throws here; paintDocument catches it and drops the frame.
                if ((graphics == null) || (list == null)) {
                    throw new NullPointerException();
                }

                Rect iRect2;
                (iRect2 = new Rect()).left = (short) (list.getStyle().left + (view.document.offsetX + view.bounds.left));
                iRect2.right = (short) (list.getStyle().right + (view.document.offsetX + view.bounds.left));
                iRect2.top = (short) (list.getStyle().top + (view.document.offsetY + view.bounds.top));
                iRect2.bottom = (short) (list.getStyle().bottom + (view.document.offsetY + view.bounds.top));

                graphics.setColor(view.theme.background);
                graphics.fillRect(iRect2.left - 2, iRect2.top - 2, iRect2.right - iRect2.left + 4, iRect2.bottom - iRect2.top + 4);
                // The box ends five pixels before the view's right edge so it does not touch the
                // scrollbar.
                if (iRect2.right >= view.bounds.right) {
                    iRect2.right = (short) (view.bounds.right - 4 - 1);
                }
                if (list.port == -1) {
                    list.port = 0;
                }
                view.paintFrame(graphics, iRect2, list.expanded);

                // The closed list shows the title of the entry at port, taken from its first
                // child.
                if ((list.port >= 0)
                        && (list.getChildCount() > list.port)) {
                    String linkText = "";
                    TreeNode aListNode;
                    if (((aListNode = list.getChild(
                            list.port)) != null)
                            && aListNode.getChildCount() > 0) {
                        linkText = ((TreeNode2) aListNode.getChild(0)).title;
                    }
                    if ((linkText != null) && (linkText.length() > 0)) {
                        view.paintChars(graphics,
                                iRect2,
                                linkText.toCharArray(),
                                list.expanded);
                    }
                }

                // 下拉箭头
                int tmpColor2 = graphics.getColor();
                Rect arrow;
                // Drop-down button eight pixels wide at the right end of the box, with fixed grey
                // colours. Example: height 23 puts the triangle's base at y 10 and its tip at y
                // 13.
                int h = (arrow = new Rect((short) (iRect2.right - 8), iRect2.top, iRect2.right, iRect2.bottom)).bottom - arrow.top;
                int w = arrow.right - arrow.left;

                graphics.setColor(0xC0C0C0);
                graphics.fillRect(arrow.left, arrow.top, w, h);

                graphics.setColor(0x404040);

                graphics.drawLine(arrow.left, arrow.top, arrow.left, arrow.bottom);
                graphics.drawLine(arrow.left, arrow.top, arrow.right, arrow.top);
                graphics.drawLine(arrow.right, arrow.top, arrow.right, arrow.bottom);
                graphics.drawLine(arrow.left, arrow.bottom, arrow.right, arrow.bottom);
                graphics.setColor(0);

                graphics.fillTriangle(arrow.left + w / 4, arrow.top + h * 10 / 23,
                        arrow.right - w / 4, arrow.top + h * 10 / 23,
                        arrow.left + w / 2, arrow.bottom - h * 10 / 23);

                graphics.setColor(tmpColor2);
                break;
            }
            case 218:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            // Text nodes draw the lines produced by layoutText: the first at the origin in
            // attributes, the rest from the view's left edge.
            case 309: {
                TreeNode2 textNode;
                Graphics g21 = g;
                DocumentView view4 = this;
                textNode = (TreeNode2) tmpRoot;
                boolean isUrl = false;

                if ((g21 == null) || (textNode == null)) {
                    throw new NullPointerException(
                            "Draw NULL TXT NODE");
                }
                if ((textNode.children2 == null) || (textNode.children2.size() == 0)) {
                    break;
                }

                boolean isFoucesed = false;
                int parentLevel = textNode.getParent().getLevel();
                // Text under level 202 or 203 is drawn in the link colour; under 202 it switches
                // to the active colour when this node is the document's active payload.
                switch (parentLevel) {
                    case 202:
                        g21.setColor(view4.theme.linkColor);
                        isUrl = true;
                        if ((view4.document.payload != null)
                                && (view4.document.payload == textNode)
                                && view4.document.payload.expanded2) {
                            isFoucesed = true;
                            g21.setColor(view4.theme.activeLinkColor);
                        }
                        break;
                    case 203:
                        g21.setColor(view4.theme.linkColor);
                        isUrl = true;
                        break;
                    case 221:
                        g21.setColor(view4.theme.textColor);
                        break;
                    case 222:
                        g21.setColor(view4.theme.textColor);
                        break;
                    default:
                        g21.setColor(view4.theme.textColor);
                        break;
                }

                // 表单类文本节点自身即可被选中
                boolean isFormText = false;
                int textLevel = textNode.getLevel();
                // Levels 303 to 309 are focusable themselves and are drawn as links.
                if (textLevel == 303 || textLevel == 304 || textLevel == 306 || textLevel == 309
                        || textLevel == 307 || textLevel == 308 || textLevel == 305) {
                    isFormText = true;
                    g21.setColor(view4.theme.linkColor);
                    isUrl = true;
                }

                // Text under a level 222 node uses the static small font; all other text uses the
                // default font.
                if (parentLevel != 222) {
                    g21.setFont(defaultFont);
                } else {
                    g21.setFont(smallFont);
                }
                int f_h = g21.getFont().getHeight() + 4;
                int y = textNode.attributes.second
                        + (view4.document.offsetY + view4.bounds.top) + 2;
                char[] chars = (char[]) textNode.children2.elementAt(0);
                int linewidth = ((Integer) textNode.parents.elementAt(0)).intValue();
                int x = textNode.attributes.first
                        + (view4.document.offsetX + view4.bounds.left);
                int linespace = 4;
                int lineheight = f_h - linespace;
                int tmpColor = g21.getColor();
                // The background behind each line is cleared first, skipping lines outside
                // viewClip, so text drawn over the previous frame stays clean.
                g21.setColor(view4.theme.background);
                int fillY = y;
                g21.fillRect(x - 1, fillY - 2, linewidth + 1, f_h);

                for (int i = 1; i < textNode.children2.size(); i++) {
                    int lineWidth = ((Integer) textNode.parents.elementAt(i)).intValue();
                    fillY += f_h;
                    if ((fillY + f_h < viewClip.y) || (fillY > viewClip.y + viewClip.height)) {
                        continue;
                    }

                    g21.fillRect(view4.bounds.left + 1, fillY - 2, lineWidth + 1, f_h);
                }

                g21.setColor(tmpColor);

                // Highlighted when the view is focused and the link is focused: the node itself
                // for form text, or its parent for ordinary links.
                if (isUrl && ((isFormText && textNode.expanded)
                        || (!isFormText && textNode.getParent().expanded)) && view4.focused) {
                    if (!isFoucesed) {
                        g21.setColor(theme.highlightBackground);
                    } else {
                        g21.setColor(theme.activeBackground);
                    }
                    g21.fillRect(x - 1, y - 2, linewidth + 1, f_h);

                    if (!isFoucesed) {
                        g21.setColor(theme.highlightText);
                    } else {
                        g21.setColor(theme.activeText);
                    }

                    g21.drawChars(chars, 0, chars.length,
                            x, y, Graphics.TOP | Graphics.LEFT);
                    if (isUrl) {
                        g21.drawLine(x, lineheight + y,
                                x + linewidth - 1, lineheight + y);
                    }

                    for (int i = 1; i < textNode.children2.size(); i++) {
                        chars = (char[]) textNode.children2.elementAt(i);
                        linewidth = ((Integer) textNode.parents.elementAt(i)).intValue();
                        y += f_h;
                        if ((y + f_h < viewClip.y) || (y > viewClip.y + viewClip.height)) {
                            continue;
                        }
                        if (!isFoucesed) {
                            g21.setColor(theme.highlightBackground);
                        } else {
                            g21.setColor(theme.activeBackground);
                        }

                        g21.fillRect(view4.bounds.left + 1, y - 2, linewidth + 1, f_h);

                        if (!isFoucesed) {
                            g21.setColor(theme.highlightText);
                        } else {
                            g21.setColor(theme.activeText);
                        }

                        g21.drawChars(chars, 0, chars.length,
                                view4.bounds.left + 2, y, Graphics.LEFT | Graphics.TOP);
                        if (isUrl) {
                            g21.drawLine(view4.bounds.left + 2,
                                    y + lineheight, view4.bounds.left + linewidth,
                                    y + lineheight);
                        }
                    }
                    break;
                }

                g21.drawChars(chars, 0, chars.length,
                        x, y, Graphics.TOP | Graphics.LEFT);
                if (isUrl) {
                    g21.drawLine(x, lineheight + y,
                            x + linewidth, lineheight + y);
                }

                for (int i = 1; i < textNode.children2.size(); i++) {
                    chars = (char[]) textNode.children2.elementAt(i);
                    linewidth = ((Integer) textNode.parents.elementAt(i)).intValue();
                    y += f_h;
                    if ((y + f_h < viewClip.y) || (y > viewClip.y + viewClip.height)) {
                        continue;
                    }

                    g21.drawChars(chars, 0, chars.length,
                            view4.bounds.left, y, Graphics.LEFT | Graphics.TOP);
                    if (isUrl) {
                        g21.drawLine(view4.bounds.left + 2, y + lineheight,
                                view4.bounds.left + 1 + linewidth, y + lineheight);
                    }
                }
                break;
            }
            // Folder header: a shaded row across the view, a right-pointing triangle when
            // collapsed or a down-pointing one when expanded, and the label to the right of the
            // header box.
            case 301: {
                ResourceEntry asset = (ResourceEntry) tmpRoot;
                Graphics graphics = g;
                DocumentView view = this;
                graphics.setColor(view.theme.textColor);
                Rect primary = asset.primary;
                Rect rect;
                (rect = new Rect()).left = (short) (primary.left + view.document.offsetX + view.bounds.left);
                rect.top = (short) (primary.top + view.document.offsetY + view.bounds.top);
                rect.right = (short) (primary.right + view.document.offsetX + view.bounds.left);
                rect.bottom = (short) (primary.bottom + view.document.offsetY + view.bounds.top);
                int assetHeight = rect.bottom - rect.top;
                int arrowWidth = view.bounds.right - view.bounds.left - 4 - 4;
                int arrowLeft = view.bounds.left + 4;

                try {
                    // A collapsed folder gets a two-tone separator under its header.
                    if (!asset.enabled) {
                        graphics.setColor(view.theme.separatorLight);
                        graphics.drawLine(arrowLeft, rect.bottom - 1,
                                arrowLeft + arrowWidth - 1, rect.bottom - 1);
                        graphics.setColor(view.theme.separatorDark);
                        graphics.drawLine(arrowLeft, rect.bottom - 2,
                                arrowLeft + arrowWidth - 1, rect.bottom - 2);
                    }

                    // The row is drawn as a gradient when the folder is focused and the view has
                    // focus, otherwise in the background colour.
                    view.paintExpandArrow(arrowLeft - 2, rect.top + 2,
                            arrowWidth + 3, assetHeight - 3, graphics, asset.expanded && view.focused);
                    boolean open = asset.enabled;
                    int iconLeft = rect.left + 1;
                    int iconTop = rect.top + (assetHeight - 16) / 2 + 1;

                    if (!open) {
                        // 向右的三角形
                        int tipX = iconLeft + 10;
                        int tipY = iconTop + 8;
                        graphics.setColor(view.theme.arrowFill);
                        graphics.fillTriangle(tipX, tipY, tipX - 5, tipY - 5, tipX - 5, tipY + 5);
                        graphics.setColor(view.theme.arrowEdgeTop);
                        graphics.drawLine(tipX, tipY, tipX - 5, tipY - 5);
                        graphics.setColor(view.theme.arrowEdgeBottom);
                        graphics.drawLine(tipX, tipY, tipX - 5, tipY + 5);
                    } else {
                        // 向下的三角形
                        int tipX = iconLeft + 8;
                        int tipY = iconTop + 8 + 2;
                        graphics.setColor(view.theme.arrowFill);
                        graphics.fillTriangle(tipX, tipY, tipX - 5, tipY - 5, tipX + 5, tipY - 5);
                        graphics.setColor(view.theme.arrowEdgeTop);
                        graphics.drawLine(tipX, tipY, tipX + 5, tipY - 5);
                        graphics.setColor(view.theme.arrowEdgeBottom);
                        graphics.drawLine(tipX, tipY, tipX - 5, tipY - 5);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The label starts just right of the header box and is centred vertically in the
                // header.
                try {
                    String folder_name = asset.label;
                    Rect folder_name_rect_22;
                    (folder_name_rect_22 = new Rect()).left = (short) (primary.right
                            + 2);
                    folder_name_rect_22.right = (short) (folder_name_rect_22.left + defaultFont.stringWidth(folder_name));
                    folder_name_rect_22.top = primary.top;
                    folder_name_rect_22.bottom = (short) (folder_name_rect_22.top + defaultFont.getHeight());

                    graphics.setColor(view.theme.linkColor);
                    graphics.drawString(folder_name, folder_name_rect_22.left + 1, rect.top + (assetHeight - defaultFont.getHeight()) / 2 + 1, Graphics.LEFT | Graphics.TOP);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a text input inside inputRect: fill and outline, the text or hint clipped to the
     * field, a cursor when focused, and an outer frame when focused.
     */
    private void paintInput(InputNode inset, Rect inputRect,
                            Graphics g) {
        // clear
        g.setColor(theme.background);
        g.fillRect(inputRect.left - 2, inputRect.top - 2, inputRect.right
                        - inputRect.left + 4,
                inputRect.bottom - inputRect.top + 4);
        // back
        if (inset.expanded && focused) {
            g.setColor(theme.inputFocusFill); // selected input background color
            g.fillRect(inputRect.left + 1, inputRect.top, inputRect.right - inputRect.left - 2,
                    inputRect.bottom - inputRect.top - 1);
            paintOutline(inputRect.left + 1, inputRect.top + 1, inputRect.right
                            - inputRect.left - 3,
                    inputRect.bottom - inputRect.top - 3,
                    theme.inputFocusOutline, g);
        } else {
            g.setColor(theme.inputFill);
            g.fillRect(inputRect.left + 1, inputRect.top, inputRect.right - inputRect.left - 2,
                    inputRect.bottom - inputRect.top - 1);
            paintOutline(inputRect.left + 1, inputRect.top + 1, inputRect.right
                            - inputRect.left - 3,
                    inputRect.bottom
                    - inputRect.top - 3,
                    theme.inputOutline, g);
        }
        // paint 3d outline
        g.setColor(theme.inputLightLine);
        g.drawLine(inputRect.left + 2, inputRect.top + 1, inputRect.right - 3,
                inputRect.top + 1);

        g.setColor(theme.inputShadeLine);
        g.drawLine(inputRect.left + 1, inputRect.top + 2, inputRect.right - 2,
                inputRect.top + 2);
        if (inset.expanded && focused) {
            g.setColor(theme.inputFocusText);
        } else {
            g.setColor(theme.inputText);
        }
        // value
        int tmp_clfx = g.getClipX();
        int tmp_clfy = g.getClipY();
        int tmp_clfw = g.getClipWidth();
        int tmp_clfh = g.getClipHeight();
        String getInputText = inset.text;
        if ((getInputText == null) || (getInputText.length() == 0)) {
            getInputText = "";
        }
        // Password inputs show one '*' per character.
        if ((inset.inputType != null) && (inset.inputType.equals("password"))) {
            StringBuffer sbuffer = new StringBuffer();
            for (int temp = 0; temp < getInputText.length(); temp++) {
                sbuffer.append('*');
            }
            getInputText = sbuffer.toString();
        }
        // An empty field shows its hint text instead, when one is set.
        if (getInputText.length() == 0) {
            if (inset.hint != null) {
                getInputText = inset.hint;
            }
        }
        // The clip is narrowed to the field's inner area and the original clip is restored after
        // the text is drawn.
        int posx = defaultFont.stringWidth(getInputText);
        g.setClip(inputRect.left + 3, inputRect.top, inputRect.right - inputRect.left
                - 6, inputRect.bottom);
        int clmw = inputRect.right - inputRect.left - 6;
        int right2lf = inputRect.left + 3;
        // An icon takes the left side of the field and reduces the width left for text.
        if (inset.image != null) {
            right2lf += inset.image.getWidth() + 2;
            clmw -= inset.image.getWidth() + 2;
            g.drawImage(inset.image, inputRect.left + 3, inputRect.top
                            + (inputRect.bottom - inputRect.top - inset.image.getHeight())
                            / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        // Text wider than the field is right-aligned, so its end, where the cursor is, stays
        // visible.
        if (posx < clmw) {
            g.drawString(getInputText, right2lf, inputRect.top + (inputRect.bottom
                            - inputRect.top - defaultFont.getHeight())
                            / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(getInputText, inputRect.right - 3, inputRect.top + (inputRect.bottom
                            - inputRect.top - defaultFont.getHeight())
                            / 2, Graphics.RIGHT | Graphics.TOP);
        }
        g.setClip(tmp_clfx, tmp_clfy, tmp_clfw, tmp_clfh);
        // cursor
        if ((inset.showCursor) && (inset.expanded && focused)) {
            g.setColor(theme.inputFocusText);
            if (posx < clmw) {
                g.drawLine(inputRect.left + 3 + posx, inputRect.top + 2, inputRect.left
                        + 3 + posx,
                        inputRect.bottom - 2);
            } else {
                g.drawLine(inputRect.right - 3, inputRect.top + 2, inputRect.right - 3,
                        inputRect.bottom
                        - 2);
            }
        }
        // Focused fields get an outer frame and shadow lines two pixels outside the field, plus
        // single pixels at the corners.
        if (inset.expanded && focused) {
            paintOutline(inputRect.left, inputRect.top, inputRect.right
                            - inputRect.left - 1,
                    inputRect.bottom
                    - inputRect.top - 1,
                    theme.popupOutline, g);

            // shadow
            g.setColor(theme.popupLine);
            g.drawLine(inputRect.left, inputRect.top - 2, inputRect.left
                    + inputRect.right - inputRect.left - 1, inputRect.top - 2);
            g.drawLine(inputRect.left, inputRect.top + (inputRect.bottom - inputRect.top) + 1,
                    inputRect.left + inputRect.right - inputRect.left - 1,
                    inputRect.top + (inputRect.bottom - inputRect.top) + 1);
            g.drawLine(inputRect.left - 2, inputRect.top, inputRect.left - 2,
                    inputRect.top + (inputRect.bottom - inputRect.top) - 1);
            g.drawLine(inputRect.left + (inputRect.right - inputRect.left) + 1,
                    inputRect.top, inputRect.left + (inputRect.right - inputRect.left) + 1,
                    inputRect.top + (inputRect.bottom - inputRect.top) - 1);
            g.drawLine(inputRect.left - 1, inputRect.top - 1, inputRect.left - 1, inputRect.top - 1);
            g.drawLine(inputRect.left + (inputRect.right - inputRect.left), inputRect.top - 1,
                    inputRect.left + (inputRect.right - inputRect.left), inputRect.top - 1);
            g.drawLine(inputRect.left - 1, inputRect.top + (inputRect.bottom - inputRect.top),
                    inputRect.left - 1, inputRect.top + (inputRect.bottom - inputRect.top));
            g.drawLine(inputRect.left + (inputRect.right - inputRect.left),
                    inputRect.top + (inputRect.bottom - inputRect.top),
                    inputRect.left + (inputRect.right - inputRect.left),
                    inputRect.top + (inputRect.bottom - inputRect.top));
        }
    }

    /**
     * Draws a one-pixel box, over a highlight fill when both the item and the view are focused. It
     * insets the caller's rectangle two pixels top and bottom, so the caller sees the smaller
     * rectangle afterwards.
     */
    private void paintFrame(Graphics g, Rect inputRect, boolean focused) {
        int ch = 2;
        inputRect.top += ch;
        inputRect.bottom -= ch;

        int tmpColor = g.getColor();

        if (focused && this.focused) {
            g.setColor(theme.highlightBackground);

            g.fillRect(inputRect.left - 1, inputRect.top - 1, inputRect.right - inputRect.left + 3,
                    inputRect.bottom - inputRect.top + 3);
            g.setColor(theme.highlightText);
        } else {
            g.setColor(theme.textColor);
        }

        g.drawLine(inputRect.left, inputRect.top, inputRect.left, inputRect.bottom);
        g.drawLine(inputRect.left, inputRect.top, inputRect.right, inputRect.top);
        g.drawLine(inputRect.right, inputRect.top, inputRect.right, inputRect.bottom);
        g.drawLine(inputRect.left, inputRect.bottom, inputRect.right, inputRect.bottom);

        g.setColor(tmpColor);
    }

    /**
     * Draws as many characters as fit inside the rectangle after insetting it two pixels on every
     * side; the inset changes the caller's rectangle.
     */
    private void paintChars(Graphics g, Rect inputRect, char[] value,
                            boolean focused) {
        int cw = 2, ch = 2;

        inputRect.left += cw;
        inputRect.right -= cw;
        inputRect.top += ch;
        inputRect.bottom -= ch;

        try {
            if ((value != null) && (value.length > 0)) {
                int tmpColor = g.getColor();

                if (focused && this.focused) {
                    g.setColor(theme.highlightText);
                } else {
                    g.setColor(theme.textColor);
                }

                Font oldfont = g.getFont();
                Font nfont = g.getFont();
                int cmax = inputRect.right - inputRect.left;
                // The starting count assumes characters half as wide as '国' and is reduced until
                // the text fits. Example: 100 pixels with a 12-pixel '国' starts at 16 characters.
                int cwidth = cmax * 2 / oldfont.charWidth('国');
                if (value.length < cwidth) {
                    cwidth = value.length;
                }

                while ((nfont.charsWidth(value, 0, cwidth) > cmax)) {
                    cwidth--;
                }
                if ((cwidth > 0) && (cmax > 0)) {
                    g.setFont(nfont);
                    g.drawChars(value, 0, cwidth, inputRect.left, inputRect.top + ch,
                            Graphics.TOP | Graphics.LEFT);
                    g.setFont(oldfont);
                    g.setColor(tmpColor);
                } else {
                    g.setFont(oldfont);
                    g.setColor(tmpColor);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draws a track four pixels wide with a thumb whose size and position are in proportion to
     * height over pageheight, computed in 8.8 fixed point.
     */
    private void paintScrollbar(Graphics g, int x, int y,
                                int width,
                                int height,
                                int pageheight,
                                int offset) {
        int start;
        int len;
        // Example: height 280, page 1000, offset 360 gives a thumb 77 pixels long starting 100
        // pixels down. A page no taller than the track fills it; the thumb is never shorter than 8
        // pixels.
        len = pageheight > height
                ? ((height << 8) / pageheight * height >> 8) : height;
        start = pageheight > height
                ? (((offset * height << 8) / pageheight) >> 8) + y
                : y;

        if (len < 8) {
            len = 8;
        }
        int tmpColor = g.getColor();
        // clear
        g.setColor(theme.background);
        g.fillRect(x, y, 4, height);
        g.setColor(theme.scrollTrackLine);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 4, y, x + 4, y + height);
        // thumb
        g.setColor(theme.scrollThumb);
        g.fillRect(x + 1, start, 3, len);
        g.setColor(tmpColor);
    }

    /**
     * Loads the error image on first use; if loading fails, null is returned and the next call
     * tries again.
     */
    private Image getErrorImage() {
        if (errorImage == null) {
            try {
                errorImage = Image.createImage("/nofile.png");
                return errorImage;
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        return errorImage;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Returns the nearest ancestor at level 301, not counting the node itself, or null when there
     * is none.
     */
    private static ResourceEntry findFolderAncestor(TreeNode aTreeNode) {
        if (aTreeNode == null) {
            return null;
        }

        TreeNode temp;
        for (temp = aTreeNode.getParent(); temp != null; temp = temp.getParent()) {
            if (temp.getLevel() == 301) {
                break;
            }
        }
        if (temp != null) {
            return (ResourceEntry) temp;
        }

        return null;
    }

    private void paintExpandArrow(int x, int y, int width,
                                  int height, Graphics tmpg, boolean expanded) {
        int rgbColor;
        // Each row blends the two theme colours byte by byte: row i gets (end * i + start *
        // (height - i)) / height, so with height 20 row 5 is three quarters start and one quarter
        // end.
        for (int i = 0; i < height - 1; i++) {
            if (expanded) {
                // 按行在起止颜色之间做渐变
                int r = (theme.gradientEnd >>> 24) * i;
                int g = ((theme.gradientEnd >> 16) & 0xff) * i;
                int b = ((theme.gradientEnd >> 8) & 0xff) * i;
                int a = (theme.gradientEnd & 0xff) * i;
                int r2 = (theme.gradientStart >>> 24) * (height - i);
                int g2 = ((theme.gradientStart >>> 16) & 0xff) * (height - i);
                int b2 = ((theme.gradientStart >>> 8) & 0xff) * (height - i);
                int a2 = (theme.gradientStart & 0xff) * (height - i);
                int r3 = ((r + r2) / height << 24) & 0xff000000;
                int g3 = ((g + g2) / height << 16) & 0x00ff0000;
                int b3 = ((b + b2) / height << 8) & 0x0000ff00;
                int a3 = ((a + a2) / height) & 0x000000ff;

                rgbColor = r3 | g3 | b3 | a3;
            } else {
                rgbColor = theme.background;
            }
            tmpg.setColor(rgbColor);
            tmpg.fillRect(x + 1, y + 1 + i, width, 1);
        }
        // The border uses the active colour when expanded and the background colour otherwise, so
        // a row that loses focus is erased.
        if (expanded) {
            tmpg.setColor(theme.expandActive);
            tmpg.drawLine(x + 1, y, x + width - 1, y);
            tmpg.drawLine(x + 1, y + height, x + width - 1, y + height);
            tmpg.drawLine(x, y + 1, x, y + height - 1);
            tmpg.drawLine(x + width, y + 1, x + width, y + height - 1);
            paintOutline(x, y, width, height, theme.expandActive, tmpg);
        } else {
            tmpg.setColor(theme.background);
            tmpg.drawLine(x + 1, y, x + width - 1, y);
            tmpg.drawLine(x + 1, y + height, x + width - 1, y + height);
            tmpg.drawLine(x, y + 1, x, y + height - 1);
            tmpg.drawLine(x + width, y + 1, x + width, y + height - 1);
            paintOutline(x, y, width, height, theme.background, tmpg);
        }
    }

    /**
     * Draws edges one pixel outside the given box, leaving the corners open, and sets the four
     * corner pixels of the box itself, giving a rounded frame.
     */
    private static void paintOutline(int x, int y, int width, int height,
                                     int color, Graphics tmpg) {
        tmpg.setColor(color);
        tmpg.drawLine(x, y - 1, x + width, y - 1);
        tmpg.drawLine(x, y + height + 1, x + width, y + height + 1);
        tmpg.drawLine(x - 1, y, x - 1, y + height);
        tmpg.drawLine(x + width + 1, y, x + width + 1, y + height);

        tmpg.drawLine(x, y, x, y);
        tmpg.drawLine(x + width, y, x + width, y);
        tmpg.drawLine(x, y + height, x, y + height);
        tmpg.drawLine(x + width, y + height, x + width, y + height);

    }

    /**
     * dirty stays false once cleared unless a call passes set true: (true, true) sets it, (false,
     * true) clears it, and (true, false) keeps it as it is. Paints set it, and scrolls clear it so
     * the next paint shifts the frame instead of using the fast path.
     */
    public final void setDirty(boolean refresh, boolean set) {
        if (dirty) {
            dirty = refresh;
        } else {
            if (set) {
                dirty = refresh;
            }
        }
    }
}
