/*
 * Keeps one list entry's id, name, state, type, expiry and member id array. It also holds a vector
 * of messages, newest first and capped at 20, and an unread counter capped at 20 that activate
 * raises and getEntries clears. A static vector of CacheItem objects is shared by all instances
 * and holds at most 100 items, ordered by use. store appends an item or moves it to the end, find
 * moves a hit to the end, and index 0 is dropped when the vector is full. Several public accessors
 * are aliases over the same fields, so getFlag, getSavedState and getState all read state, and
 * getAltKey and getGroupId both read id.
 */
package unnamed;

import java.util.Vector;

public final class CacheEntry extends ListEntry
{
    private long id;
    /**
     * Starts at 0, which makes getSubtype return -100 whatever the type is.
     */
    private byte state = 0;
    private byte type = 1;
    private String name = "";
    private long expiry;
    private long[] ids;
    protected boolean dirty = false;
    /**
     * Unread count that activate raises to at most 20 and getEntries resets. getCount reports it
     * only while active is true.
     */
    private int counter = 0;
    /**
     * Shared by every instance and only touched inside the class-locked store and find. The
     * initial capacity of 101 is above the 100-item bound that store keeps, so the vector does not
     * need to grow.
     */
    static Vector cache = new Vector(101);

    /**
     * sortKey and id both start as the given value, so getKey and getAltKey agree until setId
     * changes id alone.
     */
    protected CacheEntry(long id)
    {
        this.sortKey = id;
        this.id = id;
        super.setCategory((short)5);
    }

    public final long getId()
    {
        return this.id;
    }

    protected final void setId(long id)
    {
        this.id = id;
    }

    /**
     * A null or empty name both come back as "", so callers never receive null.
     */
    public final String getLabel()
    {
        if (this.name == null || this.name.length() == 0)
        {
            return "";
        }

        return this.name;
    }

    protected final void setName(String name)
    {
        this.name = name;
    }

    public final byte getType()
    {
        return this.type;
    }

    protected final void setType(byte type)
    {
        this.type = type;
    }

    public final byte getState()
    {
        return this.state;
    }

    /**
     * Returns true only when the value actually changed. An equal value is a no-op that returns
     * false.
     */
    protected final boolean setState(byte state)
    {
        if (this.state == state)
        {
            return false;
        }

        this.state = state;
        return true;
    }

    /**
     * Locks on entries, the same monitor getEntries uses. The oldest message at the end is dropped
     * before the newest is inserted at index 0, so the size never passes 20. Example: with 20
     * messages held, adding one removes index 19 and then inserts, leaving 20.
     */
    protected final void addEntry(Message2 message)
    {
        synchronized (entries)
        {
            if (entries.size() >= 20)
            {
                entries.removeElementAt(entries.size() - 1);
            }
            entries.insertElementAt(message, 0);
        }
    }

    /**
     * Synchronized on this entry. Each call adds one, and the clamp keeps the 21st and later calls
     * at 20.
     */
    public final synchronized void activate()
    {
        super.activate();

        this.counter++;
        if (this.counter >= 20)
        {
            this.counter = 20;
        }
    }

    /**
     * Marks the entry inactive and zeroes the counter before telling the transport it was read. It
     * then returns a new vector with the same elements, so later addEntry calls do not change what
     * the caller holds.
     */
    public final Vector getEntries()
    {
        synchronized (entries)
        {
            this.active = false;
            this.counter = 0;

            AppEngine.transport.markRead(this);

            Vector vector = new Vector(entries.size());
            for (int i = 0; i < entries.size(); i++)
            {
                vector.addElement(entries.elementAt(i));
            }
            return vector;
        }
    }

    /**
     * Returns 0 whenever active is false, even if counter is nonzero.
     */
    public final int getCount()
    {
        if (this.active)
        {
            return this.counter;
        }
        return 0;
    }

    public final long getExpiry()
    {
        return this.expiry;
    }

    protected final void setExpiry(long expiry) 
    {
        this.expiry = expiry;
    }

    /**
     * A null label is stored as "". An item equal to the new one, as judged by CacheItem.equals,
     * is removed first, so re-storing a key moves it to the end instead of duplicating it. Only
     * after that is index 0 evicted if 100 items remain. Example: with 100 items and a new key,
     * item 0 goes and the size stays 100; with an existing key the size drops to 99 before the
     * append.
     */
    public static synchronized void store(long key, short type, String label)
    {
        CacheItem item = new CacheItem(key);
        if (label == null)
          label = "";
        item.text = label;
        item.kind = type;

        if (cache.contains(item)) 
          cache.removeElement(item);

        if (cache.size() >= 100) 
          cache.removeElementAt(0);

        cache.addElement(item);
    }

    /**
     * Matches through indexOf with a probe item built from the key. A hit is moved to the end so
     * it is evicted last; a miss returns null.
     */
    public static synchronized CacheItem find(long key) 
    {
        CacheItem search = new CacheItem(key);
        int idx = cache.indexOf(search);
        if (idx == -1) 
          return null;

        CacheItem found = (CacheItem)cache.elementAt(idx);
        cache.removeElementAt(idx);
        cache.addElement(found);
        return found;
    }

    /**
     * Never returns null: an unset array reads as an empty one. Otherwise it returns the stored
     * array itself, so writing into it changes this entry.
     */
    public final long[] getIds() 
    {
        if (this.ids == null) 
          return new long[0];

        return this.ids;
    }

    public final void setIds(long[] values)
    {
        this.ids = values;
    }

    /**
     * The checks run in order. State 0 gives -100 whatever the type; otherwise type 0 gives -102
     * and any other type -101. Example: state 1 with type 1 gives -101.
     */
    public final short getSubtype()
    {
        if (this.state == 0) 
          return -100;

        if (this.type == 0) 
          return -102;

        return -101;
    }

    private long ownerId;
    private String notice = "";

    public final long getKey()
    {
        return this.sortKey;
    }

    public final long getAltKey()
    {
        return this.id;
    }

    public final long getGroupId()
    {
        return this.id;
    }

    public final String getName()
    {
        return getLabel();
    }

    /**
     * Stored through the superclass setter, not in a field of this class.
     */
    public final void setFaceId(short faceId)
    {
        super.setSubtype(faceId);
    }

    public final void setOwnerId(long ownerId)
    {
        this.ownerId = ownerId;
    }

    public final long getOwnerId()
    {
        return this.ownerId;
    }

    public final String getNotice()
    {
        return this.notice;
    }

    public final void setNotice(String notice)
    {
        // Null is stored as "", which keeps getNotice non-null.
        this.notice = notice == null ? "" : notice;
    }

    // receive state of the group (0 = messages blocked)
    public final byte getFlag()
    {
        return this.state;
    }

    public final void setFlag(byte flag)
    {
        // Goes through setState, so an equal value changes nothing, and the changed flag is
        // discarded.
        setState(flag);
    }

    public final byte getSavedState()
    {
        return this.state;
    }

    /**
     * Reads the type field.
     */
    public final byte getOnlineState()
    {
        return this.type;
    }

    /**
     * Returns 0 when no ids were set, because getIds substitutes an empty array.
     */
    public final int getMemberCount()
    {
        return getIds().length;
    }

    public final long[] getMemberIds()
    {
        return getIds();
    }

    public final void setMemberIds(long[] ids)
    {
        setIds(ids);
    }
}
