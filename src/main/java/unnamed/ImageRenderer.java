package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 表情: 文字中 '\024' 后的一个字符是表情编号。
 * 负责绘制表情、把表情转成可读文字，以及聊天输入时的表情选择。
 */
public final class ImageRenderer implements Callback {
    private static final char FACE = '\024';
    private static int borderColor = 0x808080;
    private static int faceColor = 0xFFD040;

    private final ChatScreen owner;
    private final MainCanvas app;
    private EmoticonPicker picker;
    private TextBox target;

    public ImageRenderer(ChatScreen owner, MainCanvas app) {
        this.owner = owner;
        this.app = app;
    }

    public static void setColors(int border, int background) {
        borderColor = border;
        faceColor = background;
    }

    /** 打开表情选择，选中的表情插入当前输入框 */
    public final void show() {
        show(app.gameCanvas.getDisplay().getCurrent());
    }

    /** the emulator's command menu may still be current while the command runs: take the box it came from */
    public final void show(Displayable current) {
        target = current instanceof TextBox ? (TextBox) current : null;
        if (picker == null) {
            picker = new EmoticonPicker(0, app);
        }
        picker.showPicker(target != null, target, this);
    }

    public final void onCancel(Object o) {
        if (target == null) {
            // picked from the chat menu (no input box): the face is sent at once
            char face = (char) EmoticonPicker.emoticonIds[picker.getSelectedIndex()];
            onFailure(o);
            owner.appendText(new String(new char[] { FACE, face }));
            return;
        }
        if (target != null && target.size() + 2 <= target.getMaxSize()) {
            target.insert(new String(new char[] { FACE, (char) EmoticonPicker.emoticonIds[picker.getSelectedIndex()] }), target.getCaretPosition());
        }
        onFailure(o);
    }

    public final void onFailure(Object o) {
        picker.close();
        if (target != null) {
            app.gameCanvas.show(target, false);
        }
    }

    public final void onSuccess(Object o) {
        onCancel(o);
    }

    /** 去掉不能发送的控制字符 (保留换行和表情) */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == FACE && i + 1 < text.length()) {
                sb.append(ch).append(text.charAt(++i));
            } else if (ch >= ' ' || ch == '\n') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** 把表情换成可读文字 */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == FACE && i + 1 < text.length()) {
                sb.append("/").append((int) text.charAt(++i));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String formatText(String text) {
        return format(text);
    }

    public static String extractText(String text) {
        return format(text);
    }

    /** 绘制 22x22 的表情 */
    public static void drawIcon(Graphics g, int x, int y, int size, int index, boolean border) {
        int color = g.getColor();
        g.setColor(faceColor);
        g.fillArc(x + 1, y + 1, size - 2, size - 2, 0, 360);
        if (border) {
            g.setColor(borderColor);
            g.drawArc(x + 1, y + 1, size - 3, size - 3, 0, 360);
        }
        // 眼睛和嘴, 按编号变化嘴形
        g.setColor(0);
        g.fillRect(x + size / 3 - 1, y + size / 3, 2, 3);
        g.fillRect(x + size * 2 / 3 - 1, y + size / 3, 2, 3);
        int mouth = index % 3;
        g.drawArc(x + size / 3, y + size / 2 - (mouth == 2 ? 0 : 2), size / 3, size / 4, mouth == 2 ? 0 : 180, 180);
        g.setColor(color);
    }

    public static void drawEmoticon(int index, int x, int y, Graphics g) {
        drawIcon(g, x, y, 22, index, true);
    }

    public static void draw(int index, int x, int y, Graphics g) {
        drawIcon(g, x, y, 22, index, true);
    }
}
