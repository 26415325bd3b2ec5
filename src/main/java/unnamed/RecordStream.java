/*
 * Output wrapper with two modes. Mode 1 wraps an in-memory ByteArrayOutputStream whose bytes
 * toByteArray2 returns. Mode 2 writes to a FileStore record opened by id or created by name;
 * readData returns its name, and close or delete releases its handle.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class RecordStream {
   public OutputStream stream;
   private int mode = 0;
   private int recordId = -1;

   public RecordStream(ByteArrayOutputStream stream) {
      this.stream = stream;
      this.mode = 1;
   }

   public RecordStream(int recordId) {
      this.mode = 2;
      this.recordId = recordId;
      // An id of zero or less leaves stream null, so callers must check it before writing.
      if(recordId > 0) {
         this.stream = FileStore.openOutput(recordId);
      } else {
         this.stream = null;
      }
   }

   public RecordStream(String recordId, String recordMod, boolean flag) {
      this.mode = 2;
      this.recordId = FileStore.createFile(recordId, recordMod, 3);
      if(this.recordId > 0) {
         this.stream = FileStore.openOutput(this.recordId);
      } else {
         this.stream = null;
      }
   }

   public final int getMode() {
      return this.mode;
   }

   public final String readData() {
      return this.mode == 2?FileStore.getName(this.recordId):null;
   }

   public final synchronized void close() {
      try {
         if(this.stream != null) {
            this.stream.close();
         }

         // Only file-backed streams hold a FileStore handle. The in-memory mode stops after
         // closing its stream.
         if(this.mode != 2) {
            return;
         }

         FileStore.removeHandle(this.recordId);
         this.recordId = -1;
      } catch (Exception e) {
         return;
      }
   }

   public final byte[] toByteArray2() {
      return this.mode == 1?((ByteArrayOutputStream)this.stream).toByteArray():null;
   }

   /**
    * Unlike close, this nulls the stream without closing it and calls closeHandle instead of
    * removeHandle.
    */
   public final void delete() {
      if(this.mode == 2) {
         this.stream = null;
         FileStore.closeHandle(this.recordId);
         this.recordId = -1;
      }

   }
}
