/*
 * Keyboard-driven popup menu of Tab items, with rows numbered 1 to 9 and then 0 and an optional
 * level-1 sub menu beside one item. Adding or removing items recomputes bounds. setVisible shows
 * the menu, handleKey takes keys and paint draws it. Activating an unlocked item closes the menus
 * unless the item is pinned, then calls its SelectListener with its id. A main menu and its sub
 * menu point at each other through parentMenu, and the main menu paints the sub while hasSubMenu
 * is set. Colours and the changed flag are static and shared by all menus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

public final class PopupMenu {
    /**
     * 1 marks a sub menu; any other value is a main menu. Only the two-argument constructor sets
     * it.
     */
    private int level;
    private Rect2 bounds;
    private Vector items;
    private int selectedIndex;
    private boolean visible;
    private GameScreen2 host;
    private Font font;
    private int lineHeight;
    private int leftPadding;
    private int topPadding;
    /**
     * Link to the other menu of a main/sub pair, set both ways by attachSubMenu and cleared on
     * hide; on a main menu it points at its sub menu.
     */
    private PopupMenu parentMenu;
    /**
     * Set on a main menu by attachSubMenu so paintAt also draws the sub menu; cleared when either
     * side hides.
     */
    private boolean hasSubMenu;
    private int subOffsetX;
    private int subOffsetY;
    private StringBuffer textBuffer;
    private String currentText;
    private String numberSeparator;
    private static int bgColor;
    private static int borderColor;
    private static int innerBorderColor;
    private static int cursorColor;
    private static int itemTextColor;
    private static int selectedTextColor;
    private static int checkedTextColor;
    /**
     * Set by any visibility change and by markChanged, cleared by the reset methods; it tells
     * whether any menu changed since the last reset.
     */
    private static boolean changed;

    /**
     * Colours are static, so this restyles every menu; each is 0 until this is called.
     */
    public static void setColors(int background, int cursor, int border, int innerBorder, int itemText, int selectedText, int checkedText) {
        bgColor = background;
        cursorColor = cursor;
        borderColor = border;
        innerBorderColor = innerBorder;
        itemTextColor = itemText;
        selectedTextColor = selectedText;
        checkedTextColor = checkedText;
    }

    public PopupMenu(GameScreen2 host) {
        this.level = 0;
        this.bounds = null;
        this.items = null;
        this.visible = false;
        this.font = TextRenderer.defaultFont;
        this.lineHeight = this.font.getHeight();
        this.leftPadding = 10;
        this.topPadding = 3;
        this.parentMenu = null;
        this.hasSubMenu = false;
        this.subOffsetX = 0;
        this.subOffsetY = 0;
        this.textBuffer = new StringBuffer();
        this.numberSeparator = ". ";
        this.bounds = new Rect2();
        this.items = new Vector();
        this.host = host;
    }

    public PopupMenu(GameScreen2 host, int level) {
        this(host);
        this.level = level;
    }

    /**
     * Each item change recomputes bounds through updateSize; addItem returns true in all cases.
     */
    public final boolean addItem(Tab item) {
        this.items.addElement(item);
        this.updateSize();
        return true;
    }

    /**
     * An out-of-range index makes insertElementAt throw, which is caught and returned as false
     * with no resize.
     */
    public final boolean insertItem(Tab item, int index) {
        try {
            this.items.insertElementAt(item, index);
            this.updateSize();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on getIndex, the same id listeners receive, and removes the first match.
     */
    public final boolean removeItem(int id) {
        Tab item;
        if ((item = this.findItemById(id)) != null) {
            this.items.removeElement(item);
            this.updateSize();
            return true;
        } else {
            return false;
        }
    }

    private Tab findItemById(int id) {
        Tab item = null;

        for (int i = 0; i < this.items.size(); ++i) {
            if ((item = (Tab) this.items.elementAt(i)).getIndex() == id) {
                return item;
            }
        }

        return null;
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.updateSize();
    }

    /**
     * Keys return false while hidden, and either soft key closes this menu. With items, select or
     * fire activates the cursor row, a digit activates its row, up and down move with wrap-around,
     * left closes a sub menu, and right activates a pinned row. true means the key was used.
     */
    public final boolean handleKey(int keyCode) {
        PopupMenu menu = this;
        if (!this.visible) {
            return false;
        } else if (keyCode != SoftKeys.leftSoftKey() && keyCode != SoftKeys.rightSoftKey()) {
            if (menu.items.size() == 0) {
                return false;
            } else if (keyCode == SoftKeys.selectKey()) {
                menu.activateItem((Tab) menu.items.elementAt(menu.selectedIndex));
                return true;
            } else if (GameScreen2.isNumberKey(keyCode)) {
                switch (keyCode) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // key 1 selects the first item, key 0 the tenth
                        int index;
                        // '3' gives (3 - 1 + 10) % 10 = 2; a digit past the last row breaks out
                        // and returns false.
                        if ((index = (keyCode - 48 - 1 + 10) % 10) >= menu.items.size() || index < 0) {
                            break;
                        }

                        menu.selectedIndex = index;
                        menu.activateItem((Tab) menu.items.elementAt(index));
                        return true;
                    default:
                        break;
                }
            } else {
                // 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE in MIDP Canvas numbering; up
                // from row 0 wraps to the last row, down from the last wraps to 0.
                int gameAction = menu.host.getGameAction(keyCode);
                if (menu.visible) {
                    switch (gameAction) {
                        case 1:
                            if (menu.selectedIndex > 0) {
                                --menu.selectedIndex;
                                return true;
                            }

                            menu.selectedIndex = menu.items.size() - 1;
                            return true;
                        case 2:
                            // On a main menu left is not used, so the caller sees false.
                            if (menu.level == 1) {
                                menu.setVisible(false);
                                return true;
                            }
                            break;
                        case 5:
                            if (((Tab) menu.items.elementAt(menu.selectedIndex)).isPinned()) {
                                menu.activateItem((Tab) menu.items.elementAt(menu.selectedIndex));
                                return true;
                            }
                            break;
                        case 6:
                            if (menu.selectedIndex < menu.items.size() - 1) {
                                ++menu.selectedIndex;
                                return true;
                            }

                            menu.selectedIndex = 0;
                            return true;
                        case 8:
                            menu.activateItem((Tab) menu.items.elementAt(menu.selectedIndex));
                            return true;
                        default:
                            break;
                    }
                }
            }

            return false;
        } else {
            this.setVisible(false);
            return true;
        }
    }

    /**
     * Locked rows do nothing. Other rows that are not pinned first close the sub menu's main menu,
     * then this menu. The order matters because hiding the sub menu nulls its parentMenu, which
     * the first step needs. The listener, if any, runs last with the item's id.
     */
    private void activateItem(Tab item) {
        if (!item.isLocked()) {
            if (!item.isPinned()) {
                if (this.level == 1) {
                    this.parentMenu.setVisible(false);
                }

                this.setVisible(false);
            }

            SelectListener listener;
            if ((listener = item.getData()) != null) {
                listener.onSelect(item.getIndex());
            }
        }
    }

    public final void paint(Graphics graphics) {
        this.paintAt(this.bounds.x, this.bounds.y, graphics);
    }

    // Paints this menu and then, while a sub menu is open, the linked menu beside it.
    public final void paintAt(int x, int y, Graphics graphics) {
        PopupMenu menu = this;

        while (true) {
            graphics.setFont(menu.font);
            menu.bounds.x = x;
            menu.bounds.y = y;
            // Narrowing to the screen edge changes bounds.width until updateSize runs again.
            if (menu.bounds.width + x > menu.host.getScreenBounds().width) {
                menu.bounds.width = menu.host.getScreenBounds().width - x;
            }

            // A 12-pixel font with topPadding 3 gives 18-pixel rows.
            int rowHeight = menu.lineHeight + (menu.topPadding << 1);
            graphics.setColor(bgColor);
            graphics.fillRect(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height);
            graphics.setColor(borderColor);
            graphics.drawRect(menu.bounds.x, menu.bounds.y, menu.bounds.width - 1, menu.bounds.height - 1);
            graphics.setColor(innerBorderColor);
            graphics.drawRect(menu.bounds.x + 1, menu.bounds.y + 1, menu.bounds.width - 3, menu.bounds.height - 3);

            for (int index = 0; index < menu.items.size(); ++index) {
                int rowY = y + menu.topPadding + index * rowHeight;
                if (index == menu.selectedIndex) {
                    UiPaint.drawInsetBox(x + 3, rowY, menu.bounds.width - 6, rowHeight, cursorColor, cursorColor, graphics);
                }

                Tab item;
                // Locked rows use checkedTextColor and get a strike-through at mid-row across the
                // label's width.
                if ((item = (Tab) menu.items.elementAt(index)).isLocked()) {
                    graphics.setColor(checkedTextColor);
                    menu.textBuffer.setLength(0);
                    // (index + 1) % 10 numbers the tenth row 0, matching the digit keys.
                    menu.currentText = menu.textBuffer.append((index + 1) % 10).append(menu.numberSeparator).append(item.getTitle()).toString();
                    TextRenderer.drawText(menu.currentText, menu.leftPadding + x, rowY + menu.topPadding, 20, graphics);
                    graphics.drawLine(menu.leftPadding + x, rowY + rowHeight / 2, menu.leftPadding + x + menu.font.stringWidth(menu.currentText), rowY + rowHeight / 2);
                } else {
                    if (index == menu.selectedIndex) {
                        graphics.setColor(selectedTextColor);
                    } else {
                        graphics.setColor(itemTextColor);
                    }

                    menu.textBuffer.setLength(0);
                    TextRenderer.drawText(menu.textBuffer.append((index + 1) % 10).append(menu.numberSeparator).append(item.getTitle()).toString(), menu.leftPadding + x, rowY + menu.topPadding, 20, graphics);
                }

                // Pinned rows get a small right-pointing triangle of 1-, 3- and 5-pixel columns
                // near the right border, in the current text colour.
                if (item.isPinned()) {
                    graphics.drawLine(x + menu.bounds.width - 5, rowY + rowHeight / 2, x + menu.bounds.width - 5, rowY + rowHeight / 2);
                    graphics.drawLine(x + menu.bounds.width - 6, rowY + rowHeight / 2 - 1, x + menu.bounds.width - 6, rowY + rowHeight / 2 + 1);
                    graphics.drawLine(x + menu.bounds.width - 7, rowY + rowHeight / 2 - 2, x + menu.bounds.width - 7, rowY + rowHeight / 2 + 2);
                }
            }

            // A sub menu's hasSubMenu stays false, so the loop draws at most a main menu and one
            // sub menu.
            if (!menu.hasSubMenu) {
                return;
            }

            // parentMenu is the sub menu here: its right edge is kept 2 pixels inside the screen,
            // then the offset gets a lower bound of x + 4.
            if (x + menu.subOffsetX + menu.parentMenu.bounds.width > menu.host.getScreenBounds().width - 2) {
                menu.subOffsetX = menu.host.getScreenBounds().width - 2 - x - menu.parentMenu.bounds.width;
            }

            if (menu.subOffsetX < x + 4) {
                menu.subOffsetX = x + 4;
            }

            PopupMenu next = menu.parentMenu;
            int nextX = x + menu.subOffsetX;
            y += menu.subOffsetY;
            x = nextX;
            menu = next;
        }
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    public final Rect2 getBounds() {
        return this.bounds;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Showing an empty menu, or setting the current value, does nothing. A real change resets the
     * cursor to row 0, sets the changed flag and clears hasSubMenu. Hiding a sub menu also clears
     * its main menu's hasSubMenu, which needs the parentMenu link from attachSubMenu.
     */
    public final void setVisible(boolean visible) {
        PopupMenu menu = this;
        if (!visible || this.items.size() != 0) {
            if (visible != this.visible) {
                this.selectedIndex = 0;
                changed = true;
                this.hasSubMenu = false;
                if (!visible) {
                    if (this.level == 1) {
                        menu.parentMenu.hasSubMenu = false;
                    }

                    this.parentMenu = null;
                }

                this.visible = visible;
            }

        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    /**
     * 4 rows of 18 pixels give 4 * 18 + 6 = 78 pixels; width is the widest "n. title" label plus
     * 10 pixels each side, at least 20.
     */
    private void updateSize() {
        this.bounds.height = this.items.size() * (this.lineHeight + (this.topPadding << 1)) + (this.topPadding << 1);
        this.bounds.width = this.leftPadding << 1;

        for (int i = 0; i < this.items.size(); ++i) {
            Tab item = (Tab) this.items.elementAt(i);
            int width;
            if ((width = this.font.stringWidth(new StringBuffer(String.valueOf((i + 1) % 10)).append(". ").append(item.getTitle()).toString()) + (this.leftPadding << 1)) > this.bounds.width) {
                this.bounds.width = width;
            }
        }

    }

    public static boolean isChanged() {
        return changed;
    }

    public static void clearChanged() {
        changed = false;
    }

    public static void markChanged() {
        changed = true;
    }

    // Opens a level-1 menu beside the item with the given id.
    public final void attachSubMenu(PopupMenu subMenu, int id) {
        Tab item = this.findItemById(id);
        // Needs a non-sub menu, a level-1 sub menu and an existing id; otherwise nothing happens.
        if (this.level != 1 && subMenu.level == 1 && item != null) {
            this.parentMenu = subMenu;
            subMenu.parentMenu = this;
            // The sub menu overlaps the right border by 4 pixels and starts level with the chosen
            // row, pulled up to end at the main menu's bottom. Row 3 of 18-pixel rows gives 54. A
            // 42-pixel sub in a 78-pixel main gives 96 > 78, so 36.
            this.subOffsetX = this.bounds.width - 4;
            this.subOffsetY = this.items.indexOf(item) * (this.lineHeight + (this.topPadding << 1));
            if (this.subOffsetY + subMenu.bounds.height > this.bounds.height) {
                this.subOffsetY = this.bounds.height - subMenu.bounds.height;
            }

            subMenu.setVisible(true);
            this.hasSubMenu = true;
        }
    }

    static {
        bgColor = 0;
        borderColor = 0;
        innerBorderColor = 0;
        cursorColor = 0;
        itemTextColor = 0;
        selectedTextColor = 0;
        checkedTextColor = 0;
        changed = false;
    }

    /**
     * add, insert, remove, clear, keyPressed and openSubMenu forward to the methods above; isShown
     * reads visible, isOverlay reads changed, and reset and resetChanged clear it.
     */
    public final boolean add(Tab item) {
        return addItem(item);
    }

    public final boolean insert(Tab item, int index) {
        return insertItem(item, index);
    }

    public final boolean remove(int id) {
        return removeItem(id);
    }

    public final void clear() {
        clearItems();
    }

    public final boolean keyPressed(int keyCode) {
        return handleKey(keyCode);
    }

    public final void openSubMenu(PopupMenu subMenu, int id) {
        attachSubMenu(subMenu, id);
    }

    public final boolean isShown() {
        return this.visible;
    }

    public static boolean isOverlay() {
        return changed;
    }

    public static void reset() {
        changed = false;
    }

    public static void resetChanged() {
        changed = false;
    }
}
