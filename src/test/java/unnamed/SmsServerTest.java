package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;
import com.tencent.kqq2006.SoftKeys;

import stubs.HttpServer;
import stubs.ImServer;
import stubs.SmsLog;

/**
 * J35 the IM-server route of an SMS: 10002 (a bound phone in the stand-in's data) is logged in through the login
 * form; 10001 (the client's Dispatcher, as ChannelHandler.sendWithParams sends a typed number) sends an SMS
 * (cmd 99) to 10002's phone; the stand-in hands it on as a received SMS (cmd 86 type 11), the program offers it
 * on the 5 key (MainCanvas.handleAccept) and 回复 sends the answer through the IM server, not the phone.
 */
public class SmsServerTest {
    private static final String APP_ID = "KQQ-TEST-APP-ID1";
    private static Emulator app;
    private static ImServer im;
    private static HttpServer http;
    private static MainCanvas canvas;

    @BeforeClass
    public static void loggedInAs10002() throws Exception {
        app = RunningApp.started();
        im = new ImServer(0, "stubs/imserver-data.txt");
        im.setEcho(false);
        im.start();
        http = new HttpServer(0, "stubs/httpserver-data");
        http.setImServer("127.0.0.1:" + im.getPort());
        http.setImData("stubs/imserver-data.txt");
        http.start();
        ConfigUpdater.setServers("127.0.0.1:" + im.getPort() + ":" + http.getPort());
        AppContext.messageQueue.applyConfig();
        assertTrue("the configuration was not loaded", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ResourceRegistry.isReady() && ("socket://127.0.0.1:" + im.getPort()).equals(ResourceRegistry.getTitleText());
            }
        }, 10000));
        AppEngine.scheduler.setUrl(null);
        canvas = AppContext.engine;
        final LoginScreen form = canvas.menuPanel;
        if (ScrollTextPanel.isShown()) {
            canvas.messageBox.close();
        }
        javax.microedition.lcdui.Display.getDisplay(app.midlet).setCurrent(canvas.gameCanvas);
        AppEngine.refreshUser();
        form.loggingIn = false;
        canvas.online = false;
        canvas.showPage(1);
        assertTrue("the login form is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return canvas.gameCanvas.getCurrentScreen() == canvas.mainMenu && canvas.mainMenu.getCurrentTab() == form;
            }
        }, 3000));
        Field f = LoginScreen.class.getDeclaredField("accountField");
        f.setAccessible(true);
        ((TextInput) f.get(form)).setText("10002");
        ((TextInput) f.get(form)).setEditing(false);
        f = LoginScreen.class.getDeclaredField("passwordField");
        f.setAccessible(true);
        ((TextInput) f.get(form)).setText("hong2009");
        ((TextInput) f.get(form)).setEditing(false);
        RunningApp.frame();
        app.key(SoftKeys.actionKey());   // 登录
        if (RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return ScrollTextPanel.isShown() || form.loggingIn;
            }
        }, 2000) && !form.loggingIn) {
            app.key(SoftKeys.actionKey());   // "save the buddy list on this phone?"
        }
        assertNotNull(im.waitForLog("LOGIN 10002 ok", 10000));
        assertNotNull("the buddy states were not asked for", im.waitForLog("QUERY 10002 cmd=113", 10000));
    }

    @AfterClass
    public static void stop() {
        javax.microedition.lcdui.Display.getDisplay(app.midlet).setCurrent(canvas.gameCanvas);   // off the SMS forms
        http.stop();
        im.stop();
    }

    @Test
    public void aReceivedSmsIsAnsweredThroughTheImServer() throws Exception {
        int phoneSms = SmsLog.sent().size();
        Dispatcher ming = login(10001L, "abc123", new Replies());
        try {
            ming.sendWithParamsTo(0L, "小明", (byte) 1, "13800138002", "周六爬山带水", null);
            assertNotNull(im.waitForLog("SMS-IN 10001 -> 10002 (phone 13800138002) delivered", 5000));
            assertTrue("the SMS is not offered", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return AppEngine.getSelected() != null && AppEngine.getSelected().getSortKey() == 10001L;
                }
            }, 5000));
            assertTrue(canvas.handleAccept());   // the 5 key
            Form shown = shownForm(QqStringTable.getString(430));
            assertEquals("周六爬山带水", ((TextField) shown.get(1)).getString());
            fire(shown, "editCommand");   // 回复
            shown = shownForm(QqStringTable.getString(223));
            ((TextField) shown.get(2)).setString("好的");
            fire(shown, "sendCommand");
            String sms = im.waitForLog("SMS from=10002", 5000);
            assertNotNull("the answer did not reach the IM server", sms);
            assertTrue(sms, sms.endsWith("uins=[10001]: 好的"));
            assertEquals("the answer went by the phone", phoneSms, SmsLog.sent().size());
        } finally {
            ming.disconnect();
        }
    }

    private static Form shownForm(final String title) throws InterruptedException {
        assertTrue("no form " + title, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Form && title.equals(((Form) app.current()).getTitle());
            }
        }, 3000));
        return (Form) app.current();
    }

    /** The user picks the command (a private field of SmsComposeScreen) on the shown form. */
    private static void fire(Form form, String command) throws Exception {
        SmsComposeScreen screen = canvas.dialogs.smsSender;
        Field f = SmsComposeScreen.class.getDeclaredField(command);
        f.setAccessible(true);
        screen.commandAction((Command) f.get(screen), form);
    }

    static final class Replies implements PacketListener, CallbackHandler {
        final Vector packets = new Vector();

        public void onPacket(Packet2 packet) {
            synchronized (packets) {
                packets.addElement(packet);
            }
        }

        public void onFinish() {
        }

        public void onError(int code, String message) {
        }

        public void onResult(Packet2 packet) {
            onPacket(packet);
        }

        boolean got(int cmd, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                synchronized (packets) {
                    for (int i = 0; i < packets.size(); i++) {
                        if (((Packet2) packets.elementAt(i)).type == cmd) {
                            return true;
                        }
                    }
                }
                Thread.sleep(20);
            }
            return false;
        }
    }

    /** 10001 online through the client's Dispatcher, pumped as the engine's timer does. */
    private static Dispatcher login(long uin, String password, Replies replies) throws Exception {
        final Dispatcher d = new Dispatcher(replies, replies);
        d.setServer("socket://127.0.0.1:" + im.getPort());
        d.connect();
        Thread pump = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    d.process();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        pump.setDaemon(true);
        pump.start();
        d.requestKey(uin, APP_ID, "", replies);
        assertTrue("GET_KEY reply", replies.got(73, 5000));
        d.requestLogin(uin, password, (short) 0, (short) 0, APP_ID, null, replies);
        assertTrue("LOGIN reply", replies.got(80, 5000));
        return d;
    }
}
