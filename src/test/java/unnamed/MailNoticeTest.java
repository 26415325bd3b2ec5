package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;

import stubs.HttpServer;
import stubs.ImServer;

/**
 * New-mail notice: the 121 kind-2 card (as PacketCodec2 decodes the stand-in's reply: nick = mail id,
 * code = folder id, city/province/country/remark = from/to/subject/body) becomes the text of the 9903 notice
 * (ChannelHandler), which the notice view (MailDetailCanvas) shows with the ids it sends for "open this mail";
 * the page that link asks for is the user's mail.
 */
public class MailNoticeTest {

    @Test
    public void theMailCardOfA121ReplyIsShownByTheNoticeView() throws Exception {
        RunningApp.started();
        HttpServer http = new HttpServer(0, "stubs/httpserver-data");
        http.start();
        ConfigUpdater.setServers("127.0.0.1:1:" + http.getPort());
        AppContext.messageQueue.applyConfig();
        final String base = "http://127.0.0.1:" + http.getPort();
        assertTrue("the URL table was not loaded", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (base + "/mail").equals(ResourceRegistry.getStoredString((byte) 24));
            }
        }, 10000));
        UserCard card = new UserCard();
        card.userId = 10002L;
        card.kind = 2;
        card.code = 1;
        card.nick = ImServer.mailTicket(10002L, "3", "hong2009");   // the mail id as the IM stand-in hands it on
        card.city = "10001@qq.com";
        card.province = "10002@qq.com";
        card.country = "周末聚会";
        card.remark = "小红：\n周六晚上一起吃饭吧";
        Message2 notice = new Message2(1, 9903L, 10002L, card.toString(), (byte) 0);
        notice.setKind(12);
        // ChannelHandler drops the notice when notices are silenced: the alert setting (on for a saved account) is no silence
        AppEngine.setAlert(true);
        AppEngine.setSilent(false);
        assertFalse("new-mail notices are dropped", AppEngine.session.isSilent());

        // key 5 on the 9903 contact (MainCanvas.showChatPending) opens the notice view
        final MainCanvas canvas = AppContext.engine;
        Contact mailbox = new Contact(9903L, "我的邮箱");
        mailbox.addMessage(notice);
        Field peer = MainCanvas.class.getDeclaredField("pendingPeer");
        peer.setAccessible(true);
        peer.set(canvas, mailbox);
        Method show = MainCanvas.class.getDeclaredMethod("showChatPending", new Class[] {boolean.class});
        show.setAccessible(true);
        show.invoke(canvas, new Object[] {Boolean.FALSE});
        Panel shown = canvas.gameCanvas.getCurrentPanel();
        assertTrue("the mail notice view is not shown: " + shown, shown instanceof MailDetailCanvas);
        MailDetailCanvas view = (MailDetailCanvas) shown;
        assertEquals(card.nick, field(view, "mailId"));
        assertEquals(Short.valueOf((short) 1), field(view, "foldId"));
        assertEquals("10001@qq.com", field(view, "fromText"));
        assertEquals("10002@qq.com", field(view, "toText"));
        assertEquals("周末聚会", field(view, "subjectText"));

        // "open this mail" (701): the page at the HTTP stand-in is 小红's mail, found by what the client's URL carries
        view.onSelect(701);
        String asked = null;
        for (long end = System.currentTimeMillis() + 8000; asked == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String l : http.log()) {
                if (l.startsWith("GET /mail?")) {
                    asked = l.substring(4, l.indexOf(" -> "));
                }
            }
        }
        assertNotNull("the mail page was not asked", asked);
        String page = new Scanner(new URL(base + asked).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue("not the user's mail: " + page, page.contains("周末聚会") && page.contains("周六晚上一起吃饭吧"));
        http.stop();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
