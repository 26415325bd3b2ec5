package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Settings kept for all accounts (record 263) */
final class SessionStore implements StreamSerializable {
    private ContactManager owner;
    boolean saved;

    SessionStore(ContactManager owner) {
        this.owner = owner;
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(this.saved);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        this.saved = in.readBoolean();
    }
}
