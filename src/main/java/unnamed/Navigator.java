package unnamed;

public final class Navigator {

    // opens the given address, or the QQ login page when none is given
    public static void navigate(MainCanvas app, Object target, Object referer) {
        if (target instanceof String && ((String) target).length() > 0) {
            app.openLink((String) target);
            return;
        }
        app.showPage(0);
    }
}
