/*
 * Routes incoming server packets to the conversation entries they concern and sends outgoing text,
 * keeping a recent-entry list of at most 20 entries, newest first. onPacket dispatches on opcode,
 * and for opcode 86 on the profile status. Events reach entries through applyEvent, storeEvent,
 * recordMessage or retryPending, and each of these can move the touched entry to the front of the
 * list via pushFront. Group records whose cache item is not yet known wait in pendingRequests
 * until a later packet or takePendingIds resolves them. The send methods pass data to
 * AppEngine.dispatcher and then record a local Message2 on the item or entry.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * As a PacketListener, its entry point for server traffic is onPacket; the sendWithParams,
 * sendEntry and sendFieldNotice calls, among others, register this instance with the dispatcher.
 */
final class ChannelHandler implements PacketListener {
   // most recently active entries, newest first, at most 20.
   private Vector messages = new Vector();
   // sequence of the last handled packet, used to drop repeats.
   private int currentIndex = -1;
   /**
    * When this is non-empty and the session state is 30, applyEvent answers each incoming message
    * whose status is not 4 with a tagged send; setTag sets it and clear resets it to null.
    */
   private String tag = null;
   // group records waiting for their cache item, newest first.
   private Vector pendingRequests = new Vector(51);

   /**
    * Static, so it touches no handler state; target must be a decimal number.
    */
   protected static void sendRaw(String target, String content) {
      // These initial values stay in place when parsing fails: the catch prints the stack trace
      // and the dispatch below still runs with id 0 and empty text.
      long targetId = 0;
      String formattedContent = "";

      try {
         targetId = Long.parseLong(target);

         // separators and the 0x14 marker, together with the character
         // that follows the marker, are escaped; the rest is kept as is.
         String source = content;
         StringBuffer buff = new StringBuffer();
         char[] array;
         int length;
         int index;

         if (source == null) {
            formattedContent = "";
         }
         else {
            // Null or empty content yields empty text without entering the loop.
            if ( (length = (array = source.toCharArray()).length) == 0) {
               formattedContent = "";
            }
            else {
               // Example: "a b" followed by the 0x14 marker and then "x" keeps 'a' and 'b',
               // encodes the space, encodes the marker, and encodes 'x' because the marker comes
               // right before it.
               for (index = 0; index < length; index++) {
                  if (array[index] == ' ' || array[index] == '&' ||
                      array[index] == ',' || array[index] == '\r' ||
                      array[index] == '\t' || array[index] == '\n' ||
                      array[index] == '%' || array[index] == '=') {
                     buff.append(TextUtil.urlEncodeChar(array[index]));
                  }
                  else if (array[index] == '\u0014') {
                     buff.append(TextUtil.urlEncodeChar(array[index]));
                  }
                  else if (index > 0 && array[index - 1] == '\u0014') {
                     // This branch tests the original array, not the output, so after a run of
                     // markers only the first non-marker character is escaped for following a
                     // marker.
                     buff.append(TextUtil.urlEncodeChar(array[index]));
                  }
                  else {
                     buff.append(array[index]);
                  }
               }
               formattedContent = buff.toString();
            }
         }

      }
      catch (NumberFormatException exception) {
         exception.printStackTrace();
      }

      // Passes null as the listener, where the other send methods pass this handler.
      AppEngine.dispatcher.sendTo(targetId, formattedContent, null);
   }

   protected final void sendFieldMessage(ChannelItem item, String string) {
      // The send goes out first; the local copy below then records what was sent.
      AppEngine.dispatcher.sendTo(item.getId(), string, this);
      Message2 newMessage = new Message2(0, AppEngine.session.getLocalUserId(),
                                      item.getId(), string, (byte) 0);

      // The receiver name comes from the item label, so the local copy shows who it went to.
      newMessage.setReceiverName(item.getLabel());
      item.enqueue(newMessage);
      // Runs after the enqueue, the reverse of sendFieldNotice, which cancels before it enqueues.
      ItemStore.cancelById(item);
   }

   protected final void sendWithParams(String field, byte message, String duration, ChannelItem detail, String headline, int target) {
      // Without a detail, a placeholder item with id 0 is built from duration, the constant 9 and
      // target, so the send below has an id to use.
      if (detail == null) {
         detail = new ChannelItem(0L, "", duration, (short) 9, target);
      }

      AppEngine.dispatcher.sendWithParamsTo(detail.getId(), field, message, duration, headline, this);

      Message2 newMessage = new Message2(5,
                                      AppEngine.session.getLocalUserId(),
                                      detail.getId(), headline, (byte) 0);

      newMessage.setReceiverName(detail.getLabel());

      // Items of kind 1 with subtype 100 are only cancelled in ItemStore; kind 9 items are also
      // removed by key; any other kind leaves ItemStore untouched.
      if (detail.getKind() == 1 && detail.getSubtype() == 100) {
         ItemStore.cancelById(detail);

         return;
      }

      else if (detail.getKind() == 9) {
         ItemStore.cancelById(detail);
         ItemStore.removeByKey(detail);
         return;
      }
   }

   /**
    * The entry is saved only after the local message is added, so the stored entry includes it.
    */
   public final void sendEntry(CacheEntry entry, String headline) {
      // send it to the server.
      AppEngine.dispatcher.sendEntryTo(entry.getGroupId(), headline, this);

      Message2 newMessage =
          new Message2(2, AppEngine.session.getLocalUserId(),
                    entry.getGroupId(), headline, (byte) 0);

      entry.addEntry(newMessage);

      // store it in the item store.
      ItemStore.storeEntry(entry);
   }

   public final void sendFieldNotice(ChannelItem item, String string) {
      // Only items of kind 10 are handled; for any other kind nothing is sent or recorded.
      if (item.getKind() == 10) {
         Message2 notice = new Message2(6,
                                   AppEngine.session.getLocalUserId(),
                                   item.getId(), string, (byte) 0);

         // The request carries the item's extra data and the session source type, narrowed to
         // short.
         AppEngine.dispatcher.sendFieldRequestTo(
             AppEngine.getUserId(),
             item.getId(), item.getExtra(),
             (short) AppEngine.session.getSourceType(), string, this);

         ItemStore.cancelById(item);
         item.enqueue(notice);
      }
   }

   /**
    * Finds or creates the entry for contactId, marks it state 10, queues the message and, unless
    * the primary handler accepts it, moves the entry to the front; a null message only refreshes
    * the entry's place.
    */
   public final void applyEvent(long contactId, Message2 message) {

      // Contacts known to SyncHandler are handled elsewhere, so nothing here runs for them.
      if (SyncHandler.findById(contactId) != null) {
         return;
      }

      // Reused as a list index for both lookups below.
      int messageId;
      ChannelItem destination = null;

      // messages from entries in the black list are dropped.
      if ( (messageId = HtmlParser.indexOfElement(AppEngine.session.
                                              getOutgoingList(), new ChannelItem(contactId))) >= 0) {
         return;
      }

      // attempt to find the destination in our stores.
      if ( (destination = ItemStore.findInBag(contactId)) == null) {
         // The lookup uses a probe ChannelItem built from the id alone.
         if ( (messageId = HtmlParser.indexOfElement(AppEngine.messageCache.
                                                 getPendingList(), new ChannelItem(contactId))) >= 0) {
            destination = (ChannelItem) AppEngine.messageCache.getPendingList()
                .elementAt(messageId);
         } else {
            // A new entry is created with type 2 and registered in the cache before touch runs.
            destination = new ChannelItem(contactId, (short) 2);
            AppEngine.messageCache.addEntry(destination);
         }

         // Only entries not already in the ItemStore bag are touched in the message cache.
         AppEngine.messageCache.touch(destination);
      }

      // if we have any state changes.
      if (destination.getState() != 10) {
         // The cache and the entry are both set to 10, and only when the entry is not already in
         // that state.
         AppEngine.messageCache.setStateFor(contactId, (short) 10);
         destination.setState((short) 10);
      }

      // Cancelled before the message is queued.
      ItemStore.cancelById(destination);

      if (message != null) {
         destination.enqueue(message);

         // Only a false result from acceptMessage moves the entry to the front and releases it.
         if (!AppEngine.primaryHandler.acceptMessage(destination, message)) {
            pushFront(destination);
            destination.release();
         }

         // A tagged send needs all three: message status other than 4, a non-empty tag, and
         // session state 30.
         if (message.getStatus() != 4) {
            if (tag != null && tag.length() > 0) {
               if (AppEngine.session.getState() == 30) {
                  AppEngine.dispatcher.sendTagged(destination.getSortKey(),
                                                  (byte) 2, tag, null, this);
                  return;
               }
            }
         }
      } else {
         // bring it to the front.
         pushFront(destination);
         destination.release();
      }
   }

   public final void flushQueue() {
      Vector queue;
      // The session queue is copied into an array and cleared before replay, so the loop runs over
      // that copy whatever applyEvent does in the meantime.
      Object[ ] objects = new Object[ (queue = AppEngine.session.snapshotQueue()).size()];
      queue.copyInto(objects);
      AppEngine.session.clearQueue();
      Message2 message2;

      for (int i = 0; i < objects.length; i++) {
         message2 = ( (Message2) objects[i]);
         // Each queued message is replayed with its own target as the contact id, the same path
         // that onPacket skips while the user state does not allow it.
         applyEvent(message2.getTarget(), message2);
      }
   }

   /**
    * Adds the message described by the record to its cache entry and
    * hands it to the secondary handler; nothing happens when no cache
    * entry is registered for the record.
    */
   private void retryPending(ItemRecord record, String headline) {
      CacheEntry entry;

      // Records without a registered cache entry are dropped rather than queued again.
      if ( (entry = SyncHandler.findByAltKey(record.id)) == null) {
         return;
      }

      Message2 message = null;

      // A count of 0 builds a message from the label text; a count of 1 uses the form that takes 3
      // and the label.
      if (record.count == 0) {
         message = new Message2(2, record.createdAt,
                             entry.getGroupId(), record.label, (byte) 0);
      }

      if (record.count == 1) {
         message = new Message2(2, record.createdAt,
                             entry.getGroupId(), 3, record.label);
      }

      // updatedAt is scaled by 1000 before setTime; for example 1700 becomes 1,700,000.
      message.setTime(record.updatedAt * 1000L);
      // The headline given by the caller becomes the sender name: the cache text, the creation
      // time as text, a label or a plain id.
      message.setSenderName(headline);
      entry.addEntry(message);

      // The entry is stored before the secondary handler sees the message.
      ItemStore.storeEntry(entry);

      // accept and render the item.
      if (!AppEngine.secondaryHandler.onItem(entry, message)) {
         // Only a false result from onItem moves the entry to the front and activates it.
         pushFront(entry);
         entry.activate();
      }
   }

   /**
    * Resolves the pending records whose cache item is known, then returns
    * the id of the oldest pending record followed by the creation times of
    * all pending records with that id, or null if nothing is pending.
    */
   final long[ ] takePendingIds() {
      synchronized (pendingRequests) {
         int a;
         ItemRecord record;
         CacheItem cacheItem;

         // Walks from the back so that removeElementAt does not shift records that are still to be
         // visited.
         for (a = pendingRequests.size() - 1; a > -1; a--) {
            if ( (cacheItem = CacheEntry.find( (record = (ItemRecord) pendingRequests.
                                              elementAt(a)).createdAt)) != null) {
               pendingRequests.removeElementAt(a);
               retryPending(record, cacheItem.text);
            }
         }

         int b, c, d;

         // All records may have resolved in the loop above, which also gives null.
         if ( (b = pendingRequests.size()) == 0) {
            return null;
         }

         long time, id;
         // 51 slots are enough: onPacket keeps at most 50 records pending, so the result holds one
         // id and at most 50 creation times.
         long marks[ ] = new long[51];

         // get the oldest item.
         record = (ItemRecord) pendingRequests.lastElement();
         // The list holds newest records first, so the last element is the oldest.
         d = 0;
         // The local time holds the record's id, the key used for grouping below, and the local id
         // holds its createdAt.
         time = record.id;
         id = record.createdAt;
         marks[d++] = time;
         marks[d++] = id;

         // Example, front to back: (id 7, createdAt 30), (id 5, createdAt 20), (id 7, createdAt
         // 10); the oldest gives [7, 10], index 0 adds 30, and the result is [7, 10, 30]. Matched
         // records stay pending.
         for (c = pendingRequests.size() - 2; c > -1; c--) {
            if ( (record = (ItemRecord) pendingRequests.elementAt(c)).id == time) {
               marks[d++] = record.createdAt;
            }
         }

         // copy the used part into an array of fitting size.
         long hubIds[ ] = new long[d];
         // Only the first d slots are filled, so the copy trims the unused tail.
         System.arraycopy(marks, 0, hubIds, 0, d);
         return hubIds;
      }
   }

   /**
    * Adds a notice to the session of contactId in the message cache and moves that session to the
    * front of the list.
    */
   public final void storeEvent(long contactId, Message2 message) {
      Contact session;

      if ( (session = AppEngine.messageCache.findSession(contactId)) == null) {
         // Without a session, kinds 9 and above are dropped and lower kinds go to the system
         // session.
         if (message.getKind() >= 9) {
            return;
         }

         session = ItemStore.systemMessage;
      }

      // The session label becomes the sender name, which also covers the system session fallback.
      message.setSenderName(session.getLabel());

      // add the message to the session.
      session.addMessage(message);
      AppEngine.primaryHandler.isEnabledAt(message.getKind());
      // Refreshed after the message is added, then moved to the front.
      session.refresh();
      pushFront(session);
   }

   /**
    * Maps the profile status to a message kind and stores it through storeEvent, using
    * lastLoginTime as the contact id and the nickname as text; unlisted statuses do nothing.
    */
   private void handleCommand(UserProfile2 profile) {
      Message2 message = new Message2(1,
                                   profile.lastLoginTime, AppEngine.session.getLocalUserId(), profile.
                                   nickname,  (byte) 0);

      // Notices carry the local clock time, not a time from the packet.
      message.setTime(
          new Date().getTime());

      switch (profile.status) {
         case 1:
            message.setKind(7);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 2:
            message.setKind(6);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 3:
            // The cache entry is deleted before the kind 0 notice is stored for the same id.
            AppEngine.messageCache.deleteEntry(profile.lastLoginTime);
            message.setKind(0);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 4:
            message.setKind(1);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 5:
            message.setKind(8);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 6:
         case 9:
         case 10:
            // Kind 9 is at or above the limit in storeEvent, so these notices are dropped when no
            // session exists.
            message.setKind(9);
            storeEvent(profile.lastLoginTime, message);
            return;

         case 513:
            // Status 513 is split by ConfigState's classification of the nickname; only classes 0
            // and 2 produce a notice.
            switch (ConfigState.classify(profile.nickname)) {
               case 0:
                  message.setKind(10);
                  storeEvent(profile.lastLoginTime, message);
                  return;

               case 1:
                  // Class 1 only applies the configuration, with no notice.
                  ConfigState.apply(profile.nickname);
                  return;

               case 2:
                  message.setKind(11);
                  storeEvent(profile.lastLoginTime, message);
                  return;

               case 3:
                  Contact session;

                  if ( (session = AppEngine.messageCache.findSession(profile.
                      lastLoginTime)) != null) {
                     Contact contact;

                     if ( (contact = ConfigState.lookupContact(profile.nickname)) != null) {
                        // The request is built and submitted only when both a session for the id
                        // and a contact for the nickname exist.
                        HttpRequest request = new HttpRequest(contact.code, null, session, true);
                        ResourceRegistry.display.submit(request);
                     }
                  }

                  return;

               default:
                  return;
            }

         default:
            break;
      }
   }

   /**
    * Returns the newest entry, or null when the list is empty.
    */
   public final ListEntry peek() {
      ListEntry field = null;

      if (messages.size() != 0) {
         field = (ListEntry) messages.elementAt(0);
      }

      return field;
   }

   /**
    * Does nothing when the entry is not in the list.
    */
   public final void remove(ListEntry field) {
      int index;

      if ( (index = indexOf(field)) >= 0) {
         messages.removeElementAt(index);
      }
   }

   protected final void setTag(String string) {
      tag = string;
   }

   /**
    * Moves the entry to the front of the list, adding it if it is not
    * there yet. The list keeps at most 20 entries.
    */
   private void pushFront(ListEntry field) {
      int n;

      // An entry already at the front stays as it is.
      if ( (n = indexOf(field)) == 0) {
         return;
      }

      if (n > 0) {
         messages.removeElementAt(n);
      }

      // if the list is too large.
      if (messages.size() >= 20) {
         // With 20 entries left, index 19, the oldest, is dropped before the insert, keeping the
         // size at 20; an entry that was already in the list has just been removed, so in that
         // case no trim happens.
         messages.removeElementAt(19);
      }

      // insert the element.
      messages.insertElementAt(field, 0);
   }

   /**
    * Returns the index of the entry in the list, or -1 if it is
    * not found or null.
    */
   private int indexOf(ListEntry field) {
      if (field == null) {
         return -1;
      }

      // Matching uses the argument's equals, so the first equal entry wins.
      for (int kil = 0; kil < messages.size(); kil++) {
         if (field.equals( (ListEntry) messages.elementAt(kil))) {
            return kil;
         }
      }

      return -1;
   }

   public final void onPacket(Packet2 packet) {
      // handle error notifications now.
      if (packet.errorFlag == 1) {
         // Error packets are reported and never reach the duplicate check or the opcode switch.
         RecentBuddyCache.reportErrorWithText(packet.opcode, packet.argument);
         return;
      }

      switch (packet.opcode) {
         case 86: {
            // currentIndex is shared with opcode 88, so this compares against the last sequence
            // seen for either opcode.
            if (packet.sequence == currentIndex) return;
            currentIndex = packet.sequence;

            UserProfile2 profile = (UserProfile2) packet;

            // Statuses 7, 8, 13, 14 and 32 to 42 are ignored; 1 to 6 and 513 go to handleCommand.
            switch (profile.status) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
                  handleCommand(profile);
                  return;

               case 7:
                  return;

               case 8:
                  return;

               case 9:
               case 10: {
                  // An id that fails isValidId falls back to handleCommand, which stores a kind 9
                  // notice.
                  if (!AppEngine.isValidId(profile.lastLoginTime)) {
                     handleCommand(profile);
                     break;
                  }

                  // Status 9 always goes on; status 10 goes on only when the item is already in
                  // the ItemStore bag.
                  if (profile.status != 10 || ItemStore.findInBag(profile.lastLoginTime) != null) {
                     Message2 message = null;

                     // Level 1 uses the form that takes 3 and the nickname; level 0 builds a plain
                     // text message.
                     if (profile.level == 1) {
                        message = new Message2(0,
                                            profile.lastLoginTime,
                                            AppEngine.session.getLocalUserId(),
                                            3,
                                            profile.nickname);
                     } else if (profile.level == 0) {
                        message = new Message2(0,
                                            profile.lastLoginTime,
                                            AppEngine.session.getLocalUserId(),
                                            profile.nickname,  (byte) 0);
                     }

                     // userId is scaled by 1000 for the message time; for example 1700 becomes
                     // 1,700,000.
                     message.setTime(profile.userId * 1000L);

                     // queue the message until the user state allows it.
                     if (!AppEngine.userState.isAllowed()) {
                        // Queued messages are replayed later by flushQueue through applyEvent.
                        AppEngine.session.enqueue(message);
                        break;
                     }

                     applyEvent(profile.lastLoginTime, message);
                  }

                  return;
               }

               case 11:
                  // Status 11 passes the sender's id, name and text; status 12 passes id 0, an
                  // empty name and the recipient text.
                  handleType(profile.status, profile.sender.id, profile.sender.name,
                             profile.recipient.handle, profile.sender.text);
                  return;

               case 12:
                  handleType(profile.status, 0L, "", profile.recipient.handle,
                             profile.recipient.text);
                  return;

               case 13:
                  return;

               case 14:
                  return;

               case 18:
                  AppEngine.dispatcher.sendCode((byte) 2, AppEngine.statusListener);
                  return;

               case 24:
               case 96:
                  // Only while the session is not in the foreground, and only with profile details
                  // present, is a kind 14 notice stored under the fixed id 9902.
                  if (!AppEngine.session.isForeground()) {
                     if (profile != null && profile.profile != null) {
                        Message2 message;
                        (message = new Message2(1, 9902L, AppEngine.session.getLocalUserId(),
                                           profile.status, profile.profile.headline, profile.profile.detail)).setKind(14);
                        message.setTime(new Date().getTime());
                        storeEvent(9902L, message);
                        return;
                     }
                  }

                  break;

               case 32:
               case 33:
               case 34:
               case 35:
               case 36:
               case 37:
               case 38:
               case 39:
               case 40:
               case 41:
               case 42:
                  return;

               case 43: {
                  // A record whose cache item is already known is resolved at once; otherwise it
                  // waits in pendingRequests.
                  ItemRecord record = profile.groups;

                  if (record != null) {
                     CacheItem cacheItem;

                     if ( (cacheItem = CacheEntry.find(record.createdAt)) != null) {
                        retryPending(record, cacheItem.text);
                        break;
                     }

                     // at most 50 records wait; the oldest one is flushed
                     // with its creation time as text.
                     synchronized (pendingRequests) {
                        if (pendingRequests.size() == 50) {
                           // Evicting the oldest before inserting keeps at most 50 pending
                           // records, the bound takePendingIds relies on.
                           ItemRecord oldest = (ItemRecord) pendingRequests.lastElement();
                           pendingRequests.removeElement(oldest);
                           retryPending(oldest, String.valueOf(oldest.createdAt));
                        }

                        // Newest at index 0, so the last element is always the oldest.
                        pendingRequests.insertElementAt(record, 0);
                        break;
                     }
                  }

                  return;
               }

               case 140: {
                  // Runs only when ItemStore does not already hold the id.
                  if (!ItemStore.containsItem(profile.lastLoginTime)) {
                     // reuse the known entry or create a new one.
                     ChannelItem item;

                     if ( (item = AppEngine.messageCache.findEntry(profile.lastLoginTime)) == null) {
                        item = new ChannelItem(profile.lastLoginTime, (short) 10);
                     }

                     IconInfo icon;
                     byte[] dataField;

                     // three header bytes, the data length at offset 13
                     // and the data itself from offset 15.
                     if ( (icon = profile.icon).size > 0) {
                        // Bytes 3 to 12 stay zero; for 4 data bytes the buffer is 19 bytes, with
                        // the length written at offset 13 and the data at 15 to 18.
                        byte[] buffer;
                        (buffer = new byte[15 + icon.dataField.length])[0] = icon.subtype;
                        buffer[1] = icon.format;
                        buffer[2] = icon.type;
                        TextUtil.writeShort(buffer, 13, (short) icon.dataField.length);
                        TextUtil.copyRange(buffer, 15, icon.dataField, icon.dataField.length);
                        dataField = buffer;
                     } else {
                        dataField = null;
                     }

                     // A zero-size icon clears the extra data to null.
                     item.setExtra(dataField);

                     Message2 message = new Message2(6, profile.lastLoginTime,
                                                  AppEngine.session.getLocalUserId(),
                                                  profile.nickname,  (byte) 0);

                     if (item != null) {
                        ItemStore.cancelById(item);
                        AppEngine.messageCache.storeEntry(item);
                        // The time is read as an unsigned int at offset 30 of the icon's extra
                        // data and scaled by 1000.
                        message.setTime(TextUtil.readUnsignedInt(profile.icon.extraData, 30) * 1000L);
                        item.enqueue(message);
                        item.setState((short) 10);

                        // Only a false result from rejectMessage moves the item to the front and
                        // releases it.
                        if (!AppEngine.primaryHandler.rejectMessage(item, message)) {
                           pushFront(item);
                           item.release();
                        }
                     }
                  }

                  return;
               }

               case 513:
                  handleCommand(profile);
                  return;

               default:
                  return;
            }

            break;
         }

         case 88: {
            if(packet.sequence==currentIndex) return;

            currentIndex=packet.sequence;
            LongShortPacket statePacket;
            ChannelItem item; long id;
            short state; statePacket=(LongShortPacket)packet;

            // The contact handler runs only for a valid id, a known cache item, a new state of 10
            // and an unmuted session.
            if(AppEngine.isValidId(id=statePacket.targetId))
               if( (item=AppEngine.messageCache.setStateFor(id, state=statePacket.flags))!=null)
                  if(state==10)
                     if(!AppEngine.session.isMuted())
                        AppEngine.primaryHandler.onContact(item);

            return;
         }

         case 99: {
             ItemPacket itemPacket;
             itemPacket = (ItemPacket) packet;

             byte pa = -1, pb = -1;
             String name = "";
             long time = -1;

             // Each optional array gives its first element, or -1, an empty name, or -1 when it is
             // null or empty.
             if(itemPacket.payloadA!= null)
             if(itemPacket.payloadA.length>0) {
                pa = itemPacket.payloadA[0];
             }

             if(itemPacket.payloadB!= null)
             if(itemPacket.payloadB.length>0) {
                pb = itemPacket.payloadB[0];
             }

             if(itemPacket.names!= null)
             if(itemPacket.names.length>0) {
                // Names are trimmed before they are passed on.
                name = itemPacket.names[0].trim();
             }

             if(itemPacket.ids!= null)
             if(itemPacket.ids.length>0) {
                time = itemPacket.ids[0];
             }

             byte offset = -1;
             byte timeZone = -1;

             if(itemPacket.dataA!= null)
             if(itemPacket.dataA.length>0) {
                offset = itemPacket.dataA[0];
             }

             if(itemPacket.dataB!= null)
             if(itemPacket.dataB.length>0) {
                timeZone = itemPacket.dataB[0];
             }

             AppEngine.config.onNotice(itemPacket.category, itemPacket.itemId,
                                          itemPacket.flags,  itemPacket.title,
                                          pa, pb, name, time,
                                          offset, timeZone);
             return;
         }

         case 101: {
            ChatPacket chatPacket = (ChatPacket) packet;
            Message2 message = new Message2(4, chatPacket.senderId,
                                         AppEngine.session.getLocalUserId(),
                                         chatPacket.text, (byte) 0);
            // Chat text takes the same path as other incoming messages, with the sender as the
            // contact id.
            applyEvent(chatPacket.senderId, message);
            return;
         }

         case 119: {
            DataRecord dataRecord;

            dataRecord = (DataRecord)packet;
            AppEngine.config.onProfile(dataRecord.type, dataRecord.status, dataRecord.label, dataRecord.payload);
            return;
         }

         case 121: {
             UserCard card;
             // Settings are updated for every card; only kind 2 also stores a kind 12 notice under
             // the fixed id 9903, unless the session is silent.
             AppEngine.settings.updateUser((card = (UserCard) packet).userId);

             if(card.kind==2) {
                if(AppEngine.session.isSilent()) {
                   return;
                }

                Message2 message;
                (message=new Message2(1, 9903L,
                                   AppEngine.session.getLocalUserId(),
                                   card.toString(),  (byte) 0)).setKind(12);
                message.setTime(new Date().getTime());
                storeEvent(9903L, message);
                return;
             }

             return;
         }

         case 131:
            // Opcodes 131 and 132 are both handed to the message cache.
            AppEngine.messageCache.handlePacket(packet);
            return;

         case 132:
            AppEngine.messageCache.handlePacket(packet);
            break;

         case 134: {
              BytePacket bytePacket;

              bytePacket = (BytePacket)packet;
              // Sets the primary handler's index from the packet kind.
              AppEngine.primaryHandler.setIndex(bytePacket.kind);
              return;
         }

         case 148: {
            GroupPacket groupPacket = (GroupPacket) packet;

            // These records skip pendingRequests: actions 1 and 2 use the packet text, and 3 to 5
            // use the entry label or the plain creation time.
            switch (groupPacket.action) {
               case 1:
               case 2:
                  retryPending(groupPacket.record, groupPacket.text);
                  return;

               case 3:
               case 4:
               case 5: {
                  // use the entry label when known, else the plain id.
                  ChannelItem item;
                  String text;

                  if ( (item = ItemStore.findInBag(groupPacket.record.createdAt)) != null) {
                     text = item.getLabel();
                  } else {
                     text = Long.toString(groupPacket.record.createdAt);
                  }

                  retryPending(groupPacket.record, text);
                  break;
               }

               default:
                  break;
            }

            return;
         }

         case 149: {
             FileRecord2 fr;
             Message2 message;

             fr=(FileRecord2)packet;

             (message = new Message2(1,
                                  fr.size,
                                  AppEngine.session.getLocalUserId(), fr.path,  (byte) 0)).setTime(new Date().getTime());

             // fr.size serves as the contact id; types 40 and 42 both store kind 7.
             switch (fr.type) {
                case 40:
                   message.setKind(7);
                   storeEvent(fr.size, message);
                   return;

                case 41:
                   message.setKind(6);
                   storeEvent(fr.size, message);
                   return;

                case 42:
                   message.setKind(7);
                   storeEvent(fr.size, message);
                   return;

                case 43: {
                   AppEngine.messageCache.deleteEntry(fr.size);
                   message.setKind(0);
                   storeEvent(fr.size, message);

                   Message2 followUp;
                   (followUp = new Message2(1,
                                         fr.size,
                                         AppEngine.session.getLocalUserId(), fr.path,  (byte) 0)).setKind(7);
                   // Type 43 stores a second, kind 7 notice after the deletion notice.
                   storeEvent(fr.size, followUp);
                   return;
                }

                case 44:
                   // Type 44 deletes the entry and stores only the kind 0 notice.
                   AppEngine.messageCache.deleteEntry(fr.size);
                   message.setKind(0);
                   storeEvent(fr.size, message);
                   return;

                default:
                   return;
             }
         }

         default:
            break;
      }
   }

   /**
    * Maps statuses 7 and 12 to kind 101 and statuses 8 and 11 to kind 100; other values do
    * nothing.
    */
   private void handleType(short name, long userId, String string, String indexA,
                           String handleA) {
      switch(name) {
         case 7:
            recordMessage(userId, string, indexA, handleA, 101);
            return;

         case 8:
            recordMessage(userId, string, indexA, handleA, 100);
            return;

         case 11:
            recordMessage(userId, string, indexA, handleA, 100);
            return;

         case 12:
            recordMessage(userId, string, indexA, handleA, 101);
            break;

         default:
            break;
      }
   }

   /**
    * Attaches a kind 5 message to the matching item and always moves that item to the front,
    * whatever acceptMessage returns.
    */
   private void recordMessage(long userId, String string, String indexA,
                            String handleA, int kind) {
      ChannelItem item = null;
      Message2    message;

      // Null or empty text is stored as an empty string.
      if(handleA==null || handleA.length()==0)
         handleA="";

      message=new Message2(5,
                         userId, AppEngine.session.getLocalUserId(),
                         handleA);

      message.setTime(new Date().getTime());

      // attempt to find the existing target.
      if(userId>0 ) {
         // The bag is only searched for positive ids.
         item = ItemStore.findInBag(userId);
      }

      if(item==null) {
         // Falls back to createOrFind with indexA, and then to a new item that carries the given
         // kind value.
         item=ItemStore.createOrFind(userId,indexA);
      }

      if(item==null) {
         item=new ChannelItem(userId,string,indexA,(short) 9,kind);
      }

      item.pushChild(message);
      ItemStore.cancelById(item);

      // Items of kind 9 or 3 are also removed from ItemStore by key.
      if(item.getKind()==9||item.getKind()==3)
         ItemStore.removeByKey(item);

      AppEngine.primaryHandler.acceptMessage(item,message);
      pushFront(item); item.release();
   }

   public final void acknowledge(long id) {
      // Registers this handler as the listener for the acknowledgement.
      AppEngine.dispatcher.acknowledgeTo(id, this);
   }

   public final void sendText(byte code, String text) {
      // Registers this handler as the listener for the send.
      AppEngine.dispatcher.sendTextTo(code, text, this);
   }

   /**
    * A key of zero removes every entry; the key of the system session
    * removes the first entry with that key. Other keys are ignored.
    */
   public final void removeById(long key) {
      if(key==0) {
         // Each entry is deactivated before the list is emptied.
         for(int i=0; i<messages.size(); i++) {
            ListEntry message=(ListEntry)messages.elementAt(i);
            message.deactivate();
         }

         messages.removeAllElements();
         return;
      }

      if(key==ItemStore.systemMessage.getSessionId()) {
         // Returns right after the removal, so later indices are never visited after the shift.
         for(int i=0; i<messages.size(); i++) {
            ListEntry message=(ListEntry)messages.elementAt(i);
            if(message.getSortKey()==key) {
                  message.deactivate();
                  messages.removeElementAt(i);
                  return;
               }
         }

         return;
      }
   }

   /**
    * Empties the recent list and the pending records and resets tag; currentIndex is kept, so
    * duplicate detection carries over.
    */
   public final void clear() {
      messages.removeAllElements(); tag=null;
      pendingRequests.removeAllElements();
   }
}
