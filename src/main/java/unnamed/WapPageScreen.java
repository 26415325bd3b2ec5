/*
 * Shows one WAP page, or one remote picture, inside the app's canvas, and turns server redirects
 * and page events into app actions. Each open… method sets a state byte, a title, a target id and
 * a request URL, then startLoad builds a fresh ScreenWrapper that fetches and renders the page.
 * Responses come back through onResponse, where a KqqWap_Act query parameter in the redirect
 * location picks an in-app action; without one, the response goes to the page widget. Keys, prompt
 * results and menu picks are sent on by the state byte and by the id of whichever prompt or menu
 * is open. Painting is throttled by redrawCountdown, and the same overlays (text panel, soft menu,
 * popup menu) decide both key routing and the bottom-bar labels.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Acts as the listener for its own page widget, pop-up prompts, menus, LCDUI text boxes and forms,
 * and the picture download. Much of its state (SMS address, content, done URL, confirm URL, page
 * counter) lives on the shared BrowserCanvas context rather than here.
 */
public final class WapPageScreen extends Panel implements PairListener, SelectListener, ScrollListener, CommandListener, Callback, ProgressListener {
    /**
     * Prompt and menu ids come from ScrollTextPanel.nextId. Callbacks compare textPanel.getId() or
     * softMenu.getId() against them to tell which dialog a result belongs to.
     */
    private static final int CLOSE_PROMPT_ID = ScrollTextPanel.nextId();
    private static short BROWSER_MARGIN = 10;
    private static short BROWSER_SPACING = 5;
    private static final int NOTICE_PROMPT_ID = ScrollTextPanel.nextId();
    private static final int PAGE_MENU_ID = ScrollTextPanel.nextId();
    private static final int PICTURE_MENU_ID = ScrollTextPanel.nextId();
    private static final int PICTURE_ERROR_ID = ScrollTextPanel.nextId();
    private static final int REDIRECT_PROMPT_ID = ScrollTextPanel.nextId();
    /**
     * Values for the state field, from NONE (0) up to CODE_QUERY (12). The field itself is -1 when
     * no page is set up. They pick the left-key action, the labels, the footer bar and whether a
     * card title may replace the screen title.
     */
    private static byte NONE = 0;
    private static byte REFRESH = 1;
    private static byte OPEN_USER = 2;
    private static byte LOGIN = 3;
    private static byte FRIEND_LIST = 4;
    private static byte PROGRESS = 5;
    private static byte FINISHED = 6;
    private static byte EMPTY = 7;
    private static byte RELOAD = 8;
    private static byte DELETE = 9;
    private static byte BLOCK = 10;
    private static byte IMPORT = 11;
    private static byte CODE_QUERY = 12;
    /**
     * URL to open outside the screen once the prompt with REDIRECT_PROMPT_ID is accepted in
     * onSuccess; it is cleared after use.
     */
    private String redirectUrl = "";
    private MainCanvas ui;
    private BrowserCanvas context;
    /**
     * True from startLoad until resetState. onResponse and onBrowserEvent ignore everything while
     * it is false.
     */
    private boolean loading = false;
    private byte state = -1;
    /**
     * The URL that was last loaded. Left key in FINISHED or EMPTY state loads it again.
     */
    private String requestUrl = "";
    private String title = "";
    /**
     * Contact or account id the current page is about; -1 when none. Login compares it with the
     * qqId of the redirect, and popup menu items act on it.
     */
    private long targetId = -1L;
    /**
     * Raw text given to login, kept so action 16 can store it with the account after a matching
     * login redirect.
     */
    private String lastText = "";
    private ScreenWrapper browser;
    private ScrollTextPanel textPanel;
    private SoftKeyMenu softMenu;
    private Rect2 contentRect;
    /**
     * Paint adds one to this on each pass with a ready page and only repaints the page at 10 or
     * more. Setting it to 10 forces a repaint on the next paint; from 0, ten paint calls pass
     * before the page is drawn again.
     */
    private int redrawCountdown = 0;
    /**
     * Set by page event 55 once a card is shown. Until then paint only fills the content area with
     * the background, and most keys are not passed to the page.
     */
    private boolean pageReady = false;
    /**
     * Makes the footer bar darken the body only once per load; startLoad and openCodePage clear
     * it.
     */
    private boolean bodyDrawn = false;
    /**
     * True while a single picture is shown instead of a page. It changes key handling, painting
     * and the error path in onPairRemoved.
     */
    private boolean pictureMode = false;
    /**
     * The picture download. onPairAdded matches responses against it, and cancel paths clear it.
     */
    private HttpRequest pendingRequest;
    private Image pendingImage = null;
    /**
     * LCDUI command types: back is BACK (2), ok is OK (4), insert and open are SCREEN (1) and
     * refresh is CANCEL (3).
     */
    private Command backCommand = new Command(QqStringTable.get(1), 2, 2);
    private Command okCommand = new Command(QqStringTable.get(0), 4, 1);
    private Command insertCommand = new Command(QqStringTable.get(35), 1, 3);
    private Command openCommand = new Command(QqStringTable.get(0), 1, 1);
    private Command refreshCommand = new Command(QqStringTable.get(2), 3, 1);
    /**
     * External URL kept by confirmExternalUrl for the open command to hand to platformRequest.
     */
    private String platformUrl = "";
    private PopupMenu menu;
    private Rect2 footerRect;

    /**
     * Takes the engine, text panel and soft menu from the shared context, so prompts shown here
     * are the same objects other screens use. Layout must run before any load, because startLoad
     * sizes the page widget from contentRect.
     */
    public WapPageScreen(BrowserCanvas context) {
        super(context.display);
        this.ui = context.engine;
        this.context = context;
        this.textPanel = context.textPanel;
        this.softMenu = context.softMenu;
        super.setFullScreen(true);
        this.menu = new PopupMenu(super.host);
        updateLayout();
    }

    /**
     * Leaves 24 px for the title bar and 24 px for the bottom bar. The footer sits just above the
     * bottom bar and is one normal-font line plus 6 px high. For example, with bounds 0,0,176,208
     * and a 12 px font, content is 0,24,176,160 and the footer is 0,166,176,18.
     */
    public final void updateLayout() {
        this.contentRect = new Rect2(super.bounds.x, super.bounds.y + 24, super.bounds.width, super.bounds.height - 24 - 24);
        this.footerRect = new Rect2(super.bounds.x, super.bounds.height - 24 - TextRenderer.normal.getHeight() - 6, super.bounds.width, TextRenderer.normal.getHeight() + 6);
    }

    /**
     * Whether shown or hidden, a screen that has a page asks for a full page repaint on the next
     * paint.
     */
    public final void onVisibilityChanged(boolean visible) {
        if (this.browser != null) {
            this.browser.hashCode();
            this.redrawCountdown = 10;
        }
    }

    /**
     * Loads the list page for a contact: the query starts with q=<id>& followed by s. FRIEND_LIST
     * state gives it a menu on the left key and a confirm before closing.
     */
    public final void openUrlState(long id, String s) {
        this.state = FRIEND_LIST;
        this.title = QqStringTable.get(595);
        this.targetId = id;
        this.requestUrl = ResourceRegistry.composeText((byte) 33, 7, new StringBuffer("q=").append(id).append("&").append(s).toString());
        this.startLoad();
    }

    /**
     * Plain navigation: NONE state lets the loaded card's title become the screen title in
     * onBrowserEvent.
     */
    public final void open(String url) {
        this.state = NONE;
        this.title = "";
        this.targetId = -1L;
        this.requestUrl = url;
        this.startLoad();
    }

    public final void openDeletePage(long id, String s) {
        this.state = DELETE;
        this.title = QqStringTable.get(661);
        this.targetId = id;
        this.requestUrl = ResourceRegistry.composeText((byte) 40, 4, s);
        this.startLoad();
    }

    public final void openBlockPage(long id) {
        this.state = BLOCK;
        this.title = QqStringTable.get(662);
        this.targetId = id;
        this.requestUrl = ResourceRegistry.composeText((byte) 38, 4, "");
        this.startLoad();
    }

    public final void openImportPage(long id) {
        this.state = IMPORT;
        this.title = QqStringTable.get(665);
        this.targetId = id;
        this.requestUrl = ResourceRegistry.composeText((byte) 43, 4, "");
        this.startLoad();
    }

    /**
     * Builds the login URL from stored string 31 plus u, a URL-encoded p and g_q=4. For example,
     * id 12345 and text "a b" give ?u=12345&p= plus the encoded text, then &g_q=4.
     */
    public final void login(long id, String s) {
        this.state = LOGIN;
        this.title = QqStringTable.get(561);
        this.targetId = id;
        this.lastText = s;
        String encoded = Encoder.urlEncode(s);
        this.requestUrl = new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 31))).append("?u=").append(id).append("&p=").append(encoded).append("&g_q=4").toString();
        this.startLoad();
    }

    /**
     * The next three only change the state byte. Paint then draws a footer with counts from the
     * context, and handleKey restricts keys, with no new load.
     */
    public final void showProgress() {
        this.state = PROGRESS;
    }

    public final void showFinished() {
        this.state = FINISHED;
    }

    public final void showEmpty() {
        this.state = EMPTY;
    }

    /**
     * The q value is the id, a dash and a flag. The flag is "1" only when flag is false and the
     * engine already holds a cached message for the id; otherwise it is "0".
     */
    public final void openMessagePage(long id, boolean flag) {
        this.state = NONE;
        this.targetId = id;
        String flagText;
        if (!flag && AppEngine.hasCachedMessage(id)) {
            flagText = "1";
        } else {
            flagText = "0";
        }
        this.requestUrl = ResourceRegistry.composeText((byte) 27, 4, new StringBuffer("&q=").append(id).append("-").append(flagText).toString());
        this.title = new StringBuffer(String.valueOf(QqStringTable.get(103))).append("-").append(id).toString();
        this.startLoad();
    }

    public final void openUserPage(long id) {
        this.state = OPEN_USER;
        this.targetId = id;
        this.requestUrl = ResourceRegistry.composeText((byte) 23, 4, new StringBuffer("&q=").append(id).toString());
        this.title = QqStringTable.get(170);
        this.startLoad();
    }

    /**
     * REFRESH state makes the right key ask for confirmation before closing.
     */
    public final void openOwnPage() {
        this.state = REFRESH;
        this.targetId = AppEngine.getUserId();
        this.requestUrl = ResourceRegistry.composeText((byte) 22, 4, new StringBuffer("&q=").append(this.targetId).toString());
        this.title = QqStringTable.get(476);
        this.startLoad();
    }

    /**
     * RELOAD state makes the left key reload the current page and labels it accordingly.
     */
    public final void openReloadPage() {
        this.state = RELOAD;
        this.targetId = AppEngine.getUserId();
        this.requestUrl = ResourceRegistry.composeText((byte) 39, 4, "");
        this.title = QqStringTable.get(660);
        this.startLoad();
    }

    /**
     * Starts an image download instead of a page: the URL is stored string 2, then the id, then
     * /10/00/. The result arrives in onPairAdded or onPairRemoved. The soft menu is shown with
     * PICTURE_MENU_ID, so its cancel leads to cancelPicture.
     */
    public final void showPicture(long id) {
        this.pictureMode = true;
        String url = new StringBuffer(String.valueOf(ResourceRegistry.getStoredString((byte) 2))).append(id).append("/10/00/").toString();
        this.pageReady = false;
        this.pendingRequest = new HttpRequest(url, null, this, true);
        this.context.pageHost.submit(this.pendingRequest);
        this.title = QqStringTable.format(104, new String[]{new StringBuffer(String.valueOf(id)).toString()});
        this.softMenu.show(PICTURE_MENU_ID, this);
        this.softMenu.setRightLabel(QqStringTable.get(397));
        this.softMenu.setLeftLabel(QqStringTable.get(1));
        super.host.show(this, true);
    }

    /**
     * Each call replaces the page widget, so any earlier page and its history are dropped. The
     * shared pageCounter is increased here and in onResponse, and the context trims memory once it
     * passes 10.
     */
    private void startLoad() {
        // Clears the status line; the -1 duration is passed on as given.
        this.ui.setStatus("", -1L);
        super.host.show(this, true);
        this.loading = true;
        this.pageReady = false;
        this.bodyDrawn = false;
        this.browser = new ScreenWrapper((short) this.contentRect.x, (short) this.contentRect.y, (short) this.contentRect.width, (short) this.contentRect.height, this, super.host.getMidlet(), BROWSER_MARGIN, BROWSER_SPACING, this.context.pageHost);
        // Inline WML card given to the widget as its error page, shown when a load fails.
        String card = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\"><wml><card id=\"error\" title=\"系统繁忙\"><p>系统繁忙，请稍候再试。</p></card></wml>";
        this.context.pageCounter++;
        if (this.context.pageCounter > 10) {
            this.context.trimMemory();
        }

        // Widget settings are applied before load so the first page already uses the skin and
        // mode.
        this.browser.setMode((short) 1);
        this.browser.setErrorPage(card);
        this.browser.setSkin(this.context.getSkin());
        this.browser.setActive(true);
        this.browser.load(this.requestUrl, null);
        this.browser.hashCode();
        this.redrawCountdown = 10;
    }

    /**
     * Puts the screen back to having no page: state -1, no URL, no target id. It closes every
     * overlay it owns and releases the widget. Other callbacks check for a null browser and a
     * false loading flag afterwards.
     */
    private void resetState() {
        this.state = -1;
        this.requestUrl = "";
        this.targetId = -1L;
        this.lastText = "";
        if (ScrollTextPanel.isShown()) {
            this.textPanel.hide();
        }

        if (this.softMenu.isShown()) {
            this.softMenu.hide();
        }

        if (this.menu.isShown()) {
            this.menu.setVisible(false);
        }

        this.browser = null;
        this.loading = false;
    }

    /**
     * Always reset before going back, so a returning screen never shows a stale page.
     */
    private void closeScreen() {
        this.resetState();
        super.host.back();
    }

    /**
     * Leaves picture mode and goes back without touching the page state.
     */
    private void cancelPicture() {
        this.pendingImage = null;
        this.pendingRequest = null;
        this.pictureMode = false;
        super.host.back();
    }

    protected final void onCommand(int key) {
        handleKey(key);
    }

    /**
     * Open overlays get keys first: text panel, then soft menu, then popup menu, so a dialog is
     * never bypassed. FINISHED and EMPTY accept only the left key, which goes back to FRIEND_LIST
     * and reloads requestUrl. PROGRESS accepts only the right key, which closes the current job on
     * the context. In other states, an input field being edited takes every key.
     */
    public final void handleKey(int key) {
        if (ScrollTextPanel.isShown()) {
            this.textPanel.handleKey(key);
        } else if (this.softMenu.isShown()) {
            this.softMenu.handleKey(key);
        } else if (this.menu.isShown()) {
            this.menu.handleKey(key);
        } else if (this.state != FINISHED && this.state != EMPTY) {
            if (this.state == PROGRESS) {
                if (key == SoftKeys.rightKey()) {
                    this.context.closeCurrent();
                }

            } else {
                if (this.browser != null && this.browser.isEditing()) {
                    this.browser.handleKey(key, false);
                } else if (key == SoftKeys.leftKey()) {
                    // The id is copied before closeScreen, because resetState sets targetId to -1.
                    if (this.state == OPEN_USER) {
                        long id = this.targetId;
                        this.closeScreen();
                        this.context.engine.openContact(id);
                    } else if (this.state == FRIEND_LIST) {
                        // Builds the two-item popup menu; their ids 10036 and 88 come back through
                        // onSelect. It is placed so its bottom edge meets the bottom of the
                        // content area.
                        this.menu.clear();
                        if (this.state == FRIEND_LIST) {
                            this.menu.addItem(new Tab(QqStringTable.get(599), 10036, this, 0));
                            this.menu.addItem(new Tab("返回漫游好友列表", 88, this, 0));
                            this.menu.setPosition(super.bounds.x, this.contentRect.y + this.contentRect.height - this.menu.getHeight());
                            this.menu.setVisible(true);
                        }
                    } else if (this.state == RELOAD) {
                        this.browser.reload();
                    }
                } else if (key == SoftKeys.rightKey() || key == SoftKeys.backKey()) {
                    // In REFRESH, RELOAD and FRIEND_LIST states the right key asks first; the
                    // answer returns with CLOSE_PROMPT_ID. Every other state closes at once.
                    if (this.pictureMode) {
                        this.cancelPicture();
                    } else if (this.state != REFRESH && this.state != RELOAD && this.state != FRIEND_LIST) {
                        this.closeScreen();
                    } else {
                        this.ui.showAlert("是否关闭当前页面？", QqStringTable.get(0), QqStringTable.get(2), 1, CLOSE_PROMPT_ID, this);
                    }
                } else if (key == 56) {
                    if ((this.pageReady || this.pictureMode) && this.browser != null) {
                        this.browser.reload();
                    }
                } else if ((this.pageReady || this.pictureMode) && this.browser != null) {
                    this.browser.handleKey(key, false);
                }

            }
        } else {
            if (key == SoftKeys.leftKey()) {
                this.state = FRIEND_LIST;
                this.browser.load(this.requestUrl, null);
            }

        }
    }

    /**
     * A failed prompt result is handled the same way as an accepted one.
     */
    public final void onFailure(Object item) {
        this.onSuccess(item);
    }

    /**
     * Acts on the accepted answer of whichever text-panel prompt is open, chosen by its id.
     */
    public final void onSuccess(Object item) {
        if (this.textPanel.getId() == REDIRECT_PROMPT_ID) {
            this.textPanel.hide();
            this.closeScreen();
            this.context.openExternal(this.redirectUrl);
            this.redirectUrl = "";
        } else if (this.textPanel.getId() == BrowserCanvas.SMS_CONFIRM_ID) {
            this.textPanel.hide();
            // Before sending, the ||QQNO|| marker is replaced with the user id. The ||KEY|| marker
            // becomes the hex of the user token only if a non-empty token exists and the marker is
            // present. The rewritten content is stored back on the context, so a retry sends the
            // same text.
            SmsSender sender = new SmsSender(this);
            if (this.context.smsContent != null) {
                this.context.smsContent = TextUtil.replaceFrom(this.context.smsContent, 0, "||QQNO||", (new StringBuffer()).append(AppEngine.getUserId()).toString());
                byte[] token;
                if ((token = AppEngine.getUserToken()) != null && token.length > 0 && this.context.smsContent.indexOf("||KEY||") != -1) {
                    String tokenHex = TextUtil.toHexString(token);
                    this.context.smsContent = TextUtil.replaceAll(this.context.smsContent, "||KEY||", tokenHex);
                    AppEngine.tick();
                }
            }

            if (this.context.smsContent != null && this.context.smsAddress != null) {
                // The result of the send comes back through onSize, which may open the retry
                // prompt handled below.
                sender.send(this.context.smsAddress, this.context.smsContent, -1);
            }

            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.SMS_RETRY_ID) {
            this.textPanel.hide();
            SmsSender sender = new SmsSender(this);
            if (this.context.smsContent != null && this.context.smsAddress != null) {
                sender.send(this.context.smsAddress, this.context.smsContent, -1);
            }

            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.NUMBER_CONFIRM_ID) {
            this.textPanel.hide();
            // Loads the URL kept by command 309 and then clears it, so a second confirm does
            // nothing.
            if (this.context.confirmUrl != null && this.context.confirmUrl.length() > 0) {
                this.browser.load(this.context.confirmUrl, null);
                this.context.confirmUrl = "";
            }
        } else if (this.textPanel.getId() == CLOSE_PROMPT_ID) {
            this.closeScreen();
        }

    }

    /**
     * Cancel paths in fixed order. The page soft menu is tested before any text panel id, so while
     * it is open, cancel steps back in page history, or closes when there is none.
     */
    public final void onCancel(Object item) {
        if (this.softMenu.getId() == PAGE_MENU_ID) {
            if (this.browser != null) {
                if (this.browser.canGoBack()) {
                    this.browser.goBack();
                } else {
                    this.closeScreen();
                }
            }
        } else if (this.textPanel.getId() == NOTICE_PROMPT_ID) {
            this.textPanel.hide();
            this.browser.hashCode();
            this.redrawCountdown = 10;
        } else if (this.softMenu.getId() == PICTURE_MENU_ID) {
            // A picture download still pending has its task submitted to the page host before the
            // picture state is cleared.
            if (this.pendingRequest != null) {
                this.context.pageHost.submit(this.pendingRequest.getTask());
            } else if (this.textPanel.getId() == PICTURE_ERROR_ID) {
                this.textPanel.hide();
            }
            this.pendingRequest = null;
            this.softMenu.hide();
            this.cancelPicture();
        } else if (this.textPanel.getId() == PICTURE_ERROR_ID) {
            this.textPanel.hide();
            this.cancelPicture();
        } else if (this.textPanel.getId() == REDIRECT_PROMPT_ID) {
            this.textPanel.hide();
            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.SMS_CONFIRM_ID) {
            this.textPanel.hide();
            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.SMS_RETRY_ID) {
            this.textPanel.hide();
            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.SMS_SENT_ID) {
            // After the sent notice, the page given as the done URL by command 305 is loaded, if
            // one was given. The done URL is always cleared.
            this.textPanel.hide();
            if (this.context.smsDoneUrl != null) {
                this.browser.load(this.context.smsDoneUrl, null);
            }

            this.context.smsDoneUrl = null;
            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == BrowserCanvas.NUMBER_CONFIRM_ID) {
            this.textPanel.hide();
            this.redrawCountdown = 10;
        } else if (this.textPanel.getId() == CLOSE_PROMPT_ID) {
            this.ui.messageBox.dismiss();
        }

    }

    /**
     * With an inactive text panel showing, only the message box and its labels are drawn.
     * Otherwise the page or background, the status line, the title, any menus and the footer are
     * drawn, and the bottom-bar labels are worked out on the way. Later steps overwrite earlier
     * labels: focus, soft menu, footer state, then the popup menu.
     */
    protected final void paint(Graphics g) {
        String rightLabel;
        String leftLabel;
        if (ScrollTextPanel.isShown() && !ScrollTextPanel.isActive()) {
            this.ui.messageBox.draw(super.bounds.y + super.bounds.height - 24, g);
            this.ui.drawBottomBar(false, this.ui.messageBox.getLeftLabel(), this.ui.messageBox.getRightLabel(), g);
        } else {
            if (ScrollTextPanel.isActive()) {
                this.redrawCountdown = 10;
            }

            leftLabel = "";
            rightLabel = QqStringTable.get(519);
            if (this.state == FRIEND_LIST) {
                leftLabel = QqStringTable.get(30);
            } else if (this.state == OPEN_USER) {
                leftLabel = QqStringTable.get(45);
            } else if (this.state != REFRESH && this.state == RELOAD) {
                leftLabel = "刷新";
            }

            if (!this.menu.isShown() || PopupMenu.isOverlay()) {
                if (this.pageReady && !this.pictureMode) {
                    // the page itself is only repainted once the countdown reaches 10
                    this.redrawCountdown++;
                    if (this.redrawCountdown >= 10 && this.browser != null) {
                        g.setColor(this.browser.getSkin().background);
                        g.fillRect(this.contentRect.x, this.contentRect.y, this.contentRect.width, this.contentRect.height);
                        this.browser.paint(g);
                        this.redrawCountdown = 0;
                    }
                } else {
                    // No page yet, or picture mode: only the content background is filled, using
                    // the context skin.
                    g.setColor(this.context.getSkin().background);
                    g.fillRect(this.contentRect.x, this.contentRect.y, this.contentRect.width, this.contentRect.height);
                }

                if (this.ui.getStatus() != null && this.ui.getStatus().length() > 0) {
                    this.ui.drawStatusLine(super.bounds.height - 24 - 24, g);
                }

                // The picture is centred; anchor 20 is TOP|LEFT, so the offsets place its top-left
                // corner. A 100x80 image in 0,24,176,160 is drawn at 38,64.
                if (this.pictureMode) {
                    if (this.pendingImage != null) {
                        g.drawImage(this.pendingImage, this.contentRect.x + (this.contentRect.width - this.pendingImage.getWidth()) / 2,
                                this.contentRect.y + (this.contentRect.height - this.pendingImage.getHeight()) / 2, 20);
                    }
                } else if (this.browser != null && this.browser.isLinkFocused()) {
                    leftLabel = QqStringTable.get(0);
                    rightLabel = QqStringTable.get(257);
                } else if (this.browser != null && this.browser.isItemFocused()) {
                    leftLabel = QqStringTable.get(218);
                    rightLabel = QqStringTable.get(2);
                }

                this.ui.drawTopText(this.title, MainCanvas.modeSelect, g);
                if (this.softMenu.isShown()) {
                    leftLabel = this.softMenu.getLeftLabel();
                    rightLabel = this.softMenu.getRightLabel();
                    this.softMenu.draw(super.host.getHeight() - 24, g);
                }

                PopupMenu.reset();
                if (this.menu.isShown()) {
                    UiPaint.drawShadow(g, 0, 0, super.bounds.width, super.bounds.height);
                }
            }

            ScrollTextPanel.deactivate();
            // The footer counts come from the context: done and total while in progress, total and
            // result count when finished.
            if (this.state == PROGRESS) {
                this.drawFooterBar(g);
                this.drawFooterText(g, (new StringBuffer(String.valueOf(this.context.getDoneCount()))).append(QqStringTable.get(600)).append("/").append(this.context.getTotalCount()).append(QqStringTable.get(601)).toString());
                leftLabel = "";
                rightLabel = QqStringTable.get(2);
            } else if (this.state == FINISHED) {
                this.drawFooterBar(g);
                this.drawFooterText(g, (new StringBuffer(String.valueOf(this.context.getTotalCount()))).append(QqStringTable.get(602)).append(this.context.getResultCount()).toString());
                leftLabel = QqStringTable.get(0);
                rightLabel = "";
            } else if (this.state == EMPTY) {
                this.drawFooterBar(g);
                this.drawFooterText(g, QqStringTable.get(603));
                leftLabel = QqStringTable.get(0);
                rightLabel = "";
            }

            if (this.menu.isShown()) {
                this.menu.paint(g);
                leftLabel = QqStringTable.get(218);
                rightLabel = QqStringTable.get(2);
            }

            this.ui.drawBottomBar(false, leftLabel, rightLabel, g);
        }
    }

    /**
     * The text starts 25 px in from the footer's left edge and is centred vertically, drawn with
     * TOP|LEFT.
     */
    private void drawFooterText(Graphics g, String s) {
        g.setColor(MainCanvas.skin.textColor);
        g.setFont(TextRenderer.normal);
        TextRenderer.drawText(s, this.footerRect.x + 25, this.footerRect.y + (this.footerRect.height - TextRenderer.normal.getHeight()) / 2, 20, g);
    }

    /**
     * The body shadow is drawn only on the first footer paint after a load. Later paints redraw
     * just the bar, so the shadow does not darken twice. The four border lines are inset by 4, 2,
     * 1 and 1 px, which rounds the bar's top corners.
     */
    private void drawFooterBar(Graphics g) {
        if (!this.bodyDrawn) {
            UiPaint.drawShadow(g, 0, 0, super.bounds.width, super.bounds.height - 24);
            this.bodyDrawn = true;
        }

        int barTop = this.footerRect.y - 1;
        UiPaint.fillGradientClipped(this.footerRect.x, barTop + 4, this.footerRect.width, this.footerRect.height, MainCanvas.skin.topColor, MainCanvas.skin.bottomColor, 1, false, g);
        g.setColor(MainCanvas.skin.borderColor);
        g.drawLine(this.footerRect.x + 4, barTop, this.footerRect.x + this.footerRect.width - 5, barTop);
        g.drawLine(this.footerRect.x + 2, barTop + 1, this.footerRect.x + this.footerRect.width - 3, barTop + 1);
        g.drawLine(this.footerRect.x + 1, barTop + 2, this.footerRect.x + this.footerRect.width - 2, barTop + 2);
        g.drawLine(this.footerRect.x + 1, barTop + 3, this.footerRect.x + this.footerRect.width - 2, barTop + 3);
    }

    public final void onScroll(int position, int total) {
    }

    /**
     * Handles each page response. A redirect whose decoded location has a KqqWap_Act parameter
     * runs an app action and normally stops there. No location, or an empty action, passes the
     * response to the page widget. Responses are ignored once the screen has been reset.
     */
    public final void onResponse(int id, HttpRequest response) {
        this.context.pageCounter++;
        if (this.context.pageCounter > 10) {
            this.context.trimMemory();
        }

        if (this.browser != null && this.loading) {
            String params;
            if ((params = response.getLocation()) != null && params.trim().length() > 0) {
                // A decode that fails is treated as an empty parameter string, so the response
                // goes to the widget as an ordinary page.
                if ((params = Decoder.decodeParams(params, true)) == null) {
                    params = "";
                }

                if ((params = TextUtil.getQueryParam("KqqWap_Act", params)).equals("")) {
                    this.browser.handleResponse(response);
                    return;
                }

                HttpRequest request = response;
                String action = params;
                WapPageScreen screen = this;
                String text = request.getLocation();
                // Action 13 shows the tip panel for qqId. The id starts at 0 and stays there when
                // parsing fails, so isValidId decides whether anything happens.
                if (action.equals("13")) {
                    text = TextUtil.getQueryParam("qqId", text);
                    long friendId = 0L;

                    try {
                        friendId = Integer.parseInt(text);
                    } catch (Exception e) {
                    }

                    if (AppEngine.isValidId(friendId) && screen.ui.tipPanel != null) {
                        screen.ui.tipPanel.showStatus(friendId);
                    }

                    return;
                }

                // Action 14 opens the picture view for qqId; the default -1 means a bad value is
                // dropped by isValidId.
                if (action.equals("14")) {
                    text = TextUtil.getQueryParam("qqId", text);
                    long pictureId = -1L;

                    try {
                        pictureId = Integer.parseInt(text);
                    } catch (Exception e) {
                    }

                    if (AppEngine.isValidId(pictureId)) {
                        screen.showPicture(pictureId);
                    }

                    return;
                }

                // Actions 8 and 9 both reset this screen and open the full location outside it.
                // The screen is not popped here, unlike closeScreen.
                if (action.equals("8")) {
                    screen.resetState();
                    screen.context.openExternal(request.getLocation());
                    return;
                }

                if (action.equals("9")) {
                    screen.resetState();
                    screen.context.openExternal(request.getLocation());
                    return;
                }

                // Action 6 closes this screen and opens the location as a new page on the context.
                if (action.equals("6")) {
                    screen.closeScreen();
                    screen.context.openPage(text);
                    return;
                }

                if (action.equals("15")) {
                    screen.closeScreen();
                    return;
                }

                // Action 16 finishes a login. Only when qqId matches the id passed to login is the
                // account saved with lastText and sid, and the page shown. Two screens are then
                // popped from the display, this screen shown again and the engine refreshed. A
                // mismatch or a parse failure (loginId stays -1) just shows the page.
                if (action.equals("16")) {
                    String sid = TextUtil.getQueryParam("sid", request.getLocation());
                    text = TextUtil.getQueryParam("qqId", request.getLocation());
                    long loginId = -1L;

                    try {
                        loginId = Long.parseLong(text);
                    } catch (Exception e) {
                    }

                    if (loginId == screen.targetId) {
                        AppEngine.saveAccount(loginId, screen.lastText, sid);
                        screen.browser.handleResponse(request);
                        screen.context.display.popScreen();
                        screen.context.display.popScreen();
                        screen.host.show(screen, true);
                        screen.ui.refreshIfNeeded();
                    } else {
                        screen.browser.handleResponse(request);
                    }

                    return;
                }

                // Action 17 sends an SMS from the redirect. Without a tip text it sends straight
                // away when address and text are both present. With a tip it stores both on the
                // context and asks first; the send then happens in onSuccess under SMS_CONFIRM_ID.
                if (action.equals("17")) {
                    text = TextUtil.getQueryParam("KqqWap_smsTip", request.getLocation());
                    String target = TextUtil.getQueryParam("KqqWap_smsAddr", request.getLocation());
                    String payload = TextUtil.getQueryParam("KqqWap_smsTxt", request.getLocation());
                    if (text == null || text.length() == 0) {
                        SmsSender sender = new SmsSender(screen);
                        if (payload == null || target == null) {
                            return;
                        }

                        sender.send(target, payload, -1);
                        return;
                    }

                    screen.context.smsAddress = target;
                    screen.context.smsContent = payload;
                    screen.context.smsDoneUrl = null;
                    screen.ui.showAlert(text, QqStringTable.get(0), QqStringTable.get(1), 1, BrowserCanvas.SMS_CONFIRM_ID, screen);
                    return;
                }

                // Action 19 passes the time value to AppEngine.ping. If time is not a number, the
                // response is not passed on and the page widget gets nothing.
                if (action.equals("19")) {
                    try {
                        long time = Long.parseLong(TextUtil.getQueryParam("time", request.getLocation()));
                        AppEngine.ping(time);
                        screen.browser.handleResponse(request);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                // Action 18 opens the friend page for fuin; a value that does not parse leaves 0
                // and is dropped by isValidId.
                if (action.equals("18")) {
                    text = TextUtil.getQueryParam("fuin", text);
                    long friendId = 0L;

                    try {
                        friendId = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                    }

                    if (AppEngine.isValidId(friendId)) {
                        screen.context.openFriendPage(friendId);
                    }

                    return;
                }

                if (action.equals("20")) {
                    screen.browser.handleResponse(request);
                    AppEngine.saveSettings();
                    return;
                }

                // Action 21 shows the page first. For a non-negative headnum it then waits one
                // second on the calling thread before setSettingLevel. A missing value gives -1
                // and skips both.
                if (action.equals("21")) {
                    text = TextUtil.getQueryParam("headnum", text);
                    int num = -1;

                    try {
                        num = Integer.parseInt(text);
                    } catch (Exception e) {
                    }

                    screen.browser.handleResponse(request);
                    if (num >= 0) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        AppEngine.setSettingLevel(num);
                    }

                    return;
                }

                // Any other action value is passed to the widget as an ordinary page.
                screen.browser.handleResponse(request);
            }

        }
    }

    public final void invalidate() {
        this.redrawCountdown = 10;
    }

    /**
     * Opens an LCDUI TextBox for a page input field. The length defaults to 255 when maxLength is
     * not positive, and the initial text is cut to fit. A hint containing 'n' (char code 110)
     * makes the box NUMERIC (2), and masked adds PASSWORD (65536). Ok submits the text in
     * commandAction; insert is added only when the clipboard helper reports it is available.
     */
    public final void showTextInput(int type, String label, String message, boolean masked, String domainHint, int maxLength, String tag) {
        int maxLen = 255;
        if (maxLength > 0) {
            maxLen = maxLength;
        }

        int inputType = 0;
        if (domainHint != null && domainHint.toLowerCase().indexOf(110) != -1) {
            inputType = 2;
        }

        if (masked) {
            inputType |= 65536;
        }

        if (label == null) {
            label = "";
        }

        if (message == null) {
            message = "";
        }

        if (message.length() > maxLen) {
            message = message.substring(0, maxLen);
        }

        TextBox textBox;
        (textBox = new TextBox(label, message, maxLen, inputType)).addCommand(this.okCommand);
        textBox.addCommand(this.backCommand);
        if (TextInputHelper.isClipboardAvailable()) {
            textBox.addCommand(this.insertCommand);
        }

        textBox.setCommandListener(this);
        super.host.show(textBox, true);
    }

    /**
     * Page widget events, only while a load is active and no text panel is open. Events 51, 53 and
     * 54 show the page soft menu with different right labels. Event 56 is turned into 55 and the
     * loop runs again, so both finish a page the same way. Event 60 shows an info message.
     */
    public final void onBrowserEvent(int id, int event) {
        if (event == 55 && this.context.pageLoader != null && id == this.context.pageLoader.hashCode()) {
            BrowserCanvas.finishPoll(this.context);   // the page of a browser tab has come: its loading box goes
        }
        while(true) {
            if (this.browser != null && this.loading) {
                if (ScrollTextPanel.isShown()) {
                    return;
                }

                switch(event) {
                    case 51:
                        this.softMenu.show(PAGE_MENU_ID, this);
                        this.softMenu.setRightLabel(QqStringTable.get(486));
                        this.softMenu.setLeftLabel(QqStringTable.get(2));
                        return;
                    case 53:
                        this.softMenu.show(PAGE_MENU_ID, this);
                        this.softMenu.setRightLabel(QqStringTable.get(488));
                        this.softMenu.setLeftLabel(QqStringTable.get(2));
                        return;
                    case 54:
                        this.softMenu.show(PAGE_MENU_ID, this);
                        this.softMenu.setRightLabel(QqStringTable.get(487));
                        this.softMenu.setLeftLabel(QqStringTable.get(2));
                        return;
                    case 55:
                        this.softMenu.hide();
                        this.pageReady = true;
                        String cardTitle;
                        // Only NONE and CODE_QUERY pages take their title from the card; other
                        // states keep the title set when opened. An empty card title is ignored.
                        if ((this.state == NONE || this.state == CODE_QUERY) && (cardTitle = this.browser.getCurrentCard().title) != null && cardTitle.length() > 0) {
                            this.title = cardTitle;
                        }

                        this.browser.hashCode();
                        this.redrawCountdown = 10;
                        return;
                    case 56:
                        this.browser.hashCode();
                        event = 55;
                        continue;
                    case 60:
                        this.ui.showInfo(QqStringTable.get(485), 3);
                    default:
                        return;
                }
            }

            return;
        }
    }

    /**
     * Acts only for this screen's own widget, matched by hash code, so links from other pages are
     * ignored.
     */
    public final void onExternalLink(int hashcode, HttpRequest request1, HttpRequest request2) {
        if (this.browser.hashCode() == hashcode) {
            this.confirmExternalUrl(hashcode, request1.getUrl());
        }
    }

    /**
     * Asks through a Form before leaving the app. The URL is kept for the open command, and the
     * CANCEL-type command just returns and forces a repaint.
     */
    public final void confirmExternalUrl(int id, String url) {
        String formTitle = QqStringTable.get(481);
        String formText = QqStringTable.get(482);
        String titleText = formTitle;
        WapPageScreen screen = this;
        Form form;
        (form = new Form(titleText)).addCommand(screen.openCommand);
        form.addCommand(screen.refreshCommand);
        form.append(formText);
        form.setCommandListener(screen);
        super.host.show(form, true);
        this.platformUrl = url;
    }

    /**
     * Handles commands from the TextBox and Form opened by this screen.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd.equals(this.backCommand)) {
            super.host.back();
        } else if (cmd.equals(this.insertCommand)) {
            // A paste that returns -1 shows an error alert and leaves the text box open.
            if (displayable instanceof TextBox && TextInputHelper.pasteInto((TextBox) displayable) == -1) {
                super.host.showAlert(new Alert(QqStringTable.get(16), QqStringTable.get(302), null, AlertType.ERROR));
            }
        } else if (cmd.equals(this.okCommand)) {
            // the page screen's own page, or the page of the browser tab that asked (the tab frame is the panel shown)
            (super.host.getCurrent() == this ? this.browser : BrowserCanvas.getTabState(this.context)).submitInput(((TextBox)displayable).getString());
            super.host.back();
        } else if (cmd.equals(this.refreshCommand)) {
            super.host.back();
            this.textPanel.hide();
            this.browser.hashCode();
            this.redrawCountdown = 10;
        } else if (cmd.equals(this.openCommand)) {
            try {
                // platformRequest returns true when the MIDlet has to exit before the request can
                // run, and an info alert is shown then. ConnectionNotFoundException is caught,
                // which skips the back step and leaves the form open.
                if (super.host.getMidlet().platformRequest(this.platformUrl)) {
                    super.host.showAlert(new Alert(QqStringTable.get(14), QqStringTable.get(198), null, AlertType.INFO));
                }

                super.host.back();
            } catch (ConnectionNotFoundException e) {
            }
        }

    }

    /**
     * Only the response to the pending picture request is used. Bytes that fail to decode go
     * through the same error path as a failed download. An image taller than the content area is
     * scaled: width by content height over image height, height set to content height minus 10.
     * For example, 240x320 into a 160 px area becomes 120x150.
     */
    public final void onPairAdded(HttpRequest request, HttpRequest response) {
        if (this.pendingRequest != null && request.equals(this.pendingRequest)) {
            byte[] data = response.getData();

            try {
                this.pendingImage = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
                this.onPairRemoved(request, response);
                return;
            }

            int height = this.pendingImage.getHeight();
            int width = this.pendingImage.getWidth();
            if (height > this.contentRect.height) {
                this.pendingImage = DrawUtil.scaleImage(this.pendingImage, width * this.contentRect.height / height, this.contentRect.height - 10);
            }

            this.textPanel.hide();
        }
    }

    /**
     * Outside picture mode a lost download is ignored. Otherwise the picture state is cleared and
     * an error prompt with PICTURE_ERROR_ID is shown, whose cancel leaves the picture view.
     */
    public final void onPairRemoved(HttpRequest request, HttpRequest response) {
        if (this.pictureMode) {
            this.pendingImage = null;
            this.pendingRequest = null;
            this.textPanel.show(3, PICTURE_ERROR_ID, this);
            this.textPanel.setButtonText(QqStringTable.get(1));
            this.textPanel.setMessage(QqStringTable.get(102));
        }
    }

    /**
     * Every response pair is accepted, whatever its progress.
     */
    public final boolean isPairValid(HttpRequest request, HttpRequest response, int progress) {
        return true;
    }

    /**
     * Acts on popup menu choices. 88 loads composed page 35 for the target id. 10036 copies the
     * page's selected text. 500, 503 and 601 act on targetId through the engine or settings.
     */
    public final void onSelect(int key) {
        switch(key) {
            case 88:
                this.requestUrl = ResourceRegistry.composeText((byte) 35, 7, (new StringBuffer("q=")).append(this.targetId).toString());
                this.browser.load(this.requestUrl, null);
                break;
            case 500:
                this.context.engine.viewContact(this.targetId);
                break;
            case 503:
                if (this.context.engine.tipPanel != null) {
                    this.context.engine.tipPanel.showStatus(this.targetId);
                }
                break;
            case 601:
                // When settings are not ready, 601 only stores the user id under key 1 and opens
                // nothing.
                if (AppEngine.isSettingsReady()) {
                    String options = ResourceRegistry.composeText((byte) 40, 4, (new StringBuffer("uin=")).append(this.targetId).toString());
                    this.open(options);
                } else {
                    ResourceRegistry.storeLong((byte) 1, AppEngine.getUserId());
                }
                break;
            case 10036:
                TextInputHelper.copy(this.browser.getSelectedText());
        }

    }

    /**
     * Send results: 2 shows the sent notice, whose cancel loads the done URL. 1 offers a retry
     * under SMS_RETRY_ID. Any other result shows nothing.
     */
    public final void onSize(int result, int code) {
        if (result == 2) {
            this.ui.showAlert(QqStringTable.get(513), "", QqStringTable.get(1), 0, BrowserCanvas.SMS_SENT_ID, this);
        } else if (result == 1) {
            this.ui.showAlert(QqStringTable.get(514), QqStringTable.get(279), QqStringTable.get(1), 1, BrowserCanvas.SMS_RETRY_ID, this);
        }

    }

    /**
     * Only the addfriend action at position 1 is handled. A valid uin while online opens the tip
     * panel. Offline shows an info message. A uin that is missing or not positive while online
     * does nothing.
     */
    public final void onPageAction(short position, String action, String parameters) {
        if (position == 1 && action.toLowerCase().equals("addfriend")) {
            long uin = -1L;

            try {
                uin = Long.parseLong(TextUtil.getQueryParam("uin", parameters));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uin > 0L && AppEngine.isOnline()) {
                this.ui.tipPanel.showStatus(uin);
            } else if (!AppEngine.isOnline()) {
                this.ui.showInfo(QqStringTable.get(615), 1);
            }

        }
    }

    /**
     * Commands raised by page content. 303 passes the link on. 304 copies the data and shows a
     * three-second status. 305 and 309 prepare an SMS or a service-number confirmation on the
     * context and ask first. 307 closes the screen.
     */
    public final void onCommand(int command, String url, String data) {
        switch(command) {
            case 303:
                this.context.linkHandler.handle(url, data);
                break;
            case 304:
                TextInputHelper.copy(data);
                this.ui.setStatus(QqStringTable.get(616), 3000L);
                break;
            case 305:
                String params = Decoder.decodeParams(data, true);
                this.context.smsDoneUrl = url;
                this.context.smsAddress = TextUtil.getQueryParam("addr", params);
                this.context.smsContent = TextUtil.getQueryParam("content", params);
                String tips = TextUtil.getQueryParam("tips", params);
                // Both address and content must be non-empty, or no prompt appears; the values
                // stay on the context anyway.
                if (this.context.smsAddress != null && this.context.smsContent != null && this.context.smsAddress.length() != 0 && this.context.smsContent.length() != 0) {
                    String prompt;
                    if (tips != null && tips.length() != 0) {
                        prompt = tips;
                    } else {
                        prompt = (new StringBuffer(String.valueOf(QqStringTable.get(511)))).append(this.context.smsAddress).append(QqStringTable.get(512)).toString();
                    }

                    this.ui.showAlert(prompt, QqStringTable.get(0), QqStringTable.get(1), 1, BrowserCanvas.SMS_CONFIRM_ID, this);
                }
                break;
            case 307:
                this.closeScreen();
                break;
            case 309:
                this.context.confirmUrl = url;
                // The service number is kept on the context. When no tips text comes with it, the
                // prompt is formatted from string 617 with the number.
                params = Decoder.decodeParams(data, true);
                this.context.serviceNumber = TextUtil.getQueryParam("no", params);
                if ((tips = TextUtil.getQueryParam("tips", params)) == null || tips.length() == 0) {
                    tips = QqStringTable.format(617, new String[]{this.context.serviceNumber});
                }

                this.ui.showAlert(tips, QqStringTable.get(0), QqStringTable.get(1), 1, BrowserCanvas.NUMBER_CONFIRM_ID, this);
        }

    }

    /**
     * Loads the code query page. The UTF-8 text is encoded with the codec and its key, turned into
     * hex and added as gc to composed URL 45. If encoding yields nothing, the state and title
     * still change but no page is loaded. The setup steps match startLoad, so a change to one
     * should be made in both.
     */
    public final void openCodePage(String s) {
        this.title = QqStringTable.get(735);
        this.state = CODE_QUERY;
        Codec codec = new Codec();
        byte[] encoded = codec.encode(TextUtil.encodeUtf8(s), Codec_Key.KEY);
        codec = new Codec();
        codec.decode(encoded, Codec_Key.KEY);
        if (encoded != null && encoded.length > 0) {
            String code = TextUtil.toHexString(encoded);
            this.ui.setStatus("", -1L);
            super.host.show(this, true);
            this.loading = true;
            this.pageReady = false;
            this.bodyDrawn = false;
            this.browser = new ScreenWrapper((short) this.contentRect.x, (short) this.contentRect.y, (short) this.contentRect.width, (short) this.contentRect.height, this, super.host.getMidlet(), BROWSER_MARGIN, BROWSER_SPACING, this.context.pageHost);
            String card = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\"><wml><card id=\"error\" title=\"系统繁忙\"><p>系统繁忙，请稍候再试。</p></card></wml>";
            this.context.pageCounter++;
            if (this.context.pageCounter > 10) {
                this.context.trimMemory();
            }

            this.browser.setMode((short) 1);
            this.browser.setErrorPage(card);
            this.browser.setSkin(this.context.getSkin());
            this.browser.setActive(true);
            String url = ResourceRegistry.composeText((byte) 45, 4, "");
            url = (new StringBuffer(String.valueOf(url))).append("&").append("gc=").append(code).toString();
            this.browser.load(url, null);
            this.browser.hashCode();
            this.redrawCountdown = 10;
        }

    }

    /**
     * Always answers false, whatever force is.
     */
    public final boolean onClosing(boolean force) {
        return false;
    }
}
