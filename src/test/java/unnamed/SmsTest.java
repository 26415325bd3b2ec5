package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;

import stubs.HttpServer;
import stubs.SmsLog;

/**
 * Invite by SMS and SMS services in the running program: the tables come from the HTTP stand-in,
 * the SMS goes out through the phone (JSR-120 stand-in, recorded by SmsLog). (The IM-server route,
 * cmd 99, needs a logged-in session: SmsServerTest.)
 */
public class SmsTest {
    private static Emulator app;

    @BeforeClass
    public static void configFromTheHttpStandIn() throws Exception {
        app = RunningApp.started();
        HttpServer http = new HttpServer(0, "stubs/httpserver-data");
        http.start();
        ConfigUpdater.setServers("127.0.0.1:1:" + http.getPort());
        AppContext.messageQueue.applyConfig();
        assertTrue("the URL table was not loaded", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "[手机QQ]".equals(ResourceRegistry.getStoredString((byte) 19))
                        && "ZXDX,||QQNO||,||KEY||".equals(((CookieRecord) ResourceRegistry.settings.elements.elementAt(2)).name);
            }
        }, 10000));
    }

    @Test
    public void inviteGoesByThePhoneWithThePresetTextAndTheSuffix() throws Exception {
        int before = SmsLog.sent().size();
        AppContext.engine.onSelect(-51);   // 邀请好友
        final Form form = shownForm(QqStringTable.getString(223));
        TextField number = (TextField) form.get(1);
        TextField text = (TextField) form.get(3);
        assertEquals(QqStringTable.getString(480), text.getString());
        number.setString("+8613800138000");
        fire(form, "sendCommand");
        assertTrue("no SMS reached the phone", sentAfter(before));
        assertEquals("13800138000\t" + QqStringTable.getString(480) + "[手机QQ]", SmsLog.sent().get(before));
    }

    /** The waiting form (S253) goes up before the phone sends, so a quick result (S441) is not covered by it. */
    @Test
    public void theWaitingFormGoesUpBeforeThePhoneSends() throws Exception {
        int before = SmsLog.sent().size();
        AppContext.engine.onSelect(-51);
        final Form form = shownForm(QqStringTable.getString(223));
        ((TextField) form.get(1)).setString("13800138000");
        Field f = GameScreen2.class.getDeclaredField("stack");
        f.setAccessible(true);
        Thread send = new Thread() {
            public void run() {
                try {
                    fire(form, "sendCommand");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        synchronized (f.get(AppContext.engine.gameCanvas)) {   // no screen can go up meanwhile
            send.start();
            assertFalse("the SMS left before the waiting form went up", sentAfter(before));
        }
        assertTrue("no SMS reached the phone", sentAfter(before));
        Form result = shownForm(QqStringTable.getString(164));
        assertEquals(QqStringTable.getString(441), ((StringItem) result.get(0)).getText());
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        int before = SmsLog.sent().size();
        AppContext.engine.onSelect(-51);
        Form form = shownForm(QqStringTable.getString(223));
        ((TextField) form.get(1)).setString("");
        fire(form, "sendCommand");
        assertFalse(sentAfter(before));
        assertTrue("no alert", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Alert;
            }
        }, 2000));
        assertEquals(QqStringTable.getString(435), ((Alert) app.current()).getString());
    }

    /** 查看消息 on an SMS of a phone contact (其他 → 手机联系人) shows its sender and text. */
    @Test
    public void theSmsOfAPhoneContactOpensWithItsSenderAndText() throws Exception {
        ChannelItem sender = new ChannelItem(10001L, "小明", "13800138001", (short) 9, 100);   // as ChannelHandler.recordMessage makes it
        sender.pushChild(new Message2(5, 10001L, 10002L, "周六爬山带水"));
        java.lang.reflect.Method enter = ChatListPanel.class.getDeclaredMethod("enterChannel", new Class[] {ChannelItem.class});
        enter.setAccessible(true);
        AppContext.engine.initPanels();
        enter.invoke(AppContext.engine.slotThree, new Object[] {sender});   // 其他
        Form form = shownForm(QqStringTable.getString(430));   // 转发短信
        assertTrue(form.get(0).getLabel().endsWith(" 小明"));
        assertEquals("周六爬山带水", ((TextField) form.get(1)).getString());
    }

    @Test
    public void aConfirmedServiceOrderGoesToThePhoneOnly() throws Exception {
        assertFalse("the account must not be a member", AppEngine.isSettingsReady());
        int before = SmsLog.sent().size();
        ResourceRegistry.openPage((byte) 2, 10001L);   // 自写短信, as 写新短信 offers it to non-members
        assertTrue("no confirm form", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Alert && ((Alert) app.current()).getString().startsWith("用QQ给好友发短信");
            }
        }, 3000));
        Alert confirm = (Alert) app.current();
        fire(confirm, ResourceRegistry.settings, "okCommand");
        assertTrue("no SMS reached the phone", sentAfter(before));
        assertEquals("10660001\tZXDX,10001,||KEY||", SmsLog.sent().get(before));
    }

    private static Form shownForm(final String title) throws InterruptedException {
        assertTrue("the SMS form is not shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Form && title.equals(((Form) app.current()).getTitle());
            }
        }, 10000));
        return (Form) app.current();
    }

    private static boolean sentAfter(final int before) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return SmsLog.sent().size() > before;
            }
        }, 2000);
    }

    /** The user picks the command (a private field of the screen's listener) on the shown form. */
    private static void fire(Form form, String command) throws Exception {
        fire(form, AppContext.engine.dialogs.smsSender, command);
    }

    private static void fire(Displayable shown, CommandListener listener, String command) throws Exception {
        Field f = listener.getClass().getDeclaredField(command);
        f.setAccessible(true);
        listener.commandAction((Command) f.get(listener), shown);
    }
}
