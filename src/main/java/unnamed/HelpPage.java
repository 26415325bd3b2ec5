package unnamed;

/**
 * 帮助页 (关于菜单中的 S574)
 */
public final class HelpPage {

    public static void open(MainCanvas app) {
        InfoScreen.open(app, 2);
    }
}
