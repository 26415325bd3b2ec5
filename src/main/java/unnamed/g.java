package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The screen controller of the browser module, loaded by name by MainCanvas: puts the browser tabs
 * into the main menu and opens pages, bookmarks and the WAP screens for the rest of the client.
 */
public final class g implements ScreenController, CommandListener {
	private GameScreen2 display;
	private MainCanvas canvas;
	private ScreenEvent menu;
	private BrowserCanvas browser;
	private boolean silent;
	private boolean visible;
	private TextBox urlBox;
	private Command okCommand;
	private Command backCommand;

	public g() {
	}

	public final void init(GameScreen2 owner, MainCanvas canvas, AppEngine logic, SessionStats account, ScreenEvent menu, ServerConfig http, ResourceRegistry registry) {
		this.display = owner;
		this.canvas = canvas;
		this.menu = menu;
		this.browser = new BrowserCanvas(owner, canvas, http);
	}

	public final void start() {
		OpenAction[] tabs = browser.getTabs();
		for (int i = 0; i < tabs.length; ++i) {
			menu.setupSlot(tabs[i], i);
		}
	}

	public final BrowserCanvas.Profile getProfile() {
		return browser.currentPage().getTab();
	}

	public final void refresh() {
		browser.refresh();
	}

	public final int getState() {
		return browser.getTabs().length;
	}

	public final boolean handleMessage(BaseComponent component) {
		return component != null && browser.owns(component);
	}

	public final boolean handleScreen(Panel panel) {
		return panel != null && (panel == menu && browser.owns(menu.getCurrentTab()) || panel == browser.getWapScreen());
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		if (visible) {
			browser.refresh();
		}
	}

	public final void openCommand(int kind, int arg) {
		if (kind == 0) {
			okCommand = new Command(QqStringTable.getString(0), Command.OK, 1);
			backCommand = new Command(QqStringTable.getString(1), Command.BACK, 2);
			urlBox = new TextBox(QqStringTable.getString(611), "http://", 256, TextField.URL);
			urlBox.addCommand(okCommand);
			urlBox.addCommand(backCommand);
			urlBox.setCommandListener(this);
			display.showScreen(urlBox, true);
		} else {
			browser.showBookmarks();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		display.back();
		if (command == okCommand) {
			browser.openUrl(urlBox.getString(), false);
		}
		urlBox = null;
	}

	/** The page of a LOCAL cell of the home grid that MainCanvas.showPage names (selectedIndex, 0 = QQ):
	 *  3 music (the portal's music channel), 4 the Qzone tab, 6 the site list of the bookmarks tab. */
	public final void showLocal() {
		if (canvas.selectedIndex == 3) {
			browser.openUrl(ResourceRegistry.composeText((byte) 25, 4, "&c=music"), false);
		} else if (canvas.selectedIndex == 4 || canvas.selectedIndex == 6) {
			menu.selectTab(browser.getTabs()[canvas.selectedIndex == 4 ? 0 : 3]);
		} else {
			return;
		}
		canvas.selectedIndex = 0;   // shown: a login after it brings up the buddy list (GameScreen.onRefresh)
	}

	public final void openText(String url) {
		browser.openUrl(url, false);
	}

	public final void openUrl(String url) {
		browser.openUrl(url, false);
	}

	/** Opens the WAP page of a client function for a friend/group id. */
	public final void request(int kind, long id, String text) {
		WapPageScreen wap = browser.getWapScreen();
		switch (kind) {
			case 0:
				wap.openOwnPage();
				break;
			case 1:
				wap.openMessagePage(id, "ForceStranger".equals(text));
				break;
			case 2:
				wap.openUrlState(id, "g=1");
				break;
			case 3:
				wap.openUserPage(id);
				break;
			case 4:
				wap.openMessagePage(id, false);
				break;
			case 5:
				wap.openDeletePage(id, text);
				break;
			case 6:
				wap.openReloadPage();
				break;
			case LoginForm.REQUEST_LOGIN:
				wap.login(id, text);
				break;
			case 8:
				wap.openBlockPage(id);
				break;
			case 9:
				wap.openImportPage(id);
				break;
			case 10:
				wap.openCodePage(text);
				break;
			default:
				break;
		}
	}

	public final void reset() {
		for (int i = 0; i < browser.pages.length; ++i) {
			if (browser.pages[i] != null) {
				browser.pages[i].abort();
			}
		}
	}

	public final void pause() {
		reset();
	}

	public final void setSilent(boolean silent) {
		this.silent = silent;
	}

	public final void setMode(int mode) {
		if (mode == 101) {
			browser.saveDraft();   // the program exits (MainCanvas.exitGame)
		}
		if (visible || mode == 102) {
			browser.refresh();
		}
	}

	public final void applySkin() {
		browser.refresh();
	}
}
