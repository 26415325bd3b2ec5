package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 漫游好友 (网页) 登录: 输入号码和密码, 交给浏览控制器登录
 */
public final class LoginForm implements CommandListener {
    /** ScreenController.request 的登录请求号 */
    public static final int REQUEST_LOGIN = 7;

    private final MainCanvas app;
    private final TextField uinField;
    private final TextField passwordField;
    private final Command okCommand = new Command(QqStringTable.getString(0), Command.OK, 1);
    private final Command backCommand = new Command(QqStringTable.getString(1), Command.BACK, 1);

    private LoginForm(MainCanvas app, String uin, String password) {
        this.app = app;
        uinField = new TextField(QqStringTable.getString(544), uin == null ? "" : uin, 10, TextField.NUMERIC);
        passwordField = new TextField(QqStringTable.getString(545), password == null ? "" : password, 16, TextField.PASSWORD);
    }

    public static void show(MainCanvas app, String uin, String password) {
        LoginForm login = new LoginForm(app, uin, password);
        Form form = new Form(QqStringTable.getString(561));
        form.append(login.uinField);
        form.append(login.passwordField);
        form.addCommand(login.okCommand);
        form.addCommand(login.backCommand);
        form.setCommandListener(login);
        app.gameCanvas.show(form, true);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            long uin;
            try {
                uin = Long.parseLong(uinField.getString());
            } catch (NumberFormatException e) {
                return;
            }
            app.gameCanvas.back();
            app.getController().request(REQUEST_LOGIN, uin, passwordField.getString());
        } else {
            app.gameCanvas.back();
        }
    }
}
