package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** File browser over JSR-75 (MainCanvas.getStats()): picks a file to send
 * (state 1) or a directory to save a received file in (state 0). The file is
 * opened on a FileRenameTask thread, which reports the FileStore handle to
 * ChatScreen.onFileChosen(handle, state). */
public final class ChatController implements CommandListener {
    private static String currentDir = "";
    private MainCanvas owner;
    private ChatScreen listener;
    private Vector items = new Vector();
    private Vector filters = new Vector();
    private int index;
    private int state;
    private int accessMode;
    private boolean overwrite;
    private String saveName;
    private List list;
    private Command openCommand = new Command("\u6253\u5f00", Command.OK, 1);
    private Command saveCommand = new Command("\u4fdd\u5b58", Command.OK, 1);
    private Command previewCommand = new Command("\u9884\u89c8", Command.SCREEN, 2);
    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 3);

    public ChatController(MainCanvas owner) {
        this.owner = owner;
    }

    public final void addFilter(String extension) {
        this.filters.addElement(extension.toLowerCase());
    }

    public final void browse(ChatScreen listener, int accessMode, String title) {
        this.listener = listener;
        this.state = 1;
        this.accessMode = 1;
        this.overwrite = false;
        this.show(title);
    }

    public final void browseSave(ChatScreen listener, String fileName, boolean overwrite, String title) {
        this.listener = listener;
        this.state = 0;
        this.accessMode = 3;
        this.overwrite = overwrite;
        this.saveName = fileName;
        this.show(title);
    }

    private void show(String title) {
        this.list = new List(title, List.IMPLICIT);
        this.list.setSelectCommand(this.state == 1 ? this.openCommand : null);
        if (this.state == 0) {
            this.list.addCommand(this.saveCommand);
        } else {
            this.list.addCommand(this.previewCommand);
        }
        this.list.addCommand(this.backCommand);
        this.list.setCommandListener(this);
        this.fill();
        this.owner.setDisplay(this.list, true);
    }

    private void fill() {
        this.items.removeAllElements();
        this.list.deleteAll();
        if (currentDir.length() > 0) {
            this.items.addElement("..");
        }
        Enumeration names = FileStore.listFiles(currentDir, false);
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.endsWith("/") || this.state == 1 && this.accepts(name)) {
                this.items.addElement(name);
            }
        }
        for (int i = 0; i < this.items.size(); ++i) {
            this.list.append((String) this.items.elementAt(i), null);
        }
    }

    private boolean accepts(String name) {
        if (this.filters.size() == 0) {
            return true;
        }
        String lower = name.toLowerCase();
        for (int i = 0; i < this.filters.size(); ++i) {
            if (lower.endsWith((String) this.filters.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.index = this.list.getSelectedIndex();
        String name = this.index >= 0 && this.index < this.items.size() ? (String) this.items.elementAt(this.index) : null;
        if (command == this.backCommand) {
            if (currentDir.length() > 0) {
                this.up();
            } else {
                this.close();
            }
        } else if (command == this.saveCommand) {
            this.close();
            new Thread(new FileRenameTask(this, this.saveName, currentDir, this.accessMode)).start();
        } else if (name == null) {
            return;
        } else if (name.equals("..")) {
            this.up();
        } else if (name.endsWith("/")) {
            currentDir = currentDir + name;
            this.fill();
        } else if (command == this.previewCommand) {
            new Thread(new OpenItemTask(this)).start();
        } else {
            this.close();
            new Thread(new FileRenameTask(this, name, currentDir, this.accessMode)).start();
        }
    }

    private void up() {
        int slash = currentDir.lastIndexOf('/', currentDir.length() - 2);
        currentDir = slash < 0 ? "" : currentDir.substring(0, slash + 1);
        this.fill();
    }

    private void close() {
        this.filters.removeAllElements();
        this.owner.goBack();
    }

    static boolean isOverwrite(ChatController controller) {
        return controller.overwrite;
    }

    static int getState(ChatController controller) {
        return controller.state;
    }

    static ChatScreen getListener(ChatController controller) {
        return controller.listener;
    }

    static Vector getItems(ChatController controller) {
        return controller.items;
    }

    static int getIndex(ChatController controller) {
        return controller.index;
    }

    static String getMode() {
        return currentDir;
    }

    static MainCanvas getOwner(ChatController controller) {
        return controller.owner;
    }
}
