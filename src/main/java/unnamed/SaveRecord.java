/*
 * A serialisable record that holds identity and profile fields, six option flags with a saved copy
 * of each, a reload flag and a list of group ids. writeTo writes every field in one fixed binary
 * order, and readFrom reads them back in that same order. Adding, removing or moving a field must
 * therefore change both methods together, or stored data is read out of step. Other classes read
 * and write single fields through the static accessors, which take the record as their first
 * argument.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SaveRecord implements StreamSerializable {
    private long recordId;
    private String title;
    private long timestamp;
    private boolean locked;
    private short level;
    private boolean visible;
    private String ownerName;
    private short slot;
    private short rank;
    private byte kind;
    private String tag;
    private String alias;
    private long extraValue;
    private byte[] payload;
    private long payloadStamp;
    private String note;
    private long expiry;
    private boolean soundOn;
    private boolean vibrateOn;
    private boolean musicOn;
    private boolean fullscreen;
    private boolean hintsOn;
    private boolean autoSave;
    private boolean dirty;
    private boolean pending;
    private boolean savedSound;
    private boolean savedVibrate;
    private boolean savedMusic;
    private boolean savedFullscreen;
    private boolean savedHints;
    private boolean savedAutoSave;
    private boolean forceReload;
    private int groupCount;
    private long[] groupIds;

    /**
     * Starts with zero ids and stamps, empty strings, visible true, slot -1, every option and
     * saved flag false, and no group ids.
     */
    SaveRecord(final ContactManager contactManager) {
        this.recordId = 0L;
        this.title = "";
        this.locked = false;
        this.level = 0;
        this.visible = true;
        this.ownerName = "";
        this.slot = -1;
        this.rank = 0;
        this.kind = 0;
        this.tag = "";
        this.alias = "";
        this.extraValue = 0L;
        this.payload = null;
        this.payloadStamp = 0L;
        this.note = "";
        this.expiry = 0L;
        this.soundOn = false;
        this.vibrateOn = false;
        this.musicOn = false;
        this.fullscreen = false;
        this.hintsOn = false;
        this.autoSave = false;
        this.dirty = false;
        this.pending = false;
        this.savedSound = false;
        this.savedVibrate = false;
        this.savedMusic = false;
        this.savedFullscreen = false;
        this.savedHints = false;
        this.savedAutoSave = false;
        this.forceReload = false;
        this.groupCount = 0;
        this.groupIds = null;
        this.timestamp = 0L;
    }

    /**
     * Snapshots the live flags into the saved ones, so that getSettings returns, in order,
     * autoSave, soundOn, vibrateOn, musicOn, fullscreen and hintsOn as they stood at the last
     * call.
     */
    public final void copySettings() {
        this.savedSound = this.autoSave;
        this.savedVibrate = this.soundOn;
        this.savedMusic = this.vibrateOn;
        this.savedFullscreen = this.musicOn;
        this.savedHints = this.fullscreen;
        this.savedAutoSave = this.hintsOn;
    }

    public final boolean[] getSettings() {
        // Builds a fresh six-element array on each call, so changing the array does not affect the
        // record.
        return new boolean[] { this.savedSound, this.savedVibrate, this.savedMusic, this.savedFullscreen, this.savedHints, this.savedAutoSave };
    }

    public final void setForceReload(final boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * A null or empty array is stored as null with count 0, and otherwise groupCount matches
     * groupIds.length, which keeps writeTo's loop within the array.
     */
    public final void setGroupIds(final long[] groupIds) {
        if (groupIds == null || groupIds.length == 0) {
            this.groupCount = 0;
            this.groupIds = null;
            return;
        }
        this.groupCount = groupIds.length;
        this.groupIds = groupIds;
    }

    /**
     * Restores the identity and profile fields, the timestamp, dirty and pending to their
     * constructor values, but keeps the option flags, their saved copies, forceReload and the
     * group ids.
     */
    public final void reset() {
        this.recordId = 0L;
        this.title = "";
        this.locked = false;
        this.level = 0;
        this.visible = true;
        this.ownerName = "";
        this.slot = -1;
        this.rank = 0;
        this.kind = 0;
        this.tag = "";
        this.alias = "";
        this.extraValue = 0L;
        this.payload = null;
        this.payloadStamp = 0L;
        this.note = "";
        this.expiry = 0L;
        this.timestamp = 0L;
        this.dirty = false;
        this.pending = false;
    }

    /**
     * Stream order: recordId, title, locked, level, visible, ownerName, slot, rank, kind, tag,
     * alias, extraValue, payload, note, expiry, five option flags, timestamp, autoSave, dirty,
     * pending, six saved flags, forceReload, then the group count and ids.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeLong(this.recordId);
        byte[] titleBytes;
        // The encoded title is prefixed by a single length byte
        if ((titleBytes = ContactManager.encodeStatic(this.title)) != null && titleBytes.length > 0) {
            // Titles over 255 encoded bytes are cut, because their length must fit in one unsigned
            // byte: a 300-byte title stores only its first 255 bytes.
            final int titleLength = Math.min(titleBytes.length, 255);
            dataOutputStream.writeByte(titleLength);
            dataOutputStream.write(titleBytes, 0, titleLength);
        }
        else {
            // A null or empty encoding writes a single zero byte, which readFrom turns back into
            // an empty title.
            dataOutputStream.writeByte(0);
        }
        dataOutputStream.writeBoolean(this.locked);
        dataOutputStream.writeShort(this.level);
        dataOutputStream.writeBoolean(this.visible);
        RecordStore2.writeString(this.ownerName, dataOutputStream);
        dataOutputStream.writeShort(this.slot);
        dataOutputStream.writeShort(this.rank);
        dataOutputStream.writeByte(this.kind);
        RecordStore2.writeString(this.tag, dataOutputStream);
        RecordStore2.writeString(this.alias, dataOutputStream);
        dataOutputStream.writeLong(this.extraValue);
        if (this.payload != null && this.payload.length > 0) {
            // The stamp follows the bytes only for a non-empty payload; an empty or null payload
            // writes just a zero length and no stamp, and readFrom mirrors this.
            dataOutputStream.writeInt(this.payload.length);
            dataOutputStream.write(this.payload);
            dataOutputStream.writeLong(this.payloadStamp);
        }
        else {
            dataOutputStream.writeInt(0);
        }
        // note must be non-null here, since writeUTF throws NullPointerException on null.
        dataOutputStream.writeUTF(this.note);
        dataOutputStream.writeLong(this.expiry);
        dataOutputStream.writeBoolean(this.soundOn);
        dataOutputStream.writeBoolean(this.vibrateOn);
        dataOutputStream.writeBoolean(this.musicOn);
        dataOutputStream.writeBoolean(this.fullscreen);
        dataOutputStream.writeBoolean(this.hintsOn);
        // The timestamp sits between hintsOn and autoSave in the stream rather than with the other
        // longs, and readFrom reads it at that same position.
        dataOutputStream.writeLong(this.timestamp);
        dataOutputStream.writeBoolean(this.autoSave);
        dataOutputStream.writeBoolean(this.dirty);
        dataOutputStream.writeBoolean(this.pending);
        dataOutputStream.writeBoolean(this.savedSound);
        dataOutputStream.writeBoolean(this.savedVibrate);
        dataOutputStream.writeBoolean(this.savedMusic);
        dataOutputStream.writeBoolean(this.savedFullscreen);
        dataOutputStream.writeBoolean(this.savedHints);
        dataOutputStream.writeBoolean(this.savedAutoSave);
        dataOutputStream.writeBoolean(this.forceReload);
        // The group count is written even when it is zero, so readFrom can tell that no ids
        // follow.
        dataOutputStream.writeInt(this.groupCount);
        for (int i = 0; i < this.groupCount; ++i) {
            dataOutputStream.writeLong(this.groupIds[i]);
        }
    }

    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.recordId = dataInputStream.readLong();
        final int titleLength;
        // readUnsignedByte yields 0 to 255, matching the single length byte that writeTo emits.
        if ((titleLength = dataInputStream.readUnsignedByte()) > 0) {
            final byte[] titleBytes = new byte[titleLength];
            dataInputStream.readFully(titleBytes);
            this.title = ContactManager.decodeStatic(titleBytes);
        }
        else {
            this.title = "";
        }
        this.locked = dataInputStream.readBoolean();
        this.level = dataInputStream.readShort();
        this.visible = dataInputStream.readBoolean();
        this.ownerName = RecordStore2.readString(dataInputStream);
        this.slot = dataInputStream.readShort();
        this.rank = dataInputStream.readShort();
        this.kind = dataInputStream.readByte();
        this.tag = RecordStore2.readString(dataInputStream);
        this.alias = RecordStore2.readString(dataInputStream);
        this.extraValue = dataInputStream.readLong();
        final int payloadLength;
        // A positive length allocates a new payload and reads the stamp after it; zero or less
        // clears both.
        if ((payloadLength = dataInputStream.readInt()) > 0) {
            dataInputStream.read(this.payload = new byte[payloadLength]);
            this.payloadStamp = dataInputStream.readLong();
        }
        else {
            this.payload = null;
            this.payloadStamp = 0L;
        }
        this.note = dataInputStream.readUTF();
        this.expiry = dataInputStream.readLong();
        this.soundOn = dataInputStream.readBoolean();
        this.vibrateOn = dataInputStream.readBoolean();
        this.musicOn = dataInputStream.readBoolean();
        this.fullscreen = dataInputStream.readBoolean();
        this.hintsOn = dataInputStream.readBoolean();
        this.timestamp = dataInputStream.readLong();
        this.autoSave = dataInputStream.readBoolean();
        this.dirty = dataInputStream.readBoolean();
        this.pending = dataInputStream.readBoolean();
        // The six saved flags come back in the same order that getSettings returns them.
        this.savedSound = dataInputStream.readBoolean();
        this.savedVibrate = dataInputStream.readBoolean();
        this.savedMusic = dataInputStream.readBoolean();
        this.savedFullscreen = dataInputStream.readBoolean();
        this.savedHints = dataInputStream.readBoolean();
        this.savedAutoSave = dataInputStream.readBoolean();
        this.forceReload = dataInputStream.readBoolean();
        // A count of zero or less leaves groupIds null, the same state that setGroupIds gives an
        // empty array.
        this.groupCount = dataInputStream.readInt();
        if (this.groupCount > 0) {
            this.groupIds = new long[this.groupCount];
            for (int i = 0; i < this.groupCount; ++i) {
                this.groupIds[i] = dataInputStream.readLong();
            }
            return;
        }
        this.groupIds = null;
    }

    /**
     * Each static accessor reads or writes one field of the given record and returns stored
     * references, such as the payload array, rather than copies. Some names differ from their
     * fields: isExtraFlag and setExtraFlag use pending, setOptionFlag writes dirty, and
     * getLastModified and setLastModified use timestamp.
     */
    static String getAlias(SaveRecord record) {
        return record.alias;
    }

    static long getExpiry(SaveRecord record) {
        return record.expiry;
    }

    static long getExtraValue(SaveRecord record) {
        return record.extraValue;
    }

    static long[] getGroupIds(SaveRecord record) {
        return record.groupIds;
    }

    static byte getKind(SaveRecord record) {
        return record.kind;
    }

    static long getLastModified(SaveRecord record) {
        return record.timestamp;
    }

    static short getLevel(SaveRecord record) {
        return record.level;
    }

    static String getNote(SaveRecord record) {
        return record.note;
    }

    static String getOwnerName(SaveRecord record) {
        return record.ownerName;
    }

    static byte[] getPayload(SaveRecord record) {
        return record.payload;
    }

    static long getPayloadStamp(SaveRecord record) {
        return record.payloadStamp;
    }

    static long getRecordId(SaveRecord record) {
        return record.recordId;
    }

    static short getSlot(SaveRecord record) {
        return record.slot;
    }

    static String getTitle(SaveRecord record) {
        return record.title;
    }

    static boolean isAutoSave(SaveRecord record) {
        return record.autoSave;
    }

    static boolean isDirty(SaveRecord record) {
        return record.dirty;
    }

    static boolean isExtraFlag(SaveRecord record) {
        return record.pending;
    }

    static boolean isFullscreen(SaveRecord record) {
        return record.fullscreen;
    }

    static boolean isHintsOn(SaveRecord record) {
        return record.hintsOn;
    }

    static boolean isLocked(SaveRecord record) {
        return record.locked;
    }

    static boolean isMusicOn(SaveRecord record) {
        return record.musicOn;
    }

    static boolean isSoundOn(SaveRecord record) {
        return record.soundOn;
    }

    static boolean isVibrateOn(SaveRecord record) {
        return record.vibrateOn;
    }

    static boolean isVisible(SaveRecord record) {
        return record.visible;
    }

    static void setAlias(SaveRecord record, String value) {
        record.alias = value;
    }

    static void setAutoSave(SaveRecord record, boolean value) {
        record.autoSave = value;
    }

    static void setExpiry(SaveRecord record, long value) {
        record.expiry = value;
    }

    static void setExtraFlag(SaveRecord record, boolean value) {
        record.pending = value;
    }

    static void setExtraValue(SaveRecord record, long value) {
        record.extraValue = value;
    }

    static void setFullscreen(SaveRecord record, boolean value) {
        record.fullscreen = value;
    }

    static void setHintsOn(SaveRecord record, boolean value) {
        record.hintsOn = value;
    }

    static void setKind(SaveRecord record, byte value) {
        record.kind = value;
    }

    static void setLastModified(SaveRecord record, long value) {
        record.timestamp = value;
    }

    static void setLevel(SaveRecord record, short value) {
        record.level = value;
    }

    static void setLocked(SaveRecord record, boolean value) {
        record.locked = value;
    }

    static void setMusicOn(SaveRecord record, boolean value) {
        record.musicOn = value;
    }

    static void setNote(SaveRecord record, String value) {
        record.note = value;
    }

    static void setOptionFlag(SaveRecord record, boolean value) {
        record.dirty = value;
    }

    static void setPayload(SaveRecord record, byte[] value) {
        record.payload = value;
    }

    static void setPayloadStamp(SaveRecord record, long value) {
        record.payloadStamp = value;
    }

    static void setRank(SaveRecord record, short value) {
        record.rank = value;
    }

    static void setRecordId(SaveRecord record, long value) {
        record.recordId = value;
    }

    static void setSlot(SaveRecord record, short value) {
        record.slot = value;
    }

    static void setSoundOn(SaveRecord record, boolean value) {
        record.soundOn = value;
    }

    static void setTitle(SaveRecord record, String value) {
        record.title = value;
    }

    static void setVibrateOn(SaveRecord record, boolean value) {
        record.vibrateOn = value;
    }

    static void setVisible(SaveRecord record, boolean value) {
        record.visible = value;
    }

    /**
     * Writes the same forceReload flag as setForceReload.
     */
    public final void setSettingsEnabled(final boolean enabled) {
        this.forceReload = enabled;
    }

    public final boolean isForceReload() {
        return this.forceReload;
    }
}
