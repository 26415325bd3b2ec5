package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * Contract for the UI operations the host provides: messages, tips, status text, menus,
 * navigation, exit, showing a Displayable and scheduling a TimerTask.
 */
public interface UiActions {
    void showMessage(String bodyText, int buttonType, boolean isMenu);
    void showTip(String text);
    void setInfo(String text1, String text2);
    void onShow();
    void hideMenu();
    void showMenu();
    void showStatus(String text);
    void clearScreen();
    void goBack();
    void exit();
    void refresh();
    void showScreen(Displayable screen, boolean clearStack);
    void schedule(TimerTask task, long firstTime, boolean isMenu);
}
