package unnamed;

public final class SessionFormatter {

    public static String format(SessionInfo session) {
        if (session == null || session.name == null) {
            return null;
        }
        if (session.level > 0) {
            return new StringBuffer(session.name).append(" LV").append(session.level).toString();
        }
        return session.name;
    }
}
