/*
 * Holds one contact or channel entry: its labels, a state code, timestamps, byte arrays and two
 * message queues. The inherited entries vector holds ordinary messages and a children vector holds
 * type-5 messages. enqueue sorts each incoming message into one of the queues and counts ordinary
 * ones in pendingCount, capped at 20, and AppEngine.session saves the entries queue whenever it is
 * flushed. getPendingItems, popChild and drainAll hand messages back out, and the first two call
 * AppEngine.transport.deactivate, for example once both queues are empty. Most accessors after
 * getExtra are second names for the same fields, so setTime, setFlags and getUpdateTime all share
 * updateTime.
 */
package unnamed;

import java.util.Vector;

public final class ChannelItem extends ListEntry {
    private String name;
    private String alias;
    public byte channelType;
    private long updateTime;
    private long checkTime;
    private byte[] iconData;
    /**
     * Optional permission bits; null or empty means isAllowedBy grants every flag, otherwise its
     * first four bytes are read as one unsigned value.
     */
    private byte[] accessMask;
    /**
     * Defaults to 1281, one above the 0 to 1280 range isSelectable accepts, so a new entry is not
     * selectable until setRank puts it in range, unless its category is 3.
     */
    private short rank;
    private int offset;
    /**
     * Status code, 20 by default; 10, 20, 30 and 40 are the values the methods below test.
     */
    private short state;
    /**
     * Count of ordinary messages taken by enqueue, never above 20; getPendingItems asks storage
     * for this many.
     */
    private int pendingCount;
    /**
     * Positive means set; also read and written as the badge.
     */
    private long deadline;
    /**
     * A positive level makes getState report 0 for states 20 and 40.
     */
    private byte level;
    private byte[] extra;
    /**
     * Type-5 messages; pushChild adds at index 0 and popChild takes from the end, so they come out
     * oldest first.
     */
    private Vector children;
    
    /**
     * Every constructor repeats the same field defaults before applying its own arguments; this
     * one uses category 2.
     */
    protected ChannelItem(long sortKey) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        super.setCategory((short)2);
    }

    protected ChannelItem(long sortKey, short category) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        super.setCategory(category);
    }

    protected ChannelItem(long sortKey, short state, short category) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        // Applied after the default 20 above, so the argument wins.
        this.state = state;
        super.setCategory(category);
    }

    /**
     * Also stores the key text returned by getText and the match mode read back through getSource
     * and getSessionId.
     */
    protected ChannelItem(long sortKey, String name, String key, short category, int matchMode) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        this.name = name;
        this.key = key;
        super.setCategory(category);
        super.setMatchMode(matchMode);
    }

    protected ChannelItem(long sortKey, short subtype, String name) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        this.subtype = subtype;
        this.name = name;
        super.setCategory((short)2);
    }

    protected ChannelItem(long sortKey, short subtype, String name, short category) {
        this.name = "";
        this.alias = "";
        this.iconData = new byte[0];
        this.accessMask = null;
        this.rank = 1281;
        this.offset = 0;
        this.state = 20;
        this.pendingCount = 0;
        this.deadline = 0L;
        this.level = 0;
        this.extra = null;
        this.children = new Vector();
        this.sortKey = sortKey;
        this.subtype = subtype;
        this.name = name;
        super.setCategory(category);
    }

    protected final int getOffset() {
        return this.offset;
    }

    protected final void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Synchronized with enqueue and popChild. With a zero pending count it returns an empty
     * vector, deactivating first if both queues are empty; category 9 yields null; category 10
     * deactivates and returns the live entries vector itself; any other category flushes and asks
     * AppEngine.session.loadMessages for pendingCount messages, deactivating if no type-5 message
     * waits. pendingCount is left unchanged here.
     */
    public final synchronized Vector getPendingItems() {
        Vector result = new Vector();
        if (this.pendingCount == 0) {
            if (this.entries.size() == 0 && this.children.size() == 0) {
                this.active = false;
                AppEngine.transport.deactivate((ListEntry)this);
            }

            return result;
        } else if (category == 9) {
            return null;
        } else {
            if (category == 10) {
                this.active = false;
                AppEngine.transport.deactivate((ListEntry)this);
                result = this.entries;
            } else {
                // Flushing first means the stored list also holds the messages still in memory
                // before it is read back.
                this.flushPending();
                result = AppEngine.session.loadMessages(this.sortKey, this.pendingCount);
                if (this.children.size() == 0) {
                    this.active = false;
                    AppEngine.transport.deactivate((ListEntry)this);
                }
            }

            return result;
        }
    }

    /**
     * Returns null when no type-5 message waits; otherwise removes the oldest and deactivates the
     * entry if that leaves both queues empty.
     */
    public final synchronized Message2 popChild() {
        int size;
        Message2 child = null;
        if ((size = this.children.size()) > 0) {
            child = (Message2)this.children.elementAt(size - 1);
            this.children.removeElementAt(size - 1);
            if (this.children.size() <= 0 && this.entries.size() == 0) {
                this.active = false;
                AppEngine.transport.deactivate((ListEntry)this);
            }
        }

        return child;
    }

    /**
     * Does nothing when entries is empty, so no empty save is issued.
     */
    protected final void flushPending() {
        if (this.entries.size() != 0) {
            AppEngine.session.saveMessages(this.sortKey, this.entries);
            this.entries.removeAllElements();
        }

    }

    /**
     * Same flush as flushPending, then returns every stored message for this sort key; unlike
     * enqueue it is not synchronized.
     */
    public final Vector drainAll() {
        if (this.entries.size() != 0) {
            AppEngine.session.saveMessages(this.sortKey, this.entries);
            this.entries.removeAllElements();
        }

        return AppEngine.session.loadAllMessages(this.getSortKey());
    }

    public final byte getType() {
        return this.channelType;
    }

    protected final void setType(byte type) {
        this.channelType = type;
    }

    /**
     * Picks the first non-empty of alias and name; otherwise a sortKey of 10000 or more is shown
     * as decimal digits (12345 gives "12345") and a smaller one falls back to the key text.
     */
    public final String getLabel() {
        if (this.alias != null && this.alias.length() != 0) {
            return this.alias;
        } else if (this.name != null && this.name.length() != 0) {
            return this.name;
        } else {
            return this.sortKey >= 10000L ? (new StringBuffer()).append(this.sortKey).toString() : this.key;
        }
    }

    public final String getText() {
        return this.key;
    }

    public final void setText(String text) {
        this.key = text;
    }

    public final String getAlias() {
        return this.alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Level 1 with state 40 reports 0, while level 0 with state 40 reports 40; setState still
     * stores the raw value.
     */
    public final short getState() {
        if (this.hasLevel() && (this.state == 40 || this.state == 20)) {
            return 0;
        } else {
            return this.state;
        }
    }

    public final void setState(short state) {
        this.state = state;
    }

    public final String getStoredText() {
        return AppEngine.session.loadText(this.sortKey);
    }

    public final void setStoredText(String text) {
        AppEngine.session.saveText(text, this.sortKey);
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public final long getCheckTime() {
        return this.checkTime;
    }

    public final void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public final byte[] getIconData() {
        return this.iconData;
    }

    /**
     * Stores a copy, so later changes to the caller's array don't show here; a null argument keeps
     * the previous bytes.
     */
    public final void setIconData(byte[] data) {
        if (data != null) {
            this.iconData = new byte[data.length];
            System.arraycopy(data, 0, this.iconData, 0, data.length);
        }

    }

    public final void setRank(short rank) {
        this.rank = rank;
    }

    /**
     * Category 3 is always selectable; otherwise rank must lie within 0 to 1280 and state be 10 or
     * 30, so the default rank of 1281 gives false.
     */
    public final boolean isSelectable() {
        if (3 == category) {
            return true;
        } else {
            return this.rank >= 0 && this.rank <= 1280 ? this.state == 10 || this.state == 30 : false;
        }
    }

    /**
     * Type-5 messages go to children and are not counted; others go to the front of entries. For
     * example 25 ordinary messages leave pendingCount at 20, one save of the first 20, and 5 still
     * in memory.
     */
    protected final synchronized void enqueue(Message2 message) {
        if (message.getType() == 5) {
            this.pushChild(message);
        } else {
            this.entries.insertElementAt(message, 0);
            ++this.pendingCount;
            if (this.pendingCount >= 20) {
                this.pendingCount = 20;
            }

            // Persist the in-memory queue once it reaches 20 entries
            if (this.entries.size() >= 20) {
                AppEngine.session.saveMessages(this.sortKey, this.entries);
                this.entries.removeAllElements();
            }
        }

    }

    protected final synchronized void pushChild(Message2 message) {
        this.children.insertElementAt(message, 0);
    }

    /**
     * Bits count from the low bit of each byte: index 10 reads byte 1, bit 2. A null or empty
     * array, or an index past its end, gives false.
     */
    public static boolean isBitSet(byte[] bits, byte index) {
        if (bits != null && bits.length != 0) {
            int byteIndex = index / 8;
            int bitIndex = index % 8;
            if (byteIndex >= bits.length) {
                return false;
            } else {
                int shifted = bits[byteIndex] >> bitIndex & 255;
                if ((shifted & 1) != 0) {
                    return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * With a mask present, states 20 and 40 allow nothing, and any other state allows the request
     * when the flags share at least one bit with the value read from the mask's start.
     */
    public final boolean isAllowedBy(long flags) {
        if (this.accessMask == null || this.accessMask.length == 0) {
            return true;
        }

        if (this.state != 20 && this.state != 40) {
            long mask;
            if (((mask = TextUtil.readUnsignedInt(this.accessMask, 0)) & flags) == 0L) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Unlike getLabel, the last fallback is always sortKey in decimal, even below 10000.
     */
    public final String getDisplayLabel() {
        if (this.alias != null && this.alias.length() != 0) {
            return this.alias;
        } else {
            return this.name != null && this.name.length() != 0 ? this.name : (new StringBuffer()).append(this.sortKey).toString();
        }
    }

    public final boolean hasDeadline() {
        return this.deadline > 0L;
    }

    public final void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public final void setLevel(byte level) {
        this.level = level;
    }

    public final boolean hasLevel() {
        return this.level > 0;
    }

    public final long getDeadline() {
        return this.deadline;
    }

    public final void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public final byte[] getExtra() {
        return this.extra;
    }

    private long version;
    private String description = "";
    private short mark;
    private byte group;

    // the kind of contact is the list category (1 buddy, 9 mobile contact, 10 temporary, ...); channelType
    // (getType/setType) holds the buddy group slot of the cmd-84 record
    public final byte getKind() {
        return (byte) getCategory();
    }

    public final void setKind(short kind) {
        setCategory(kind);
    }

    public final short getStatus() {
        return getState();
    }

    public final void setStatus(short status) {
        setState(status);
    }

    public final void setNickname(String name) {
        setName(name);
    }

    // flag bits of the buddy (4, 0x20, 0x40, 0x80)
    public final long getFlags() {
        // Shares updateTime with getUpdateTime, setUpdateTime and setTime, so writing flags also
        // changes the update time.
        return this.updateTime;
    }

    public final void setFlags(long flags) {
        this.updateTime = flags;
    }

    public final void setTime(long flags) {
        this.updateTime = flags;
    }

    public final boolean hasBadge() {
        // The badge is the deadline field, so setDeadline and setBadge write the same value.
        return hasDeadline();
    }

    public final long getBadge() {
        return this.deadline;
    }

    public final void setBadge(long badge) {
        this.deadline = badge;
    }

    /**
     * isMarked, setMarked, setNotice and both setLevel overloads all act on the single level byte.
     */
    public final boolean isMarked() {
        return hasLevel();
    }

    public final void setMarked(byte level) {
        this.level = level;
    }

    public final void setNotice(byte level) {
        this.level = level;
    }

    /**
     * Narrowing keeps the low eight bits: 300 is stored as 44, and 200 as -56, which hasLevel
     * treats as unset.
     */
    public final void setLevel(short level) {
        this.level = (byte) level;
    }

    public final long getStamp() {
        // Shares checkTime with getCheckTime and setCheckTime.
        return this.checkTime;
    }

    public final void setStamp(long stamp) {
        this.checkTime = stamp;
    }

    public final byte[] getDisplayInfo() {
        // Returns the stored array itself, while setDisplayInfo stores a copy through setIconData.
        return this.iconData;
    }

    public final void setDisplayInfo(byte[] data) {
        setIconData(data);
    }

    // right bits (cmd 114 data), read with hasRight / isAllowedBy
    public final byte[] getRights() {
        return this.accessMask;
    }

    /**
     * Keeps the caller's array without the copy setIconData makes, so later changes to it alter
     * what isAllowedBy reads.
     */
    public final void setData(byte[] rights) {
        this.accessMask = rights;
    }

    public static boolean hasRight(byte[] bits, byte index) {
        return isBitSet(bits, index);
    }

    // the SMS kind of the contact (100 by QQ number, 101 by phone number): the match mode it was made with
    public final int getSessionId() {
        return getSource();
    }

    public final int getSource() {
        return getMatchMode();
    }

    /**
     * getPendingMessage and getAttachment both remove the message they return, so one call
     * consumes what the other would have given.
     */
    public final Message2 getPendingMessage() {
        return popChild();
    }

    public final Message2 getAttachment() {
        return popChild();
    }

    /**
     * At most 20, the cap enqueue applies.
     */
    public final int getUnread() {
        return this.pendingCount;
    }

    // marks the buddy as having news to show
    public final void release() {
        activate();
    }

    public final boolean isMember() {
        return isSelectable();
    }

    public final int getIconType() {
        return getFaceId();
    }

    /**
     * The sort key is also the key this entry's messages and text are stored under.
     */
    public final long getPriority() {
        return this.sortKey;
    }

    public final void setDisplayName(String remark) {
        setAlias(remark);
    }

    public final String getRemark() {
        return getAlias();
    }

    public final void setRef(int version) {
        this.version = version;
    }

    public final long getVersion() {
        return this.version;
    }

    public final void setDescription(String description) {
        // Null becomes the empty string, so getSignature never returns null.
        this.description = description == null ? "" : description;
    }

    public final String getSignature() {
        return this.description;
    }

    public final void setMark(short mark) {
        this.category = mark;   // the list category (ItemStore reads it back as getCategory)
    }

    // the buddy group slot is the type byte of the buddy list (cmd 84) entry
    public final byte getGroup() {
        // getGroup and getGroupId read the same byte as getType; setGroup and setType both write
        // it.
        return this.channelType;
    }

    public final byte getGroupId() {
        return this.channelType;
    }

    public final void setGroup(byte group) {
        this.channelType = group;
    }

    /**
     * Passes the face id to the inherited subtype, the value the subtype-taking constructors set.
     */
    public final void setSlot(short faceId) {
        setSubtype(faceId);
    }
}
