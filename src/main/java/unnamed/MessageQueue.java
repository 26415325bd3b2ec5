package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The WML page engine behind ScreenWrapper: loads a URL over HTTP, parses the deck with HtmlParser,
 * lays it out and paints it with DocumentView, and handles keys, links, forms, history and cookies.
 */
public final class MessageQueue implements PairListener {
	public static Object monitor = new Object();
	public static Object paintLock = new Object();
	public static int pendingKeys = 0;
	public static int pendingScrolls = 0;
	private static boolean repaintAll = true;
	private static CookieManager cookies;
	private static int[] config = new int[4];

	public Rect2 clip;
	public int featureMask = 0xFFFF;
	public SessionState page = new SessionState();
	public String pendingUrl;

	private DocumentView view;
	private HtmlParser parser;
	private ProgressListener listener;
	private MIDlet midlet;
	private ServerConfig pool;
	private int id;
	private Theme2 layout = new Theme2();
	private TreeNode deck;
	private CardNode card;
	private Vector history = new Vector();
	private Hashtable vars = new Hashtable();
	private Hashtable images = new Hashtable();
	private HttpRequest request;
	private String url;
	private byte[] postData;
	private String errorPage;
	private String title;
	private String name;
	private String message;
	private int mode;
	private boolean disposed;
	private boolean active;
	private boolean visible = true;
	private boolean loading;
	private boolean ready;
	private boolean error;
	private boolean relayout;
	private boolean parsed;
	private boolean addHistory;
	private Timer timer;
	private Vector outbox = new Vector();
	private Object outLock = new Object();
	private boolean worker;

	public MessageQueue(short x, short y, short w, short h, ProgressListener listener, MIDlet midlet, ServerConfig pool, int id) {
		this.listener = listener;
		this.midlet = midlet;
		this.pool = pool;
		this.id = id;
		this.view = new DocumentView(x, y, w, h);
		this.view.setTheme(layout);
		this.parser = new HtmlParser(this);
		if (cookies == null) {
			cookies = new CookieManager();
		}
	}

	// ---- the outgoing request queue served by QueueWorker ----

	private void enqueue(HttpRequest req) {
		synchronized (outLock) {
			outbox.addElement(new RequestPair(req, null));
			if (worker) {
				outLock.notify();
			} else {
				worker = true;
				new Thread(new QueueWorker(this)).start();
			}
		}
	}

	static Object getLock(MessageQueue mq) {
		return mq.outLock;
	}

	static Vector getQueue(MessageQueue mq) {
		return mq.outbox;
	}

	/** The worker runs while requests are waiting, and ends when the queue is empty. */
	static boolean isRunning(MessageQueue mq) {
		synchronized (mq.outLock) {
			if (!mq.disposed && mq.outbox.size() > 0) {
				return true;
			}
			mq.worker = false;
			return false;
		}
	}

	static boolean isSuspended(MessageQueue mq) {
		return !mq.active;
	}

	static void send(MessageQueue mq, RequestPair pair) {
		mq.pool.send(pair.first);
	}

	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); ++i) {
			char c = url.charAt(i);
			if (c == ' ') {
				sb.append("%20");
			} else if (c == '&' && url.startsWith("amp;", i + 1)) {
				sb.append('&');
				i += 4;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void setRepaintAll(boolean all) {
		repaintAll = all;
	}

	public static boolean isRepaintAll() {
		return repaintAll;
	}

	public static void resetCounters() {
		pendingKeys = 0;
		pendingScrolls = 0;
	}

	public static void configureStatic(int width, int height, int x, int y) {
		config[0] = width;
		config[1] = height;
		config[2] = x;
		config[3] = y;
	}

	// ---- loading ----

	public final void prepare() {
		cancelTimer();
		error = false;
		message = null;
	}

	public final void loadData(String url, byte[] data, boolean reload) {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		if (url.startsWith("#") && deck != null) {
			showCard(url.substring(1));
			return;
		}
		String target = normalizeUrl(UrlEncoder.buildUrl(url, UrlEncoder.parseIndex(url), this.url));
		int hash = target.indexOf('#');
		if (hash > 0 && this.url != null && target.substring(0, hash).equals(stripFragment(this.url)) && data == null && deck != null && !reload) {
			this.url = target;
			showCard(target.substring(hash + 1));
			return;
		}
		if (reload) {
			addHistory = false;
		} else {
			addHistory = true;
		}
		fetch(target, data);
	}

	private void fetch(String target, byte[] data) {
		loading = true;
		ready = false;
		error = false;
		this.url = target;
		this.postData = data;
		HttpRequest req = new HttpRequest(stripFragment(target), data, this, true);
		if (data != null) {
			req.setMethod("POST");
			req.setHeader("Content-Type", "application/x-www-form-urlencoded");
		} else {
			req.setMethod("GET");
		}
		req.setHeader("Accept", "text/vnd.wap.wml, application/vnd.wap.xhtml+xml, text/html, */*");
		String cookie = cookies.getCookies(target, false);
		if (cookie != null) {
			req.setHeader("Cookie", cookie);
		}
		this.request = req;
		enqueue(req);
		if (listener != null) {
			listener.invalidate();
		}
	}

	private static String stripFragment(String url) {
		int hash = url.indexOf('#');
		return hash < 0 ? url : url.substring(0, hash);
	}

	public final void onPairAdded(HttpRequest req, HttpRequest resp) {
		if (disposed) {
			return;
		}
		Object node = images.remove(req);
		if (node != null) {
			onImage((ImageNode) node, resp);
			return;
		}
		if (req != request) {
			return;
		}
		String setCookie = resp.getHeader("set-cookie");
		if (setCookie != null) {
			cookies.storeCookie(CookieParser.getHost(url), setCookie, false);
		}
		String location = resp.getLocation();
		if (listener != null && location != null && location.length() > 0) {
			// a redirect: the host may take it over (KqqWap_Act) or hand it back by setListener
			listener.onResponse(id, resp);
		} else {
			setListener(resp, false);
		}
	}

	public final void onPairRemoved(HttpRequest req, HttpRequest resp) {
		if (disposed || images.remove(req) != null || req != request) {
			return;
		}
		request = null;
		loading = false;
		error = true;
		message = "network error";
		showError();
	}

	public final boolean isPairValid(HttpRequest req, HttpRequest resp, int code) {
		return !disposed;
	}

	/** Shows the response of the current request (called back by the host after onResponse). */
	public final void setListener(HttpRequest resp, boolean reload) {
		if (resp == null) {
			throw new NullPointerException();
		}
		request = null;
		loading = false;
		String location = resp.getLocation();
		if (location != null && location.length() > 0) {
			url = location;
		}
		byte[] body = resp.getData();
		if (body == null || body.length == 0) {
			error = true;
			showError();
			return;
		}
		String text;
		try {
			String head = new String(body, 0, Math.min(body.length, 200));
			String type = resp.getHeader("content-type");
			if ((type != null && type.toLowerCase().indexOf("gb") >= 0) || head.toLowerCase().indexOf("encoding=\"gb") >= 0) {
				text = TextUtil.decodeGbk(body);
			} else {
				text = new String(body, "UTF-8");
			}
		} catch (Exception e) {
			text = new String(body);
		}
		if (!parse(text, url, postData)) {
			error = true;
			showError();
			return;
		}
		if (addHistory) {
			String[] entry = new String[] { url };
			if (history.size() == 0 || !((String[]) history.lastElement())[0].equals(url)) {
				history.addElement(entry);
			}
		}
		addHistory = true;
	}

	private boolean parse(String text, String base, byte[] data) {
		parsed = false;
		deck = null;
		parser.reset();
		parser.baseUrl = base;
		parser.data = data;
		synchronized (paintLock) {
			parser.feed(text, 3);
		}
		if (deck == null) {
			return false;
		}
		if (!parsed) {
			onParseEnd();
		}
		return true;
	}

	private void showError() {
		if (errorPage != null && parse(errorPage, url, null)) {
			ready = true;
		}
		if (listener != null) {
			listener.onBrowserEvent(id, 60);
			listener.invalidate();
		}
	}

	// ---- parser callbacks ----

	public final void startDocument(String base, byte[] data) {
		synchronized (paintLock) {
			page.reset();
			page.secondaryText = base;
			page.primaryText = "";
			page.extraText = null;
			page.data = data;
			vars.clear();
			images.clear();
		}
	}

	public final void setRoot(RootNode root) {
		deck = root;
		page.setRoot(root);
	}

	public final void onParseEnd() {
		if (parsed || deck == null) {
			return;
		}
		parsed = true;
		for (int i = 0; i < page.entryPool.size(); ++i) {
			TreeNode node = page.entryPool.get(i);
			if (node instanceof InputNode) {
				InputNode input = (InputNode) node;
				input.text = input.value;
				if (input.name != null && input.value != null) {
					vars.put(input.name, input.value);
				}
			} else if (node instanceof AccountInfo) {
				AccountInfo select = (AccountInfo) node;
				if (select.name != null && select.address != null) {
					vars.put(select.name, select.address);
				}
			}
		}
		int hash = url == null ? -1 : url.indexOf('#');
		showCard(hash < 0 ? null : url.substring(hash + 1));
		for (int i = 0; i < page.iconPool.size(); ++i) {
			ImageNode img = (ImageNode) page.iconPool.get(i);
			if (img.alternative != null && img.alternative.length() > 0) {
				String src = normalizeUrl(UrlEncoder.buildUrl(img.alternative, UrlEncoder.parseIndex(img.alternative), url));
				HttpRequest req = new HttpRequest(src, null, this, true);
				req.setMethod("GET");
				images.put(req, img);
				enqueue(req);
			}
		}
	}

	private void showCard(String cardId) {
		CardNode found = null;
		for (int i = 0; i < page.labelPool.size(); ++i) {
			TreeNode node = page.labelPool.get(i);
			if (node instanceof CardNode) {
				CardNode c = (CardNode) node;
				if (found == null || (cardId != null && cardId.equals(c.id))) {
					found = c;
				}
			}
		}
		synchronized (paintLock) {
			card = found;
			page.setRoot(found != null ? (TreeNode) found : deck);
			page.mainRoot = null;
			DocumentView.trackedNode = null;   // the focus of the page shown before, repainted by paintFocusedNodes
			page.index = -1;
			page.active = false;
			page.offsetX = 0;
			page.offsetY = 0;
			relayout = true;
			setRepaintAll(true);
		}
		ready = true;
		title = card != null ? card.title : null;
		startTimer();
		if (listener != null) {
			listener.onBrowserEvent(id, 55);
			listener.invalidate();
		}
	}

	private void onImage(ImageNode img, HttpRequest resp) {
		byte[] data = resp.getData();
		try {
			img.image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			img.failed = true;
		}
		synchronized (paintLock) {
			relayout = true;
			setRepaintAll(true);
		}
		if (listener != null) {
			listener.invalidate();
		}
	}

	private void startTimer() {
		cancelTimer();
		if (card == null || card.style == null || card.style.length() == 0) {
			return;
		}
		int delay = 0;
		for (int i = 0; i < page.textPool.size(); ++i) {
			TreeNode node = page.textPool.get(i);
			if (node instanceof TextRecord && ((TextRecord) node).text != null) {
				try {
					delay = Integer.parseInt(substitute(((TextRecord) node).text).trim());
				} catch (NumberFormatException e) {
				}
			}
		}
		final String target = card.style;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				loadData(substitute(target), null, false);
			}
		}, delay * 100L + 1L);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// ---- painting and keys ----

	public final void paint(Graphics g) {
		synchronized (paintLock) {
			if (page.getRoot() == null) {
				return;
			}
			boolean layoutNow = relayout;
			relayout = false;
			view.paintDocument(g, page, layoutNow, false);
		}
	}

	public final boolean handleKey(int keyCode) {
		boolean handled = false;
		try {
			if (!ready || page.getRoot() == null) {
				return false;
			}
			TreeNode focus = page.mainRoot;
			int type = focus == null ? -1 : focus.getType();
			synchronized (paintLock) {
				switch (keyCode) {
					case -1:
					case '2':
						handled = view.selectPrev();
						break;
					case -2:
					case '8':
						handled = view.selectNext();
						break;
					case -3:
					case '4':
						if (type == 216) {
							handled = view.prevListItem();
							pick((AccountInfo) focus);
						} else {
							handled = view.pageUp();
						}
						break;
					case -4:
					case '6':
						if (type == 216) {
							handled = view.nextListItem();
							pick((AccountInfo) focus);
						} else {
							handled = view.pageDown();
						}
						break;
					default:
						break;
				}
			}
			if (keyCode == -5 || keyCode == '5') {
				handled = activate(focus);
			}
			if (handled && listener != null) {
				++pendingScrolls;
				listener.invalidate();
			}
		} finally {
			synchronized (monitor) {
				if (pendingKeys > 0) {
					--pendingKeys;
				}
			}
		}
		return handled;
	}

	private void pick(AccountInfo select) {
		TreeNode option = select.getChild(select.flags);
		if (option instanceof ValueNode) {
			select.address = ((ValueNode) option).value;
			if (select.name != null && select.address != null) {
				vars.put(select.name, select.address);
			}
		}
		relayout = true;
		setRepaintAll(true);
	}

	private boolean activate(TreeNode node) {
		if (node == null) {
			return false;
		}
		switch (node.getType()) {
			case 202: {
				String href = ((ListScreen) node).name;
				TreeNode go = findChild(node, 205);
				if (go != null) {
					return submit((HttpRequest2) go);
				}
				if (href != null) {
					loadData(substitute(href), null, false);
					return true;
				}
				return false;
			}
			case 203: {
				TreeNode go = findChild(node, 205);
				return go != null && submit((HttpRequest2) go);
			}
			case 207: {
				InputNode input = (InputNode) node;
				boolean masked = "password".equals(input.inputType);
				if (listener != null) {
					listener.showTextInput(207, input.hint != null ? input.hint : input.name, input.text, masked, input.format, (int) input.maxLength, input.name);
				}
				return true;
			}
			case 216: {
				AccountInfo select = (AccountInfo) node;
				pick(select);
				TreeNode option = select.getChild(select.flags);
				if (option instanceof ValueNode && ((ValueNode) option).label != null) {
					loadData(substitute(((ValueNode) option).label), null, false);
				}
				return true;
			}
			case 301: {
				ResourceEntry more = (ResourceEntry) node;
				more.enabled = !more.enabled;
				relayout = true;
				setRepaintAll(true);
				return true;
			}
			case 303:
				command(303, ((KeyValuePair) node).key, ((KeyValuePair) node).value);
				return true;
			case 304:
				command(304, null, ((TreeNode2) node).title);
				return true;
			case 305:
				command(305, ((TextPayload) node).body, ((TextPayload) node).title2);
				return true;
			case 306:
				command(306, ((LabeledText) node).value, ((LabeledText) node).title3);
				return true;
			case 307:
				command(307, null, null);
				return true;
			case 308:
				if (listener != null) {
					listener.onPageAction((short) 1, ((FeatureNode) node).link, ((FeatureNode) node).value);
				}
				return true;
			case 309:
				command(309, ((NamedValueNode) node).name, ((NamedValueNode) node).value);
				return true;
			default:
				return false;
		}
	}

	private void command(int type, String target, String data) {
		if (target != null) {
			target = normalizeUrl(UrlEncoder.buildUrl(target, UrlEncoder.parseIndex(target), url));
		}
		if (listener != null) {
			listener.onCommand(type, target, data);
		}
	}

	private static TreeNode findChild(TreeNode node, int type) {
		for (int i = 0; i < node.getChildCount(); ++i) {
			TreeNode child = node.getChild(i);
			if (child.getType() == type) {
				return child;
			}
			TreeNode found = findChild(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Performs a WML go: the postfields become the query or the POST body. */
	private boolean submit(HttpRequest2 go) {
		if (go.url == null) {
			return false;
		}
		StringBuffer fields = new StringBuffer();
		for (int i = 0; i < go.getChildCount(); ++i) {
			TreeNode child = go.getChild(i);
			if (child instanceof SubscriptionInfo && ((SubscriptionInfo) child).name != null) {
				if (fields.length() > 0) {
					fields.append('&');
				}
				fields.append(UrlEncoder.encode(((SubscriptionInfo) child).name, true)).append('=');
				fields.append(UrlEncoder.encode(substitute(((SubscriptionInfo) child).value), true));
			}
		}
		String target = substitute(go.url);
		if ("post".equals(go.method == null ? "" : go.method.toLowerCase())) {
			loadData(target, TextUtil.encodeUtf8(fields.toString()), false);
		} else {
			if (fields.length() > 0) {
				target = target + (target.indexOf('?') < 0 ? "?" : "&") + fields.toString();
			}
			loadData(target, null, false);
		}
		return true;
	}

	/** Replaces the WML variables $(name) and $name by their values. */
	final String substitute(String s) {
		if (s == null || s.indexOf('$') < 0) {
			return s == null ? "" : s;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c != '$' || i + 1 >= s.length()) {
				sb.append(c);
				++i;
				continue;
			}
			if (s.charAt(i + 1) == '$') {
				sb.append('$');
				i += 2;
				continue;
			}
			int start;
			int end;
			int next;
			if (s.charAt(i + 1) == '(') {
				start = i + 2;
				end = s.indexOf(')', start);
				if (end < 0) {
					sb.append(c);
					++i;
					continue;
				}
				next = end + 1;
			} else {
				start = i + 1;
				end = start;
				while (end < s.length() && (Character.isDigit(s.charAt(end)) || Character.isLowerCase(s.charAt(end)) || Character.isUpperCase(s.charAt(end)) || s.charAt(end) == '_')) {
					++end;
				}
				next = end;
			}
			String key = s.substring(start, end);
			int colon = key.indexOf(':');
			if (colon >= 0) {
				key = key.substring(0, colon);
			}
			String value = (String) vars.get(key);
			if (value != null) {
				sb.append(value);
			}
			i = next;
		}
		return sb.toString();
	}

	/** Text typed by the user for the focused input. */
	public final void submitInput(String text) {
		TreeNode focus = page.mainRoot;
		if (focus instanceof InputNode) {
			InputNode input = (InputNode) focus;
			input.text = text;
			input.value = text;
			if (input.name != null) {
				vars.put(input.name, text);
			}
			synchronized (paintLock) {
				relayout = true;
				setRepaintAll(true);
			}
			if (listener != null) {
				listener.invalidate();
			}
		}
	}

	// ---- history ----

	public final boolean canGoBack() {
		return history.size() > 1;
	}

	public final void goBack() {
		if (history.size() > 1) {
			history.removeElementAt(history.size() - 1);
			String[] entry = (String[]) history.lastElement();
			addHistory = false;
			prepare();
			fetch(entry[0], null);
		}
	}

	public final void reload() {
		if (url != null) {
			addHistory = false;
			prepare();
			fetch(url, postData);
		}
	}

	// ---- state ----

	public final CardNode getCurrentCard() {
		return card != null ? card : new CardNode();
	}

	public final String getSelectedText() {
		TreeNode focus = page.mainRoot;
		if (focus instanceof TreeNode2) {
			return ((TreeNode2) focus).title;
		}
		if (focus instanceof InputNode) {
			return ((InputNode) focus).text;
		}
		if (focus != null && focus.getChildCount() > 0 && focus.getChild(0) instanceof TreeNode2) {
			return ((TreeNode2) focus.getChild(0)).title;
		}
		return "";
	}

	public final boolean isLinkFocused() {
		int type = page.mainRoot == null ? -1 : page.mainRoot.getType();
		return type == 202 || type == 203 || type == 301 || (type >= 303 && type <= 309);
	}

	public final boolean isItemFocused() {
		int type = page.mainRoot == null ? -1 : page.mainRoot.getType();
		return type == 207 || type == 216;
	}

	public final boolean isEditing() {
		return false;
	}

	public final void setErrorPage(String wml) {
		errorPage = wml;
	}

	public final void setActive(boolean active) {
		this.active = active;
		view.setActive(active);
		view.setFocused(active);
	}

	public final void setBounds(short x, short y, short w, short h) {
		synchronized (paintLock) {
			view.setBounds(x, y, w, h);
			relayout = true;
		}
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void start() {
		active = true;
		disposed = false;
	}

	public final void update() {
		synchronized (paintLock) {
			relayout = true;
			setRepaintAll(true);
		}
		if (listener != null) {
			listener.invalidate();
		}
	}

	public final void reset(short full) {
		cancelTimer();
		request = null;
		loading = false;
		ready = false;
		synchronized (paintLock) {
			page.reset();
			deck = null;
			card = null;
		}
		if (full != 0) {
			history.removeAllElements();
		}
	}

	public final void dispose() {
		reset((short) 1);
		disposed = true;
		synchronized (outLock) {
			outLock.notify();
		}
	}

	public final ServerEntry getStatus() {
		return new ServerEntry();
	}

	public final ServerEntry getInfo() {
		return new ServerEntry();
	}

	public final void setLayout(Theme2 layout) {
		if (layout != null) {
			this.layout = layout;
			view.setTheme(layout);
			setRepaintAll(true);
		}
	}

	public final Theme2 getLayoutInfo() {
		return layout;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitleText() {
		return title;
	}

	public final boolean matchesAll(String key, String[] names, String[] values) {
		if (names == null || values == null || names.length != values.length) {
			return false;
		}
		for (int i = 0; i < names.length; ++i) {
			if (!values[i].equals(vars.get(names[i]))) {
				return false;
			}
		}
		return true;
	}

	public final boolean requestRepaint(boolean all) {
		if (all) {
			setRepaintAll(true);
		}
		if (listener != null) {
			listener.invalidate();
		}
		return ready;
	}

	public final Vector getRecords(int max) {
		Vector records = new Vector();
		for (int i = 0; i < page.textPool.size() && i < max; ++i) {
			records.addElement(page.textPool.get(i));
		}
		return records;
	}

	public final boolean isFocused() {
		return view.isFocused();
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final boolean isDirty() {
		return relayout || repaintAll;
	}

	public final boolean isReady() {
		return ready;
	}

	public final boolean isRunning() {
		return loading;
	}

	public final boolean isDisposed() {
		return disposed;
	}

	public final void setSource(String url) {
		this.url = url;
	}

	public final String getSource() {
		return url;
	}

	public final boolean hasError() {
		return error;
	}

	public final String getMessage() {
		return message;
	}

	public final boolean hasPending() {
		return loading || images.size() > 0;
	}

	public final boolean isEmpty() {
		return page.getRoot() == null;
	}

	public final boolean isOpen() {
		return !disposed && ready;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final boolean isSupported(String contentType) {
		if (contentType == null) {
			return false;
		}
		String t = contentType.toLowerCase();
		return t.indexOf("wml") >= 0 || t.indexOf("xhtml") >= 0 || t.indexOf("html") >= 0 || t.startsWith("image/");
	}

	/** Stops loading (pages polled by the browser canvas). */
	public final void abort() {
		request = null;
		loading = false;
		images.clear();
	}
}
