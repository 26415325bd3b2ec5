package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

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
 * Buddy list with online states, online status, auto-reply, sound and vibration switches (read back
 * from RMS by a new SaveState, as at a restart) and the group-messages item, quiet mode, detailed options
 * and the power-save screen in the running program: 10001 logs in
 * through the login form against the stand-ins started in this JVM; other accounts log in with the client's own
 * Dispatcher (as in FileTransferTest) and are seen by, or see, the program.
 */
public class PresenceTest {
    private static Emulator app;
    private static ImServer im;
    private static HttpServer http;
    private static MainCanvas canvas;

    @BeforeClass
    public static void loggedInAs10001() throws Exception {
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
        javax.microedition.lcdui.Display.getDisplay(app.midlet).setCurrent(canvas.gameCanvas);   // off a form a test left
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
        ((TextInput) f.get(form)).setText("");
        for (char c : "10001".toCharArray()) {
            app.key(c);
        }
        app.key(-5);
        f = LoginScreen.class.getDeclaredField("passwordField");
        f.setAccessible(true);
        ((TextInput) f.get(form)).setText("abc123");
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
        assertNotNull(im.waitForLog("LOGIN 10001 ok", 10000));
        assertNotNull("the buddy states were not asked for", im.waitForLog("QUERY 10001 cmd=113", 10000));
        assertNotNull(im.waitForLog("QUERY 10001 cmd=133", 10000));
    }

    @AfterClass
    public static void stop() {
        http.stop();
        im.stop();
    }

    @Test
    public void theBuddyListCountsAnotherAccountWhileItIsLoggedIn() throws Exception {
        assertTrue("同事 is not (0/1): " + counts(), RunningApp.paintUntil(countIs(2, "(0/1)"), 10000));
        mark = im.log().size();
        Dispatcher wang = login(10004L, "wang0004", new ImAccount());
        try {
            assertTrue("老王's login is not counted: " + counts(), RunningApp.paintUntil(countIs(2, "(1/1)"), 10000));
            assertEquals(10, ItemStore.findInBag(10004L).getStatus());
        } finally {
            wang.disconnect();
        }
        assertTrue("老王's logout is not counted: " + counts(), RunningApp.paintUntil(countIs(2, "(0/1)"), 10000));
        assertEquals(20, ItemStore.findInBag(10004L).getStatus());
    }

    @Test
    public void awayIsSeenByAnotherAccountAndItsMessageGetsTheChosenAutoReply() throws Exception {
        canvas.onSelect(20);   // 在线 (a no-op when online already)
        mark = im.log().size();
        Dispatcher hong = login(10002L, "hong2009", new ImAccount());
        try {
            canvas.onSelect(22);   // 状态 → 离开
            assertNotNull(logAfter("STATUS 10001 10 -> 30", 5000));
            assertNotNull(logAfter("PRESENCE 10001 state=30 pushed to [10002]", 5000));
            assertTrue("the auto-reply list is not shown", Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return app.current() instanceof List;
                }
            }, 3000));
            List replies = (List) app.current();
            SmsSenderScreen screen = canvas.dialogs;
            // 新增 an auto-reply, then choose it
            screen.commandAction(command(screen, "addItemCommand"), replies);
            TextBox edit = (TextBox) field(screen, "itemEditBox");
            edit.setString("开会中,稍后回复");
            screen.commandAction(command(screen, "confirmAddCommand"), edit);
            assertEquals("开会中,稍后回复", replies.getString(replies.size() - 1));
            replies.setSelectedIndex(replies.size() - 1, true);
            screen.commandAction(List.SELECT_COMMAND, replies);
            assertTrue(((Vector) AppEngine.getStoreList(6)).contains("开会中,稍后回复"));
            assertTrue("the auto-reply list is not kept in RMS", new SaveState().getList(6).contains("开会中,稍后回复"));

            hong.sendSmsPayload(10001L, "在吗", new ImAccount());
            assertNotNull("no auto-reply", logAfter("MSG 10001 -> 10002", 10000));
            assertTrue(logAfter("MSG 10001 -> 10002", 10).endsWith("开会中,稍后回复"));

            canvas.onSelect(21);   // 隐身: the others see offline
            assertNotNull(logAfter("STATUS 10001 30 -> 40", 5000));
            assertNotNull(logAfter("PRESENCE 10001 state=20 pushed to [10002]", 5000));
        } finally {
            canvas.onSelect(20);   // 在线
            assertNotNull(logAfter("STATUS 10001 40 -> 10", 5000));
            hong.disconnect();
        }
    }

    @Test
    public void soundAndVibrationSwitchesAreKeptAcrossARestart() {
        short sound = AppEngine.getSetting(0), vibration = AppEngine.getSetting(1);
        canvas.onSelect(30);   // 关闭声音 / 开启声音
        canvas.onSelect(32);   // 关闭振动 / 开启振动
        try {
            assertEquals(sound == 0 ? 1 : 0, new SaveState().getLevel(0));
            assertEquals(vibration == 0 ? 1 : 0, new SaveState().getLevel(1));
            assertEquals("the login form's 静音 box", sound == 0, canvas.menuPanel.options[2]);
        } finally {
            canvas.onSelect(30);
            canvas.onSelect(32);
        }
        assertEquals(sound, new SaveState().getLevel(0));
        assertEquals(vibration, new SaveState().getLevel(1));
    }

    /** The settings item 接收群消息 / 屏蔽群消息 switches the messages of every QQ group; the status stays. */
    @Test
    public void theGroupMessagesItemSwitchesTheGroupsAndLeavesTheStatus() throws Exception {
        groupsLoaded();
        boolean blocked = AppEngine.isInvisible();
        canvas.onSelect(1035);
        assertNotNull(logAfter("GROUP-FLAGS 10001 20001=" + (blocked ? 1 : 0), 5000));
        assertEquals(!blocked, AppEngine.isInvisible());
        canvas.onSelect(1035);
        assertNotNull(logAfter("GROUP-FLAGS 10001 20001=" + (blocked ? 0 : 1), 5000));
        assertEquals(blocked, AppEngine.isInvisible());
        assertNull("the status changed", logAfter("STATUS 10001", 10));
    }

    @Test
    public void quietModeSendsItsOptionsAndOffRestoresTheEarlierSettings() throws Exception {
        canvas.onSelect(20);
        groupsLoaded();
        AppEngine.setInvisible((byte) 1);   // group messages received before the quiet mode
        short sound = AppEngine.getSetting(0), vibration = AppEngine.getSetting(1);
        canvas.onSelect(31);   // 设置 → 开启免打扰: the confirmation screen
        assertTrue("no confirmation", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return canvas.gameCanvas.getCurrentScreen() instanceof TextScreen;
            }
        }, 3000));
        app.key(SoftKeys.getLeftSoftKey());   // 开启
        assertNotNull("the quiet options were not sent", logAfter("SETTINGS 10001 cmd=137 0501000201030104010501", 5000));
        assertNotNull("group messages not blocked", logAfter("GROUP-FLAGS 10001 20001=0", 5000));
        assertTrue(AppEngine.isQuietMode());
        assertEquals(1, AppEngine.getSetting(0));
        assertEquals(1, AppEngine.getSetting(1));

        mark = im.log().size();
        canvas.onSelect(31);   // 关闭免打扰
        assertNotNull(logAfter("SETTINGS 10001 cmd=137 04", 5000));
        assertNotNull("group messages not received again", logAfter("GROUP-FLAGS 10001 20001=1", 5000));
        assertTrue(!AppEngine.isQuietMode() && !AppEngine.isInvisible());
        assertEquals(sound, AppEngine.getSetting(0));
        assertEquals(vibration, AppEngine.getSetting(1));
        assertEquals(10, AppEngine.sRm.getShortValue());   // the status is left alone
    }

    /** The detailed options saved online apply at once: 静音 switches the sound and the options go out (cmd 137). */
    @Test
    public void detailedOptionsSavedOnlineApplyAtOnce() throws Exception {
        short sound = AppEngine.getSetting(0);
        javax.microedition.lcdui.Display.getDisplay(app.midlet).setCurrent(canvas.gameCanvas);   // off a list a test left
        for (int i = 0; i < 2; i++) {   // 静音 ticked, then unticked again
            mark = im.log().size();
            canvas.onSelect(54);   // 设置 → 详细设置
            RunningApp.frame();
            Field f = SettingsScreen2.class.getDeclaredField("cursor");
            f.setAccessible(true);
            f.setInt(canvas.menuPanel.optionsScreen, 2);   // 静音
            app.key(-5);   // fire: tick / untick
            app.key(SoftKeys.getShiftA());   // 确定
            final int expected = i == 0 ? (sound == 0 ? 1 : 0) : sound;
            assertTrue("the sound setting did not follow 静音", RunningApp.paintUntil(new Emulator.Condition() {
                public boolean holds() {
                    return AppEngine.getSetting(0) == expected;
                }
            }, 3000));
            assertNotNull("the options were not sent", logAfter("SETTINGS 10001 cmd=137", 5000));
        }
    }

    /** After the idle time the power-save screen shows and keeps the session by heartbeats (cmd 138); any key returns. */
    @Test
    public void idleShowsThePowerSaveScreenWhichSendsTheHeartbeatAndAnyKeyReturns() throws Exception {
        final SplashScreen splash = SplashScreen.getInstance(canvas);
        Field f = SplashScreen.class.getDeclaredField("timeoutMillis");
        f.setAccessible(true);
        mark = im.log().size();
        f.setInt(splash, 300);
        try {
            splash.resetTimer();
            assertTrue("the power-save screen is not shown", RunningApp.paintUntil(new Emulator.Condition() {
                public boolean holds() {
                    return splash.isShown() && canvas.gameCanvas.getTopPanel() == splash;
                }
            }, 5000));
            assertNotNull("no heartbeat", logAfter("ALWAYS-ONLINE 10001 on", 5000));
        } finally {
            f.setInt(splash, 180000);
        }
        app.key('5');
        assertTrue("a key does not leave the power-save screen", RunningApp.paintUntil(new Emulator.Condition() {
            public boolean holds() {
                return !splash.isShown() && canvas.gameCanvas.getTopPanel() != splash;
            }
        }, 3000));
        assertNotNull("no keep-alive ping on return", logAfter("QUERY 10001 cmd=139", 5000));
        assertTrue("always-online is not left: the engine's sync stays stopped", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !AppEngine.sSmm.isActive();
            }
        }, 5000));
        canvas.onSelect(21);   // the session still answers: a status change reaches the server
        assertNotNull(logAfter("STATUS 10001 10 -> 40", 5000));
        canvas.onSelect(20);
        assertNotNull(logAfter("STATUS 10001 40 -> 10", 5000));
    }

    /** Waits until the QQ group 20001 of 10001 is loaded and its receive flag pushed, then marks the log. */
    private static void groupsLoaded() throws InterruptedException {
        assertNotNull("the group flags were not pushed", im.waitForLog("GROUP-FLAGS 10001", 20000));
        mark = im.log().size();
    }

    private static int mark;

    /** The first server log line with `part` written since the test's mark. */
    private static String logAfter(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            java.util.List<String> lines = im.log();
            for (int i = mark; i < lines.size(); i++) {
                if (lines.get(i).indexOf(part) >= 0) {
                    return lines.get(i);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static Emulator.Condition countIs(final int category, final String count) {
        return new Emulator.Condition() {
            public boolean holds() {
                String[] c = counts();
                return c != null && c.length > category && count.equals(c[category]);
            }
        };
    }

    /** "(online/total)" of each category of the buddy tab: 我的服务, 我的好友, 同事. */
    private static String[] counts() {
        try {
            Field f = MainCanvas.class.getDeclaredField("slotOne");
            f.setAccessible(true);
            Object panel = f.get(canvas);
            f = ChatListPanel.class.getDeclaredField("counts");
            f.setAccessible(true);
            String[] c = (String[]) f.get(panel);
            return c == null ? null : c.clone();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Command command(SmsSenderScreen screen, String name) throws Exception {
        return (Command) field(screen, name);
    }

    private static Dispatcher login(long uin, String password, ImAccount replies) throws Exception {
        Dispatcher d = ImAccount.login(im.getPort(), uin, password, replies, null);
        assertNotNull(logAfter("ONLINE " + uin, 5000));
        return d;
    }
}
