package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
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

/**
 * Log in and verification code in the running program, against the IM and HTTP stand-ins started in this
 * JVM: the client finds them through the KQQ-Servers setting (ConfigUpdater.setServers) and the configuration
 * the HTTP stand-in serves. The user's keys go to the login form (LoginScreen) through the canvas.
 */
public class LoginTest {
    private static Emulator app;
    private static ImServer im;
    private static HttpServer http;
    private static LoginScreen form;

    @BeforeClass
    public static void standInsAndTheLoginForm() throws Exception {
        app = RunningApp.started();
        im = new ImServer(0, "stubs/imserver-data.txt");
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
        AppEngine.scheduler.setUrl(null);   // the first server of the loaded list, as on a fresh start
        form = AppContext.engine.menuPanel;
    }

    @AfterClass
    public static void stop() {
        http.stop();
        im.stop();
    }

    @Test
    public void aNumberOf10000OrAnEmptyPasswordIsRefusedOnTheScreen() throws Exception {
        showForm();
        type("10000", "abc123");
        app.key(SoftKeys.actionKey());   // 登录
        assertRefused();
        showForm();
        type("10001", "");
        app.key(SoftKeys.actionKey());
        assertRefused();
        assertEquals(0, im.log().size() - countOf("LISTEN"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        showForm();
        type("10002", "wrong1");
        login();
        assertNotNull(im.waitForLog("LOGIN 10002 refused: wrong password", 10000));
        assertTrue("the server's text is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return ScrollTextPanel.isShown() && shownText().startsWith("密码错误，请重新输入");
            }
        }, 5000));
        assertFalse(form.loggingIn);
    }

    @Test
    public void loginWithNumberAndPasswordReachesTheBuddyList() throws Exception {
        showForm();
        type("10001", "abc123");
        login();
        assertTrue("no login animation", form.loggingIn);
        assertNotNull(im.waitForLog("LOGIN 10001 ok", 10000));
        assertTrue("the buddy list is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return AppEngine.isOnline() && AppContext.engine.mainMenu.getCurrentTab() != form;
            }
        }, 10000));
        assertNotNull(im.waitForLog("QUERY 10001 cmd=113", 5000));
    }

    @Test
    public void theVerificationCodeTheServerAsksForIsShownAndSent() throws Exception {
        showForm();
        type("10003", "qiang888");
        login();
        String asked = im.waitForLog("CAPTCHA 10003 image sent", 10000);
        assertNotNull(asked);
        Form code = codeForm();
        assertTrue("no image", ((javax.microedition.lcdui.ImageItem) code.get(1)).getImage().getWidth() > 0);
        assertFalse("the login went on before the code", AppEngine.isOnline());

        ((TextField) code.get(2)).setString("XXXX");   // a wrong code: the server draws a new one
        send(code);
        assertNotNull(im.waitForLog("answer 'XXXX' wrong", 5000));
        assertTrue("no new image", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return countOf("CAPTCHA 10003 image sent") == 2 && app.current() instanceof Form
                        && ((Form) app.current()).size() == 3;
            }
        }, 5000));
        asked = im.log().get(im.log().size() - 1);
        code = codeForm();
        ((TextField) code.get(2)).setString(asked.substring(asked.indexOf("code ") + 5, asked.indexOf("code ") + 9));
        send(code);
        assertNotNull(im.waitForLog("right: login proceeds", 5000));
        assertTrue("the buddy list is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return AppEngine.isOnline() && app.current() == AppContext.engine.gameCanvas;
            }
        }, 10000));
    }

    /** Main menu 注销 and 确定: the server hears cmd 81 and the login form is back, ready for the next login. */
    @Test
    public void logOutFromTheMainMenuTellsTheServerAndShowsTheLoginForm() throws Exception {
        showForm();
        type("10001", "abc123");
        login();
        assertTrue("the buddy list is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return AppEngine.isOnline() && AppContext.engine.mainMenu.getCurrentTab() != form;
            }
        }, 10000));
        final int logouts = countOf("LOGOUT 10001 (cmd 81)");
        AppContext.engine.onSelect(15);   // 注销
        assertTrue("no confirmation", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return ScrollTextPanel.isShown() && shownText().equals(QqStringTable.getString(689));
            }
        }, 3000));
        AppContext.engine.onFailure(AppContext.engine.messageBox);   // 确定: the left soft key's call (ScrollTextPanel.handleKey)
        assertTrue("cmd 81 not sent", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return countOf("LOGOUT 10001 (cmd 81)") == logouts + 1;
            }
        }, 5000));
        assertTrue("the login form is not back", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return !AppEngine.isOnline() && AppContext.engine.gameCanvas.getCurrentScreen() == AppContext.engine.mainMenu
                        && AppContext.engine.mainMenu.getCurrentTab() == form;
            }
        }, 3000));
        assertFalse("the login animation is running", form.loggingIn);
        Thread.sleep(1500);   // the closed link must not come back as an error
        RunningApp.frame();
        assertFalse("an error is shown: " + shownText(), ScrollTextPanel.isShown() && shownText().indexOf("=4") >= 0);
    }

    /**
     * Two accounts on one phone, 10001, 注销, 10002, 注销, 10001: each login shows the account's own buddies in its
     * own groups (not the other account's, nor itself), and its remarks: each session asks for them from page 0;
     * and its own new-mail count (10002 has one new mail, 10001 none).
     */
    @Test
    public void eachAccountOnThePhoneSeesItsOwnBuddiesGroupsAndRemarks() throws Exception {
        final int asked = countOf("QUERY 10001 cmd=106 names");
        logIn("10001", "abc123");
        assertEquals("[10002, 10003, 10004]", buddies());
        assertRemark(10002L, "小红(同桌)");
        assertTrue("the buddies' names were not asked for", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return countOf("QUERY 10001 cmd=106 names") > asked;   // the last request of a session
            }
        }, 20000));
        logIn("10002", "hong2009");
        assertEquals("[10001, 10003]", buddies());
        assertEquals(1, ItemStore.findInBag(10003L).getGroup());   // 家人
        assertRemark(10001L, "明明");
        assertTrue("10002's new mail is not counted", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return AppEngine.getLastUpdate() == 1;
            }
        }, 20000));
        logIn("10001", "abc123");
        assertEquals("[10002, 10003, 10004]", buddies());
        assertEquals(0, ItemStore.findInBag(10003L).getGroup());   // 我的好友
        assertEquals(0, AppEngine.getLastUpdate());
    }

    /**
     * protocol.md §4: GET_KEY unanswered twice (20 ticks each) on the only server of the list: no further server,
     * so the timeout is shown (error 10) and the error report (ERR_REPORT, URL key 29) goes to the HTTP stand-in.
     * The IM stand-in is replaced on its port by a socket that takes the connection and never answers.
     */
    @Test
    public void aServerThatNeverAnswersEndsInTheTimeoutTextAndAnErrorReport() throws Exception {
        showForm();
        int port = im.getPort();
        im.stop();
        java.net.ServerSocket silent = new java.net.ServerSocket();
        silent.setReuseAddress(true);
        silent.bind(new java.net.InetSocketAddress("127.0.0.1", port));
        try {
            final int before = http.log().size();
            type("10001", "abc123");
            login();
            assertTrue("no error report", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    java.util.List<String> lines = http.log();
                    for (int i = before; i < lines.size(); i++) {
                        if (lines.get(i).startsWith("POST /err ERR_REPORT")) {
                            return true;
                        }
                    }
                    return false;
                }
            }, 70000));
            assertTrue("the timeout is not shown", RunningApp.paintUntil(new Emulator.Condition() {
                public boolean holds() {
                    return ScrollTextPanel.isShown() && shownText().endsWith("=10");
                }
            }, 5000));
            assertFalse(form.loggingIn);
        } finally {
            silent.close();
            im = new ImServer(port, "stubs/imserver-data.txt");
            im.start();
        }
    }

    private static Form codeForm() throws InterruptedException {
        assertTrue("the verification code form is not shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof Form && QqStringTable.getString(458).equals(((Form) app.current()).getTitle());
            }
        }, 5000));
        return (Form) app.current();
    }

    /** 发送 on the code form. */
    private static void send(Form code) throws Exception {
        Field f = PhotoUploadForm.class.getDeclaredField("instance");
        f.setAccessible(true);
        PhotoUploadForm listener = (PhotoUploadForm) f.get(null);
        f = PhotoUploadForm.class.getDeclaredField("sendCommand");
        f.setAccessible(true);
        listener.commandAction((Command) f.get(listener), code);
    }

    /** The login tab, as the home page's QQ cell opens it. */
    private static void showForm() throws Exception {
        if (ScrollTextPanel.isShown()) {
            AppContext.engine.messageBox.close();
        }
        if (AppEngine.isOnline()) {
            AppEngine.disconnect();   // 注销 (the program's log-out)
            assertNotNull(im.waitForLog("(cmd 81)", 5000));
        }
        AppEngine.refreshUser();
        form.loggingIn = false;
        AppContext.engine.online = false;
        AppContext.engine.showPage(1);
        assertTrue("the login form is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return AppContext.engine.gameCanvas.getCurrentScreen() == AppContext.engine.mainMenu
                        && AppContext.engine.mainMenu.getCurrentTab() == form;
            }
        }, 3000));
    }

    private static void logIn(String number, String password) throws Exception {
        showForm();
        type(number, password);
        login();
        assertTrue("the buddy list is not shown", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return AppEngine.isOnline() && AppContext.engine.mainMenu.getCurrentTab() != form;
            }
        }, 10000));
    }

    private static void assertRemark(final long buddy, final String remark) throws InterruptedException {
        assertTrue("the remark " + remark + " did not come", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return remark.equals(ItemStore.findInBag(buddy).getAlias());
            }
        }, 40000));
    }

    /** The numbers in the session's buddy list. */
    private static String buddies() {
        java.util.Vector items = AppEngine.session.getItems();
        StringBuffer ids = new StringBuffer("[");
        for (int i = 0; i < items.size(); i++) {
            ids.append(i > 0 ? ", " : "").append(((ChannelItem) items.elementAt(i)).getId());
        }
        return ids.append("]").toString();
    }

    /** The number and the password are put into their fields. */
    private static void type(String number, String password) throws Exception {
        TextInput account = (TextInput) field("accountField");
        TextInput code = (TextInput) field("passwordField");
        account.setText(number);
        account.setEditing(false);
        code.setText(password);
        code.setEditing(false);
        RunningApp.frame();
        assertEquals(number, account.getText());
    }

    /** 登录, and "save the buddy list on this phone?" answered with 否 when it is asked. */
    private static void login() throws Exception {
        app.key(SoftKeys.actionKey());
        if (RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return ScrollTextPanel.isShown() || form.loggingIn;
            }
        }, 2000) && !form.loggingIn) {
            app.key(SoftKeys.actionKey());
        }
    }

    private static void assertRefused() throws InterruptedException {
        assertTrue("no refusal", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Displayable d = app.current();
                return d instanceof Alert && QqStringTable.getString(165).equals(((Alert) d).getString());
            }
        }, 2000));
        assertFalse(form.loggingIn);
    }

    /** The text of the message box, as wrapped for painting. */
    private static String shownText() {
        try {
            Field f = ScrollTextPanel.class.getDeclaredField("pendingText");
            f.setAccessible(true);
            Object pending = f.get(AppContext.engine.messageBox);
            if (pending != null) {
                return (String) pending;
            }
            f = ScrollTextPanel.class.getDeclaredField("lines");
            f.setAccessible(true);
            java.util.Vector lines = (java.util.Vector) f.get(AppContext.engine.messageBox);
            StringBuffer text = new StringBuffer();
            for (int i = 0; lines != null && i < lines.size(); i++) {
                text.append((char[]) lines.elementAt(i));
            }
            return text.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int countOf(String event) {
        int n = 0;
        for (Object line : im.log()) {
            if (String.valueOf(line).startsWith(event)) {
                n++;
            }
        }
        return n;
    }

    private static Object field(String name) throws Exception {
        Field f = LoginScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(form);
    }
}
