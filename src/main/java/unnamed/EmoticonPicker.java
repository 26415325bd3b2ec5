/*
 * Shows a scrollable grid of emoticon icons, tracks the highlighted cell, and reports the user's
 * choice through a Callback. The constructor fits the grid to the panel bounds, between a 24-pixel
 * title band and a 24-pixel bottom bar, with 26-pixel cells. paint draws only the rows between
 * scrollRow and scrollRow + visibleRows, plus a tooltip for the selected cell. onCommand moves
 * selectedIndex and adjusts scrollRow so the selection stays visible. showPicker stores the
 * listener and displays the panel, close releases it, and updateBounds resets the position to the
 * first item.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class EmoticonPicker extends Panel {

    private MainCanvas parent;
    private final int gridX;
    private final int gridY;
    private final int columns;
    /**
     * Despite its name, this is the total number of grid rows, rounded up. Example: 42 items in 6
     * columns gives 7 rows.
     */
    private final int pageCount;
    private final int visibleRows;
    private int scrollRow = 0;
    private int selectedIndex = 0;
    /**
     * Set by showPicker and cleared by close; callers read it through isSending.
     */
    private boolean sending = false;
    private Callback listener;
    /**
     * Always 1 after construction, so paint labels cells as "e" plus a number and draws icons by
     * emoticonIds.
     */
    private final int mode;
    private final int itemCount;
    private static String[][] faceNames;
    /**
     * Has the same 42 entries as emoticonIds, so index i in one array matches index i in the
     * other.
     */
    public static final String[] emoticonCodes = new String[]{"[em]e2[/em]", "[em]e3[/em]", "[em]e4[/em]", "[em]e5[/em]", "[em]e6[/em]", "[em]e7[/em]", "[em]e8[/em]", "[em]e12[/em]", "[em]e13[/em]", "[em]e14[/em]", "[em]e15[/em]", "[em]e16[/em]", "[em]e18[/em]", "[em]e19[/em]", "[em]e20[/em]", "[em]e23[/em]", "[em]e24[/em]", "[em]e26[/em]", "[em]e27[/em]", "[em]e28[/em]", "[em]e29[/em]", "[em]e30[/em]", "[em]e31[/em]", "[em]e32[/em]", "[em]e33[/em]", "[em]e34[/em]", "[em]e36[/em]", "[em]e37[/em]", "[em]e38[/em]", "[em]e39[/em]", "[em]e40[/em]", "[em]e41[/em]", "[em]e42[/em]", "[em]e43[/em]", "[em]e44[/em]", "[em]e45[/em]", "[em]e46[/em]", "[em]e47[/em]", "[em]e48[/em]", "[em]e49[/em]", "[em]e50[/em]", "[em]e51[/em]"};
    public static final int[] emoticonIds;

    static {
        // Pairs a short code with a display string; paint reads only column 0, and only when mode
        // is not 1.
        faceNames = new String[][]{{"/jy", "惊讶/:O"}, {"/pz", "撇嘴/:~"}, {"/se", "色/:*"}, {"/fd", "发呆/:|"}, {"/dy", "得意/8-)"}, {"/ll", "流泪/:<"}, {"/hx", "害羞/:$"}, {"/bz", "闭嘴/:X"}, {"/shui", "睡/:Z"}, {"/dk", "大哭/:'("}, {"/gg", "尴尬/:-|"}, {"/fn", "发怒/:@"}, {"/tp", "调皮/:P"}, {"/cy", "呲牙/:D"}, {"/:)", "微笑/:)"}, {"/ng", "难过/:("}, {"/kuk", "酷/:+"}, {"/fd", "非典/:#"}, {"/zk", "抓狂/:Q"}, {"/tu", "吐/:T"}, {"/tx", "偷笑/;P"}, {"/ka", "可爱/;-D"}, {"/baiy", "白眼/;d"}, {"/am", "傲慢/;o"}, {"/jie", "饥饿/:g"}, {"/kun", "困/|-)"}, {"/jk", "惊恐/:!"}, {"/lh", "流汗/:L"}, {"/hanx", "憨笑/:]"}, {"/db", "大兵/:;"}, {"/fendou", "奋斗/;f"}, {"/zhm", "咒骂/:-S"}, {"/yiw", "疑问/?"}, {"/xu", "嘘/:x"}, {"/yun", "晕/;@"}, {"/zhem", "折磨/:8"}, {"/shuai", "衰/;!"}, {"/kl", "骷髅/!!!"}, {"/qiao", "敲打/xx"}, {"/zj", "再见/bye"}, {"/shan", "闪人/go"}, {"/fad", "发抖/shake"}, {"/aiq", "爱情/love"}, {"/tiao", "跳/jump"}, {"/zhao", "找/find"}, {"/mm", "美眉/mm"}, {"/zt", "猪头/pig"}, {"/maom", "猫咪/cat"}, {"/xg", "小狗/dog"}, {"/yb", "拥抱/hug"}, {"/$", "钱/qian"}, {"/(!)", "灯泡/dp"}, {"/cup", "酒杯/bei"}, {"/dg", "蛋糕/cake"}, {"/li", "闪电/shd"}, {"/zhd", "炸弹/bome"}, {"/dao", "刀子/kn"}, {"/zq", "足球/footb"}, {"/yy", "[音乐/music"}, {"/bb", "大便/shit"}, {"/kf", "咖啡/coffee"}, {"/fan", "饭/eat"}, {"/yw", "药丸/pill"}, {"/mg", "玫瑰/rose"}, {"/dx", "凋谢/fade"}, {"/wen", "吻/kiss"}, {"/xin", "爱心/heart"}, {"/xs", "心碎/break"}, {"/hy", "会议/meeting"}, {"/w", "礼物/gift"}, {"/dw", "电话/phone"}, {"/sj", "时间/time"}, {"/yj", "邮件/email"}, {"/ds", "电视/TV"}, {"/ty", "太阳/sun"}, {"/moon", "月亮/yl"}, {"/strong", "强/qiang"}, {"/weak", "弱/ruo"}, {"/share", "握手/ws"}, {"/v", "胜利/shl"}, {"/dd", "多多/[D]"}, {"/mn", "美女/[J]"}, {"/hl", "汉良/[H]"}, {"/maomao", "毛毛/[M]"}, {"/qz", "Q仔/[QQ]"}, {"/fw", "飞吻/[L]"}, {"/[O]", "怄火/oh"}, {"/[B]", "白酒 /bj"}, {"/[U]", "汽水/qsh"}, {"/[W]", "西瓜/xig]"}, {"/xy", "下雨/[!!]"}, {"/duoy", "多云/[~]"}, {"/xr", "雪人/[Z]"}, {"/xixing", "星星/[*]"}, {"/nv", "女/[00]"}, {"/nn", "男/[11]"}};
        emoticonIds = new int[]{33, 40, 25, 24, 23, 0, 32, 19, 3, 18, 30, 31, 26, 2, 50, 34, 30, 39, 5, 4, 21, 71, 38, 95, 7, 45, 16, 70, 15, 20, 58, 8, 57, 29, 74, 106, 52, 53, 54, 35, 69, 10};
    }

    public EmoticonPicker(int mode, MainCanvas parent) {
        super(parent.gameCanvas);
        setActive(true);
        this.parent = parent;
        this.mode = 1;
        // Example: a 176-pixel-wide panel gives (176 - 6) / 26 = 6 columns, leaving 6 pixels on
        // the right for the slider track.
        columns = (bounds.width - 6) / 26;
        itemCount = emoticonIds.length;
        pageCount = (itemCount / columns) + (itemCount % columns == 0 ? 0 : 1);
        // Example: a 208-pixel-high panel gives (208 - 48) / 26 = 6 visible rows.
        visibleRows = (bounds.height - 24 - 24) / 26;
        // Centres the grid in the leftover space. Example: width 176 with 6 columns gives (170 -
        // 156) / 2 = 7.
        gridX = (bounds.width - 6 - (columns * 26)) / 2;
        gridY = 24 + ((bounds.height - 24 - 24 - (visibleRows * 26)) / 2);
    }

    protected final void paint(Graphics graphics) {
        int x;
        int y;
        int startIndex;
        String labelStr;
        graphics.setColor(MainCanvas.skin.background);
        graphics.fillRect(0, 0, bounds.width, bounds.height);
        parent.drawLabel(QqStringTable.getString(604), MainCanvas.modeSelect, graphics);
        // Index of the first visible cell; only cells below startIndex + visibleRows * columns are
        // drawn.
        startIndex = scrollRow * columns;
        labelStr = null;
        int labelX = 0;
        int labelY = 0;
        for (int i = 0; i < itemCount; i++) {
            if (i >= startIndex && i < startIndex + (visibleRows * columns)) {
                x = gridX + ((i - startIndex) % columns) * 26;
                y = gridY + ((i - startIndex) / columns) * 26;
                if (i == selectedIndex) {
                    UiPaint.drawInsetBox((x + 2) - 2, (y + 2) - 2, 25, 25, MainCanvas.skin.highlight, MainCanvas.skin.highlight, graphics);
                    graphics.fillRect(x + 2, y + 2, 22, 22);
                    if (mode == 1) {
                        // Example: index 0 gives "e2", index 7 gives "e9".
                        labelStr = new StringBuffer("e").append(i + 2).toString();
                    } else {
                        labelStr = faceNames[i][0];
                    }
                    int labelW = TextRenderer.font.stringWidth(labelStr) + 8;
                    int labelH = TextRenderer.font.getHeight() + 4;
                    // Puts the tooltip just right of the 22-pixel cell and above it. It is moved
                    // left if it would run into the 6-pixel slider margin.
                    labelX = ((x + 2) - 2) + 22 + 4;
                    labelY = ((y + 2) - 2) - labelH;
                    if (labelX + labelW > bounds.width - 6) {
                        labelX = (bounds.width - 6) - labelW;
                    }
                    if (labelY < 24) {
                        // If the tooltip would overlap the 24-pixel title band, it moves below the
                        // cell instead, to y + 26.
                        labelY += labelH + 22 + 4;
                    }
                }
                ImageRenderer.drawEmoticon(mode == 1 ? emoticonIds[i] : i, x + 2, y + 2, graphics);
            }
        }
        // The tooltip is drawn after the loop so that later icons cannot cover it. The font is
        // switched back to smallFont afterwards, which the rest of the painting expects.
        if (labelStr != null) {
            // tooltip with the selected emoticon's code
            graphics.setFont(TextRenderer.font);
            Font font = graphics.getFont();
            int tipW = font.stringWidth(labelStr) + 8;
            int tipH = font.getHeight() + 4;
            graphics.setColor(MainCanvas.skin.tooltipBackground);
            graphics.fillRect(labelX, labelY, tipW, tipH);
            graphics.setColor(0);
            graphics.drawRect(labelX, labelY, tipW - 1, tipH - 1);
            graphics.setColor(0);
            TextRenderer.drawString(labelStr, labelX + 4, labelY + 2, 20, graphics);
            graphics.drawRect(labelX, labelY, tipW - 1, tipH - 1);
            graphics.setFont(TextRenderer.smallFont);
        }
        // Uses the selected row, not scrollRow, as the slider position, out of pageCount total
        // rows.
        MainCanvas.drawSliderTrack(selectedIndex / columns, pageCount, visibleRows, bounds.width - 5, 24, bounds.height - 24 - 24, graphics);
        parent.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(1), graphics);
    }

    protected final void onCommand(int command) {
        int ga = parent.gameCanvas.getGameAction(command);
        // Position of the selection within the visible window, measured before any move. Up and
        // down use it to decide whether to scroll.
        int selRow = selectedIndex / columns - scrollRow;
        int pageStart = scrollRow * columns;
        // OK and enter report through onCancel, while back or game action 8 reports through
        // onFailure. Nothing happens if no listener is set.
        if (command == SoftKeys.okKey() || command == SoftKeys.enterKey()) {
            if (listener != null) {
                listener.onCancel(this);
            }
        } else if (command == SoftKeys.backKey() || ga == 8) {
            if (listener != null) {
                listener.onFailure(this);
            }
        } else if (ga == 1) {
            int nextIdx = selectedIndex - columns;
            if (nextIdx >= 0) {
                selectedIndex -= columns;
                // If the selection was on the top visible row, the window scrolls up one row so it
                // stays on screen.
                if (selRow == 0) {
                    scrollRow--;
                }
            }
        } else if (ga == 6) {
            // Down is ignored on the last row. Otherwise the index is clamped to the last item.
            // Example: 42 items in 5 columns, so moving down from 38 gives 43, which is clamped to
            // 41.
            if ((selectedIndex / columns) < pageCount - 1) {
                if (selRow == visibleRows - 1) {
                    scrollRow++;
                }
                int newIdx = selectedIndex + columns;
                selectedIndex = newIdx > itemCount - 1 ? itemCount - 1 : newIdx;
            }
        } else if (ga == 2) {
            if (selectedIndex > 0) {
                selectedIndex--;
                // Moving left from the first cell of the window goes back one row and scrolls up.
                if (selectedIndex < pageStart) {
                    scrollRow--;
                }
            }
        } else if (ga == 5 && selectedIndex < itemCount - 1) {
            selectedIndex++;
            // Moving right past the last cell of the window scrolls down one row.
            if (selectedIndex > pageStart + (columns * visibleRows) - 1) {
                scrollRow++;
            }
        }
    }

    /**
     * Any layout change returns to the first item, so scrollRow can never point past a grid that
     * now has a different shape.
     */
    protected final void updateBounds(boolean hasLayout) {
        selectedIndex = 0;
        scrollRow = 0;
    }

    /**
     * Dropping the listener means later key presses cannot fire callbacks once the picker is
     * closed.
     */
    public final void close() {
        sending = false;
        listener = null;
        parent.gameCanvas.clearInput();
    }

    public final void showPicker(boolean sending, TextBox textBox, Callback onFailure) {
        // A request with sending true and no TextBox does nothing. Otherwise the listener and flag
        // are replaced, and the panel is shown.
        if (!sending || textBox != null) {
            listener = onFailure;
            this.sending = sending;
            parent.gameCanvas.showScreen(this, true);
        }
    }

    public final boolean isSending() {
        return sending;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
