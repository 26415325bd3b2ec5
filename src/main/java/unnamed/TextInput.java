package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

/**
 * 画布上的单行输入框: 数字键直接输入数字, 或多次按键输入字母 ('#' 切换输入法, '*' 选符号)
 */
public final class TextInput {
    public static final int PASSWORD = 1;
    public static final int LOWERCASE = 1;
    public static final int UPPERCASE = 2;
    private static final String[] LETTERS = { " 0", ".,?!1@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    private static final long TAP_TIMEOUT = 1000L;

    private final GameScreen2 host;
    private final Font font = TextRenderer.font;
    private final Rect2 bounds = new Rect2();
    private final StringBuffer text = new StringBuffer();
    private final int maxLength;
    private final boolean password;
    private boolean editing;
    private int inputMode = 0;
    private int lastKey = -1;
    private int tapIndex;
    private long lastTap;

    public TextInput(GameScreen2 host, String text, int maxLength, int flags) {
        this.host = host;
        this.maxLength = maxLength;
        this.password = (flags & PASSWORD) != 0;
        this.bounds.height = font.getHeight() + 4;
        setText(text);
    }

    public final void setBounds(int x, int y, int width) {
        bounds.set(x, y, width, font.getHeight() + 4);
    }

    public final Rect2 getBounds() {
        return bounds;
    }

    public final String getText() {
        return text.toString();
    }

    public final void setText(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value.length() > maxLength ? value.substring(0, maxLength) : value);
        }
        lastKey = -1;
    }

    public final boolean isEditing() {
        return editing;
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
        lastKey = -1;
    }

    public final int getInputMode() {
        return inputMode;
    }

    public final void insertChar(char ch) {
        if (text.length() < maxLength) {
            text.append(ch);
        }
        lastKey = -1;
    }

    /**
     * 编辑时处理按键, 返回是否已处理
     */
    public final boolean handleKey(int keyCode) {
        if (!editing) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int digit = keyCode - Canvas.KEY_NUM0;
            if (inputMode == 0) {
                insertChar((char) keyCode);
            } else {
                String letters = LETTERS[digit];
                if (keyCode == lastKey && now - lastTap < TAP_TIMEOUT && text.length() > 0) {
                    tapIndex = (tapIndex + 1) % letters.length();
                    text.setLength(text.length() - 1);
                } else {
                    tapIndex = 0;
                    if (text.length() >= maxLength) {
                        return true;
                    }
                }
                char ch = letters.charAt(tapIndex);
                text.append(inputMode == UPPERCASE ? Character.toUpperCase(ch) : ch);
                lastKey = keyCode;
                lastTap = now;
            }
            return true;
        }
        if (keyCode == Canvas.KEY_POUND) {
            if (password) {
                inputMode = (inputMode + 1) % 3;
            }
            lastKey = -1;
            return true;
        }
        if (keyCode == Canvas.KEY_STAR) {
            if (password) {
                new SymbolPicker(host).setListener(this);
            }
            return true;
        }
        if (keyCode == SoftKeys.getShiftC() || keyCode == SoftKeys.getShiftB()) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            } else if (keyCode == SoftKeys.getShiftB()) {
                setEditing(false);
            }
            lastKey = -1;
            return true;
        }
        if (keyCode == SoftKeys.getShiftA() || host.getGameAction(keyCode) == Canvas.FIRE) {
            setEditing(false);
            return true;
        }
        return false;
    }

    public final void paint(boolean focused, Graphics g) {
        String shown = getText();
        if (password) {
            StringBuffer mask = new StringBuffer();
            for (int i = 0; i < shown.length(); i++) {
                // the letter being tapped stays visible until the next key
                mask.append(editing && i == shown.length() - 1 && lastKey != -1 && System.currentTimeMillis() - lastTap < TAP_TIMEOUT ? shown.charAt(i) : '*');
            }
            shown = mask.toString();
        }
        MainCanvas canvas = GameScreen2.getCanvas(host);
        canvas.drawButton(shown, font, bounds.x, bounds.y, bounds.width, bounds.height, editing, true, focused, g);
    }
}
