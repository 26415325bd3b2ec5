/*
 * Holds an id, a flags byte and a dirty flag, and two keys are equal when their ids are equal. The
 * static helpers read and write these fields.
 */
package unnamed;

final class Key {

    private long id;

    private byte flags;

    private boolean dirty;

    Key(SaveState store, long id) {
        this(store, id, (byte)0, false);
    }

    /**
     * The store argument is not kept and the dirty argument is not used, so every new key starts
     * with dirty false.
     */
    Key(SaveState store, long id, byte flags, boolean dirty) {
        this.id = 0L;
        this.flags = 0;
        this.dirty = false;
        this.id = id;
        this.flags = flags;
        this.dirty = false;
    }

    public final boolean equals(Object other) {
        // Flags and dirty are ignored here, so any two keys with the same id are equal.
        return this.id == ((Key)other).id;
    }

    /**
     * 获取 id
     */
    static long getId(Key key) {
        return key.id;
    }

    /**
     * 获取 flags
     */
    static byte getFlags(Key key) {
        return key.flags;
    }

    /**
     * 获取脏标记
     */
    static boolean isDirty(Key key) {
        return key.dirty;
    }

    /**
     * 设置脏标记
     */
    static void setDirty(Key key, boolean dirty) {
        key.dirty = dirty;
    }

    /**
     * 设置 flags
     */
    static void setFlags(Key key, byte flags) {
        key.flags = flags;
    }

    /**
     * 设置 id
     */
    static void setId(Key key, long id) {
        key.id = id;
    }
}
