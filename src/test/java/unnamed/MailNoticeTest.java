package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.RunningApp;

/**
 * J42 new-mail notice: the 121 kind-2 card (as PacketCodec2 decodes the stand-in's reply: nick = mail id,
 * code = folder id, city/province/country/remark = from/to/subject/body) becomes the text of the 9903 notice
 * (ChannelHandler), which the notice view (MailDetailCanvas) shows with the ids it sends for "open this mail".
 */
public class MailNoticeTest {

    @Test
    public void theMailCardOfA121ReplyIsShownByTheNoticeView() throws Exception {
        RunningApp.started();
        UserCard card = new UserCard();
        card.userId = 10002L;
        card.kind = 2;
        card.code = 1;
        card.nick = "3";
        card.city = "10001@qq.com";
        card.province = "10002@qq.com";
        card.country = "周末聚会";
        card.remark = "小红：\n周六晚上一起吃饭吧";
        Message2 notice = new Message2(1, 9903L, 10002L, card.toString(), (byte) 0);
        notice.setKind(12);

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
        assertEquals("3", field(view, "mailId"));
        assertEquals(Short.valueOf((short) 1), field(view, "foldId"));
        assertEquals("10001@qq.com", field(view, "fromText"));
        assertEquals("10002@qq.com", field(view, "toText"));
        assertEquals("周末聚会", field(view, "subjectText"));
        Method leave = MailDetailCanvas.class.getDeclaredMethod("reset", new Class[0]);   // back, for the next tests
        leave.setAccessible(true);
        leave.invoke(view, new Object[0]);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
