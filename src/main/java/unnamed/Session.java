/*
 * Tracks the transfer tasks and their records for one connection, decodes incoming replies with
 * command 101, and builds the outgoing byte messages. Incoming blocks go through handleBlock to
 * decodePacket, which picks a reply class from the body subtype at offset 32. The result then goes
 * to a listener waiting in manager.pendingAcks, or to a NetworkTask found by marker type, session
 * id and mode; failing that, a new ReceiveTask is made for mode 1. The builder methods all start
 * with a 56-byte header of 40 device-id bytes and a 16-byte marker. flush sends the periodic
 * keep-alive byte and polls every task, and attach must run before any method that uses the
 * manager or transport.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public class Session implements EventSink, PacketListener {
   /**
    * Transfer tasks in insertion order; findHandler casts mode 0 tasks to FileTransferSession and
    * mode 1 tasks to ReceiveTask, so a task's mode must match its class.
    */
   private Vector handlers = new Vector();
   /**
    * Records looked up by sessionId, deadline, slot and kind; several methods check it for null,
    * though it is never set to null here.
    */
   public Vector entries = new Vector();
   private Dispatcher manager;
   private MessageHandler transport;
   /**
    * Four 16-byte marker keys filled in by the static block; getMarkerKey and typeOf map between
    * them and the type numbers 0 to 3.
    */
   private static byte[] markerA;
   private static byte[] markerB;
   private static byte[] markerC;
   private static byte[] markerD;
   private MessageHandler unusedTransportPlaceholder;
   /**
    * Counters handed out by nextReceiveSequence and getSequenceId; both are seeded randomly by
    * attach.
    */
   private short receiveSequence = 0;
   private short sendSequence = 0;
   /**
    * Counts flush calls while active; a keep-alive is sent whenever it is a multiple of 36000.
    */
   private int tickCount = 0;
   /**
    * Set once a command-100 reply reaches onPacket, together with status, keyData and extraData.
    */
   private boolean ready = false;
   private byte status;
   private byte[] keyData = null;
   private byte[] extraData = null;
   private boolean active = false;

   /**
    * Must be called before handleBlock, createItem, notifyChange or flush, because those use
    * manager or transport.
    */
   public final void attach(Dispatcher manager, MessageHandler transport) {
      this.manager = manager;
      this.transport = transport;
      Random random = new Random();
      // nextInt(32767) already returns 0 to 32766, so Math.abs and % 32767 leave it unchanged, and
      // the cast to short keeps it positive.
      this.sendSequence = (short)(Math.abs(random.nextInt(32767)) % 32767);
      this.receiveSequence = (short)(Math.abs(random.nextInt(32767)) % 32767);
   }

   public final void setSequenceId(short sequence) {
      this.receiveSequence = sequence;
   }

   public final short getSequenceId() {
      // Post-increment returns the current value and then advances it, so the first call after
      // attach returns the random seed itself.
      short current = this.sendSequence++;
      if (this.sendSequence > 32767) {
         this.sendSequence = (short)0;
      }

      return current;
   }

   public final short nextReceiveSequence() {
      // Same post-increment pattern as getSequenceId, applied to the receive counter.
      short current = this.receiveSequence++;
      if (this.receiveSequence > 32767) {
         this.receiveSequence = (short)0;
      }

      return current;
   }

   /**
    * Linear search for the first task whose startTime, kind and mode all equal the arguments.
    * Tasks with a mode other than 0 or 1 are skipped. Any exception, such as a ClassCastException
    * when a task's mode does not match its class, ends the search with null.
    */
   private NetworkTask findHandler(int kind, long startTime, int mode) {
      NetworkTask result = null;

      try {
         int index = 0;

         while (index < this.handlers.size()) {
            NetworkTask task = (NetworkTask)this.handlers.elementAt(index);
            if (task.mode == 0) {
               FileTransferSession sender;
               if (startTime == (sender = (FileTransferSession)task).startTime && kind == sender.kind && mode == sender.mode) {
                  return sender;
               }
            } else if (task.mode == 1) {
               ReceiveTask receiver;
               if (startTime == (receiver = (ReceiveTask)task).startTime && kind == receiver.kind && mode == receiver.mode) {
                  return receiver;
               }
            }

            ++index;
         }

         return result;
      } catch (Exception e) {
         return result;
      }
   }

   /**
    * Appends the first task directly. After that, the loop checks each stored task in turn: when
    * the new task differs from that task in kind, startTime or mode, it is appended unless the
    * Vector already contains an equal object. For example, with one stored task (kind 1, time 5,
    * mode 0), a task with the same three values is not added, but one with kind 2 is. With several
    * stored tasks, it only has to differ from one of them to be added.
    */
   public final void addHandler(NetworkTask task) {
      if (this.handlers.size() == 0) {
         this.handlers.addElement(task);
      } else {
         for(int index = 0; index < this.handlers.size(); ++index) {
            if (task.kind != ((NetworkTask)this.handlers.elementAt(index)).kind || task.startTime != ((NetworkTask)this.handlers.elementAt(index)).startTime || task.mode != ((NetworkTask)this.handlers.elementAt(index)).mode) {
               if (!this.handlers.contains(task)) this.handlers.addElement(task);
            }
         }
      }

   }

   public final void removeHandler(NetworkTask task) {
      int index;
      // Vector.indexOf uses equals, so only an equal task is removed, and nothing happens when
      // none is present.
      if ((index = this.handlers.indexOf(task)) >= 0) {
         this.handlers.removeElement(task);
      }

   }

   /**
    * Adds the record unless an equal one (by equals) is already in the list, so a record is never
    * stored twice.
    */
   public final void join(SettingsRecord entry) {
      if (this.entries.size() == 0) {
         this.entries.addElement(entry);
      } else {
         int index;
         if ((index = this.entries.indexOf(entry)) == -1) {
            this.entries.addElement(entry);
         }
      }

   }

   public final void removeEntry(int id) {
      // When no record has this id, findEntry returns null and removeElement(null) removes nothing
      // unless the list holds a null element.
      this.entries.removeElement(this.findEntry(id));
   }

   /**
    * The loop does not break, so when several records share a sessionId, the last one in the list
    * is returned; null means no match.
    */
   private SettingsRecord findEntry(int id) {
      SettingsRecord found = null;

      for(int index = 0; index < this.entries.size(); ++index) {
         if (id == ((SettingsRecord)this.entries.elementAt(index)).sessionId) {
            found = (SettingsRecord)this.entries.elementAt(index);
         }
      }

      return found;
   }

   /**
    * Returns the static marker array itself for types 0 to 3, and null for any other type.
    */
   public static byte[] getMarkerKey(int type) {
      byte[] marker;
      switch (type) {
         case 0:
            marker = markerA;
            break;
         case 1:
            marker = markerB;
            break;
         case 2:
            marker = markerC;
            break;
         case 3:
            marker = markerD;
            break;
         default:
            marker = null;
      }

      return marker;
   }

   private static boolean markersEqual(byte[] first, byte[] second) {
      boolean equal = true;

      // Compares exactly the first 16 bytes; a null array or one shorter than 16 throws, and bytes
      // past index 15 are ignored.
      for(int index = 0; index < 16; ++index) {
         if (first[index] != second[index]) {
            equal = false;
            break;
         }
      }

      return equal;
   }

   /**
    * Checks the markers in the order A, B, C, D and returns 0 to 3 for the first equal one, or -1
    * when none matches. handleBlock uses this number as the task kind.
    */
   public final int typeOf(byte[] marker) {
      int type = -1;
      if (markersEqual(marker, markerA)) {
         type = 0;
      } else if (markersEqual(marker, markerB)) {
         type = 1;
      } else if (markersEqual(marker, markerC)) {
         type = 2;
      } else if (markersEqual(marker, markerD)) {
         type = 3;
      }

      return type;
   }

   /**
    * Writes the name without its last four characters, encoded with the platform default charset,
    * into buffer from offset 0, followed by 26 fixed bytes. The buffer must hold the name bytes
    * plus 26. For example, "a.jpg" becomes "a" and fills offsets 0 to 26. A name shorter than four
    * characters throws StringIndexOutOfBoundsException. Returns the unchanged name.
    */
   public static String writeFileName(int type, String fileName, byte[] buffer) {
      int typeCode = 65;
      // Type 0 and any unlisted type (including 3) keep code 65; type 1 gives 66 and type 2 gives
      // 68.
      switch (type) {
         case 0:
            typeCode = 65;
            break;
         case 1:
            typeCode = 66;
            break;
         case 2:
            typeCode = 68;
      }

      String original = fileName;
      // the last four characters (the extension) are dropped
      fileName = fileName.substring(0, fileName.length() - 4);
      byte[] nameBytes = fileName.getBytes();
      TextUtil.copyBytes(buffer, 0, nameBytes, 0, nameBytes.length);
      int offset = 0 + nameBytes.length;
      buffer[offset++] = 19;
      buffer[offset++] = 76;
      buffer[offset++] = 21;
      buffer[offset++] = 50;
      // The only variable byte in the fixed tail is the type code, at offset nameLength + 4.
      buffer[offset++] = (byte)typeCode;
      buffer[offset++] = 65;
      buffer[offset++] = 57;
      buffer[offset++] = 57;
      buffer[offset++] = 57;
      buffer[offset++] = 57;
      buffer[offset++] = 57;
      buffer[offset++] = 57;
      buffer[offset++] = 32;
      buffer[offset++] = 0;
      buffer[offset++] = 57;
      buffer[offset++] = 0;
      buffer[offset++] = 0;
      buffer[offset++] = -1;
      buffer[offset++] = 0;
      buffer[offset++] = -122;
      buffer[offset++] = 2;
      buffer[offset++] = -53;
      buffer[offset++] = -50;
      buffer[offset++] = -52;
      buffer[offset++] = -27;
      buffer[offset] = 13;
      return original;
   }

   /**
    * Layout: bytes 0-39 are the device id, 40-55 the marker, 56 holds 2, and 57-68 are zeroed
    * fields. From 69 come the label, 0x1F, the GB-encoded name, 0x1F and the size text. Without a
    * name, the label's separator is followed directly by the size text. Returns null when device
    * or marker is null.
    */
   public static byte[] buildFileMessage(PacketHeader device, byte[] marker, String fileName, long fileSize) {
      if (device != null && marker != null) {
         int length = 69;
         int nameLength = 0;
         int labelLength = 0;
         String label = "Send File";
         // The label is a non-empty constant, so this branch always runs and adds its 9 bytes plus
         // one separator, giving 79 before the name.
         if (label.length() > 0) {
            labelLength = label.getBytes().length;
            length = 69 + (labelLength + 1);
         }

         if (fileName != null) {
            // The name is encoded twice, once here for its length and again when copied, so both
            // encodings must give the same number of bytes.
            nameLength = TextUtil.encodeGb(fileName).length;
            length += nameLength + 1;
         }

         // The size is written as decimal digits, a space and two fixed characters, encoded with
         // the default charset, so its byte count varies with the platform.
         String sizeText = fileSize + " \u5b57\u8282";
         int sizeLength = sizeText.getBytes().length;
         // For example, a 4-byte name gives 69 + 10 + 5 = 84 bytes before the size text, and that
         // text fills the array exactly to its end.
         byte[] message = new byte[length + sizeLength];
         TextUtil.copyRange(message, 0, device.getIdBytes(), 40);
         TextUtil.copyRange(message, 40, marker, 16);
         message[56] = 2;
         TextUtil.writeUnsignedInt(message, 57, 0L);
         TextUtil.writeShort(message, 61, (short)0);
         TextUtil.writeUnsignedInt(message, 63, 0L);
         TextUtil.writeShort(message, 67, (short)0);
         // fields after offset 69 are separated by 0x1F
         TextUtil.copyRange(message, 69, label.getBytes(), labelLength);
         int offset = labelLength + 69;
         message[offset] = 31;
         ++offset;
         if (fileName != null) {
            TextUtil.copyRange(message, offset, TextUtil.encodeGb(fileName), nameLength);
            offset += nameLength;
            message[offset] = 31;
            ++offset;
         }

         TextUtil.copyBytes(message, offset, sizeText.getBytes(), 0, sizeLength);
         return message;
      } else {
         return null;
      }
   }

   /**
    * Returns the bare 56-byte header (id at 0-39, marker at 40-55), the same bytes that fillHeader
    * writes.
    */
   public static byte[] buildHeader(PacketHeader device, byte[] marker) {
      if (device != null && marker != null) {
         byte[] header;
         TextUtil.copyRange(header = new byte[56], 0, device.getIdBytes(), 40);
         TextUtil.copyRange(header, 40, marker, 16);
         return header;
      } else {
         return null;
      }
   }

   /**
    * 71-byte request: the header, byte 56 set to 1, then zero fields of 4, 2, 2, 4 and 2 bytes at
    * offsets 57, 61, 63, 65 and 69, ending exactly at 71.
    */
   public final byte[] buildRequest(PacketHeader device, byte[] marker) {
      if (device != null && marker != null) {
         byte[] request;
         fillHeader(request = new byte[71], 0, device, marker);
         request[56] = 1;
         TextUtil.writeUnsignedInt(request, 57, 0L);
         TextUtil.writeShort(request, 61, (short)0);
         TextUtil.writeShort(request, 63, (short)0);
         TextUtil.writeUnsignedInt(request, 65, 0L);
         TextUtil.writeShort(request, 69, (short)0);
         return request;
      } else {
         return null;
      }
   }

   /**
    * Instance form of buildHeader: a 56-byte buffer holding only the id and marker.
    */
   public final byte[] buildShortRequest(PacketHeader device, byte[] marker) {
      if (device != null && marker != null) {
         byte[] request;
         fillHeader(request = new byte[56], 0, device, marker);
         return request;
      } else {
         return null;
      }
   }

   /**
    * 96-byte message: the header, byte 56 set to 2 and zeroed fields at 57-68. Then come the value
    * at 69-72, the flags at 73-74, the size at 75-78, 16 content bytes at 79-94 and a final 1 at
    * 95. Returns null when device or marker is null.
    */
   public final byte[] buildUpdate(PacketHeader device, byte[] marker, long value, short flags, long size, byte[] content) {
      if (device != null && marker != null) {
         byte[] update;
         fillHeader(update = new byte[96], 0, device, marker);
         update[56] = 2;
         TextUtil.writeUnsignedInt(update, 57, 0L);
         TextUtil.writeShort(update, 61, (short)0);
         TextUtil.writeUnsignedInt(update, 63, 0L);
         TextUtil.writeShort(update, 67, (short)0);
         byte[] valueBytes;
         // The value is written into a scratch array first so its four bytes can be copied in
         // reverse order.
         TextUtil.writeUnsignedInt(valueBytes = new byte[4], 0, value);
         // the value is stored with its byte order reversed
         update[69] = valueBytes[3];
         update[70] = valueBytes[2];
         update[71] = valueBytes[1];
         update[72] = valueBytes[0];
         TextUtil.writeShort(update, 73, flags);
         TextUtil.writeUnsignedInt(update, 75, size);
         TextUtil.copyRange(update, 79, content, 16);
         update[95] = 1;
         return update;
      } else {
         return null;
      }
   }

   /**
    * Copies the id to 0-39 and the marker to 40-55, and returns 56, the first free offset; the
    * builders here do not use the return value.
    */
   private static int fillHeader(byte[] buffer, int offset, PacketHeader device, byte[] marker) {
      TextUtil.copyRange(buffer, 0, device.getIdBytes(), 40);
      TextUtil.copyRange(buffer, 40, marker, 16);
      return 56;
   }

   /**
    * Fills a LabeledEntry from a reply body: dataType is forced to 0, resultCode is read from
    * offset 34, payload from 46-61, and the label is decoded as UTF-16 from 62 to the end. A
    * device that is not a LabeledEntry, or a body shorter than 62 bytes (negative array size),
    * ends up in the catch and returns false.
    */
   private static boolean parseReply(PacketHeader device, byte[] data) {
      boolean ok = true;

      try {
         LabeledEntry packet;
         (packet = (LabeledEntry)device).dataType = 0;
         packet.resultCode = TextUtil.readShort(data, 34);
         if (packet.payload == null) {
            // The payload array is reused when present and only allocated on first use.
            packet.payload = new byte[16];
         }

         TextUtil.copyBytesTo(data, 46, packet.payload, 16);
         int length;
         byte[] text = new byte[length = data.length - 62];
         TextUtil.copyBytesTo(data, 62, text, length);
         packet.label = TextUtil.decodeUtf16(text, 0, text.length);
      } catch (Exception e) {
         e.printStackTrace();
         ok = false;
      }

      return ok;
   }

   /**
    * Needs at least 62 bytes and a payload at 46-61 equal to one of the four markers; otherwise
    * the payload is cleared and false is returned. Then it collects the positions of 0x1F bytes
    * from offset 73 on. For example, "x", 0x1F, "y", 0x1F, "42ab" gives the title "y" and the
    * sequence 42. With no separator only the payload is set, and a third separator overflows the
    * two-slot array and yields false.
    */
   private boolean parseFileReply(PacketHeader header, byte[] data) {
      boolean ok = true;

      try {
         NamedRecord reply;
         Codec2.readHeader(reply = (NamedRecord)header, data);
         // The header has already been read into reply before this check, so a short body still
         // leaves those fields set.
         if (62 > data.length) {
            return false;
         }

         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
         if (markersEqual(reply.payload, markerA) || markersEqual(reply.payload, markerB) || markersEqual(reply.payload, markerD) || markersEqual(reply.payload, markerC)) {
            int count = 0;
            int[] separators = new int[2];

            for(int index = 73; index < data.length; ++index) {
               if (data[index] == 31) {
                  separators[count] = index;
                  ++count;
               }
            }

            int offset = 73;
            if (count == 2) {
               // With two separators, the title is the second field, decoded as GBK; a decode
               // failure leaves the title unchanged.
               int length = separators[0] - 73;
               byte[] field;
               if (length > 0) {
                  TextUtil.copyBytesTo(data, 73, field = new byte[length], field.length);
                  new String(field);
               }

               length = separators[1] - separators[0] - 1;
               if (length > 0) {
                  TextUtil.copyBytesTo(data, separators[0] + 1, field = new byte[length], field.length);

                  try {
                     reply.title = TextUtil.decodeGbk(field);
                  } catch (Exception e) {
                  }
               }

               // The last field runs from just past the second separator to the end of data, and
               // only its leading digits are kept.
               length = data.length - separators[1] - 1;
               TextUtil.copyBytesTo(data, separators[1] + 1, field = new byte[length], length);
               reply.sequence = parseLeadingDigits(field);
            } else if (count == 1) {
               // With one separator, the first field becomes the title, using the default charset,
               // and the remainder after the separator gives the sequence.
               int length = separators[0] - 73;
               byte[] field;
               if (length > 0) {
                  TextUtil.copyBytesTo(data, 73, field = new byte[length], field.length);
                  offset = 73 + (length + 1);
                  reply.title = new String(field);
               }

               TextUtil.copyBytesTo(data, separators[0] + 1, field = new byte[length = data.length - separators[0] - 1], length);
               reply.sequence = parseLeadingDigits(field);
            }
         } else {
            reply.payload = null;
            ok = false;
         }
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Keeps the run of digits at the start of the text: "42abc" gives 42, and "abc", an empty array
    * or null give 0. parseInt limits the value to the int range, so a longer run such as eleven
    * nines throws, is caught, and gives 0.
    */
   private static long parseLeadingDigits(byte[] data) {
      if (data == null) {
         return 0L;
      } else {
         long value = 0L;

         try {
            String text = new String(data);
            StringBuffer digits = new StringBuffer();
            char[] chars = text.toCharArray();
            int index = 0;

            while (index < chars.length) {
               if (!Character.isDigit(chars[index])) {
                  break;
               }

               digits.append(chars[index]);
               ++index;
            }

            if (digits.length() > 0) {
               value = (long)Integer.parseInt(digits.toString());
            }
         } catch (Exception e) {
            value = 0L;
            e.printStackTrace();
         }

         return value;
      }
   }

   /**
    * Reads the header into a DefaultRsp and copies the 16-byte payload from offset 46, with no
    * marker check. A cast failure or a short body returns false.
    */
   private boolean parseSimpleReply(PacketHeader header, byte[] data) {
      boolean ok = true;

      try {
         DataRecord2 reply;
         Codec2.readHeader(reply = (DefaultRsp)header, data);
         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Same steps as parseSimpleReply, but the header must be a BaseLog.
    */
   private boolean parseAltReply(PacketHeader header, byte[] data) {
      boolean ok = true;

      try {
         DataRecord2 reply;
         Codec2.readHeader(reply = (BaseLog)header, data);
         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Same steps as parseSimpleReply, but the header must be an EmptyResult.
    */
   private boolean parseOtherReply(PacketHeader header, byte[] data) {
      boolean ok = true;

      try {
         DataRecord2 reply;
         Codec2.readHeader(reply = (EmptyResult)header, data);
         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Variant of parseFileReply whose fields start at offset 77 and whose title uses the default
    * charset rather than GBK. A body shorter than 77 bytes fails when the array is allocated and
    * returns false. Up to three separators fit the array; with exactly three, neither branch below
    * runs, so only the payload is set, and a fourth separator makes the result false.
    */
   private boolean parseExtendedFileReply(PacketHeader header, byte[] data) {
      boolean ok = true;

      try {
         NamedRecord reply;
         Codec2.readHeader(reply = (NamedRecord)header, data);
         if (62 > data.length) {
            return false;
         }

         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
         if (!markersEqual(reply.payload, markerA) && !markersEqual(reply.payload, markerB) && !markersEqual(reply.payload, markerD) && !markersEqual(reply.payload, markerC)) {
            reply.payload = null;
            return false;
         }

         int index = 77;
         int count = 0;
         int[] separators = new int[3];
         byte[] body;
         TextUtil.copyBytes(body = new byte[data.length - 77], 0, data, 77, data.length - 77);

         for(; index < data.length; ++index) {
            if (data[index] == 31) {
               separators[count] = index;
               ++count;
            }
         }

         if (count == 2) {
            int length;
            byte[] field;
            if ((length = separators[0] - 77) > 0) {
               TextUtil.copyBytesTo(data, 77, field = new byte[length], field.length);
               new String(field);
            }

            if ((length = separators[1] - separators[0] - 1) > 0) {
               TextUtil.copyBytesTo(data, separators[0] + 1, field = new byte[length], field.length);
               reply.title = new String(field);
            }

            // The sequence comes from the leading digits after the second separator; for example,
            // "7,x" gives 7.
            length = data.length - separators[1] - 1;
            TextUtil.copyBytesTo(data, separators[1] + 1, field = new byte[length], length);
            reply.sequence = parseLeadingDigits(field);
         } else if (count == 1) {
            int length = separators[0] - 77;
            byte[] field;
            if (length > 0) {
               TextUtil.copyBytesTo(data, 77, field = new byte[length], field.length);
               reply.title = new String(field);
            }

            TextUtil.copyBytesTo(data, separators[0] + 1, field = new byte[length = data.length - separators[0] - 1], length);
            reply.sequence = parseLeadingDigits(field);
         }
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Reads a chunk reply into a FileRecord. The payload comes from 46-61, offset from 75-78, flags
    * from 79-80, size from 81-84 and content from 85-100. The body must be at least 101 bytes, or
    * the catch returns false.
    */
   private boolean parseChunkReply(PacketHeader header, byte[] data) {
      FileRecord reply = (FileRecord)header;
      boolean ok = true;

      try {
         Codec2.readHeader(reply, data);
         if (reply.payload == null) {
            reply.payload = new byte[16];
         }

         TextUtil.copyBytes(reply.payload, 0, data, 46, 16);
         reply.offset = TextUtil.readUnsignedInt(data, 75);
         reply.flags = TextUtil.readShort(data, 79);
         reply.size = TextUtil.readUnsignedInt(data, 81);
         if (reply.content == null) {
            reply.content = new byte[16];
         }

         TextUtil.copyBytesTo(data, 85, reply.content, 16);
      } catch (Exception e) {
         ok = false;
         e.printStackTrace();
      }

      return ok;
   }

   /**
    * Returns null unless the header is at least 15 bytes, records its own length at offset 1 and
    * carries command 101 at offset 5. Header byte 13 equal to 1 marks a text block: the whole body
    * is decoded as UTF-16 into a plain PacketHeader. Otherwise the body shapes the result. Zero
    * words at body offsets 8 and 12 give a LabeledEntry; other bodies are dispatched on the short
    * at offset 32.
    */
   private Packet2 decodePacket(byte[] header, byte[] body) {
      if (header != null && body != null && header.length >= 15) {
         boolean ok = false;
         PacketHeader packet = new PacketHeader();

         try {
            int length;
            if ((length = header.length) < 15) {
               return null;
            }

            // the header carries its own length at offset 1 and the command at offset 5
            if (TextUtil.readShort(header, 1) != length) {
               return null;
            }

            if (TextUtil.readShort(header, 5) != 101) {
               return null;
            }

            int bodyLength = body.length;
            if (header[13] == 1) {
               byte[] text = new byte[bodyLength];
               TextUtil.copyBytesTo(body, 0, text, bodyLength);
               packet.text = TextUtil.decodeUtf16(text, 0, text.length);
               return packet;
            }

            packet.userId = TextUtil.readUnsignedInt(body, 0);
            long first = TextUtil.readUnsignedInt(body, 8);
            long second = TextUtil.readUnsignedInt(body, 12);
            if (first == 0L && second == 0L) {
               Codec2.readHeader(packet = new LabeledEntry(), header);
               if (parseReply(packet, body)) {
                  return packet;
               }

               return null;
            }

            // Subtypes 1 and 53 give NamedRecord, 3 DefaultRsp, 5 EmptyResult, 73 BaseLog and 75
            // FileRecord. Subtype 0, subtype 11 and any other value leave ok false, so the result
            // is null.
            switch(TextUtil.readShort(body, 32)) {
               case 0:
                  break;
               case 1:
                  Codec2.readHeader(packet = new NamedRecord(), header);
                  ok = parseFileReply(packet, body);
                  break;
               case 3:
                  Codec2.readHeader(packet = new DefaultRsp(), header);
                  ok = parseSimpleReply(packet, body);
                  break;
               case 5:
                  Codec2.readHeader(packet = new EmptyResult(), header);
                  ok = parseOtherReply(packet, body);
                  break;
               case 11:
                  ok = false;
                  break;
               case 53:
                  Codec2.readHeader(packet = new NamedRecord(), header);
                  ok = parseExtendedFileReply(packet, body);
                  break;
               case 73:
                  Codec2.readHeader(packet = new BaseLog(), header);
                  ok = parseAltReply(packet, body);
                  break;
               case 75:
                  Codec2.readHeader(packet = new FileRecord(), header);
                  ok = parseChunkReply(packet, body);
                  break;
               default:
                  ok = false;
            }
         } catch (Exception e) {
            ok = false;
            e.printStackTrace();
         }

         // A parse method that returned false discards the whole packet, even though it was
         // already partly filled.
         if (ok) {
            return packet;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Routes each decoded reply. First it looks for the pending acknowledgement whose sequence
    * equals the reply's subtype; that entry is removed and its listener gets the reply. Otherwise
    * the reply goes to the transfer task picked by marker type, session id and direction.
    */
   public final void handleBlock(byte[] header, byte[] body) {
      if (header != null && body != null && header.length >= 15) {
         new Codec2();
         short command = Codec2.readCommand(header);
         if (command != 101) {
            return;
         }

         Packet2 packet;
         if ((packet = this.decodePacket(header, body)) == null) {
            return;
         }

         short requestId = packet.subtype;
         PacketListener listener = null;
         // The scan holds the pendingAcks monitor so that it is not interleaved with other code
         // that locks the same vector while adding or removing acknowledgements.
         synchronized(this.manager.pendingAcks) {
            for(int index = 0; index < this.manager.pendingAcks.size(); ++index) {
               Packet request;
               if ((request = (Packet)this.manager.pendingAcks.elementAt(index)).sequence == requestId) {
                  listener = request.listener;
                  this.manager.pendingAcks.removeElementAt(index);
                  break;
               }

               // While scanning, an entry more than 30 behind the manager's current sequence is
               // dropped. The index is decremented so the element shifted into its slot is still
               // checked.
               listener = null;
               if (this.manager.getSequence() - request.sequence > 30) {
                  this.manager.pendingAcks.removeElementAt(index);
                  --index;
               }
            }
         }

         if (listener != null) {
            listener.onPacket(packet);
         } else {
            DataRecord2 reply = (DataRecord2)packet;
            int kind = this.typeOf(reply.payload);
            boolean outgoing;
            // Data types 0, 3, 5, 21 and 75 select mode 0 (sender tasks); 1, 53, 73 and any other
            // type select mode 1 (receiver tasks). Replies from parseReply always have type 0.
            switch(reply.dataType) {
               case 0:
               case 3:
               case 5:
               case 21:
               case 75:
                  outgoing = true;
                  break;
               case 1:
               case 53:
               case 73:
                  outgoing = false;
                  break;
               default:
                  outgoing = false;
            }

            int mode;
            if (outgoing) {
               mode = 0;
            } else {
               mode = 1;
            }

            long sessionId = reply.sessionId;
            NetworkTask task;
            // kind is -1 when the payload matches no marker, so such a reply only finds a task
            // stored with kind -1.
            if ((task = this.findHandler(kind, sessionId, mode)) != null) {
               task.onPacket(reply);
            } else {
               // Only mode 1 creates a new task, seeded with this reply's session id, kind and
               // mode. A mode 0 reply with no matching task leaves task null and is dropped.
               switch(mode) {
                  case 1:
                     (task = new ReceiveTask(this.manager, this, this.transport)).startTime = sessionId;
                     task.kind = kind;
                     task.mode = 1;
               }

               if (task != null) {
                  task.onPacket(reply);
               }

            }
         }
      }
   }

   /**
    * For kind 3, picks a format from the file name's ending, ignoring case: JPG or JPEG give 0,
    * GIF gives 1, BMP gives 2 and anything else gives -1. Every other kind uses 0, so "photo.gif"
    * with kind 3 gives 1. A null file name with kind 3 throws. Returns the record of the sender
    * task that was reused or created.
    */
   public final SettingsRecord createItem(long startTime, int kind, String fileName, RewindableStream source) {
      int format;
      if (kind == 3) {
         String upperName = fileName.toUpperCase();
         if (upperName.endsWith("JPG")) {
            format = 0;
         } else if (upperName.endsWith("JPEG")) {
            format = 0;
         } else if (upperName.endsWith("GIF")) {
            format = 1;
         } else if (upperName.endsWith("BMP")) {
            format = 2;
         } else {
            format = -1;
         }
      } else {
         format = 0;
      }

      FileTransferSession sender;
      // The kind is narrowed to a byte before the lookup. An existing sender with the same kind
      // and start time is reused only when its record has kind 3 or 1; otherwise a new
      // FileTransferSession is created and begun.
      if ((sender = (FileTransferSession)this.findHandler((byte)kind, startTime, 0)) != null && sender.getRecord() != null && (sender.getRecord().kind == 3 || sender.getRecord().kind == 1)) {
         sender.sendCommand(kind, format, fileName, startTime, source);
         sender.beginTransfer(kind, fileName, startTime, source);
      } else {
         (sender = new FileTransferSession(this.manager, this, this.transport)).sendCommand(kind, format, fileName, startTime, source);
         sender.begin();
      }

      return sender.getRecord();
   }

   /**
    * Does nothing when no record has this id. Otherwise it stores state in the record's contact
    * field and finds the receiver by the record's kind, deadline and slot. When there is no
    * receiver it creates one and starts it from the record, then completes the transfer with the
    * accepted flag.
    */
   public final void notifyChange(boolean accepted, int id, RecordStream state) {
      SettingsRecord entry;
      if ((entry = this.findEntry(id)) == null) {
         return;
      }

      ReceiveTask receiver = null;
      SettingsRecord found;
      if ((found = this.findEntry(id)) != null) {
         receiver = (ReceiveTask)this.findHandler(found.kind, found.deadline, found.slot);
      }

      entry.contact = state;
      if (receiver == null) {
         receiver = new ReceiveTask(this.manager, this, this.transport);
         if (entry != null) {
            receiver.startSession(entry);
         }
      }

      receiver.completeTransfer(accepted);
   }

   /**
    * Starts the task matching the record's kind, deadline and slot. For a kind 2 record, every
    * kind 2 record is removed afterwards, not just this one.
    */
   public final void onStatus(int id) {
      SettingsRecord entry;
      if ((entry = this.findEntry(id)) == null) {
         return;
      }

      NetworkTask task;
      if ((task = this.findHandler(entry.kind, entry.deadline, entry.slot)) != null) {
         task.start();
      }

      if (entry.kind == 2 && this.entries != null) {
         for(int index = this.entries.size() - 1; index >= 0; --index) {
            SettingsRecord other;
            if ((other = (SettingsRecord)this.entries.elementAt(index)).kind == 2) {
               this.entries.removeElementAt(index);
            }
         }

         return;
      }

   }

   /**
    * Returns 0 instead of throwing when the list is null.
    */
   public final int getEntryCount() {
      int count;
      if (this.entries == null) {
         count = 0;
      } else {
         count = this.entries.size();
      }

      return count;
   }

   /**
    * Key -1 returns the first record. Any other key returns the first record whose deadline equals
    * it and whose slot is 0 or 1, so a record with another slot never matches. An empty or null
    * list returns null.
    */
   public final SettingsRecord fetchItem(long key) {
      if (this.entries != null && this.entries.size() > 0) {
         if (key == -1L) {
            return (SettingsRecord)this.entries.elementAt(0);
         } else {
            for(int index = 0; index < this.entries.size(); ++index) {
               SettingsRecord entry;
               if ((entry = (SettingsRecord)this.entries.elementAt(index)).slot == 1) {
                  if (key == entry.deadline) {
                     return entry;
                  }
               } else if (entry.slot == 0 && key == entry.deadline) {
                  return entry;
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Removes kind 2 records whose deadline equals key, then kind 2 tasks whose startTime equals
    * key. Both loops run backwards, so removeElementAt never shifts an index still to be visited.
    */
   public final void removeEntriesFor(long key) {
      if (this.entries == null) {
         return;
      }

      SettingsRecord entry;
      for(int index = this.entries.size() - 1; index >= 0; --index) {
         if ((entry = (SettingsRecord)this.entries.elementAt(index)).kind == 2 && key == entry.deadline) {
            this.entries.removeElementAt(index);
         }
      }

      for(int index = this.handlers.size() - 1; index >= 0; --index) {
         NetworkTask task;
         if ((task = (NetworkTask)this.handlers.elementAt(index)).startTime == key && task.kind == 2) {
            this.handlers.removeElementAt(index);
         }
      }

   }

   /**
    * Removes kind 2 records with slot 0, and kind 2 tasks that are FileTransferSession instances;
    * kind 2 receive tasks stay.
    */
   public final void removeTemporaryEntries() {
      if (this.entries != null) {
         for(int index = this.entries.size() - 1; index >= 0; --index) {
            SettingsRecord entry;
            if ((entry = (SettingsRecord)this.entries.elementAt(index)).kind == 2 && entry.slot == 0) {
               this.entries.removeElementAt(index);
            }
         }
      }

      if (this.handlers != null && this.handlers.size() > 0) {
         for(int index = this.handlers.size() - 1; index >= 0; --index) {
            NetworkTask task;
            if ((task = (NetworkTask)this.handlers.elementAt(index)) instanceof FileTransferSession && task.kind == 2) {
               this.handlers.removeElementAt(index);
            }
         }
      }

   }

   /**
    * While active, the first call after start sends byte 4 through the manager (the counter is 0),
    * and later calls send it again every 36000 calls. For example, call 1 sends and sets the
    * counter to 1, and call 36001 sees 36000, sends and restarts the count.
    */
   public final void flush() {
      if (this.active) {
         if (this.tickCount % 36000 == 0) {
            this.manager.sendByte((byte)4, this);
            this.tickCount = 0;
         }

         ++this.tickCount;
      }

      // every transfer task advances one step per flush
      for (int index = this.handlers.size() - 1; index >= 0; --index) {
         ((NetworkTask)this.handlers.elementAt(index)).poll();
      }
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final byte[] getKeyData() {
      return this.keyData;
   }

   public final byte[] getExtraData() {
      return this.extraData;
   }

   public final byte getStatus() {
      return this.status;
   }

   /**
    * Casts every packet to ChallengeResponse, so any other packet type throws here. Only command
    * 100 changes state: it marks the session ready and keeps the status and the two data arrays as
    * given.
    */
   public final void onPacket(Packet2 packet) {
      ChallengeResponse response;
      switch((response = (ChallengeResponse)packet).command) {
         case 100:
            this.ready = true;
            this.status = (byte)response.status;
            this.extraData = response.extraData;
            this.keyData = response.keyData;
            break;
         default:
            break;
      }

   }

   /**
    * Resetting the counter makes the next flush send the keep-alive at once.
    */
   public final void start() {
      this.active = true;
      this.tickCount = 0;
   }

   public final void stop() {
      this.active = false;
   }

   // a login reply (cmd 80) starts the key requests, a disconnect stops them
   public final void close() {
      // Has the same effect as start: it sets active and zeroes the tick counter.
      this.start();
   }

   public final void reset() {
      // Only clears active; tickCount keeps its value until the next start.
      this.stop();
   }

   static {
      // 16-byte markers that differ only in their last byte
      byte[] marker = new byte[16];
      // All other bytes stay zero from array creation, and markersEqual compares all 16.
      marker[15] = 101;
      markerA = marker;
      marker = new byte[16];
      marker[15] = 124;
      markerB = marker;
      marker = new byte[16];
      marker[15] = -120;
      markerC = marker;
      marker = new byte[16];
      marker[15] = 102;
      markerD = marker;
   }
}
