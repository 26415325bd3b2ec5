package unnamed;

import com.tencent.kqq2006.SoftKeys;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Prompt panel of the browser: a message over the soft-key bar with a left and a right label,
 * an id and a Callback (left key: onCancel, right key: onFailure, fire: onSuccess).
 */
public final class SoftKeyMenu {
	private GameScreen2 display;
	private Callback listener;
	private boolean prompt;
	private int id = -1;
	private int style;
	private boolean shown;
	private String text;
	private Vector lines;
	private String leftLabel = "";
	private String rightLabel = "";
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public SoftKeyMenu(GameScreen2 display) {
		this.display = display;
	}

	/** A prompt of the browser tabs (BrowserCanvas.prompt, loadingDialog): its left key reports onFailure
	 *  (NetworkSync's "view"/"retry"), its right key onCancel (OpenAction's and NetworkSync's "cancel"). */
	public SoftKeyMenu(GameScreen2 display, boolean prompt) {
		this.display = display;
		this.prompt = prompt;
	}

	public final void show(int id, Callback listener) {
		this.id = id;
		this.listener = listener;
		this.shown = true;
	}

	public final void open(int style, int id, Callback listener) {
		this.style = style;
		setText(null);
		leftLabel = "";
		rightLabel = "";
		show(id, listener);
	}

	public final void start(int id, Callback listener) {
		open(0, id, listener);
	}

	public final void setListener(int id, Callback listener) {
		show(id, listener);
	}

	public final void hide() {
		shown = false;
		listener = null;
		id = -1;
		lines = null;
	}

	public final void close() {
		hide();
	}

	public final void finish() {
		hide();
	}

	public final void clear() {
		hide();
	}

	public final void deactivate() {
		hide();
	}

	public final boolean isShown() {
		return shown;
	}

	public final int getId() {
		return id;
	}

	public final int getSelection() {
		return id;
	}

	public final void setText(String text) {
		this.text = text;
		this.lines = null;
	}

	public final void setMessage(String text) {
		setText(text);
	}

	public final void setTitle(String title) {
		setLeftLabel(title);
	}

	public final void setHint(String hint) {
		setRightLabel(hint);
	}

	public final void setButtonText(String label) {
		setRightLabel(label);
	}

	public final void setCancelLabel(String label) {
		setRightLabel(label);
	}

	public final void setLeftLabel(String label) {
		leftLabel = label == null ? "" : label;
	}

	public final void setRightLabel(String label) {
		rightLabel = label == null ? "" : label;
	}

	public final String getLeftLabel() {
		return leftLabel;
	}

	public final String getRightLabel() {
		return rightLabel;
	}

	public final String getTitle() {
		return leftLabel;
	}

	public final String getHint() {
		return rightLabel;
	}

	public final void handleKey(int keyCode) {
		if (!shown || listener == null) {
			return;
		}
		Callback target = listener;
		if (keyCode == (prompt ? SoftKeys.getShiftB() : SoftKeys.getShiftA())) {
			target.onCancel(this);
		} else if (keyCode == (prompt ? SoftKeys.getShiftA() : SoftKeys.getShiftB())) {
			target.onFailure(this);
		} else if (display.getGameAction(keyCode) == Canvas.FIRE) {
			target.onSuccess(this);
		}
	}

	public final void paint(int bottom, Graphics g) {
		draw(bottom, g);
	}

	/** Draws the message box so that it ends at y = bottom. */
	public final void draw(int bottom, Graphics g) {
		if (!shown || text == null || text.length() == 0) {
			return;
		}
		int width = display.getWidth();
		Vector lines = this.lines;   // hide() may drop it meanwhile: the loading box is closed from the page's thread
		if (lines == null) {
			lines = this.lines = DrawUtil.wrapText(text, font, width - 16);
		}
		int lh = font.getHeight() + 2;
		int h = lines.size() * lh + 8;
		int y = bottom - h;
		g.setColor(0xFFFFFF);
		g.fillRect(2, y, width - 4, h);
		g.setColor(0x336699);
		g.drawRect(2, y, width - 5, h - 1);
		g.setFont(font);
		g.setColor(0x000000);
		for (int i = 0; i < lines.size(); ++i) {
			g.drawString(new String((char[]) lines.elementAt(i)), 8, y + 4 + i * lh, Graphics.TOP | Graphics.LEFT);
		}
	}
}
