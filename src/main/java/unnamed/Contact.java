package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A service contact of the buddy list (config table 10): opens a link or shows the messages pushed to it */
final class Contact extends ListEntry {
    String code;
    private String name;
    private int slot;
    private boolean silent;
    private byte[] photoData;
    private Image photo;
    private Vector messages = new Vector();

    Contact(long id, String name, String code, short faceId, int slot, boolean silent, byte[] photoData) {
        this.sortKey = id;
        this.name = name == null ? "" : name;
        this.code = code == null ? "" : code;
        this.subtype = faceId;
        this.slot = slot;
        this.silent = silent;
        this.photoData = photoData;
        super.setCategory((short) 7);
    }

    public final String getLabel() {
        return this.name;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final boolean isSilent() {
        return this.silent;
    }

    // picture shown instead of a face when the face id is -1
    public final Image getPhoto() {
        if (this.photo == null && this.photoData != null && this.photoData.length > 0) {
            try {
                this.photo = Image.createImage(this.photoData, 0, this.photoData.length);
            } catch (Exception e) {
                this.photoData = null;
            }
        }
        return this.photo;
    }

    public final Image getImage() {
        return getPhoto();
    }

    public final synchronized void addMessage(Message2 message) {
        this.messages.addElement(message);
        activate();
    }

    // the oldest pending message; removed unless peek is set
    public final synchronized Message2 takeMessage(boolean peek) {
        if (this.messages.size() == 0) {
            deactivate();
            return null;
        }
        Message2 message = (Message2) this.messages.elementAt(0);
        if (!peek) {
            this.messages.removeElementAt(0);
            if (this.messages.size() == 0) {
                deactivate();
            }
        }
        return message;
    }

    public final Message2 nextAttachment(boolean peek) {
        return takeMessage(peek);
    }

    // the link of this contact as a message to open
    public final Message2 getLinkMessage() {
        if (this.code.length() == 0) {
            return null;
        }
        return new Message2(15, this.sortKey, 0L, this.code);
    }
}
