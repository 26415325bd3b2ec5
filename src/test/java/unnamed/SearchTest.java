package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;

import stubs.ImServer;

/**
 * The keyword search of the search menu (条件查找, InfoScreen page 0): the keyword typed in the form goes to
 * the IM stand-in as cmd 120, its answer (PacketCodec2 → ItemController) is shown in the result list
 * (TransferScreen's MessageListScreen) with the number and the nickname of each account found; 查找群 (page 1) shows
 * the group of the number typed.
 */
public class SearchTest {

    private static Object invoke(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    private static Vector shownItems(MainCanvas canvas) throws Exception {
        Object top = canvas.gameCanvas.getTopScreen();
        if (!(top instanceof MessageListScreen))
            return null;
        Field f = MessageListScreen.class.getDeclaredField("items");
        f.setAccessible(true);
        return (Vector) f.get(top);
    }

    private ImServer server;
    private Dispatcher saved;
    private ChatUi savedUi;
    private Dispatcher d;

    @Before
    public void logIn() throws Exception {
        RunningApp.started();
        server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        saved = AppEngine.dispatcher;
        savedUi = AppEngine.primaryHandler;
        d = ImAccount.login(server.getPort(), 10004L, "wang0004", new ImAccount(), null);
        AppEngine.dispatcher = d;
        AppEngine.primaryHandler = AppContext.engine.mainMenu;
        if (AppContext.engine.tipPanel == null)
            AppContext.engine.tipPanel = new TransferScreen(AppContext.engine);   // made by initPanels after a login from the screen
    }

    @After
    public void logOut() {
        AppEngine.dispatcher = saved;
        AppEngine.primaryHandler = savedUi;
        d.disconnect();
        server.stop();
    }

    /** Opens InfoScreen's page, types the text and presses 查找. */
    private static void search(final Emulator app, int page, String text) throws Exception {
        InfoScreen.open(AppContext.engine, page);
        final String title = QqStringTable.getString(page == 0 ? 98 : 224);
        assertTrue("search form shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Form && title.equals(app.current().getTitle());
            }
        }, 5000));
        Form form = (Form) app.current();
        ((TextField) form.get(0)).setString(text);
        Vector commands = (Vector) invoke(form, "getCommands");
        Command search = null;
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(QqStringTable.getString(385)))
                search = (Command) commands.elementAt(i);
        ((CommandListener) invoke(form, "getCommandListener")).commandAction(search, form);
    }

    @Test
    public void theAnswerOfTheKeywordSearchIsListed() throws Exception {
        final MainCanvas canvas = AppContext.engine;
        search(RunningApp.get(), 0, "\u5c0f\u7ea2");
        assertTrue("result list filled", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    Vector v = shownItems(canvas);
                    return v != null && v.size() > 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        Vector items = shownItems(canvas);
        assertEquals(1, items.size());
        assertEquals(10002L, ((ChannelItem) items.elementAt(0)).getSortKey());
        assertEquals("\u5c0f\u7ea2", ((ChannelItem) items.elementAt(0)).getLabel());
    }

    /** 查找群 (InfoScreen page 1): the group number goes to the stand-in as cmd 109, the group is shown with its details. */
    @Test
    public void theGroupSearchShowsTheGroup() throws Exception {
        final Field text = ScrollTextPanel.class.getDeclaredField("pendingText");
        final Field lines = ScrollTextPanel.class.getDeclaredField("lines");   // the text once it is painted
        text.setAccessible(true);
        lines.setAccessible(true);
        search(RunningApp.get(), 1, "20001");
        assertTrue("group shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    Object t = text.get(AppContext.engine.messageBox);
                    Vector l = (Vector) lines.get(AppContext.engine.messageBox);
                    if (t == null && l != null)
                        t = new String((char[]) l.elementAt(0));
                    return t != null && ((String) t).startsWith("\u5468\u672b\u722c\u5c71\u7fa4");
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        AppContext.engine.messageBox.close();
    }
}
