package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

// shows a profile pushed by the server: face image and nickname
public final class ProfileDialog implements CommandListener {
    private static Command backCommand = new Command(QqStringTable.getString(1), 2, 1);
    private GameScreen2 display;

    public static void show(MainCanvas app, byte type, byte flag, String name, byte[] data) {
        ProfileDialog dialog = new ProfileDialog();
        dialog.display = app.gameCanvas;
        Form form = new Form(name == null ? "" : name);
        if (data != null && data.length > 4) {
            try {
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, copy.length);
                // offline faces are shown grey like the own face in GameScreen.setFace
                if (type == 20) {
                    DrawUtil.grayscalePlte(copy);
                }
                form.append(Image.createImage(copy, 0, copy.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (name != null) {
            form.append(name);
        }
        form.addCommand(backCommand);
        form.setCommandListener(dialog);
        app.gameCanvas.showScreen(form, true);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            display.hide();
        }
    }
}
