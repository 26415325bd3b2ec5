package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 条件查找: 输入关键字, "查找" 发出查找请求 (cmd 120), 结果显示在查找结果列表中; 查找群: 输入群号码, 显示该群的资料 (cmd 109);
 * 帮助页: 显示一段文字. "返回" 回到上一界面
 */
public final class InfoScreen implements CommandListener {
    private final MainCanvas app;
    private TextField field = null;
    private Command searchCommand = null;
    private boolean group = false;

    private InfoScreen(MainCanvas app) {
        this.app = app;
    }

    /** page 0/1: 条件查找 / 查找群 (标题 98/224), 2: 帮助 (标题 574, 文字 812) */
    public static void open(MainCanvas app, int page) {
        Form form = new Form(QqStringTable.getString(page == 0 ? 98 : (page == 1 ? 224 : 574)));
        InfoScreen screen = new InfoScreen(app);
        if (page < 2) {
            screen.field = new TextField(QqStringTable.getString(423), "", page == 1 ? 10 : 20, page == 1 ? TextField.NUMERIC : TextField.ANY);
            screen.group = page == 1;
            form.append(screen.field);
            form.addCommand(screen.searchCommand = new Command(QqStringTable.getString(385), Command.OK, 1));
        } else {
            form.append(QqStringTable.getString(810 + page));
        }
        form.addCommand(new Command(QqStringTable.getString(1), Command.BACK, 1));
        form.setCommandListener(screen);
        app.gameCanvas.show(form, false);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == searchCommand && field.getString().length() > 0) {
            if (group) {
                // 查找群: the group's details by its number (cmd 109, SyncHandler.requestItem), shown over the list
                app.gameCanvas.back();
                AppEngine.removeItem(new CacheEntry(Long.parseLong(field.getString())));
                return;
            }
            app.tipPanel.showResults(field.getString());
            return;
        }
        app.gameCanvas.back();
    }
}
