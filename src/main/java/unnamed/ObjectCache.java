/*
 * Caches Persistable values in two tiers of LruCache stores, with a Hashtable mapping each key to
 * the Slot2 that locates it, including the store now holding it. put makes room with evictFrom,
 * trying the primary store for depth 3 or more and the secondary store otherwise or when the
 * primary cannot make room. Slots pushed out of the primary move to its overflow, the secondary,
 * when that can take them. get honours each slot's deadline, and put, get, updateExpiry and clear
 * synchronize on one lock. decodeEntities is a separate text helper that turns character
 * references into characters and collapses whitespace.
 */
package unnamed;

import java.util.Hashtable;

public class ObjectCache {
    /**
     * Empty array used only as a monitor.
     */
    private int[] lock;
    private LruCache primaryStore;
    private LruCache secondaryStore;
    private Hashtable entries;
    private static ObjectCache instance;

    private ObjectCache(int capacity, boolean useAlternate) {
        this.lock = new int[0];
        this.entries = new Hashtable();
        this.primaryStore = new PrimaryCache(capacity);
        if (useAlternate) {
            this.secondaryStore = new AlternateSecondaryCache();
        } else {
            this.secondaryStore = new DefaultSecondaryCache();
        }

        this.primaryStore.overflow = this.secondaryStore;
    }

    /**
     * The first call fixes the single instance; later arguments have no effect, and useAlternate
     * is not passed on, so the secondary store is always a DefaultSecondaryCache.
     */
    public static ObjectCache getInstance(int capacity, boolean useAlternate) {
        if (instance == null) {
            instance = new ObjectCache(capacity, false);
        }

        return instance;
    }

    /**
     * Any existing entry for the key is removed before placement, so after a false result the key
     * has no entry at all.
     */
    public final boolean put(Object key, Persistable value, int depth) {
        synchronized(this.lock) {
            Slot2 slot;
            if (this.entries.containsKey(key)) {
                (slot = (Slot2)this.entries.get(key)).payload.removeEntry(slot);
                this.entries.remove(key);
            }

            // Depth 5 first tries the primary store and falls back to the secondary if no room can
            // be made there; depth 2 goes straight to the secondary.
            if (depth >= 3 && this.evictFrom(this.primaryStore, value.getTypeId(), depth)) {
                this.storeIn(this.primaryStore, key, value, depth);
                return true;
            } else if (this.evictFrom(this.secondaryStore, value.getTypeId(), depth)) {
                this.storeIn(this.secondaryStore, key, value, depth);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Changes only the deadline; returns false and stores nothing when the key is absent.
     */
    public final boolean updateExpiry(Object key, long deadline) {
        synchronized(this.lock) {
            if (this.entries.containsKey(key)) {
                Slot2 slot;
                (slot = (Slot2)this.entries.get(key)).deadline = deadline;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The slot the store returns is what entries maps the key to, so get and later evictions can
     * find it.
     */
    private void storeIn(LruCache store, Object key, Persistable value, int depth) {
        Slot2 slot = store.put(value, (Object)key, depth);
        this.entries.put(key, slot);
    }

    static int compareEntries(Slot2 first, Slot2 second) {
        return compareTimes(first.depth, first.elapsed, second.depth, second.elapsed);
    }

    /**
     * Each depth step outweighs 600000 time units: depths 3 and 2 with times 1000 and 5000 give
     * 600000 - 4000 = 596000, so the deeper slot compares greater unless the times differ by more.
     * The time difference is cast to int before adding.
     */
    static int compareTimes(int depth1, long time1, int depth2, long time2) {
        return (depth1 - depth2) * 600000 + (int)(time1 - time2);
    }

    /**
     * Returns null for an absent key; unlike get it takes no lock and ignores the deadline.
     */
    public final Class getClassOf(Object key) {
        Slot2 slot;
        return (slot = (Slot2)this.entries.get(key)) == null ? null : slot.clazz;
    }

    /**
     * A deadline equal to the current time still counts as live. A hit reads the value and then
     * refreshes the slot in its store; an expired entry is removed from both map and store and
     * null is returned, as for an absent key.
     */
    public final Persistable get(Object key, boolean ignoreExpiry) {
        synchronized(this.lock) {
            if (this.entries.containsKey(key)) {
                Slot2 slot = (Slot2)this.entries.get(key);
                if (ignoreExpiry || slot.deadline >= System.currentTimeMillis()) {
                    Persistable value = slot.payload.getValue(slot);
                    slot.payload.refresh(slot);
                    return value;
                }

                // Expired: drop the entry
                ObjectCache cache = this;
                Object staleKey = key;
                // Reentrant: this monitor is already held here.
                synchronized(this.lock) {
                    Slot2 stale;
                    if ((stale = (Slot2)cache.entries.get(staleKey)) != null) {
                        cache.entries.remove(staleKey);
                        stale.payload.removeEntry(stale);
                    }
                }
            }

            return null;
        }
    }

    // Frees room in the store by unlinking slots up to the one found, moving them to the overflow store where it has room
    private boolean evictFrom(LruCache store, int typeId, int depth) {
        // findFor picks the slot up to which entries must leave; if that is the head nothing needs
        // moving, and null means room cannot be made.
        Slot2 target;
        if ((target = store.findFor(typeId, depth)) == store.head) {
            return true;
        } else if (target == null) {
            return false;
        } else {
            LruCache overflow = store.overflow;
            Slot2 cursor = store.head;
            Slot2 evicted = null;

            Slot2 slot;
            // Detaches each slot after head, up to and including target, and links the detached
            // ones into a reversed chain through parent, so the loop below starts at target and
            // works back toward head.
            do {
                slot = cursor.parent;
                cursor.parent = cursor.parent.parent;
                slot.parent = evicted;
                evicted = slot;
            } while(slot != target);

            for(; evicted != null; evicted = cursor) {
                Persistable value = store.getValue(evicted);
                store.removeEntry(evicted);
                // A displaced slot moves to the overflow store only if that store can in turn make
                // room, which may cascade further; otherwise it is dropped from entries as well.
                if (overflow != null && evictFrom(overflow, evicted.index, evicted.depth)) {
                    // Read before insertEntry takes the slot, so the next detached slot is still
                    // reached.
                    cursor = evicted.parent;
                    overflow.insertEntry(value, evicted);
                } else {
                    this.entries.remove(evicted.value);
                    cursor = evicted.parent;
                }
            }

            return true;
        }
    }

    public final void clear() {
        synchronized(this.lock) {
            this.entries.clear();
            this.primaryStore.clear();
            this.secondaryStore.clear();
        }
    }

    /**
     * Leaves the stores and map unset; the cache methods rely on the fields the private
     * constructor fills.
     */
    public ObjectCache() {
    }

    /**
     * Null gives null. State 0 copies text, 1 follows an ampersand, 2 follows "&#", 3, 4 and 5
     * collect hex, decimal and octal digits, and 6 skips the rest of a whitespace run, so any run
     * of tabs, line breaks and spaces becomes one space.
     */
    public static String decodeEntities(String text) {
        if (text == null) {
            return null;
        } else {
            int state = 0;
            StringBuffer buffer = new StringBuffer();
            char[] chars = text.toCharArray();
            int digitCount = 0;
            int code = 0;

            for(int i = 0; i < chars.length; ++i) {
                switch(state) {
                case 0:
                    switch(chars[i]) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        buffer.append(' ');
                        state = 6;
                        continue;
                    case '&':
                        state = 1;
                        continue;
                    default:
                        buffer.append((char)chars[i]);
                        continue;
                    }
                // A lone ampersand at the very end is dropped, since the loop ends while still in
                // this state.
                case 1:
                    if (chars[i] == '#') {
                        state = 2;
                        code = 0;
                        digitCount = 0;
                    } else if (i + 4 <= chars.length && (chars[i] == 'a' || chars[i] == 'A') && (chars[i + 1] == 'm' || chars[i + 1] == 'M') && (chars[i + 2] == 'p' || chars[i + 2] == 'P') && chars[i + 3] == ';') {
                        buffer.append("&");
                        i += 3;
                    } else if (i + 3 <= chars.length && (chars[i] == 'l' || chars[i] == 'L') && (chars[i + 1] == 't' || chars[i + 1] == 'T') && chars[i + 2] == ';') {
                        buffer.append("<");
                        i += 2;
                    } else if (i + 3 <= chars.length && (chars[i] == 'g' || chars[i] == 'G') && (chars[i + 1] == 't' || chars[i + 1] == 'T') && chars[i + 2] == ';') {
                        buffer.append(">");
                        i += 2;
                    } else if (i + 5 <= chars.length && (chars[i] == 'a' || chars[i] == 'A') && (chars[i + 1] == 'p' || chars[i + 1] == 'P') && (chars[i + 2] == 'o' || chars[i + 2] == 'O') && (chars[i + 3] == 's' || chars[i + 3] == 'S') && chars[i + 4] == ';') {
                        buffer.append("'");
                        i += 4;
                    } else if (i + 5 <= chars.length && (chars[i] == 'q' || chars[i] == 'Q') && (chars[i + 1] == 'u' || chars[i + 1] == 'U') && (chars[i + 2] == 'o' || chars[i + 2] == 'O') && (chars[i + 3] == 't' || chars[i + 3] == 'T') && chars[i + 4] == ';') {
                        buffer.append("\"");
                        i += 4;
                    } else if (i + 5 <= chars.length && (chars[i] == 'n' || chars[i] == 'N') && (chars[i + 1] == 'b' || chars[i + 1] == 'B') && (chars[i + 2] == 's' || chars[i + 2] == 'S') && (chars[i + 3] == 'p' || chars[i + 3] == 'P') && chars[i + 4] == ';') {
                        buffer.append(" ");
                        i += 4;
                    } else {
                        buffer.append(chars[i - 1]);
                        buffer.append(chars[i]);
                    }

                    state = 0;
                    break;
                // An x chooses hex, an o octal and a digit decimal, the digit being reread in
                // state 4; any other character is dropped and the state stays 2.
                case 2:
                    if (chars[i] != 'x' && chars[i] != 'X') {
                        if (chars[i] == 'o' || chars[i] == 'O') {
                            state = 5;
                            break;
                        }

                        if (chars[i] > '9' || chars[i] < '0') {
                            break;
                        }

                        state = 4;
                        --i;
                        break;
                    }

                    state = 3;
                    break;
                case 3:
                    // Hex takes up to four digits: "&#x41;" builds 4, then 0x41 = 65, and the
                    // semicolon appends 'A'.
                    if (chars[i] > '9' || chars[i] < '0' || digitCount++ >= 4) {
                        if (chars[i] <= 'F' && chars[i] >= 'A' && digitCount++ < 4) {
                            code = (code << 4) + (chars[i] - 65 + 10);
                            break;
                        }

                        if (chars[i] <= 'f' && chars[i] >= 'a' && digitCount++ < 4) {
                            code = (code << 4) + (chars[i] - 97 + 10);
                            break;
                        }

                        // Codes above 65535 are dropped; a character other than a digit or
                        // semicolon ends the reference and is copied, losing the collected code.
                        if (chars[i] == ';') {
                            if (code <= 65535) {
                                buffer.append((char)code);
                            }

                            state = 0;
                            break;
                        }

                        buffer.append((char)chars[i]);
                        state = 0;
                        break;
                    }

                    code = (code << 4) + (chars[i] - 48);
                    break;
                case 4:
                    // Decimal takes up to five digits: "&#65;" builds 6, then 65, and appends 'A';
                    // a sixth digit is copied as text and the code is lost.
                    if (chars[i] > '9' || chars[i] < '0' || digitCount++ >= 5) {
                        if (chars[i] == ';') {
                            if (code <= 65535) {
                                buffer.append((char)code);
                            }

                            state = 0;
                            break;
                        }

                        buffer.append((char)chars[i]);
                        state = 0;
                        break;
                    }

                    code = code * 10 + (chars[i] - 48);
                    break;
                case 5:
                    if (chars[i] > '7' || chars[i] < '0' || digitCount++ >= 8) {
                        if (chars[i] == ';') {
                            if (code <= 65535) {
                                buffer.append((char)code);
                            }

                            state = 0;
                            break;
                        }

                        buffer.append((char)chars[i]);
                        state = 0;
                        break;
                    }

                    // Octal takes up to eight digits: "&#o101;" builds 1, 8, then 65.
                    code = (code << 3) + (chars[i] - 48);
                    break;
                // The decrement makes state 0 reread the first non-whitespace character.
                case 6:
                    if (chars[i] != ' ' && chars[i] != '\r' && chars[i] != '\n' && chars[i] != '\t') {
                        state = 0;
                        --i;
                    }
                }
            }

            return buffer.toString();
        }
    }
}
