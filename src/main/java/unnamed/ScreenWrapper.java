/*
 * Thin facade over a MessageQueue core that forwards bounds, painting, keys, data loading, layout
 * and navigation calls. Most methods first check that the core exists and is not disposed;
 * otherwise they do nothing or return a default such as false, null, or a new ServerEntry or
 * Theme2. The remaining methods call the core directly and need a core that was built
 * successfully. Several methods are aliases of other wrapper methods. Key counting and counter
 * resets use static state on MessageQueue that every wrapper shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScreenWrapper {
	
	private MessageQueue core;
	/**
	 * Shared by every wrapper and assigned to the core as its clip just before each paint.
	 */
	public static Rect2 clipArea = new Rect2();
	
	/**
	 * If building the core throws NullPointerException, the trace is printed and core stays null.
	 * The guarded methods then do nothing, and the unguarded ones throw NullPointerException.
	 */
	public ScreenWrapper(short x, short y, short w, short h, ProgressListener listener, MIDlet game, int appSize, int zipSize, ServerConfig config) {
		this.core = null;
		
		try {
			this.core = new MessageQueue(x, y, w, h, listener, game, 
										 config, this.hashCode());
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public final void setBounds(short x, short y, short w, short h) {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.setBounds(x, y, w, h);
		}
		
	}
	
	public final void paint(Graphics g) {
		if (this.core != null && !this.core.isDisposed()) {
			try {
				this.core.clip = clipArea;
				this.core.paint(g);
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * While MessageQueue.pendingKeys is above zero, a repeat event is not handled: the core is
	 * switched to mode 105 and true is returned. Otherwise the counter is raised and the key is
	 * handled inside the same monitor block, so other holders of that monitor cannot interleave
	 * with them. Returns false when the core is missing or disposed.
	 */
	public final boolean sendKey(int keyCode, boolean isRepeat) {
		boolean retval = false;
		if (this.core != null && !this.core.isDisposed()) {
			if (MessageQueue.pendingKeys > 0 && isRepeat) {
				this.core.setMode(105);
				return true;
			} else {
				synchronized(MessageQueue.monitor) {
					++MessageQueue.pendingKeys;
					retval = this.core.handleKey(keyCode);
				}
			}
		}
		return retval;
	}
	
	/**
	 * prepare runs before loadData. NullPointerException and IllegalArgumentException are printed,
	 * and any other exception is dropped silently, so callers get no failure signal.
	 */
	public final void loadData(String url, byte[] data) {
		if (this.core != null && !this.core.isDisposed()) {
			try {
				this.core.prepare();
				this.core.loadData(url, data, false);
			} catch(NullPointerException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(Exception e) {
			}
		}	
	}
	
	public final void setListener(HttpRequest http) {
		if (this.core != null && !this.core.isDisposed()) {
			try {
				this.core.setListener(http, false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}
	
	public final void start() {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.start();
		}
	}
	
	public final void update() {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.update();
		}
	}
	
	/**
	 * Returns a fresh ServerEntry rather than null when there is no usable core.
	 */
	public final ServerEntry getStatus() {
		return this.core != null && !this.core.isDisposed() ? this.core.getStatus() : new ServerEntry();
	}
	
	public final void setLayout(Theme2 layout) {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.setLayout(layout);
		}
	}
	
	public final Theme2 getLayoutInfo() {
		return this.core != null && !this.core.isDisposed() ? this.core.getLayoutInfo() : new Theme2();
	}
	
	public final void setTitle(String title) {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.setTitle(title);
		}
	}
	
	/**
	 * Calls the core with no null or disposed check, as do the other unguarded methods below, so
	 * it needs a core that was built successfully.
	 */
	public final boolean matchesAll(String key, String[] setterNames, String[] getterNames) {
		return this.core.matchesAll(key, setterNames, getterNames);
	}
	
	public final boolean requestRepaint(boolean showIndicator) {
		return this.core != null && !this.core.isDisposed() ? this.core.requestRepaint(showIndicator) : false;
	}
	
	public final void reset(short fullReset) {
		this.core.reset((short)1);
	}
	
	public final void setMode(int mode) {
		this.core.setMode(mode);
	}
	
	public final Vector getRecords(int key) {
		return this.core.getRecords(10);
	}
	
	public final boolean isFocused() {
		return this.core != null && !this.core.isDisposed() ? this.core.isFocused() : false;
	}
	
	public final boolean isActive() {
		return this.core != null && !this.core.isDisposed() ? this.core.isActive() : false;
	}
	
	public final boolean isVisible() {
		return this.core != null && !this.core.isDisposed() ? this.core.isVisible() : false;
	}
	
	public final boolean isDirty() {
		return this.core != null && !this.core.isDisposed() ? this.core.isDirty() : false;
	}
	
	/**
	 * The counters are static on MessageQueue, so this resets them for every wrapper, not only
	 * this one.
	 */
	public final void resetCounters() {
		if (this.core != null && !this.core.isDisposed()) {
			MessageQueue.resetCounters();
		}
	}
	
	public final String getTitleText() {
		return this.core != null && !this.core.isDisposed() ? this.core.getTitleText() : null;
	}
	
	public final ServerEntry getInfo() {
		return this.core != null && !this.core.isDisposed() ? this.core.getInfo() : new ServerEntry();
	}
	
	/**
	 * Unlike the other status queries, isReady and isRunning skip the disposed check and still ask
	 * a disposed core.
	 */
	public final boolean isReady() {
		return this.core != null ? this.core.isReady() : false;
	}
	
	public final boolean isRunning() {
		return this.core != null ? this.core.isRunning() : false;
	}
	
	public final boolean isDisposed() {
		return this.core.isDisposed();
	}
	
	public final void setSource(String url) {
		this.core.setSource(url);
	}
	
	public final boolean hasError() {
		return this.core.hasError();
	}
	
	public final String getMessage() {
		return this.core.getMessage();
	}
	
	public final boolean hasPending() {
		return this.core.hasPending();
	}
	
	public final boolean isEmpty() {
		return this.core.isEmpty();
	}
	
	public final boolean isOpen() {
		return this.core.isOpen();
	}

	public final void setName(String s) {
		if (this.core != null && !this.core.isDisposed()) {
			this.core.setName(s);
		}

	}

	public final boolean isSupported(String s) {
		return this.core.isSupported(s);
	}

	/**
	 * Applies static settings to MessageQueue as a whole, independent of this wrapper's core.
	 */
	public final void configureStatic(int widthConfig, int heightConfig, int xpositionConfig, int ypositionConfig) {
		MessageQueue.configureStatic(widthConfig, heightConfig, xpositionConfig, ypositionConfig);
	}

	/**
	 * data must be a byte array or null; anything else fails the cast with ClassCastException.
	 */
	public final void load(String url, Object data) {
		loadData(url, (byte[]) data);
	}

	public final void handleResponse(HttpRequest response) {
		setListener(response);
	}

	public final boolean handleKey(int keyCode, boolean isRepeat) {
		return sendKey(keyCode, isRepeat);
	}

	public final void setSkin(Theme2 skin) {
		setLayout(skin);
	}

	public final Theme2 getSkin() {
		return getLayoutInfo();
	}

	public final void setErrorPage(String wml) {
		this.core.setErrorPage(wml);
	}

	public final void setActive(boolean active) {
		this.core.setActive(active);
	}

	public final boolean canGoBack() {
		return this.core.canGoBack();
	}

	public final void goBack() {
		this.core.goBack();
	}

	public final void reload() {
		this.core.reload();
	}

	public final CardNode getCurrentCard() {
		return this.core.getCurrentCard();
	}

	public final String getSelectedText() {
		return this.core.getSelectedText();
	}

	public final boolean isEditing() {
		return this.core.isEditing();
	}

	public final boolean isLinkFocused() {
		return this.core.isLinkFocused();
	}

	public final boolean isItemFocused() {
		return this.core.isItemFocused();
	}

	public final void submitInput(String text) {
		this.core.submitInput(text);
	}

	/**
	 * Gives the same answer as isRunning but without its null check.
	 */
	public final boolean isLoading() {
		return this.core.isRunning();
	}

	public final void abort() {
		this.core.abort();
	}

	/**
	 * A missing core counts as blank; otherwise the core's isEmpty decides.
	 */
	public final boolean isBlank() {
		return this.core == null || this.core.isEmpty();
	}

	/**
	 * Makes the same call as abort.
	 */
	public final void release() {
		this.core.abort();
	}

	public final String getUrl() {
		return this.core.getSource();
	}
}
