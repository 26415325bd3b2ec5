/*
 * Keeps persistent app settings: six short levels and speeds, two name lists, a revision counter,
 * and enabled and finished flags. It also keeps a most-recently-used list of keys, each tied to a
 * slot from 0 to 2 and one possibly marked active. acquireSlot keeps that list at no more than
 * three keys. The constructor sets defaults and then hands the object to RecordStorage.loadGlobal,
 * and the mutators call RecordStorage.saveGlobal after a change. writeTo and readFrom define the
 * stored layout and must list fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveState implements StreamSerializable {
  private long created;
  private long modified;
  private short levelA;
  private short levelB;
  private short levelC;
  private short levelD;
  private short speedA;
  private short speedB;
  private int revisionCount;
  private Vector namesA;
  private Vector namesB;
  private boolean enabled;
  private boolean finished;
  public Vector records;


  protected SaveState() {

    created= 0L;
    modified= 0L;
    levelA= 0;
    levelB= 1;
    levelC= 0;
    levelD= 0;
    revisionCount= 0;
    speedA= 0;
    speedB= 0;
    enabled= true;
    finished= false;
    namesA= new Vector();
    namesB= new Vector();
    records= new Vector();
    // Must stay after the vectors are created, because readFrom appends to namesA, namesB and
    // records instead of replacing them.
    RecordStorage.loadGlobal(this);
  }

  /**
   * The layout is two booleans, two longs, four level shorts, the int revision and two speed
   * shorts. Each vector follows as an int count and then its items; every key is written as a long
   * id, a byte slot and a boolean active flag.
   */
  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeBoolean(enabled);
    stream.writeBoolean(finished);
    stream.writeLong(created);
    stream.writeLong(modified);
    stream.writeShort(levelA);
    stream.writeShort(levelB);
    stream.writeShort(levelC);
    stream.writeShort(levelD);
    stream.writeInt(revisionCount);
    stream.writeShort(speedA);
    stream.writeShort(speedB);
    stream.writeInt(namesA.size());
    for (int i= 0; i < namesA.size(); i++) {
      String s= (String) namesA.elementAt(i);
      RecordStore2.writeString(s, stream);
    }

    stream.writeInt(namesB.size());
    for (int i= 0; i < namesB.size(); i++) {
      String s= (String) namesB.elementAt(i);
      RecordStore2.writeString(s, stream);
    }

    stream.writeInt(records.size());
    for (int i= 0; i < records.size(); i++) {
      Key key= (Key) records.elementAt(i);
      stream.writeLong(Key.getId(key));
      stream.writeByte(Key.getFlags(key));
      stream.writeBoolean(Key.isDirty(key));
    }

  }

  /**
   * Reads in exactly the order writeTo writes, so changing one without the other breaks data
   * already stored. Because the lists are appended to, reading twice into one object duplicates
   * their entries.
   */
  public final void readFrom(DataInputStream stream) throws IOException {
    enabled= stream.readBoolean();
    finished= stream.readBoolean();
    created= stream.readLong();
    modified= stream.readLong();
    levelA= stream.readShort();
    levelB= stream.readShort();
    levelC= stream.readShort();
    levelD= stream.readShort();
    revisionCount= stream.readInt();
    speedA= stream.readShort();
    speedB= stream.readShort();
    int countA= stream.readInt();
    for (int i= 0; i < countA; i++) {
      String s= RecordStore2.readString(stream);
      namesA.addElement(s);
    }

    int countB= stream.readInt();
    for (int i= 0; i < countB; i++) {
      String s= RecordStore2.readString(stream);
      namesB.addElement(s);
    }

    int countRecords= stream.readInt();
    for (int i= 0; i < countRecords; i++) {
      // Each key is created with id 0, and its stored id, slot and active flag are then set on it.
      Key key= new Key(this, 0L);
      Key.setId(key, stream.readLong());
      Key.setFlags(key, stream.readByte());
      Key.setDirty(key, stream.readBoolean());
      records.addElement(key);
    }

  }

  /**
   * Builds a temporary key for id and finds it with Vector.indexOf, which compares entries using
   * equals.
   */
  protected final boolean isAbsent(long id) {

    int index= records.indexOf(new Key(this, id));
    if (index >= 0)
      return false;
    else
      return true;
  }

  /**
   * Returns the slot for id and moves its key to the front of records. A known id keeps its slot,
   * and with fewer than three keys a new id takes the lowest free slot. Otherwise it takes the
   * slot of the third key, or of the second if the third is active. For example, [A(1), B(0), C(2,
   * active)] plus a new D gives [D(0), A(1), C(2)].
   */
  protected final byte acquireSlot(long id) {

    int index= records.indexOf(new Key(this, id));

    Key key;
    if (index >= 0) {
      key= (Key) records.elementAt(index);
      records.removeElementAt(index);
    } else if (records.size() < 3) {
      key= new Key(this, id, findFreeSlot(), false);
    } else {
      Key key2= (Key) records.elementAt(2);
      if (!Key.isDirty(key2)) {
        records.removeElementAt(2);
      } else {
        key2= (Key) records.elementAt(1);
        records.removeElementAt(1);
      }
      key= new Key(this, id, Key.getFlags(key2), false);
    }

    // Inserting at the front after the removal keeps the newest key first and the least recently
    // used key last.
    records.insertElementAt(key, 0);

    RecordStorage.saveGlobal(this);

    return Key.getFlags(key);
  }

  /**
   * Clears the active mark on every key, then sets it on keys whose slot equals slot; if no key
   * has that slot, none stays active.
   */
  final void markActive(byte slot) {

    Key key;
    for (int i= 0; i < records.size(); i++) {
      key= (Key) records.elementAt(i);
      if (Key.isDirty(key)) {
        Key.setDirty(key, false);
      }

      if (Key.getFlags(key) == slot) {
        Key.setDirty(key, true);
      }
    }

    RecordStorage.saveGlobal(this);
  }

  /**
   * Returns the slot of the first active key, or -1 when no key is active.
   */
  final byte getActiveSlot() {

    Key key;
    for (int i= 0; i < records.size(); i++) {
      key= (Key) records.elementAt(i);
      if (Key.isDirty(key)) {
        return Key.getFlags(key);
      }
    }
    return -1;
  }

  /**
   * Marks each slot used by a stored key as -1, then returns the lowest of 0, 1, 2 still free, or
   * -1 when all are taken. For example, keys in slots 0 and 2 give 1.
   */
  private byte findFreeSlot() {

    byte[] slots= new byte[] { 0, 1, 2 };
    for (int i= 0; i < records.size(); i++) {
      slots[Key.getFlags((Key) records.elementAt(i))]= -1;
    }

    for (int i= 0; i < slots.length; i++) {
      if (slots[i] != -1)
        return slots[i];
    }

    return -1;
  }

  /**
   * Index 0-2 gives levelA-levelC, 3-4 gives speedA-speedB, 5 gives levelD, and any other index
   * gives -1.
   */
  protected final short getLevel(int index) {

    switch (index) {
      case 0:
        return levelA;
      case 1:
        return levelB;
      case 2:
        return levelC;
      case 3:
        return speedA;
      case 4:
        return speedB;
      case 5:
        return levelD;
    }
    return -1;
  }

  /**
   * Saves only when the chosen field actually changes; unknown indexes do nothing.
   */
  protected final void setLevel(int index, short value) {

    boolean shouldSave= false;

    switch (index) {
      case 0:
        if (levelA != value) {
          levelA= value;
          shouldSave= true;
        }
        break;
      case 1:
        if (levelB != value) {
          levelB= value;
          shouldSave= true;
        }
        break;
      case 2:
        if (levelC != value) {
          levelC= value;
          shouldSave= true;
        }
        break;
      case 3:
        if (speedA != value) {
          speedA= value;
          shouldSave= true;
        }
        break;
      case 4:
        if (speedB != value) {
          speedB= value;
          shouldSave= true;
        }
        break;
      case 5:
        if (levelD != value) {
          levelD= value;
          // For index 5, the Dispatcher flag is set to whether the new value is zero, and
          // shouldSave is then forced back to true so the change is still saved.
          shouldSave= levelD == 0;
          Dispatcher.setFlag(shouldSave);
          shouldSave= true;
        }
        break;
    }

    if (shouldSave) {
      RecordStorage.saveGlobal(this);
    }
  }

  /**
   * Index 6 maps to namesB and 7 to namesA. The stored vector itself is returned, so edits to it
   * are only persisted by a later saving call.
   */
  protected final Vector getList(int index) {

    switch (index) {
      case 6:
        return namesB;
      case 7:
        return namesA;
    }

    return null;
  }

  /**
   * Null lists and indexes other than 6 and 7 are ignored without saving.
   */
  protected final void setList(int index, Vector list) {

    if (list == null)
      return;

    switch (index) {
      case 6:
        namesB= list;
        RecordStorage.saveGlobal(this);
        break;
      case 7:
        namesA= list;
        RecordStorage.saveGlobal(this);
        break;
    }
  }

  /**
   * Saves before returning the new count, so a count of 4 becomes 5 and 5 is returned.
   */
  public final int incrementRevision() {

    revisionCount++;
    RecordStorage.saveGlobal(this);
    return revisionCount;
  }

  public final void disable() {

    enabled= false;
    RecordStorage.saveGlobal(this);
  }

  public final void markFinished() {

    finished= true;
    RecordStorage.saveGlobal(this);
  }

  public final boolean isEnabled() {

    return enabled;
  }

  public final boolean isFinished() {

    return finished;
  }
}
