package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 说明页: 显示一段文字, "返回" 回到上一界面
 */
public final class InfoScreen implements CommandListener {
    private final MainCanvas app;

    private InfoScreen(MainCanvas app) {
        this.app = app;
    }

    /** page 0/1: 查找菜单的说明 (标题 98/224), 2: 帮助 (标题 574); 文字 810+page */
    public static void open(MainCanvas app, int page) {
        Form form = new Form(QqStringTable.getString(page == 0 ? 98 : (page == 1 ? 224 : 574)));
        form.append(QqStringTable.getString(810 + page));
        form.addCommand(new Command(QqStringTable.getString(1), Command.BACK, 1));
        form.setCommandListener(new InfoScreen(app));
        app.gameCanvas.show(form, false);
    }

    public final void commandAction(Command c, Displayable d) {
        app.gameCanvas.back();
    }
}
