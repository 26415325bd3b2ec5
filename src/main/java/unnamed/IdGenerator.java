package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

// Transfer-record ids, and the small result form of the SMS service menu.
public final class IdGenerator {
    private static int lastId = 0;
    public static Alert form;

    public final synchronized int nextId() {
        return ++lastId;
    }

    // Shows title/text with the given commands on the current display.
    public static void showForm(String title, String text, CommandListener listener, Command[] commands, boolean modal) {
        form = new Alert(title, text, null, AlertType.INFO);
        form.setTimeout(Alert.FOREVER);
        for (int i = 0; commands != null && i < commands.length; i++)
            form.addCommand(commands[i]);
        if (listener != null)
            form.setCommandListener(listener);
        if (com.tencent.kqq2006.AppContext.engine != null)
            com.tencent.kqq2006.AppContext.engine.gameCanvas.setCurrent(form);
    }

    // Writes the tables back to RMS (a table's icon bytes arrived).
    public static void saveRecord(AbstractRecord record) {
        ResourceRegistry.store.saveRecords();
    }
}
