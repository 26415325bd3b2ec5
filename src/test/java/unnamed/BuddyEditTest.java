package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.RunningApp;

import stubs.ImServer;

/**
 * Buddy editing through the client's own classes against the IM stand-in: 10004 logged in with
 * a Dispatcher becomes the engine's link (AppEngine.dispatcher); ItemController searches and adds buddies and sets
 * remarks, Journal renames a buddy group; what the screens are told (ChatUi) is recorded.
 */
public class BuddyEditTest {
    private static ImServer server;
    private static Dispatcher link;
    private static Dispatcher savedDispatcher;
    private static ChatUi savedUi;
    private static final Vector calls = new Vector();

    private static String await(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (calls) {
                for (int i = 0; i < calls.size(); i++) {
                    String s = (String) calls.elementAt(i);
                    if (s.startsWith(prefix)) {
                        calls.removeElementAt(i);
                        return s;
                    }
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @BeforeClass
    public static void start() throws Exception {
        RunningApp.started();
        server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        Dispatcher d = ImAccount.login(server.getPort(), 10004L, "wang0004", new ImAccount(), null);
        link = d;
        savedDispatcher = AppEngine.dispatcher;
        savedUi = AppEngine.primaryHandler;
        AppEngine.dispatcher = d;
        AppEngine.primaryHandler = (ChatUi) Proxy.newProxyInstance(ChatUi.class.getClassLoader(), new Class[] {ChatUi.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        StringBuffer sb = new StringBuffer(m.getName());
                        for (int i = 0; args != null && i < args.length; i++)
                            sb.append(' ').append(args[i]);
                        calls.addElement(sb.toString());
                        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    @AfterClass
    public static void stop() {
        AppEngine.dispatcher = savedDispatcher;
        AppEngine.primaryHandler = savedUi;
        if (link != null)
            link.disconnect();
        if (server != null)
            server.stop();
    }

    @Test
    public void searchAndAddABuddyThatAsksAQuestion() throws Exception {
        ItemController c = new ItemController();
        Vector found = c.loadList(10003L);
        assertNotNull("search answered", await("onReady", 5000));
        assertEquals(1, found.size());
        assertEquals(10003L, ((ChannelItem) found.elementAt(0)).getSortKey());

        assertEquals(0, c.openItem(10003L));
        assertEquals("onEventNamed 16 10003 \u6211\u7684\u5c0f\u5b66\u53eb\u4ec0\u4e48\u540d\u5b57?", await("onEventNamed", 5000));
        c.sendQuery(10003L, "\u9519");
        assertEquals("onKeyTimed 18 10003", await("onKeyTimed", 5000));
        c.sendQuery(10003L, "\u5b9e\u9a8c\u5c0f\u5b66");
        assertEquals("onKeyTimed 2 10003", await("onKeyTimed", 5000));
        assertNotNull(server.waitForLog("BUDDY-ANSWER 10004 -> 10003 '\u5b9e\u9a8c\u5c0f\u5b66' right", 5000));

        Vector none = c.loadList(12345L);
        assertNotNull(await("onReady", 5000));
        assertEquals(0, none.size());
    }

    @Test
    public void remarkChangeReachesTheServer() throws Exception {
        new ItemController().renameItem(new ChannelItem(10001L, (short) 1), "\u8001\u670b\u53cb");
        assertNotNull(server.waitForLog("REMARK 10004 sets remark of 10001", 5000));
        assertTrue(server.waitForLog("REMARK 10004 sets remark of 10001", 100).indexOf("\u8001\u670b\u53cb") > 0);
    }

    @Test
    public void buddyGroupRenameIsKeptByTheServer() throws Exception {
        new Journal().insert(0, "\u8001\u540c\u5b66");
        assertEquals("setLevel 12", await("setLevel", 5000));
        assertNotNull(server.waitForLog("BUDDY-GROUP 10004 renames group 0", 5000));
        assertEquals("\u8001\u540c\u5b66", AppEngine.session.getGroupNames()[0]);
    }

    @Test
    public void aBuddyThatAcceptedJoinsTheListAndIsAskedFor() throws Exception {
        // cmd 86 notice 3 (ChannelHandler.handleCommand) hands the uin to the engine's ItemStore
        AppEngine.messageCache.deleteEntry(10002L);
        assertNotNull(ItemStore.findInBag(10002L));
        assertNotNull(server.waitForLog("PROFILE 10004 asked for 10002", 5000));
    }

    @Test
    public void theGroupOrderSkipsADeletedGroup() {
        GroupStore store = new GroupStore(null);
        store.addEntry(1, "a", 0);
        store.addEntry(2, "b", 0);
        store.updateIds(new int[] {2, 1}, new int[] {0, 0});
        assertEquals(2, GroupStore.getCounts(store)[1]);
        assertEquals(1, GroupStore.getCounts(store)[2]);
        // the server's table after group 2 was deleted
        store.setMode((byte)0);
        store.addEntry(1, "a", 0);
        store.flush();
        assertEquals(1, GroupStore.getCounts(store)[1]);
    }
}
