package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.RunningApp;

import stubs.ImServer;

/**
 * Black list: 加入黑名单 (AppEngine.deleteChannel) deletes the buddy at the server and puts it in the black
 * list, which the 黑名单 category reads (AppEngine.getOfflineList) at once, while the delete is still on its way:
 * the entry must be off the buddy list then (the black list drops buddies) and carry list category 4.
 */
public class BlackListTest {
    private static ImServer server;
    private static Dispatcher link;
    private static Dispatcher savedDispatcher;
    private static ChatUi savedUi;
    private static Field ready;

    @BeforeClass
    public static void start() throws Exception {
        RunningApp.started();
        server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        link = ImAccount.login(server.getPort(), 10001L, "abc123", new ImAccount(), null);
        savedDispatcher = AppEngine.dispatcher;
        savedUi = AppEngine.primaryHandler;
        AppEngine.dispatcher = link;
        AppEngine.primaryHandler = (ChatUi) Proxy.newProxyInstance(ChatUi.class.getClassLoader(), new Class[] {ChatUi.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        ready = AccountSession.class.getDeclaredField("dataReady");
        ready.setAccessible(true);
        ready.setBoolean(AppEngine.sRmm, true);   // logged in, as the end of the login sync leaves it
    }

    @AfterClass
    public static void stop() throws Exception {
        ready.setBoolean(AppEngine.sRmm, false);
        AppEngine.dispatcher = savedDispatcher;
        AppEngine.primaryHandler = savedUi;
        if (link != null)
            link.disconnect();
        if (server != null)
            server.stop();
    }

    @Test
    public void aBlockedBuddyIsShownInTheBlackListAndItsRemoveTakesItOut() throws Exception {
        ChannelItem buddy = new ChannelItem(10003L, (short) 1);
        ItemStore.insertItem(buddy);
        AppEngine.deleteChannel(buddy);
        assertTrue("not in the black list", AppEngine.getOfflineList().contains(buddy));
        assertEquals(4, buddy.getCategory());
        assertNull(ItemStore.findInBag(10003L));
        assertNotNull(server.waitForLog("BUDDY-DELETE 10001 deleted 10003", 5000));
        Thread.sleep(300);   // the answer to the delete leaves the black list as it is
        assertTrue(AppEngine.getOfflineList().contains(buddy));

        AppEngine.messageCache.takeItem(buddy);   // 删除 in the 黑名单 list (ChatListPanel 1041)
        assertFalse(AppEngine.getOfflineList().contains(buddy));
    }
}
