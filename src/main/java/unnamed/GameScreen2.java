package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.alcatelonetouchx.CanvasPlus;

/**
 * 全屏画布: 显示当前面板 (Panel)，分派按键，管理界面栈 (面板与 LCDUI 屏幕)
 */
public final class GameScreen2 extends CanvasPlus {
    // 长按计时: 首次、第二次、之后的间隔
    private static final int[] DELAYS = { 800, 500, 200 };
    private static boolean paused = false;

    private final MIDlet midlet;
    private final Display display;
    private final Timer timer = new Timer();
    private final Vector stack = new Vector();
    private final Rect2 region = new Rect2();
    private Object shown;
    private Panel panel;
    private MainCanvas canvas;
    private SplashScreen helpScreen;
    private TimerTask frameTask;
    private TimerTask keyTask;
    private int lastKey = 9999;
    private int delayIndex;
    private int tick;

    public GameScreen2(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        region.set(0, 0, getWidth(), getHeight());
    }

    public final void setCanvas(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void setHelpScreen(SplashScreen screen) {
        this.helpScreen = screen;
    }

    /** 启动画面刷新 */
    public final void start() {
        if (frameTask != null) {
            return;
        }
        frameTask = new TimerTask() {
            public void run() {
                tick++;
                if (helpScreen != null && com.tencent.kqq2006.AppContext.connection != null) {   // AppEngine is built by InitTask; a throw here would stop this timer
                    helpScreen.update();
                }
                if (panel != null && isShown()) {
                    repaint();
                }
            }
        };
        timer.schedule(frameTask, 100L, 100L);
    }

    public final void schedule(TimerTask task, long delay, boolean repeat) {
        if (repeat) {
            timer.schedule(task, delay, delay);
        } else {
            timer.schedule(task, delay);
        }
    }

    public final Display getDisplay() {
        return display;
    }

    public final Display e() {
        return display;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final int getTick() {
        return tick;
    }

    public final int getTickCount() {
        return tick;
    }

    public final int getTicks() {
        return tick;
    }

    public final boolean isShowing() {
        return isShown();
    }

    public final void onOpen() {
        repaint();
    }

    public final void exitModalMode() {
        back();
    }

    public final int getFrameCount() {
        return tick;
    }

    // ---- 区域 ----

    public final Rect2 getRegion() {
        return region;
    }

    public final Rect2 getClientArea() {
        return region;
    }

    public final Rect2 getScreenBounds() {
        return region;
    }

    public final Rect2 getContentRect() {
        return region;
    }

    protected final void sizeChanged(int w, int h) {
        region.set(0, 0, w, h);
        if (panel != null) {
            panel.updateBounds(true);
        }
    }

    // ---- 界面栈 ----

    /**
     * 显示面板或 LCDUI 屏幕; push 为 true 时记入栈 (已在栈中则退回到它)
     */
    public final void show(Object screen, boolean push) {
        if (push) {
            int index = stack.indexOf(screen);
            if (index >= 0) {
                stack.setSize(index + 1);
            } else {
                stack.addElement(screen);
            }
        }
        setCurrent(screen);
    }

    public final void show(Object screen) {
        show(screen, true);
    }

    public final void showScreen(Object screen, boolean push) {
        show(screen, push);
    }

    public final void showScreen(Object screen) {
        show(screen, true);
    }

    public final void showPanel(Object screen, boolean push) {
        show(screen, push);
    }

    public final void showForm(Object screen, boolean push) {
        show(screen, push);
    }

    public final void showDisplayable(Object screen, boolean push) {
        show(screen, push);
    }

    public final void setScreen(Object screen, boolean push) {
        show(screen, push);
    }

    public final void setScreen(Object screen) {
        show(screen, true);
    }

    public final void push(Object screen, boolean push) {
        show(screen, push);
    }

    public final void switchScreen(Object screen) {
        show(screen, true);
    }

    /** 清空栈，以 home 为底 */
    public final void setHome(Panel home) {
        stack.removeAllElements();
        show(home, true);
    }

    public final void showHome(Panel home) {
        setHome(home);
    }

    /** 显示 (不改变栈) */
    public final void setCurrent(Object screen) {
        if (screen == null) {
            return;
        }
        if (screen instanceof Alert) {
            showAlert((Alert) screen);
            return;
        }
        shown = screen;
        if (screen instanceof Panel) {
            Panel next = (Panel) screen;
            if (next != panel) {
                if (panel != null) {
                    panel.onVisibilityChanged(false);
                    panel.onShow();   // the panels' release hook (SearchScreen, MailDetailCanvas drop their images)
                }
                panel = next;
                next.updateBounds(false);
                next.onVisibilityChanged(true);
            }
            if (display.getCurrent() != this) {
                display.setCurrent(this);
            }
            repaint();
        } else {
            display.setCurrent((Displayable) screen);
        }
    }

    // MicroEmulator shows a screen later, on its event thread, but an alert at once: the alert waits for the screens
    // set before it (so that a screen just left is hidden) and returns to the one shown then, not to an alert
    public final void showAlert(final Alert alert) {
        display.callSerially(new Runnable() {
            public void run() {
                Displayable current = display.getCurrent();
                display.setCurrent(alert, current == null || current instanceof Alert ? (shown instanceof Displayable ? (Displayable) shown : GameScreen2.this) : current);
            }
        });
    }

    public final Object peek() {
        return stack.isEmpty() ? null : stack.lastElement();
    }

    public final Object pop() {
        Object top = peek();
        if (top != null) {
            stack.removeElementAt(stack.size() - 1);
        }
        return top;
    }

    /** 返回上一界面 */
    public final void back() {
        Object top = peek();
        if (top == null) {
            return;
        }
        if (top == shown && stack.size() > 1) {
            pop();
            top = peek();
        }
        setCurrent(top);
    }

    public final void goBack() {
        back();
    }

    public final void popScreen() {
        back();
    }

    public final void closeScreen() {
        back();
    }

    public final void closePanel() {
        back();
    }

    public final void closeTopPanel() {
        back();
    }

    public final void closeForm() {
        back();
    }

    public final void close() {
        back();
    }

    public final void dismiss() {
        back();
    }

    public final void dismissPopup() {
        back();
    }

    public final void hide() {
        back();
    }

    public final void pause() {
        back();
    }

    public final void flush() {
        back();
    }

    public final void clearInput() {
        back();
    }

    /** 退回到栈中最上面的面板 */
    public final void backToMain() {
        while (stack.size() > 1 && !(peek() instanceof Panel)) {
            pop();
        }
        setCurrent(peek());
    }

    public final void removeScreen(Panel screen) {
        stack.removeElement(screen);
        if (screen == shown) {
            setCurrent(peek());
        }
    }

    public final void exitApp() {
        canvas.exitGame();
        midlet.notifyDestroyed();
    }

    public final Panel getCurrent() {
        return panel;
    }

    public final Panel getCurrentPanel() {
        return panel;
    }

    public final Panel getCurrentScreen() {
        return panel;
    }

    public final Panel getActiveScreen() {
        return panel;
    }

    public final Panel getTopScreen() {
        return panel;
    }

    public final Panel getTopPanel() {
        return panel;
    }

    // ---- 绘制与按键 ----

    protected final void paint(Graphics g) {
        if (panel != null) {
            g.setClip(0, 0, getWidth(), getHeight());
            panel.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (helpScreen != null && !helpScreen.isShown()) {
            helpScreen.resetTimer();
        }
        lastKey = keyCode;
        delayIndex = 0;
        paused = false;
        if (keyTask != null) {
            keyTask.cancel();
        }
        keyTask = new ScheduledTickTask(this);
        timer.schedule(keyTask, DELAYS[0]);
        if (canvas != null) {
            canvas.handleKey(keyCode, false);
        }
        if (panel != null) {
            panel.onCommand(keyCode);
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        if (panel != null) {
            panel.dispatchCommand(keyCode, true);
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        lastKey = 9999;
        if (keyTask != null) {
            keyTask.cancel();
            keyTask = null;
        }
        if (panel != null) {
            panel.onKeyReleased(keyCode);
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        if (helpScreen != null && !helpScreen.isShown()) {
            helpScreen.resetTimer();
        }
        if (panel != null) {
            panel.onPointer(x, y);
        }
        repaint();
    }

    // ---- 按键分类 ----

    public static boolean isNumberKey(int keyCode) {
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
    }

    public static boolean isTextKey(int keyCode) {
        return isNumberKey(keyCode) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
    }

    public static boolean isEditKey(int keyCode) {
        return isTextKey(keyCode);
    }

    public static boolean isSelectKey(int keyCode) {
        return keyCode == com.tencent.kqq2006.SoftKeys.selectKey();
    }

    // ---- 长按计时 (ScheduledTickTask) ----

    static MainCanvas getCanvas(GameScreen2 s) {
        return s.canvas;
    }

    static int getLastKey(GameScreen2 s) {
        return s.lastKey;
    }

    static int getKeyCode(GameScreen2 s) {
        return s.delayIndex;
    }

    static void setKeyCode(GameScreen2 s, int index) {
        s.delayIndex = index;
    }

    static int[] getDelays(GameScreen2 s) {
        return DELAYS;
    }

    static boolean isPaused() {
        return paused;
    }

    static void setPaused(boolean value) {
        paused = value;
    }

    static int getPauseKey() {
        return 1;
    }

    static int getNextKey() {
        return 2;
    }

    static void setTask(GameScreen2 s, TimerTask task) {
        s.keyTask = task;
    }

    static TimerTask getTask(GameScreen2 s) {
        return s.keyTask;
    }

    static Timer getTimer(GameScreen2 s) {
        return s.timer;
    }
}
