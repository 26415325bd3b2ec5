package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A service contact of the buddy list: the system messages (10000) or an entry of config table 10
 * (slot = its index there). It keeps the notices pushed to it; a contact found from a notice text
 * carries the link (code) of the page to fetch.
 */
final class Contact extends ListEntry implements PairListener {
    String code;
    private String name;
    private int slot;
    private boolean silent;
    private byte[] photoData;
    private Image photo;
    private Vector messages = new Vector();
    private int unread;

    Contact(long id, String name) {
        this(id, name, (short) 0, -1);
    }

    Contact(long id, String name, short faceId, int slot) {
        this(id, name, "", faceId, slot, false, null);
    }

    Contact(long id, String name, String code, short faceId, int slot, boolean silent, byte[] photoData) {
        this.sortKey = id;
        this.name = name == null ? "" : name;
        this.code = code == null ? "" : code;
        this.subtype = faceId;
        this.slot = slot;
        this.silent = silent;
        this.photoData = photoData;
        super.setCategory((short) 6);
    }

    public final String getLabel() {
        return this.name;
    }

    public final long getSessionId() {
        return this.sortKey;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final boolean isSilent() {
        return this.silent;
    }

    // picture shown instead of a face when the face id is -1
    public final Image getPhoto() {
        if (this.photo == null) {
            if (this.photoData != null && this.photoData.length > 0) {
                try {
                    this.photo = Image.createImage(this.photoData, 0, this.photoData.length);
                } catch (Exception e) {
                    this.photoData = null;
                }
            } else if (this.slot >= 0) {
                this.photo = ResourceRegistry.getImageItem(10, this.slot);
            }
        }
        return this.photo;
    }

    public final Image getImage() {
        return getPhoto();
    }

    // newest first, at most 20
    public final synchronized void addMessage(Message2 message) {
        if (this.messages.size() >= 20) {
            this.messages.removeElementAt(this.messages.size() - 1);
        }
        this.messages.insertElementAt(message, 0);
        if (this.unread < this.messages.size()) {
            this.unread++;
        }
    }

    // marks the contact as having unread messages
    public final void refresh() {
        activate();
    }

    public final synchronized Vector getMessages() {
        this.unread = 0;
        deactivate();
        Vector result = new Vector(this.messages.size());
        for (int i = 0; i < this.messages.size(); i++) {
            result.addElement(this.messages.elementAt(i));
        }
        return result;
    }

    // the oldest unread message; it stays unread when peek is set
    public final synchronized Message2 takeMessage(boolean peek) {
        if (this.unread <= 0) {
            deactivate();
            return null;
        }
        Message2 message = (Message2) this.messages.elementAt(this.unread - 1);
        if (!peek && --this.unread == 0) {
            deactivate();
        }
        return message;
    }

    public final Message2 nextAttachment(boolean peek) {
        return takeMessage(peek);
    }

    // the link pushed to this contact (its code) as a message to open; a table-10 entry opens by its slot
    public final Message2 getLinkMessage() {
        String link = this.code;
        if (link == null || link.length() == 0) {
            return null;
        }
        return new Message2(15, this.sortKey, 0L, link);
    }

    // the page fetched for a service notice becomes a message of this contact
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
