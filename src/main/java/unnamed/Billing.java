package unnamed;

import com.tencent.kqq2006.AppContext;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// server-pushed SMS billing template:
// SUBJECT=&DESC=&RESPCONDITION=MANUAL|AUTO|SEMIAUTO&RESPDESC=&RESPCONTENTTYPES=&RESPDEST=<number>&RESPCONTENTS=<sms text>
public final class Billing implements ScrollListener, CommandListener {

    private static final Command okCommand = new Command("确定", 4, 1);
    private static final Command backCommand = new Command("返回", 2, 1);

    public String mode = "";
    private String subject = "";
    private String desc = "";
    private String respDesc = "";
    private String dest = "";
    private String contents = "";
    private boolean autoHide;
    private boolean shown;

    public void parse(String descriptor) {
        this.subject = TextUtil.urlDecode(TextUtil.getQueryParam("SUBJECT", descriptor));
        this.desc = TextUtil.urlDecode(TextUtil.getQueryParam("DESC", descriptor));
        this.mode = TextUtil.getQueryParam("RESPCONDITION", descriptor);
        this.respDesc = TextUtil.urlDecode(TextUtil.getQueryParam("RESPDESC", descriptor));
        this.dest = TextUtil.urlDecode(TextUtil.getQueryParam("RESPDEST", descriptor));
        this.contents = TextUtil.urlDecode(TextUtil.getQueryParam("RESPCONTENTS", descriptor));
    }

    public void start(String title, String text, boolean autoHide) {
        this.parse(text);
        if (this.subject.length() == 0) {
            this.subject = title;
        }
        if (this.mode.equals("MANUAL")) {
            this.confirm(autoHide);
        } else if (this.mode.equals("AUTO")) {
            this.send();
        } else if (this.mode.equals("SEMIAUTO")) {
            this.send();
        }
    }

    // asks the user before the SMS is sent
    public void confirm(boolean autoHide) {
        this.autoHide = autoHide;
        this.show(this.desc, new Command[] { okCommand, backCommand });
    }

    public void send() {
        SmsSender sender = new SmsSender(this);
        if (!sender.send(this.dest, this.contents, 0)) {
            this.onSize(1, 0);
        }
    }

    private void show(String text, Command[] commands) {
        Form form = new Form(this.subject);
        form.append(text);
        for (int i = 0; i < commands.length; i++) {
            form.addCommand(commands[i]);
        }
        form.setCommandListener(this);
        this.shown = true;
        AppContext.engine.setDisplay(form, true);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            this.shown = false;
            AppContext.engine.goBack();
        } else if (c == okCommand) {
            this.send();
        }
    }

    // result of the SmsSender: 2 sent, otherwise failed
    public void onSize(int resultCode, int requestId) {
        if (this.mode.equals("AUTO") && !this.shown) {
            return;
        }
        if (this.shown && this.autoHide) {
            this.shown = false;
            AppContext.engine.goBack();
            return;
        }
        if (resultCode == 2) {
            this.show(this.respDesc, new Command[] { backCommand });
        } else {
            this.show("发送失败！", new Command[] { backCommand });
        }
    }
}
