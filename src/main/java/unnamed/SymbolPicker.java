/*
 * Pop-up grid panel for picking one punctuation symbol and handing it to a TextInput. setListener
 * records the target and shows the panel through the host, and onBoundsChanged sizes the grid from
 * the panel width and font height. onCommand moves a cursor over the grid or closes the panel,
 * inserting the chosen symbol on confirm, and paint draws the grid with the cursor cell
 * highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

// 符号选择面板（网格挑选符号）：用于输入框插入特殊字符。
final class SymbolPicker extends Panel {
    /**
     * 33 symbols laid out in the grid row by row in this order.
     */
    private char symbols[];
    private TextInput listener;
    /**
     * Static palette read by paint: color1 and color2 for the panel box, color3 for symbols,
     * color4 for the cursor cell and color5 for the symbol under the cursor.
     */
    static int color1;
    static int color2;
    static int color3;
    static int color4;
    static int color5;
    /**
     * Shared by all instances; the static initializer sets 4, but onBoundsChanged overwrites it so
     * the leftover width is split evenly on both sides of the grid.
     */
    private static int pad;
    private int rowCount;
    private int colCount;
    private int cursor;
    private static final int cellSize;

    public SymbolPicker(GameScreen2 gamescreen2) {
        super(gamescreen2);
        symbols = (new char[] {
            ' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', 
            ';', '/', '(', ')', '+', '=', '*', '#', '%', '"', 
            '^', '\\', '&', '~', '[', ']', '{', '}', '<', '>', 
            '|', '`', '$'
        });
        rowCount = 0;
        colCount = 0;
        // The selection starts on index 1, the '.' symbol.
        cursor = 1;
        onBoundsChanged();
        setActive(true);
    }

    public final void onBoundsChanged() {
        // Example: width 176 and a 14-px font give cellSize 18, colCount (176-8)/18 = 9, rowCount
        // 33/9 = 3 plus 1 for the remainder = 4, pad (176-162)/2 = 7 and height 72 + 14 + 24 =
        // 110. The width must be at least cellSize + 8, or colCount becomes 0 and the division
        // below throws.
        colCount = (bounds.width - 8) / cellSize;
        rowCount = symbols.length / colCount + (symbols.length % colCount > 0 ? 1 : 0);
        pad = (bounds.width - cellSize * colCount) / 2;
        int i = rowCount * cellSize + 2 * pad + 24;
        // 面板贴到原区域底部，高度按符号行数计算
        bounds.y = bounds.height - i;
        bounds.height = i;
    }

    public final void setListener(TextInput textinput) {
        listener = textinput;
        host.showPanel(this, true);
    }

    public final boolean isFocused() {
        return host.getCurrentPanel().equals(this);
    }

    /**
     * Soft keys are matched on the raw key code before any game action; the left soft key works
     * like FIRE and the right one closes without inserting.
     */
    public final void onCommand(int i) {
        int j = host.getGameAction(i);
        if(i == SoftKeys.leftKey()){
            host.closePanel();
            listener.insertChar(symbols[cursor]);
            return;
        }
        if(i == SoftKeys.rightKey()){
            host.closePanel();
            return;
        }
        if(j == Canvas.UP) {
            // Up and down stop at the grid edges, whereas left and right wrap across the whole
            // list, e.g. LEFT from 0 goes to 32 and RIGHT from 32 goes to 0.
            if(cursor >= colCount)
                cursor -= colCount;
        } else
        if(j == Canvas.DOWN) {
            // Down is refused when the cell below lies past the last symbol, e.g. with 9 columns
            // index 27 stays put because 36 >= 33.
            if(cursor + colCount < symbols.length)
                cursor += colCount;
        } else
        if(j == Canvas.LEFT)
            cursor = (cursor + symbols.length - 1) % symbols.length;
        else
        if(j == Canvas.RIGHT)
            cursor = (cursor + 1) % symbols.length;
        else
        if(j == Canvas.FIRE) {
            host.closePanel();
            listener.insertChar(symbols[cursor]);
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(TextRenderer.font);
        UiPaint.drawInsetBox(bounds.x, bounds.y, bounds.width, bounds.height + 2, color1, color2, g);
        g.setColor(color3);
        for(int i = 0; i < symbols.length; i++)
            TextRenderer.drawChar(symbols[i], bounds.x + pad + i % colCount * cellSize + cellSize / 2, bounds.y + pad + i / colCount * cellSize, Graphics.HCENTER | Graphics.TOP/*HCENTER|TOP*/, g);

        // The cursor cell uses column cursor % colCount and row cursor / colCount, the same
        // mapping as the grid loop above, so the highlight sits exactly over its symbol.
        UiPaint.drawInsetBox(bounds.x + pad + cursor % colCount * cellSize, bounds.y + pad + cursor / colCount * cellSize, cellSize, cellSize, color4, color4, g);
        g.setColor(color5);
        TextRenderer.drawChar(symbols[cursor], bounds.x + pad + cursor % colCount * cellSize + cellSize / 2, bounds.y + pad + cursor / colCount * cellSize, Graphics.HCENTER | Graphics.TOP/*HCENTER|TOP*/, g);
        MainCanvas.drawTextBar(bounds, QqStringTable.getString(218), QqStringTable.getString(2), g);
    }

    static  {
        pad = 4;
        // Needs TextRenderer.font to be set by the time this class is initialized.
        cellSize = TextRenderer.font.getHeight() + 4;
    }
}
