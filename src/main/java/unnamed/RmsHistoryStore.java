package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Message history kept in a fixed pool of 300 numbered slots. Each saved Message2 is serialized
 * into a "qq_rms_history" entry at a free slot, and an index of entries, each holding the account
 * id, buddy uid and slot, is kept in save order. The index and the slot-use bytes are persisted
 * through writeTo/readFrom via RecordStorage.saveToRecord(this, 201). When every slot is taken,
 * the oldest entry's slot is reused. Up to 50 serialized messages are cached in memory, and the
 * public methods lock the records vector around the index, the slots and the cache.
 */
final class RmsHistoryStore implements StreamSerializable {
   /**
    * Index entries ordered oldest first; each long[3] holds the account id, the buddy uid and the
    * slot index.
    */
   private Vector records;
   private ContactManager owner;
   /**
    * One byte per slot. A value of 1 or more means used; 0 (never used) and -1 (deleted) both
    * count as free.
    */
   private byte[] slots;
   /**
    * Maps an index entry array to its serialized message bytes. Hashtable matches array keys by
    * identity, so only the very arrays in records can hit.
    */
   private Hashtable cache;

   public RmsHistoryStore(ContactManager owner) {
      this.owner = owner;
      this.slots = new byte[300];
      this.records = new Vector(301);
      this.cache = new Hashtable(50);
   }

   /**
    * Layout: the 300 slot bytes, the entry count, then for each entry two longs and the slot as a
    * short. Checked exceptions escape unchecked through rethrow.
    */
   public final void writeTo(DataOutputStream out) {
      try {
         Vector lock = this.records;
         synchronized(lock) {
            out.write(this.slots);
            int count = this.records.size();
            out.writeInt(count);

            for(int i = 0; i < count; ++i) {
               long[] entry = (long[])this.records.elementAt(i);
               out.writeLong(entry[0]);
               out.writeLong(entry[1]);
               out.writeShort((short)((int)entry[2]));
            }

         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void readFrom(DataInputStream in) {
      try {
         Vector lock = this.records;
         synchronized(lock) {
            // Must mirror writeTo's layout exactly. The cache is cleared because the freshly built
            // entry arrays can never match its old keys.
            in.readFully(this.slots);
            int count = in.readInt();
            this.records.removeAllElements();
            this.cache.clear();

            for(int i = 0; i < count; ++i) {
               long[] entry = new long[3];
               entry[0] = in.readLong();
               entry[1] = in.readLong();
               entry[2] = in.readShort();
               this.records.addElement(entry);
            }

         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * A null or empty vector does nothing, not even persisting. Otherwise the caller's vector is
    * copied and emptied, then saved from last to first, and the index is persisted once at the
    * end. For example, [A, B, C] enters the index as C, B, A, so loadRecords, which scans
    * backward, returns A, B, C.
    */
   public final synchronized void saveRecords(long buddyUid, Vector messages) {
      if(messages != null && messages.size() != 0) {
         Object[] pending;
         messages.copyInto(pending = new Object[messages.size()]);
         messages.removeAllElements();
         Vector lock = this.records;
         synchronized(lock) {
            for(int i = pending.length - 1; i > -1; --i) {
               this.saveRecord(buddyUid, (Message2)pending[i]);
            }

            RecordStorage.saveToRecord(this, 201);
         }
      }
   }

   private synchronized void saveRecord(long buddyUid, Message2 message) {
      short slotIdx = -1;
      int i = 0;

      // Finds the first slot whose byte is below 1; for example, slots [1, 1, -1, ...] give slot
      // 2. The body runs only once, since it ends in return.
      while(true) {
         if(i < this.slots.length) {
            if(this.slots[i] >= 1) {
               ++i;
               continue;
            }

            slotIdx = (short)i;
         }

         // No free slot: start over when empty, otherwise reuse the oldest record's slot
         if(slotIdx == -1) {
            if(this.records.size() == 0) {
               this.slots = new byte[300];
               slotIdx = 0;
            } else {
               long[] firstEntry = (long[])this.records.firstElement();
               this.records.removeElementAt(0);
               this.cache.remove(firstEntry);
               slotIdx = (short)((int)firstEntry[2]);
            }
         }

         // The write order must match the read order in loadRecords field for field.
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

         DataOutputStream outStream;
         byte[] data;
         try {
            outStream = new DataOutputStream(byteStream);
            outStream.writeInt(message.getMsgType());
            outStream.writeInt(message.getSubType());
            outStream.writeLong(message.getSenderId());
            RecordStore2.writeValue(message.getSenderName(), outStream);
            outStream.writeLong(message.getReceiverId());
            RecordStore2.writeValue(message.getReceiverName(), outStream);
            outStream.writeLong(message.getTime());
            outStream.writeInt(message.getSequence());
            RecordStore2.writeValue(message.getContent(), outStream);
            outStream.writeInt(message.getFlags());
            outStream.writeByte(message.getStatus());
            byteStream.flush();
            data = byteStream.toByteArray();
         } catch (Exception e) {
            data = null;
         } finally {
            try {
               byteStream.close();
            } catch (IOException e) {
               ;
            }
         }

         long[] newRecord = new long[3];
         newRecord[0] = SaveRecord.getRecordId(ContactManager.getProfileFromManager(this.owner));
         newRecord[1] = buddyUid;
         newRecord[2] = slotIdx;
         this.slots[slotIdx] = 1;
         // If serialization failed, the slot is still marked used and an index entry is still
         // added, but no bytes are written or cached.
         if(data != null) {
            RecordStorage.writeEntry(data, "qq_rms_history", slotIdx, 300);
            // i is reused as the cache limit, min(50, 300) = 50. When the cache is full and not
            // larger than the index, the index has at least 50 entries, so the five evicted
            // positions stay in range. For example, 120 entries evict positions 70 to 74.
            i = Math.min(50, 300);
            if(this.cache.size() >= i) {
               if(i < 5 || this.cache.size() > this.records.size()) {
                  this.cache.clear();
               } else {
                  int cacheSize = this.records.size() - i;

                  for(int j = cacheSize; j < cacheSize + 5; ++j) {
                     this.cache.remove(this.records.elementAt(j));
                  }
               }
            }

            this.cache.put(newRecord, data);
         }

         this.records.addElement(newRecord);
         return;
      }
   }

   /**
    * Removes the current account's entries for this buddy, or all of the current account's entries
    * when uin is 0. Freed slots become -1, which the slot scan treats as free. Walking backward
    * keeps the remaining indexes valid during removal.
    */
   public final synchronized void deleteRecords(long uin) {
      Vector lock = this.records;
      synchronized(lock) {
         long accountId = SaveRecord.getRecordId(ContactManager.getProfileFromManager(this.owner));
         int size = this.records.size();

         for(int i = size - 1; i > -1; --i) {
            long[] entry;
            if((entry = (long[])this.records.elementAt(i))[0] == accountId && (entry[1] == uin || uin == 0L)) {
               this.records.removeElementAt(i);
               this.cache.remove(entry);
               this.slots[(short)((int)entry[2])] = -1;
            }
         }

         RecordStorage.saveToRecord(this, 201);
      }
   }

   /**
    * Matches on the account id alone, so every buddy's history for that account goes.
    */
   public final synchronized void deleteByAccount(long uin) {
      Vector lock = this.records;
      synchronized(lock) {
         int size = this.records.size();

         for(int i = size - 1; i > -1; --i) {
            long[] entry;
            if((entry = (long[])this.records.elementAt(i))[0] == uin) {
               this.records.removeElementAt(i);
               this.cache.remove(entry);
               this.slots[(short)((int)entry[2])] = -1;
            }
         }

         RecordStorage.saveToRecord(this, 201);
      }
   }

   /**
    * Walks the index newest first and collects up to maxCount messages for the current account and
    * this buddy, taking bytes from the cache or else from the history store. Empty or unreadable
    * data and messages with a sequence of 0 or less are skipped and not counted toward maxCount.
    */
   public final synchronized Vector loadRecords(long buddyUid, int maxCount) {
      Vector lock = this.records;
      synchronized(lock) {
         Vector resultVec = new Vector(maxCount);
         long accountId = SaveRecord.getRecordId(ContactManager.getProfileFromManager(this.owner));
         int size = this.records.size();
         int count = 0;

         for(int i = size - 1; i > -1 && count < maxCount; --i) {
            long[] entry;
            if((entry = (long[])this.records.elementAt(i))[0] == accountId && entry[1] == buddyUid) {
               Object cached;
               byte[] data;
               if((cached = this.cache.get(entry)) != null) {
                  data = (byte[])cached;
               } else {
                  data = RecordStorage.readEntry("qq_rms_history", (short)((int)entry[2]), 300);
               }

               if(data != null && data.length > 0) {
                  DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data));

                  try {
                     Message2 message;
                     (message = new Message2()).setMsgType(inStream.readInt());
                     message.setSubType(inStream.readInt());
                     message.setSenderId(inStream.readLong());
                     message.setSenderName(RecordStore2.readValue(inStream));
                     message.setReceiverId(inStream.readLong());
                     message.setReceiverName(RecordStore2.readValue(inStream));
                     message.setTime(inStream.readLong());
                     message.setSequence(inStream.readInt());
                     message.setContent(RecordStore2.readValue(inStream));
                     message.setFlags(inStream.readInt());
                     message.setStatus(inStream.readByte());
                     if(message.getSequence() > 0) {
                        resultVec.addElement(message);
                        ++count;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  } finally {
                     try {
                        inStream.close();
                     } catch (IOException e) {
                        ;
                     }
                  }
               }
            }
         }

         return resultVec;
      }
   }

   /**
    * Saves one message without taking the records lock and without persisting the index.
    */
   static void saveRecord(RmsHistoryStore store, long buddyUid, Message2 message) {
      store.saveRecord(buddyUid, message);
   }

   // Rethrows checked stream exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
