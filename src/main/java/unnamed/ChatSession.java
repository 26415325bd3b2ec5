package unnamed;

import java.util.Date;
import java.util.Vector;

/** A thread of system or service messages (system messages 10000, service entries of table 10) */
final class ChatSession extends ListEntry implements PairListener {
    private String name;
    private int index;
    private Vector messages = new Vector();

    ChatSession(long id, String name) {
        this(id, name, (short) 0, -1);
    }

    ChatSession(long id, String name, short faceId, int index) {
        this.sortKey = id;
        this.name = name == null ? "" : name;
        this.subtype = faceId;
        this.index = index;
        super.setCategory((short) 6);
    }

    public final String getLabel() {
        return this.name;
    }

    public final synchronized void addMessage(Message2 message) {
        if (this.messages.size() >= 20) {
            this.messages.removeElementAt(this.messages.size() - 1);
        }
        this.messages.insertElementAt(message, 0);
    }

    // marks the thread as having unread messages
    public final void refresh() {
        activate();
    }

    public final synchronized Vector getMessages() {
        deactivate();
        Vector result = new Vector(this.messages.size());
        for (int i = 0; i < this.messages.size(); i++) {
            result.addElement(this.messages.elementAt(i));
        }
        return result;
    }

    // the page fetched for a service notice becomes a message of this thread
    public final void onPairAdded(HttpRequest request, HttpRequest response) {
        byte[] body;
        if (response == null || (body = response.getBody()) == null || body.length == 0) {
            return;
        }
        Message2 message = new Message2(1, this.sortKey, AppEngine.getUserId(), TextUtil.readModifiedUtf(body, 0, body.length));
        message.setKind(10);
        message.setTime(new Date().getTime());
        addMessage(message);
        refresh();
    }

    public final void onPairRemoved(HttpRequest request, HttpRequest response) {
    }

    public final boolean isPairValid(HttpRequest request, HttpRequest response, int code) {
        return true;
    }
}
