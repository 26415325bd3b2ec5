package unnamed;

import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

/**
 * 登录选项的详细设置: 逐项勾选 LoginScreen.options, 左软键保存
 */
public final class SettingsScreen2 extends Panel {
    private final MainCanvas app;
    private final LoginScreen login;
    private boolean fromMenu;
    private boolean changed;
    private int cursor;
    private boolean[] values;

    public SettingsScreen2(GameScreen2 host, MainCanvas app, LoginScreen login, boolean fromMenu) {
        super(host);
        this.app = app;
        this.login = login;
        this.fromMenu = fromMenu;
        setActive(true);
        reload();
    }

    /** 把选项转换成保存用的标志位 (与 LoginScreen 读取时相反) */
    public static int toFlags(boolean[] options) {
        int flags = 0;
        if (options[0]) flags |= 4;
        if (options[1]) flags |= 2;
        if (options[2]) flags |= 8;
        if (!options[3]) flags |= 1;
        if (options[4]) flags |= 0x10;
        if (options[5]) flags |= 0x20;
        if (options[6]) flags |= 0x40;
        if (options[7]) flags |= 0x80;
        if (options[8]) flags |= 0x100;
        return flags;
    }

    public final void setFromMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    public final void reload() {
        values = new boolean[login.options.length];
        System.arraycopy(login.options, 0, values, 0, values.length);
        changed = false;
    }

    protected final void onShow() {
        reload();
    }

    protected final void onCommand(int keyCode) {
        int action = this.host.getGameAction(keyCode);
        if (keyCode == SoftKeys.getShiftA()) {
            if (changed) {
                System.arraycopy(values, 0, login.options, 0, values.length);
                AppEngine.saveFlags(toFlags(values));
                if (AppEngine.isOnline()) {
                    // applied at once, as a login applies them: sound, vibration, always online and cmd 137
                    AppEngine.setStoreValue(0, values[2] ? (short) 1 : (short) 0);
                    AppEngine.setStoreValue(1, values[4] ? (short) 0 : (short) 1);
                    AppEngine.setStoreValue(5, values[5] ? (short) 1 : (short) 0);
                    AppEngine.sendOptions(AppEngine.session.getSettingsData());
                }
            }
            this.host.back();
        } else if (keyCode == SoftKeys.getShiftB()) {
            this.host.back();
        } else if (action == 1) {
            cursor = (cursor - 1 + values.length) % values.length;
        } else if (action == 6) {
            cursor = (cursor + 1) % values.length;
        } else if (action == 8) {
            values[cursor] = !values[cursor];
            changed = true;
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(MainCanvas.skin.backgroundColor);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        app.drawLabel(QqStringTable.getString(638), MainCanvas.alignCenter, g);
        int rowHeight = TextRenderer.font.getHeight() + 8;
        g.setFont(TextRenderer.font);
        for (int i = 0; i < values.length; i++) {
            int y = 24 + 4 + i * rowHeight;
            if (i == cursor) {
                MainCanvas.drawFrame(6, y, this.bounds.width - 12, rowHeight - 2, g);
            }
            MainCanvas.drawCheckbox(values[i], 10, y + (rowHeight - 2 - 14) / 2, QqStringTable.getString(800 + i), TextRenderer.font.getHeight(), g);
        }
        app.drawBottomBar(false, QqStringTable.getString(0), QqStringTable.getString(1), g);
    }
}
