package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.kqq2006.AppContext;
import com.tencent.kqq2006.Emulator;
import com.tencent.kqq2006.RunningApp;
import com.tencent.kqq2006.SoftKeys;

/**
 * The browser module in the started program: a WML deck from a local server loaded by the page engine
 * (MessageQueue, as ScreenWrapper holds it), laid out by DocumentView, its form posted, its cookie kept in
 * RMS and sent back; and a user bookmark read back by a new BookmarkScreen.
 */
public class BrowserTest {
    private static HttpServer server;
    private static String base;
    private static final String[] last = new String[3];

    @BeforeClass
    public static void start() throws Exception {
        RunningApp.started();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                synchronized (last) {
                    last[0] = x.getRequestMethod();
                    last[1] = new String(readAll(x.getRequestBody()), "UTF-8");
                    last[2] = x.getRequestHeaders().getFirst("Cookie");
                }
                String wml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><wml><card id=\"c1\" title=\"Test\"><p>"
                        + (x.getRequestURI().getPath().equals("/select")
                        ? "<select name=\"s\" multiple>pick<option value=\"1\">A</option><option value=\"2\">B</option></select><br/>"
                        : "<input name=\"key\" value=\"abc\"/><br/>"
                        + "<anchor>Go<go href=\"" + base + "/post\" method=\"post\"><postfield name=\"key\" value=\"$(key)\"/></go></anchor><br/>")
                        + "<a href=\"" + base + "/next\">Next</a></p></card></wml>";
                byte[] body = wml.getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml; charset=utf-8");
                x.getResponseHeaders().set("Set-Cookie", "sid=s42; expires=Fri, 31-Dec-2100 23:59:59 GMT; path=/");
                x.sendResponseHeaders(200, body.length);
                OutputStream os = x.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The page screen's side of the engine: counts the "page shown" events (55). */
    static final class Listener implements ProgressListener {
        volatile int shown;
        public void onScroll(int position, int total) {}
        public void invalidate() {}
        public void showTextInput(int type, String label, String message, boolean masked, String domainHint, int maxLength, String tag) {}
        public void onBrowserEvent(int id, int event) { if (event == 55) { ++shown; } }
        public void onExternalLink(int id, HttpRequest request, HttpRequest response) {}
        public void onPageAction(short position, String action, String parameters) {}
        public void onCommand(int command, String url, String data) {}
        public void onResponse(int id, HttpRequest response) {}
    }

    private static boolean waitShown(final Listener l, final int count) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return l.shown >= count;
            }
        }, 5000);
    }

    private static MessageQueue open(Listener l) throws InterruptedException {
        return open(l, "/deck");
    }

    private static MessageQueue open(Listener l, String path) throws InterruptedException {
        ServerConfig pool = new ServerConfig(4, 20);
        pool.open();
        MessageQueue page = new MessageQueue((short) 0, (short) 0, (short) 240, (short) 260, l, RunningApp.get().midlet, pool, 1);
        page.setActive(true);   // as WapPageScreen.startLoad does
        page.loadData(base + path, null, false);
        assertTrue("page shown", waitShown(l, 1));
        return page;
    }

    @Test
    public void deckIsLaidOutWithItsLinksAndTheFormIsPosted() throws Exception {
        Listener l = new Listener();
        MessageQueue page = open(l);
        assertEquals("Test", page.getCurrentCard().title);
        page.paint(Image.createImage(240, 260).getGraphics());
        page.handleKey(-2);   // the input has the focus first: down to the anchor
        assertTrue(page.isLinkFocused());
        page.handleKey(-5);   // the anchor's <go method="post">
        assertTrue("posted page shown", waitShown(l, 2));
        synchronized (last) {
            assertEquals("POST", last[0]);
            assertEquals("key=abc", last[1]);
        }
    }

    @Test
    public void aSelectWithAValuelessAttributeAndATextBeforeItsOptionsIsLaidOutWithThem() throws Exception {
        MessageQueue page = open(new Listener(), "/select");
        page.paint(Image.createImage(240, 260).getGraphics());
        TreeNode card = page.getCurrentCard();
        assertNotNull("laid out", card.getStyle());
        assertEquals("its two options", 2, card.getChild(0).getChild(0).getChildCount());
        page.handleKey(-2);   // from the select down to the link
        assertTrue(page.isLinkFocused());
    }

    @Test
    public void cookieIsSentBackAndKeptInRms() throws Exception {
        Listener l = new Listener();
        MessageQueue page = open(l);
        page.loadData(base + "/again", null, false);
        assertTrue(waitShown(l, 2));
        synchronized (last) {
            assertEquals("sid=s42", last[2]);
        }
        assertEquals("sid=s42", new CookieManager().getCookies(base + "/x", false));   // read back from "cookie_rms"
        assertTrue(CookieParser.parseDate("Fri Dec 31 23:59:59 2100") > System.currentTimeMillis());   // an asctime date
    }

    private static Object invoke(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    @Test
    public void textTypedForATabPageReachesItAndTheNextPageDropsTheField() throws Exception {
        MainCanvas engine = AppContext.engine;
        ServerConfig pool = new ServerConfig(4, 20);
        pool.open();
        final ScreenWrapper tab = BrowserCanvas.getTabState(new BrowserCanvas(engine.gameCanvas, engine, pool));
        tab.load(base + "/deck", null);
        assertTrue("tab page shown", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return tab.isReady();
            }
        }, 5000));
        tab.paint(Image.createImage(240, 260).getGraphics());
        tab.handleKey(-5, false);   // fire on the input: the page screen asks for the text
        final Emulator app = RunningApp.get();
        assertTrue("no text box", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.current() instanceof TextBox;
            }
        }, 5000));
        TextBox box = (TextBox) app.current();
        box.setString("xyz");
        Vector commands = (Vector) invoke(box, "getCommands");
        Command ok = null;
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(QqStringTable.get(0)))
                ok = (Command) commands.elementAt(i);
        ((CommandListener) invoke(box, "getCommandListener")).commandAction(ok, box);   // 确定
        assertEquals("xyz", tab.getSelectedText());

        tab.handleKey(-2, false);   // down to the anchor: the input is the focus painted over
        assertNotNull(DocumentView.trackedNode);
        tab.load(base + "/next", null);
        assertTrue("the next page kept the field of the page before", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return DocumentView.trackedNode == null;
            }
        }, 5000));
    }

    @Test
    public void userBookmarkIsReadBackByANewScreen() {
        MainCanvas engine = AppContext.engine;
        BrowserCanvas browser = new BrowserCanvas(engine.gameCanvas, engine, new ServerConfig(4, 20));
        BookmarkScreen bookmarks = new BookmarkScreen(browser);
        if (ScrollTextPanel.isShown()) {
            engine.messageBox.hide();   // the first-run prompt of the home page
        }
        int before = bookmarks.getUserEntries().size();
        bookmarks.startEntry("mine", base + "/mine");
        bookmarks.onCommand(SoftKeys.okKey());   // "save" of the edit form
        Vector entries = new BookmarkScreen(browser).getUserEntries();
        assertEquals(before + 1, entries.size());
        String[] entry = (String[]) entries.lastElement();
        assertNotNull(entry);
        assertEquals("mine", entry[0]);
        assertEquals(base + "/mine", entry[1]);
    }
}
