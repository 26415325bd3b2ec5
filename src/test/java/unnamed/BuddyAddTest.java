package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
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
 * The answers of the add-buddy request (cmd 108) as PacketCodec2 decodes them, handed to ItemController the
 * way Dispatcher does: each answer reaches the add-buddy screens (TransferScreen via ChatUi) with its own code.
 */
public class BuddyAddTest {
    private final List<String> calls = new ArrayList<String>();
    private ChatUi saved;

    @Before
    public void recordUi() {
        saved = AppEngine.primaryHandler;
        AppEngine.primaryHandler = (ChatUi) Proxy.newProxyInstance(ChatUi.class.getClassLoader(), new Class[] {ChatUi.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        StringBuilder sb = new StringBuilder(m.getName());
                        for (int i = 0; args != null && i < args.length; i++)
                            sb.append(' ').append(args[i]);
                        calls.add(sb.toString());
                        return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    @After
    public void restore() {
        AppEngine.primaryHandler = saved;
    }

    private static Packet2 reply(int cmd, int status, byte[] body) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int len = 15 + body.length;
        f.write(2);
        f.write(len >> 8);
        f.write(len);
        f.write(6);
        f.write(8);
        f.write(cmd >> 8);
        f.write(cmd);
        f.write(0);
        f.write(7);
        for (int i = 0; i < 4; i++)
            f.write(0);
        f.write(status);
        f.write(body, 0, body.length);
        f.write(3);
        PacketCodec2 codec = new PacketCodec2();
        byte[] frame = f.toByteArray();
        return codec.parseResponse(frame, codec.decryptBody(frame));
    }

    private static byte[] body108(int result, String question) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x0C);
        b.write(0);
        b.write(0);
        b.write(0x27);
        b.write(0x12); // uin 10002
        b.write(result);
        if (question != null) {
            byte[] q = TextUtil.encodeUtf16(question);
            b.write(q.length >> 8);
            b.write(q.length);
            b.write(q, 0, q.length);
        }
        return b.toByteArray();
    }

    @Test
    public void eachAnswerOfTheAddRequestHasItsOwnScreen() {
        ItemController c = new ItemController();
        c.onPacket(reply(108, 0, body108(2, null)));
        c.onPacket(reply(108, 0, body108(3, "我的小学叫什么名字?")));
        assertEquals("onKeyTimed 4 10002", calls.get(0));
        assertEquals("onEventNamed 16 10002 我的小学叫什么名字?", calls.get(1));
    }

    @Test
    public void aRefusalAndAWrongAnswerAreToldApart() {
        ItemController c = new ItemController();
        c.onPacket(reply(108, 1, TextUtil.encodeUtf16("对方拒绝被任何人加为好友")));
        assertEquals("onKeyTimed 3 0", calls.get(0));
        c.onPacket(reply(108, 1, TextUtil.encodeUtf16("号码10009不存在")));
        assertEquals("onEventNamed 17 0 号码10009不存在", calls.get(1));
    }

    private static Object field(TransferScreen t, String name) throws Exception {
        Field f = TransferScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(t);
    }

    /** Runs the add-buddy screens of the running program against the IM stand-in, logged in as `uin`. */
    private static abstract class OnScreen {
        abstract void run(Emulator app, TransferScreen t) throws Exception;

        void as(long uin, String password) throws Exception {
            Emulator app = RunningApp.started();
            ImServer server = new ImServer(0, "stubs/imserver-data.txt");
            server.setEcho(false);
            server.start();
            Dispatcher saved = AppEngine.dispatcher;
            Dispatcher d = ImAccount.login(server.getPort(), uin, password, new ImAccount(), null);
            TransferScreen t = new TransferScreen(AppContext.engine);
            try {
                AppEngine.dispatcher = d;
                AppEngine.primaryHandler = AppContext.engine.mainMenu;   // its onKeyTimed / onEventNamed go to tipPanel
                AppContext.engine.tipPanel = t;
                run(app, t);
            } finally {
                AppEngine.dispatcher = saved;
                d.disconnect();
                server.stop();
            }
        }
    }

    /** After a wrong answer to the buddy's question (10003), the alert goes back to the question, not to the waiting form. */
    @Test
    public void aWrongAnswerGoesBackToTheQuestion() throws Exception {
        new OnScreen() {
            void run(final Emulator app, final TransferScreen t) throws Exception {
                t.showStatus(10003L);
                final Form question = shown(app, t, "paymentForm");
                ((TextField) field(t, "amountField")).setString("abc");
                t.commandAction((Command) field(t, "payCommand"), question);
                alertThen(app, question);
            }
        }.as(10004L, "wang0004");
    }

    /**
     * 发送 on the 验证信息 form, run as a key runs it (on the event thread, where the screen below is shown only
     * after the command): the alert is shown, then the screen below it, which gets the keys again.
     */
    @Test
    public void theVerificationMessageIsAnsweredByAnAlertThenTheScreenBelow() throws Exception {
        new OnScreen() {
            void run(final Emulator app, final TransferScreen t) throws Exception {
                final GameScreen2 screens = AppContext.engine.gameCanvas;
                final Object top = screens.peek();
                t.showStatus(10002L);   // 10002 asks for a verification message
                final Form form = shown(app, t, "resultForm");
                ((TextField) field(t, "inputField")).setString("hi");
                screens.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        try {
                            t.commandAction((Command) field(t, "confirmCommand"), form);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                alertThen(app, top instanceof Form ? top : screens);
            }
        }.as(10004L, "wang0004");
    }

    /** Waits until the form in the field `name` of `t` is shown. */
    private static Form shown(final Emulator app, final TransferScreen t, final String name) throws Exception {
        assertTrue(name + " not shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return app.current() != null && app.current() == field(t, name);
                } catch (Exception e) {
                    return false;
                }
            }
        }, 5000));
        return (Form) app.current();
    }

    /** Waits until an alert is shown, then `next`. */
    private static void alertThen(final Emulator app, final Object next) throws InterruptedException {
        assertTrue("no alert", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Alert;
            }
        }, 5000));
        assertTrue("not back at " + next, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() == next;
            }
        }, 5000));
    }

    /** 拒绝 shows "请求已发送。请稍候..." until the server has the refusal; then the form goes. */
    @Test
    public void theWaitingFormOfARefusalCloses() throws Exception {
        new OnScreen() {
            void run(Emulator app, final TransferScreen t) throws Exception {
                t.showDetail(10004L, "hi");
                t.commandAction((Command) field(t, "disableCommand"), null);
                assertTrue(t.isBusy());
                assertTrue("waiting form closed", Emulator.waitFor(new Emulator.Condition() {
                    public boolean holds() {
                        return !t.isBusy() && AppContext.engine.gameCanvas.peek() instanceof Panel;
                    }
                }, 5000));
            }
        }.as(10002L, "hong2009");
    }
}
