package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;
import com.tencent.kqq2006.SoftKeys;

import stubs.HttpServer;

/**
 * The portal side of the running program against the HTTP stand-in (a copy of its data, so the update flag can
 * be switched): server grid icons, update check (both replies), mail notice links, web login,
 * the Qzone publish/upload URL (URL table entries joined with "&B_UID=" and no g_q), the bookmarks of
 * table 17 and the bookmarks tab, the LOCAL cells of the home grid, the group chat's 群成员 page, the
 * service contacts.
 */
public class PortalTest {
    private static HttpServer http;
    private static File data;

    @BeforeClass
    public static void configFromTheHttpStandIn() throws Exception {
        RunningApp.started();
        data = Files.createTempDirectory("kqq-http").toFile();
        for (File f : new File("stubs/httpserver-data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        http = new HttpServer(0, data.getPath());
        http.start();
        ConfigUpdater.setServers("127.0.0.1:1:" + http.getPort());
        AppContext.messageQueue.applyConfig();
        final String base = "http://127.0.0.1:" + http.getPort();
        assertTrue("the URL table was not loaded", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (base + "/update").equals(ResourceRegistry.getStoredString((byte) 44));
            }
        }, 10000));
    }

    private static void setUpdateAvailable(boolean on) throws IOException {
        Path p = new File(data, "update.txt").toPath();
        String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        s = s.replaceAll("(?m)^available=.*$", "available=" + (on ? "1" : "0"));
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean logged(final String start) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                List<String> lines = http.log();
                for (String l : lines) {
                    if (l.startsWith(start)) {
                        return true;
                    }
                }
                return false;
            }
        }, 8000);
    }

    /** The message box shows a dialog with these soft-key labels (the update reply's dialogs differ in them). */
    private static boolean boxShows(final String left, final String right) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                ScrollTextPanel box = AppContext.engine.messageBox;
                return ScrollTextPanel.isShown() && left.equals(box.getTitle()) && right.equals(box.getHint());
            }
        }, 8000);
    }

    @Test
    public void serverGridIconsAreFetchedAndShown() throws Exception {
        // config.txt gives the first grid cell an icon URL; the table read from the server keeps kind 3
        assertTrue("no icon for the first grid cell", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ResourceRegistry.getImageItem(6, 0) != null;
            }
        }, 8000));
        assertFalse("the grid fell back to the built-in sprites", ResourceRegistry.isFlagSet(6));
    }

    @Test
    public void updateCheckShowsUpToDateOrTheNewVersionWhoseLinkOpens() throws Exception {
        setUpdateAvailable(false);
        AppContext.engine.onSelect(1038);
        assertTrue("no up-to-date dialog", boxShows(QqStringTable.getString(0), ""));
        AppContext.engine.messageBox.close();

        setUpdateAvailable(true);
        AppContext.engine.onSelect(1038);
        assertTrue("no new-version dialog", boxShows(QqStringTable.getString(526), QqStringTable.getString(2)));
        AppContext.engine.messageBox.handleKey(SoftKeys.getShiftA());   // 升级
        assertTrue("the download page was not opened", logged("GET /wap/download"));
        setUpdateAvailable(false);
    }

    @Test
    public void mailNoticeOpensTheMailAndTheInbox() throws Exception {
        MailDetailCanvas notice = new MailDetailCanvas(AppContext.engine);
        assertTrue(notice.load("=2=m7=3==14=service@qq.com=5=10001=2=Hi=5=Hello"));
        notice.onSelect(701);
        assertTrue("the mail page was not opened", logged("GET /mail?g_q=4&mailId=m7&foldId=3"));
        assertTrue(notice.load("=2=m7=3==14=service@qq.com=5=10001=2=Hi=5=Hello"));
        notice.onSelect(702);
        assertTrue("the inbox was not opened", logged("GET /mail?g_q=4 ") || logged("GET /mail?g_q=4&uin=") || logged("GET /mail?g_q=4&sid="));
    }

    @Test
    public void webLoginSendsNumberAndPasswordToThePage() throws Exception {
        AppContext.engine.getController().request(LoginForm.REQUEST_LOGIN, 10001L, "wrong9");   // a refused login: the account kept by the program stays as it is
        assertTrue("the web login page was not asked", logged("GET /wap/login?u=10001&p=wrong9&g_q=4"));
    }

    /** Return on a service contact of 我的服务 (an entry of table 10, as ItemStore lists it) opens its page. */
    @Test
    public void aServiceContactOpensItsPage() throws Exception {
        int slot = ResourceRegistry.readIntItem(10) - 1;
        while (slot > 0 && !"门户首页".equals(ResourceRegistry.getTextItem(10, slot))) {
            slot--;
        }
        Contact portal = new Contact(ResourceRegistry.getTimeValue(slot), ResourceRegistry.getTextItem(10, slot), ResourceRegistry.getShortValue(slot), slot);
        TreeNode3 services = TreeNode3.createBranch("我的服务", null, new Integer(-2));
        services.children.addElement(TreeNode3.createChild(portal.getLabel(), null, portal, services));
        AppContext.engine.initPanels();
        ChatListPanel list = AppContext.engine.slotOne;
        Field selected = ChatListPanel.class.getDeclaredField("selected");
        selected.setAccessible(true);
        selected.set(list, services.children.elementAt(0));
        list.onCommand(1040);   // 查看
        assertTrue("the portal page was not opened", logged("GET /wap/portal -> "));
    }

    @Test
    public void bookmarksOfTable17ShowOnAFirstRunAndTheBookmarksTabPageShows() throws Exception {
        MainCanvas engine = AppContext.engine;
        engine.showTitleCommand();   // the bookmark list (g.openCommand), after the configuration has come
        BookmarkScreen list = (BookmarkScreen) engine.gameCanvas.getCurrent();
        list.onCommand(54);   // key 6: the last bookmark, 帮助 of table 17
        list.onSelect(14000);   // 打开
        assertTrue("the last bookmark of table 17 was not opened", logged("GET /wap/help"));

        final OpenAction tab = (OpenAction) engine.mainMenu.itemAt(3);   // 书签
        engine.mainMenu.selectTab(tab);
        assertTrue("the loading box stays over the page", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BrowserCanvas.isPageReady(tab.owner) && !tab.owner.loadingDialog.isShown();
            }
        }, 8000));
    }

    @Test
    public void aPromptOverTheQzoneTabTakesTheLeftSoftKey() throws Exception {
        final OpenAction tab = (OpenAction) AppContext.engine.mainMenu.itemAt(0);   // Qzone
        AppContext.engine.mainMenu.selectTab(tab);
        assertTrue("the loading box stays over the page", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BrowserCanvas.isPageReady(tab.owner) && !tab.owner.loadingDialog.isShown();
            }
        }, 8000));
        tab.owner.onSelect(11001);   // 我的空间 before the QQ login: 请先登录QQ, 登录 on the left soft key
        assertTrue(tab.owner.prompt.isShown());
        tab.handleKey(SoftKeys.leftKey());
        assertFalse("the tab menu took the prompt's left soft key", tab.owner.prompt.isShown());
    }

    @Test
    public void groupMembersPageListsTheGroupsMembers() throws Exception {
        // 群成员 of the group chat: controller request 2, URL key 33 with q=<group>&g=1
        AppContext.engine.getController().request(2, 20001L, "");
        final Field browser = WapPageScreen.class.getDeclaredField("browser");
        browser.setAccessible(true);
        assertTrue("the members page was not shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    CardNode card = ((ScreenWrapper) browser.get(AppContext.engine.gameCanvas.getTopScreen())).getCurrentCard();
                    return card != null && "\u7fa4\u6210\u5458".equals(card.title);
                } catch (Exception e) {
                    return false;
                }
            }
        }, 8000));
    }

    @Test
    public void localCellsOfTheHomeGridOpenTheirPages() throws Exception {
        ResourceRegistry.showItemText(6, 5);   // 音乐 (LOCAL 4)
        assertTrue("the music page was not opened", logged("GET /wap/portal?g_q=4&c=music"));
        ResourceRegistry.showItemText(6, 7);   // 空间 (LOCAL 5)
        assertEquals("Qzone", AppContext.engine.mainMenu.getCurrentTab().getName());
        ResourceRegistry.showItemText(6, 3);   // 网站导航 (LOCAL 7)
        assertEquals("\u4e66\u7b7e", AppContext.engine.mainMenu.getCurrentTab().getName());
    }

    @Test
    public void qzonePostAndUploadUrlsJoinTheNumberAsQuery() {
        String base = "http://127.0.0.1:" + http.getPort();
        assertTrue(ResourceRegistry.composeText((byte) 11, -1, "&B_UID=10001").startsWith(base + "/qzone/post?B_UID=10001"));
        assertTrue(ResourceRegistry.composeText((byte) 9, -1, "&B_UID=10001").startsWith(base + "/qzone/upload?B_UID=10001"));
        assertTrue(ResourceRegistry.composeText((byte) 14, 4, "&B_UID=10001").startsWith(base + "/qzone/space?g_q=4&B_UID=10001"));
    }
}
