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

import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;

import stubs.ImServer;

/**
 * The keyword search of the search menu (J20: 条件查找, InfoScreen page 0): the keyword typed in the form goes to
 * the IM stand-in as cmd 120, its answer (PacketCodec2 → ItemController) is shown in the result list
 * (TransferScreen's MessageListScreen) with the number and the nickname of each account found.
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

    @Test
    public void theAnswerOfTheKeywordSearchIsListed() throws Exception {
        final Emulator app = RunningApp.started();
        final MainCanvas canvas = AppContext.engine;
        ImServer server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        Dispatcher saved = AppEngine.dispatcher;
        ChatUi savedUi = AppEngine.primaryHandler;
        Dispatcher d = ImAccount.login(server.getPort(), 10004L, "wang0004", new ImAccount(), null);
        try {
            AppEngine.dispatcher = d;
            AppEngine.primaryHandler = canvas.mainMenu;
            if (canvas.tipPanel == null)
                canvas.tipPanel = new TransferScreen(canvas);   // made by initPanels after a login from the screen
            InfoScreen.open(canvas, 0);
            assertTrue("search form shown", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return app.current() instanceof Form;
                }
            }, 5000));
            Form form = (Form) app.current();
            ((TextField) form.get(0)).setString("\u5c0f\u7ea2");
            Vector commands = (Vector) invoke(form, "getCommands");
            Command search = null;
            for (int i = 0; i < commands.size(); i++)
                if (((Command) commands.elementAt(i)).getLabel().equals(QqStringTable.getString(385)))
                    search = (Command) commands.elementAt(i);
            ((CommandListener) invoke(form, "getCommandListener")).commandAction(search, form);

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
        } finally {
            AppEngine.dispatcher = saved;
            AppEngine.primaryHandler = savedUi;
            d.disconnect();
            server.stop();
        }
    }
}
