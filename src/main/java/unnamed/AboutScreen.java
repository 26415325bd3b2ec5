/*
 * Builds two LCDUI forms and hands each to the shared GameScreen2: one shows an information
 * message with two commands, the other a version line whose platform text depends on the device
 * type. All state is static and shared, so each show method overwrites the display before the
 * listener it creates can receive commands. commandAction hides the display on the first command
 * and, on the second, asks the owning MainCanvas to open a link composed by ResourceRegistry.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutScreen implements CommandListener {
    private static final String textA = QqStringTable.getString(403);
    private static final String textB = QqStringTable.getString(404);
    private static final String textC = QqStringTable.getString(405);
    private static final String textD = QqStringTable.getString(407);
    private static final String textE = QqStringTable.getString(408);
    /**
     * Set only by showInfoForm, which is also the only form that carries exitCommand, the one
     * command that reads this field.
     */
    private static MainCanvas owner;
    /**
     * In MIDP, type 2 is Command.BACK and type 4 is Command.OK. commandAction matches these
     * objects by identity, not by type.
     */
    private static Command okCommand = new Command(QqStringTable.getString(1), 2, 1);
    private static Command exitCommand = new Command(QqStringTable.getString(681), 4, 1);
    private static GameScreen2 display = null;

    public static void showInfoForm(GameScreen2 display2, MainCanvas mainMIDlet) {
        display = display2;
        owner = mainMIDlet;
        AboutScreen listener = new AboutScreen();
        Displayable about = new Form(QqStringTable.getString(669));
        String message = QqStringTable.getString(682);
        Form form = (Form) about;
        form.append(message);
        about.addCommand(okCommand);
        about.addCommand(exitCommand);
        about.setCommandListener(listener);
        display.showScreen(about, true);
    }

    public static void showVersionForm(GameScreen2 display2) {
        display = display2;
        AboutScreen listener = new AboutScreen();
        Displayable ver = new Form(QqStringTable.getString(410));
        // Stays empty for device types other than 1 to 3. Note that type 2 selects textC and type
        // 3 selects textB.
        String platform = "";
        switch (SoftKeys.getDeviceType()) {
            case 1:
                platform = textA;
                break;
            case 2:
                platform = textC;
                break;
            case 3:
                platform = textB;
                break;
        }
        Form form = (Form) ver;
        // The platform text appears twice in the message, once in the heading and once between
        // textD and textE.
        form.append(new StringBuffer().append("手机QQ2010").append(" (Java ").append(platform).append(") ").append("农场版 Build0124").append('\n').append(textD).append(platform).append(textE).toString());
        ver.addCommand(okCommand);
        ver.setCommandListener(listener);
        display.showScreen(ver, true);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            display.hide();
        } else if (c == exitCommand) {
            MainCanvas mainMIDlet = owner;
            // The link text comes from ResourceRegistry. owner is non-null here because this
            // command exists only on the form built by showInfoForm.
            mainMIDlet.openLink(ResourceRegistry.composeText((byte) 18, 4, (String) null));
        }
    }

    public static void open(GameScreen2 display2) {
        showVersionForm(display2);
    }

    public static void openDetails(GameScreen2 display2, MainCanvas mainMIDlet) {
        showInfoForm(display2, mainMIDlet);
    }
}
