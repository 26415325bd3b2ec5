/*
 * Builds binary request packets for a server protocol, queues them for sending and routes each
 * parsed reply to the listener of the request it answers. Each send method lays out a payload with
 * TextUtil and has the codec wrap it with userId and the current sequence. It then hands the
 * result to dispatch, or to the throttled enqueue, and increments sequence. dispatch records the
 * request in pendingAcks and appends the bytes to outQueue. process(), called repeatedly after
 * connect(), writes outQueue to the connection and releases held requests. onData receives bytes
 * from the connection, cuts whole frames, decrypts and parses them, and matches each reply by type
 * and sequence.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acts as the DataListener2 of its own connection: connect() passes this instance to
 * PacketInfo.open, so incoming bytes arrive in onData and connection errors in onEvent.
 */
public final class Dispatcher implements DataListener2 {
	
	private static String serverAddress = null;
	private static ResourceRegistry registry = null;
	/**
	 * Static copy of the name passed to the last sendRequest; its bytes fill the 16-byte name
	 * field of that request.
	 */
	private static String pendingText = null;
	/**
	 * Holds received bytes until they form complete frames; connect creates it and disconnect
	 * drops it, so onData needs connect() to have run first.
	 */
	private ByteQueue readBuffer;
	private PacketInfo connection;
	/**
	 * Listener of the pending request matched by the reply being handled; cleared at the start of
	 * each match inside the pendingAcks lock.
	 */
	private PacketListener currentListener;
	/**
	 * Default listener: gets types 86, 88, 119, type 101 chat packets of kind 2 and every reply
	 * that matches no pending request.
	 */
	private PacketListener listener;
	private CallbackHandler callbackHandler;
	private MessageHandler messageHandler;
	/**
	 * Encoded packets waiting for process() to write them, oldest first; every access locks the
	 * vector itself.
	 */
	private Vector outQueue;
	/**
	 * Sent requests still waiting for a reply; onData removes the one a reply matches and trims
	 * the oldest once more than 60 remain.
	 */
	public Vector pendingAcks;
	/**
	 * Requests held back by enqueue while the throttle counter is positive; process() releases
	 * them one at a time from the front.
	 */
	private Vector retryQueue;
	/**
	 * Sequence stamped into the next request; almost every send method increments it only after a
	 * successful encode and dispatch, so a failed encode reuses the number.
	 */
	private short sequence;
	/**
	 * Counter written into each blob built by sendFile, incremented once per call that gets that
	 * far.
	 */
	private long dataCounter;
	/**
	 * Subtype of the last type 119 reply; sendStringCommand answers with this number instead of
	 * the running sequence.
	 */
	private short lastSeq;
	public long userId;
	/**
	 * Throttle counter: each enqueue adds 5, each process() call subtracts 1 while it is positive,
	 * and acknowledge() sets it to 0.
	 */
	private int retryCount;
	private boolean running;
	/**
	 * Volatile because onEvent reads it from the connection's callback; disconnect sets it so
	 * errors after a deliberate close are not reported.
	 */
	private volatile boolean closed;
	private EventSink eventSink;
	public PacketCodec2 codec;
	private static boolean debugEnabled;
	/**
	 * Entries of three longs {sequence, target id, sent flag} for type 90 requests; the flag is -1
	 * when created and set to 1 once dispatch queues the packet.
	 */
	private Vector pendingTags;

	public Dispatcher(PacketListener listener, CallbackHandler callbackHandler) {
		this.readBuffer = null;
		this.connection = null;
		this.outQueue = new Vector();
		this.pendingAcks = new Vector();
		this.retryQueue = new Vector();
		this.sequence = 0;
		this.dataCounter = 0L;
		this.lastSeq = 0;
		this.retryCount = 0;
		this.running = false;
		this.closed = false;
		this.eventSink = null;
		this.codec = new PacketCodec2();
		this.pendingTags = new Vector();
		// The seed is the low 16 bits of the clock; the shift promotes the short to a
		// sign-extended int, so non-negative seeds halve (1000 becomes 500) while negative ones
		// stay negative (-100 becomes -50 after the cast), and dispatch turns a negative sequence
		// into 1 after the first send.
		this.sequence = (short) ((short) new Date().getTime() >>> 1);
		this.listener = listener;
		this.callbackHandler = callbackHandler;
	}

	/**
	 * Payload is a marker byte 1, the engine's own user id (4 bytes), a 2-byte count and 4 bytes
	 * per id, so 3 ids give 1 + 6 + 12 = 19 bytes, sent as type 132. A null or empty array sends
	 * nothing and leaves sequence unchanged.
	 */
	public final void sendIdList(long[] ids, PacketListener listener) {
		byte[] payload = null;
		if (ids != null && ids.length > 0) {
			short size = (short) ids.length;
			payload = new byte[1 + 6 + 4 * size];
			int off = 0;
			payload[off++] = 1;
			TextUtil.writeUnsignedInt(payload, off, AppEngine.getUserId());
			off += 4;
			TextUtil.writeShort(payload, off, size);
			off += 2;

			for (int i = 0; i < size; ++i) {
				TextUtil.writeUnsignedInt(payload, off, ids[i]);
				off += 4;
			}
		}
		if (payload == null) {
			return;
		}
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 132, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Same layout as sendIdList without the own user id: marker, 2-byte count, 4 bytes per id, so
	 * 2 ids give 3 + 8 = 11 bytes, sent as type 131; null or empty arrays send nothing.
	 */
	public final void sendIdListAlt(long[] ids, PacketListener listener) {
		byte[] payload = null;
		if (ids != null && ids.length > 0) {
			short sizes = (short) ids.length;
			payload = new byte[3 + 4 * sizes];
			int off = 0;
			payload[off++] = 1;
			TextUtil.writeShort(payload, off, sizes);
			off += 2;

			for (int i = 0; i < sizes; ++i) {
				TextUtil.writeUnsignedInt(payload, off, ids[i]);
				off += 4;
			}
		}
		if (payload == null) {
			return;
		}
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 131, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Unlike the other builders, the packet is stamped with targetId instead of this.userId; the
	 * 5-byte body is constant and the type is 142.
	 */
	public final void sendQuery(long targetId, PacketListener listener) {
		byte[] payload = new byte[5];
		payload[0] = 1;
		payload[1] = 5;
		TextUtil.writeShort(payload, 2, (short) 1);
		payload[4] = 0;
		byte[] data = this.codec.encodePacket(targetId, this.sequence, (short) 142, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * One count byte, then a type byte and a 4-byte id per record, so 2 records take 1 + 10 = 11
	 * bytes; ids must have at least as many entries as types.
	 */
	public final void sendRecords(byte[] types, long[] ids, PacketListener listener) {
		byte[] payload = null;
		int capacity = 1 + 5 * types.length;
		payload = new byte[capacity];
		int pos = 0;
		payload[pos++] = (byte) types.length;

		for (int i = 0; i < types.length; ++i) {
			payload[pos++] = types[i];
			TextUtil.writeUnsignedInt(payload, pos, ids[i]);
			pos += 4;
		}
		// Type 143 is the one type dispatch leaves out of pendingAcks, so no reply is ever matched
		// to this request's listener through that list.
		byte[] outbuf = this.codec.encodePacket(this.userId, this.sequence, (short) 143, payload.length, payload);
		if (outbuf == null) {
			return;
		}
		this.dispatch(this.sequence, outbuf, listener);
		++this.sequence;
	}

	/**
	 * When AppEngine.enabled, the Session sink is created by reflection and attached to this
	 * dispatcher and handler; a checked reflection failure is printed and the code falls back to
	 * NullDataSink, so eventSink is set once the method returns normally.
	 */
	public final void setMessageHandler(MessageHandler handler) {
		this.messageHandler = handler;
		if (AppEngine.enabled) {
			try {
				this.eventSink = (EventSink) Class.forName("unnamed.Session").newInstance();
				this.eventSink.attach(this, this.messageHandler);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (this.eventSink == null) {
			this.eventSink = new NullDataSink(this);
		}
	}

	public final void setServer(String url) {
		if (this.connection == null) {
			this.connection = new PacketInfo();
		}

		if (url != null && url.startsWith("socket://")) {
			serverAddress = url;
		}
		this.connection.setUrl(serverAddress);
	}

	public static void setRegistry(ResourceRegistry registry) {
		Dispatcher.registry = registry;
	}

	/**
	 * Returns the empty string until setRegistry has been given a registry; the registry instance
	 * itself is only checked for presence, since the text comes from a static method.
	 */
	public static String getHeader() {
		String header = "";
		if (registry != null) {
			header = ResourceRegistry.getHeaderText();
		}
		return header;
	}

	public static String getServerAddress() {
		return serverAddress;
	}

	public final void connect() {
		if (this.readBuffer == null) {
			// Starts at 1024 bytes; onData appends every chunk it receives here before cutting
			// frames.
			this.readBuffer = new ByteQueue(1024);
		}
		this.running = true;
		if (this.connection == null) {
			this.connection = new PacketInfo();
		}
		if (!this.connection.isOpen()) {
			String addr = serverAddress;
			// Clears the flag disconnect set, so connection errors are reported again for the new
			// attempt.
			this.closed = false;
			if (addr != null && addr.length() > 0 && addr.startsWith("socket://")) {
				if (this.connection == null) {
					this.connection = new PacketInfo();
				}
				if (!this.connection.isOpen()) {
					this.connection.open(addr, 0, 0, this);
					this.connection.start();
				}
			}
		}
	}

	/**
	 * Clears every queue, so requests not yet written and requests awaiting replies are dropped
	 * and their listeners are not called.
	 */
	public final void disconnect() {
		if (this.eventSink != null) {
			this.eventSink.reset();
		}
		this.running = false;
		this.outQueue.removeAllElements();
		this.pendingAcks.removeAllElements();
		this.pendingTags.removeAllElements();
		this.retryQueue.removeAllElements();
		// Set before the connection is closed, so an error event that arrives during or after the
		// close is not forwarded by onEvent.
		this.closed = true;
		if (this.connection != null) {
			this.connection.close();
		}
		this.connection = null;
		this.readBuffer = null;
	}

	public final short getSequence() {
		return this.sequence;
	}

	/**
	 * Meant to be called repeatedly; each call releases at most one held request, then writes the
	 * whole outQueue if the connection is open, then flushes the event sink. Does nothing until
	 * connect() has set running or after disconnect().
	 */
	public final void process() {
		try {
			if (!this.running || this.closed) {
				return;
			}
			if (this.retryCount >= 0) {
				// The counter only moves down while positive, so once it reaches 0 every call
				// passes the modulo test and releases one held request if any remain.
				if (this.retryCount > 0) {
					--this.retryCount;
				}
				// Example: a counter of 10 falls to 9, 8, 7, 6 and releases a request at 5, then
				// releases the next at 0.
				if (this.retryCount % 5 == 0) {
					synchronized (this.retryQueue) {
						if (this.retryQueue.size() != 0) {
							Packet request
									= (Packet) this.retryQueue.elementAt(0);
							// Re-dispatching puts the packet into outQueue and pendingAcks, so a
							// connection that is open gets it in the same call.
							this.dispatch(request.sequence, request.data, request.listener);
							this.retryQueue.removeElementAt(0);
						}
					}
				}
			}
			// After disconnect the connection is replaced by an unopened PacketInfo here, so
			// queued packets wait until connect() opens it.
			if (this.connection == null) {
				this.connection = new PacketInfo();
			}
			if (this.connection.isOpen()) {
				while (this.outQueue.size() > 0) {
					byte[] data;
					synchronized (this.outQueue) {
						// Each packet is removed under the lock before sending; if send throws,
						// the catch below ends the call and that packet is not queued again.
						data = (byte[]) this.outQueue.elementAt(0);
						this.outQueue.removeElementAt(0);
					}

					if (data != null && data.length != 0) {
						this.connection.send(data);
					}
				}
			}

			if (this.eventSink == null) {
				return;
			}

			this.eventSink.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the packet with Packet2 instead of the codec: text bytes, two bytes of 1, a 2-byte
	 * length of extra and extra's bytes, all in the platform default charset. Example: "ab" and
	 * "xyz" give 2 + 2 + 2 + 3 = 9 bytes and a header length of 15 + 9 = 24. extra must not be
	 * null.
	 */
	public final void sendText(long targetId, String text, String extra, PacketListener listener) {
		if (text == null || text.length() <= 0) {
			return;
		}
		byte[] payload = null;
		if (text != null && text.length() > 0) {
			int pos = text.getBytes().length;
			payload = new byte[1 + 1 + 2 + pos + extra.getBytes().length];
			int off = 0;
			TextUtil.copyRange(payload, 0, text.getBytes(), text.getBytes().length);
			off += text.getBytes().length;
			payload[off++] = 1;
			payload[off++] = 1;
			byte[] extraBytes = extra.getBytes();
			int extraLen = extraBytes.length;
			TextUtil.writeShort(payload, off, (short) extraLen);
			off += 2;
			TextUtil.copyRange(payload, off, extraBytes, extraLen);
			Packet2 packet = new Packet2();
			// Type 73 is also the one reply type onData does not decrypt.
			packet.setHeader((short) (15 + payload.length), (short) 1544, (short) 73, this.sequence, targetId, (byte) 0);
			packet.setPayload(payload);
			payload = packet.toBytes();
		}
		byte[] data = payload;
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Login-style request sent as type 80: four shorts (9, 1, 0, signature), a 16-byte field from
	 * name, a length-prefixed digest of text and a block-count byte. With a 16-byte digest the
	 * body is 8 + 16 + 1 + 16 + 1 = 42 bytes. An empty name sends nothing.
	 */
	public final void sendRequest(long targetId, String text, short signature, short type, String name, long[] extra, PacketListener listener) {
		if (name == null || name.length() <= 0) {
			return;
		}
		// userId and pendingText are updated before encoding, so they keep the new values even if
		// the codec returns null.
		this.userId = targetId;
		pendingText = name;
		int extraCount = 0;
		long[] extraIds = null;
		String identifier = text;
		byte[] extraData = pendingText.getBytes();
		byte[] passwordLength = HashUtils.digest(identifier);
		// Fixed part: four shorts, a 16-byte name field, the digest length byte, the digest and
		// one block-count byte.
		int capacity = 2 + 2 + 2 + 2 + 16 + 1 + passwordLength.length + 1;
		if (extraCount > 0 && extraIds != null && extraIds.length == extraCount) {
			capacity += 6 + extraCount * 4;
		}

		int blockCount = 0;
		byte[] payload = new byte[capacity];
		int off = 0;
		TextUtil.writeShort(payload, off, (short) 9);
		off += 2;
		TextUtil.writeShort(payload, off, (short) 1);
		off += 2;
		TextUtil.writeShort(payload, off, (short) 0);
		off += 2;
		TextUtil.writeShort(payload, off, signature);
		off += 2;
		int maxLen = 16;
		// Copies 16 bytes from the name's default-charset bytes into the name field.
		TextUtil.copyRange(payload, off, extraData, maxLen);
		off += maxLen;
		payload[off++] = (byte) passwordLength.length;
		TextUtil.copyRange(payload, off, passwordLength, passwordLength.length);
		off += passwordLength.length;
		boolean extraPresent = false;
		if (extraCount > 0 && extraIds != null && extraIds.length == extraCount) {
			extraPresent = true;
		}

		byte[][] extraChunks = new byte[extraPresent ? 1 : 0][];
		if (extraCount > 0 && extraIds != null && extraIds.length == extraCount) {
			extraChunks[0] = new byte[6 + extraCount * 4];
			int chunkPos = 0;
			extraChunks[0][0] = 1;
			chunkPos += 1;
			TextUtil.writeShort(extraChunks[0], 1, (short) (3 + extraCount * 4));
			chunkPos += 2;
			extraChunks[0][3] = 1;
			chunkPos += 1;
			TextUtil.writeShort(extraChunks[0], 4, (short) extraCount);
			chunkPos += 2;

			for (int i = 0; i < extraCount; ++i) {
				TextUtil.writeUnsignedInt(extraChunks[0], chunkPos, extraIds[i]);
				chunkPos += 4;
			}
		}
		// Written as 0 here, so the loop below adds no blocks.
		payload[off++] = (byte) blockCount;

		for (int i = 0; i < blockCount; ++i) {
			TextUtil.copyRange(payload, off, extraChunks[i], extraChunks[i].length);
			off += extraChunks[i].length;
		}

		byte[] data = this.codec.encodePacket(targetId, this.sequence, (short) 80, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
		// The codec receives the target id as its own id only after the request has been queued;
		// an encode failure returns before this.
		this.codec.setSelfId(targetId);
	}

	/**
	 * Type 81 with no body; the codec is given a length of 0 and a null payload.
	 */
	public final void sendStatusRequest(PacketListener listener) {
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 81, 0, null);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Two 4-byte values, first then second, sent as type 84.
	 */
	public final void sendPair(long first, long second, PacketListener listener) {
		byte[] payload = new byte[8];
		TextUtil.writeUnsignedInt(payload, 0, first);
		TextUtil.writeUnsignedInt(payload, 4, second);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 84, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * UTF-16 text is followed by the 16-byte constant block, then wrapped with the 4-byte target
	 * and a 2-byte length. If encodeUtf16 yields 4 bytes, the inner part is 20 bytes and the body
	 * 26, sent as type 85.
	 */
	public final void sendSmsPayload(long targetId, String text, PacketListener listener) {
		byte[] codecTemplate = new byte[16];
		codecTemplate[1] = 32;
		codecTemplate[4] = 9;
		codecTemplate[9] = -122;
		codecTemplate[10] = 2;
		codecTemplate[11] = -117;
		codecTemplate[12] = 91;
		codecTemplate[13] = 83;
		codecTemplate[14] = 79;
		codecTemplate[15] = 13;

		byte[] encoded = TextUtil.encodeUtf16(text);
		byte[] payload = new byte[encoded.length + codecTemplate.length];
		System.arraycopy(encoded, 0, payload, 0, encoded.length);
		System.arraycopy(codecTemplate, 0, payload, encoded.length, codecTemplate.length);

		int payloadLength = payload.length;
		byte[] encodedPayload = new byte[6 + payloadLength];
		TextUtil.writeUnsignedInt(encodedPayload, 0, targetId);
		TextUtil.writeShort(encodedPayload, 4, (short) payloadLength);
		TextUtil.copyRange(encodedPayload, 6, payload, payloadLength);

		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 85, encodedPayload.length, encodedPayload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * A single 2-byte value sent as type 87.
	 */
	public final void sendShort(short value, PacketListener listener) {
		byte[] payload = new byte[2];
		TextUtil.writeShort(payload, 0, value);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 87, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Sent through the throttled enqueue path as type 90. The pendingTags entry is added first so
	 * dispatch can flag it; while the packet is held in retryQueue the flag stays -1 and onData
	 * cannot match a reply to it.
	 */
	public final void sendTagged(long targetId, short flag, PacketListener listener) {
		byte[] payload = new byte[6];
		TextUtil.writeShort(payload, 0, flag);
		TextUtil.writeUnsignedInt(payload, 2, targetId);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 90, payload.length, payload);
		if (data == null) {
			return;
		}
		this.pendingTags.addElement(new long[]{this.sequence, targetId, -1L});
		this.enqueue(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * 2-byte value plus a zero byte, type 105, sent through the throttled enqueue path.
	 */
	public final void sendStatus(short value, PacketListener listener) {
		byte[] payload = new byte[3];
		TextUtil.writeShort(payload, 0, value);
		payload[2] = 0;
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 105, payload.length, payload);
		if (data == null) {
			return;
		}
		this.enqueue(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Three 2-byte values in argument order, type 91.
	 */
	public final void sendTriple(short a, short b, short c, PacketListener listener) {
		byte[] payload = new byte[6];
		TextUtil.writeShort(payload, 0, a);
		TextUtil.writeShort(payload, 2, b);
		TextUtil.writeShort(payload, 4, c);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 91, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Body: a zero byte, a 4-byte zero, the UTF-16 length, the text, a 2-byte zero and a 4-byte
	 * zero, so null text gives 13 bytes and a text encoding to 4 bytes gives 17; type 120.
	 */
	public final void sendEncodedText(String text, PacketListener listener) {
		short length = 0;
		long high = 0L;
		long low = 0L;
		if (text != null) {
			byte[] encoded = TextUtil.encodeUtf16(text);
			length = (short) encoded.length;
		}

		byte[] data = new byte[1 + 4 + 2 + length + 2 + 4];
		int off = 0;
		data[off++] = 0;
		TextUtil.writeUnsignedInt(data, off, high);
		off += 4;
		TextUtil.writeShort(data, off, length);
		off += 2;
		if (length > 0) {
			int startOff = off;
			// The text is encoded again here; both encodings come from the same string and have
			// the same length.
			byte[] encoded = TextUtil.encodeUtf16(text);
			TextUtil.copyRange(data, startOff, encoded, length);
			off += length;
		}

		TextUtil.writeShort(data, off, (short) 0);
		off += 2;
		TextUtil.writeUnsignedInt(data, off, low);
		byte[] result = this.codec.encodePacket(this.userId, this.sequence, (short) 120, data.length, data);
		if (result == null) {
			return;
		}
		this.dispatch(this.sequence, result, listener);
		++this.sequence;
	}

	/**
	 * Wraps data as a 4-byte target, a 2-byte length and the first length bytes of data, type 101;
	 * the length argument, not data.length, sizes the copy. A null array sends nothing.
	 */
	public final void sendBytes(long targetId, short length, byte[] data, PacketListener listener) {
		if (data == null) {
			return;
		}
		byte[] buffer = new byte[6 + length];
		TextUtil.writeUnsignedInt(buffer, 0, targetId);
		TextUtil.writeShort(buffer, 4, length);
		TextUtil.copyRange(buffer, 6, data, length);
		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 101, buffer.length, buffer);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * Builds a file blob: a PacketHeader of type 11 carrying the current sequence, dataCounter,
	 * the type byte, then the UTF-16 name or the raw data when name is null. The blob goes out
	 * through sendBytes, so one sequence number is used and header and packet share it.
	 */
	public final void sendFile(long targetId, byte type, String name, byte[] data, PacketListener listener) {
		PacketHeader header = new PacketHeader();
		header.setFields(this.userId, targetId, (short) 11, this.sequence);
		byte[] encoded = null;
		byte[] blob;
		if (name != null) {
			try {
				encoded = TextUtil.encodeUtf16(name);
			} catch (Exception e) {
				e.printStackTrace();
				encoded = null;
			}

			// An encoding error or an empty name stops the send, and dataCounter is not advanced.
			if (encoded == null || encoded.length <= 0) {
				return;
			}

			blob = new byte[PacketHeader.LENGTH + 4 + 1 + encoded.length];
		} else {
			if (data == null) {
				return;
			}

			blob = new byte[PacketHeader.LENGTH + 4 + 1 + data.length];
			encoded = data;
		}

		byte[] full = blob;
		TextUtil.copyRange(full, 0, header.toBytes(), PacketHeader.LENGTH);
		int off = 0 + PacketHeader.LENGTH;
		TextUtil.writeUnsignedInt(full, off, this.dataCounter);
		off += 4;
		full[off++] = type;
		TextUtil.copyRange(full, off, encoded, encoded.length);
		// Inside sendBytes this becomes a type 101 packet; onData passes type 101 replies to the
		// sink unless the inner type at offset 32 is 11, the type written into this header.
		this.sendBytes(targetId, (short) blob.length, full, listener);
		// Incremented even if the codec refused the packet inside sendBytes.
		++this.dataCounter;
	}

	/**
	 * Type 108 body led by sub-code 27: 4-byte target, type id, one length byte and the UTF-16
	 * text. Null text sends nothing.
	 */
	public final void sendNamed(byte markerA, long targetId, byte typeId, String text, PacketListener listener) {
		byte[] payload = null;
		byte[] textBytes;
		if (text != null) {
			textBytes = TextUtil.encodeUtf16(text);
			short len = (short) textBytes.length;
			payload = new byte[1 + 4 + 1 + 1 + len];
			int off = 0;
			payload[off++] = 27;
			TextUtil.writeUnsignedInt(payload, off, targetId);
			off += 4;
			payload[off++] = typeId;
			payload[off++] = (byte) len;
			TextUtil.copyRange(payload, off, textBytes, len);
		}
		if (payload == null) {
			return;
		}

		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 108, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * 4-byte value, type 94, sent through the throttled enqueue path.
	 */
	public final void sendLongValue(long value, PacketListener listener) {
		byte[] payload = new byte[4];
		TextUtil.writeUnsignedInt(payload, 0, value);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 94, payload.length, payload);
		if (data == null) {
			return;
		}
		this.enqueue(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Sends type 100 with the one-byte body 4.
	 */
	public final void sendByte(byte value, PacketListener listener) {
		byte[] payload = new byte[1];
		payload[0] = 4;
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 100, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * The codec lays out the body from a type 1 KeyMessage holding the name.
	 */
	public final void sendKeyInfo(String name, PacketListener listener) {
		byte[] info = null;
		KeyMessage message = new KeyMessage();
		message.type = 1;
		message.name = name;
		info = this.codec.encodeKm(this.userId, this.sequence, message);
		if (info == null) {
			return;
		}
		this.dispatch(this.sequence, info, listener);
		++this.sequence;
	}

	/**
	 * Null arrays or arrays of different length send nothing; otherwise the pairs are copied into
	 * a type 3 KeyMessage and sent through the throttled enqueue path.
	 */
	public final void sendKeyPairs(long[] keys, long[] values, PacketListener listener) {
		byte[] payload = null;
		if (keys == null || values == null || keys.length != values.length) {
			return;
		}
		short count = (short) keys.length;
		KeyMessage message = new KeyMessage();
		message.type = 3;
		message.count = count;
		message.keys = new long[count];
		message.values = new long[count];

		for (int i = 0; i < count; ++i) {
			message.keys[i] = keys[i];
			message.values[i] = values[i];
		}
		payload = this.codec.encodeKm(this.userId, this.sequence, message);
		if (payload == null) {
			return;
		}
		this.enqueue(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * ModeCommand of kind 0 carrying the mode byte; the codec produces the packet.
	 */
	public final void sendModeCommand(byte mode, PacketListener listener) {
		byte[] payload = null;
		ModeCommand command = new ModeCommand();
		command.kind = 0;
		command.mode = mode;
		payload = this.codec.encodeModeCommand(this.userId, this.sequence, command);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * ModeCommand of kind 3 carrying the value.
	 */
	public final void sendCounter(long value, PacketListener listener) {
		byte[] payload = null;
		ModeCommand command = new ModeCommand();
		command.kind = 3;
		command.value = value;
		payload = this.codec.encodeModeCommand(this.userId, this.sequence, command);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Body is 21 bytes plus the UTF-16 name: 1, 0, 4-byte id, 0, 2-byte name length, name, then
	 * zero bytes to the end. A 4-byte name gives 25 bytes; null name gives 21. Type 107.
	 */
	public final void sendRecordName(byte recordType, long id, String name, PacketListener listener) {
		byte[] nameBytes = null;
		short nameLen = 0;
		if (name != null) {
			nameBytes = TextUtil.encodeUtf16(name);
			nameLen = (short) nameBytes.length;
		}

		byte[] data = new byte[nameLen + 21];
		data[0] = 1;
		data[1] = 0;
		TextUtil.writeUnsignedInt(data, 2, id);
		data[6] = 0;
		TextUtil.writeShort(data, 7, nameLen);
		if (name != null) {
			TextUtil.copyRange(data, 9, nameBytes, nameLen);
		}

		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 107, data.length, data);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * kind is set to 31 just above, so the second branch builds a 6-byte body of kind, code and
	 * 4-byte value.
	 */
	public final void sendDataCommand(byte commandType, byte code, long value, PacketListener listener) {
		ByteCommand command = new ByteCommand();
		command.kind = 31;
		command.arg = code;
		command.value = value;
		int length;
		byte[] payload;
		if (command.kind == 1) {
			length = 6;
			payload = new byte[6];
			payload[0] = command.kind;
			payload[1] = command.arg;
			TextUtil.writeUnsignedInt(payload, 2, command.value);
		} else if (command.kind == 31) {
			length = 6;
			payload = new byte[6];
			payload[0] = command.kind;
			payload[1] = command.arg;
			TextUtil.writeUnsignedInt(payload, 2, command.value);
		} else {
			length = 1;
			payload = new byte[1];
			payload[0] = command.kind;
		}
		// Type 108 carries several requests told apart by their first byte: 27 and 29 for text,
		// 12, 16 and -86 for the typed forms, and 31 here.
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 108, length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * 20-byte body: first byte 10, the next three taken from b1, b2 and b3, the rest zero; type
	 * 111.
	 */
	public final void sendFourBytes(byte b0, byte b1, byte b2, byte b3, PacketListener listener) {
		byte[] payload = new byte[20];
		payload[0] = 10;
		payload[1] = b1;
		payload[2] = b2;
		payload[3] = b3;
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 111, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * count, not the arrays' length, sizes the body, so both arrays need at least count entries;
	 * each entry is a type byte and a 4-byte id after the 2-byte count. Null, empty or unequal
	 * arrays send nothing. Type 112.
	 */
	public final void sendPairs(short count, byte[] types, long[] ids, PacketListener listener) {
		byte[] payload = null;
		if (types == null || ids == null || types.length <= 0 || ids.length <= 0 || types.length != ids.length) {
			return;
		}
		payload = new byte[2 + count * 5];
		int pos = 0;
		TextUtil.writeShort(payload, pos, count);
		pos += 2;
		if (count > 0 && types != null && ids != null && types.length > 0 && ids.length > 0) {

			for (int i = 0; i < count; ++i) {
				payload[pos++] = types[i];
				TextUtil.writeUnsignedInt(payload, pos, ids[i]);
				pos += 4;
			}
		}
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 112, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Body is 2 followed by the 4-byte id, type 113.
	 */
	public final void sendByteLong(byte typeByte, long id, PacketListener listener) {
		byte[] payload = new byte[5];
		payload[0] = 2;
		TextUtil.writeUnsignedInt(payload, 1, id);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 113, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Type 1 sends the 2-byte value (3 bytes), type 2 the 4-byte value (5 bytes), as type 114; any
	 * other type sends nothing and leaves sequence unchanged.
	 */
	public final void sendTypedValue(byte type, short shortValue, long longValue, PacketListener listener) {
		byte[] payload = null;
		if (type == 1 || type == 2) {
			int off;
			if (type == 1) {
				payload = new byte[3];
				off = 0;
				payload[off++] = type;
				TextUtil.writeShort(payload, off, shortValue);
			}

			if (type == 2) {
				payload = new byte[5];
				off = 0;
				payload[off++] = type;
				TextUtil.writeUnsignedInt(payload, off, longValue);
			}

			byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 114, payload.length, payload);
			if (data == null) {
				return;
			}
			this.dispatch(this.sequence, data, listener);
			++this.sequence;
		}
	}

	/**
	 * The codec builds the body for the value; only the queueing is done here.
	 */
	public final void sendLongCommand(long value, PacketListener listener) {
		byte[] data = this.codec.encodeLongCommand(this.userId, this.sequence, value);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	public final void sendCounterCommand(long value, PacketListener listener) {
		byte[] data = this.codec.encodeCounterCommand(this.userId, this.sequence, value);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * A null or empty array sends nothing.
	 */
	public final void sendLongArray(long mode, long[] values, PacketListener listener) {
		if (values == null || values.length <= 0) {
			return;
		}
		byte[] data = this.codec.encodeLongArray(this.userId, this.sequence, mode, values);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * UTF-16 text followed by the same 16-byte constant block sendSmsPayload uses, handed to the
	 * codec with mode; empty text sends nothing.
	 */
	public final void sendDataBlock(long mode, String text, PacketListener listener) {
		if (text == null || text.length() <= 0) {
			return;
		}
		byte[] block = null;
		if (text != null && text.length() > 0) {
			byte[] seq = new byte[16];
			seq[1] = 32;
			seq[4] = 9;
			seq[9] = -122;
			seq[10] = 2;
			seq[11] = -117;
			seq[12] = 91;
			seq[13] = 83;
			seq[14] = 79;
			seq[15] = 13;
			byte[] encoded = TextUtil.encodeUtf16(text);
			block = new byte[encoded.length + seq.length];
			System.arraycopy(encoded, 0, block, 0, encoded.length);
			System.arraycopy(seq, 0, block, encoded.length, seq.length);
		}

		byte[] data = this.codec.encodeDataBlock(this.userId, this.sequence, mode, block);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	// While the counter is positive, packets wait in the retry queue and are released by process().
	private void enqueue(short seq, byte[] packet, PacketListener listener) {
		if (this.retryCount > 0) {
			synchronized (this.retryQueue) {
				Packet request = new Packet(seq, packet, listener);
				this.retryQueue.addElement(request);
			}

			// Each throttled request adds 5, so each waits five more process() calls than the one
			// before. Example: the first call at 0 sends at once and sets 5; a second, made right
			// after, is held and sets 10; process() releases it when the counter reaches 5.
			this.retryCount += 5;
		} else {
			this.dispatch(seq, packet, listener);
			this.retryCount += 5;
		}
		if (this.sequence == 65535) {
			this.sequence = 1;
		}
	}

	/**
	 * The only place requests are registered: records the request for reply matching, flags its
	 * pendingTags entry for type 90 and appends the bytes to outQueue for process() to write.
	 */
	private void dispatch(short seq, byte[] packet, PacketListener listener) {
		Packet request = new Packet(seq, packet, listener);
		synchronized (this.pendingAcks) {
			// Type 143 requests are not recorded, so no reply is matched to them.
			if (request.getType() != 143) {
				this.pendingAcks.addElement(request);
			}
			if (request.getType() == 90) {
				Enumeration e = this.pendingTags.elements();
				while (e.hasMoreElements()) {
					long[] tag = (long[]) e.nextElement();
					// Compares the stored sequence with this packet's, so a request only counts as
					// sent once it reaches this point, including after being held in retryQueue.
					if (tag[0] == seq) {
						tag[2] = 1L;
						break;
					}
				}
			}
		}
		synchronized (this.outQueue) {
			this.outQueue.addElement(packet);
		}
		// Callers increment after dispatch, so 32767 wraps to -32768; the next request still goes
		// out as -32768, then this line sets 1 and the caller makes it 2.
		if (this.sequence < 0) {
			this.sequence = 1;
		}
	}

	// Each frame carries its total length in bytes 1-2; incomplete frames stay in the buffer.
	static byte[][] splitFrames(ByteQueue buffer) {
		Vector parts = new Vector();

		// Three bytes are the least needed to read the marker byte and the 2-byte length. Example:
		// with 10 bytes buffered and a length of 24 the loop stops and waits for more data.
		while (buffer.available >= 3) {
			byte[] header = buffer.readBytes(1, 2);
			short totalSize = TextUtil.readShort(header, 0);
			if (buffer.available < totalSize) {
				break;
			}

			byte[] frame = buffer.readBytes(totalSize);
			parts.addElement(frame);
		}

		// Returns null rather than an empty array when no frame is complete.
		if (parts.size() == 0) {
			return null;
		} else {
			byte[][] frames = new byte[parts.size()][];

			for (int j = 0; j < frames.length; ++j) {
				frames[j] = (byte[]) parts.elementAt(j);
			}

			return frames;
		}
	}

	/**
	 * Returns null when the engine flag is off or no sink is set; otherwise the sink builds the
	 * item.
	 */
	public final SettingsRecord createItem(long id, int width, String name, RewindableStream stream) {
		return !AppEngine.enabled || this.eventSink == null ? null : this.eventSink.createItem(id, width, name, stream);
	}

	/**
	 * Passed on only when the engine flag is on and a sink is set; otherwise ignored.
	 */
	public final void notifyChange(boolean option, int height, RecordStream stream) {
		if (AppEngine.enabled && this.eventSink != null) {
			this.eventSink.notifyChange(option, height, stream);
		}

	}

	public final void onStatus(int status) {
		if (AppEngine.enabled && this.eventSink != null) {
			this.eventSink.onStatus(status);
		}

	}

	/**
	 * Returns null under the same conditions as createItem.
	 */
	public final SettingsRecord fetchItem(long id) {
		return !AppEngine.enabled || this.eventSink == null ? null : this.eventSink.fetchItem(id);
	}

	/**
	 * Called by the connection with received bytes; the chunk is appended and every complete frame
	 * is decoded and routed. Exceptions are swallowed, so a bad frame abandons the rest of the
	 * batch and those frames, already removed from the buffer, are lost.
	 */
	public final void onData(byte[] buffer, int length, PacketInfo listener) {
		try {
			// A non-zero code on the reporting connection means the chunk is ignored.
			if (listener.code != 0) {
				return;
			}
			this.readBuffer.readBytes(buffer, length);
			byte[][] frames = splitFrames(this.readBuffer);
			if (frames == null) {
				return;
			}
			for (int i = 0; i < frames.length; ++i) {
				// Frames shorter than 15 bytes are skipped; 15 is the header size sendText also
				// assumes.
				if (frames[i].length >= 15) {
					this.callbackHandler.onFinish();
					byte[] frame = frames[i];
					if (frame != null && frame.length >= 15) {
						byte[] plain;
						Packet2 packet;
						short resultCode = PacketCodec2.parseResultCode(frame);
						plain = null;
						// Type 73 frames are left undecrypted, so plain stays null for them.
						if (resultCode != 73) {
							if (resultCode == 140) {
								// Type 140 bodies are decrypted with the codec key and a fixed IV.
								int payloadLen = frame.length;
								if (this.codec.key == null) {
									plain = null;
								} else {
									if (payloadLen - 15 > 0) {
										Cipher cipher = new Cipher();
										byte[] iv = new byte[]{48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};
										// A body of 15 bytes or less, or a missing codec key,
										// leaves plain null, and parseResponse still receives the
										// frame.
										plain = cipher.process(frame, 14, payloadLen - 15, iv);
									} else {
										plain = null;
									}
								}
							} else {
								plain = this.codec.decryptBody(frame);
							}
						}

						// A type 101 frame whose decrypted inner type at offset 32 is not 11 goes
						// to the sink and is not parsed here; a missing or short body counts as -1
						// and goes to the sink too.
						if (resultCode == 101) {
							short packetType = -1;
							if (plain != null && plain.length > 32) {
								packetType = TextUtil.readShort(plain, 32);
							}

							if (11 != packetType) {
								if (AppEngine.enabled && this.eventSink != null) {
									this.eventSink.handleBlock(frame, plain);
								}
								continue;
							}
						}
						packet = this.codec.parseResponse(frame, plain);
						if (packet == null) {
							continue;
						}
						short type = packet.type;
						// Type 80 is the request sendRequest sends; its reply closes the event
						// sink.
						if (type == 80 && this.eventSink != null) {
							this.eventSink.close();
						}
						short subtype = packet.subtype;
						// Types 86 and 88 skip reply matching and go straight to the default
						// listener.
						if (type == 86 || type == 88) {
							this.listener.onPacket(packet);
						} else if (type != 119) {
							// Types 102 and 117 go to the callback handler instead of any
							// listener.
							if (type == 102 || type == 117) {
								this.callbackHandler.onResult(packet);
							} else if (type == 101) {
								// Only chat packets of kind 2 are passed on; others are dropped.
								ChatPacket txt = (ChatPacket) packet;
								if (txt.kind == 2) {
									this.listener.onPacket(packet);
								}
							} else {
								int taggedSeq = -1;
								// A type 90 reply is tied to the oldest flagged pendingTags entry
								// for the same user id, and that entry's sequence is used to find
								// the request.
								if (type == 90) {
									ProfileUpdate prof = (ProfileUpdate) packet;
									Enumeration e = this.pendingTags.elements();
									long[] tag = null;

									while (e.hasMoreElements()) {
										long[] stored = (long[]) e.nextElement();
										if (stored[1] == prof.userId && stored[2] > 0L) {
											tag = stored;
											break;
										}
									}

									if (tag != null) {
										taggedSeq = (int) tag[0];
										this.pendingTags.removeElement(tag);
									}
								}
								synchronized (this.pendingAcks) {
									this.currentListener = null;

									Packet request;
									int j;
									// Matching order: type 121 takes the first pending request of
									// that type; type 90 takes the request with the tagged
									// sequence; any other type needs the same type and a sequence
									// equal to the reply's subtype. Example: a type 84 request
									// sent with sequence 500 is matched by a type 84 reply with
									// subtype 500.
									for (j = 0; j < this.pendingAcks.size(); ++j) {
										request = (Packet) this.pendingAcks.elementAt(j);
										if (type == 121 && type == request.getType()) {
											this.currentListener = request.listener;
											this.pendingAcks.removeElementAt(j);
											break;
										}

										if (type == 90 && taggedSeq == request.sequence || request.sequence == subtype && type == request.getType()) {
											this.currentListener = request.listener;
											this.pendingAcks.removeElementAt(j);
											break;
										}

										this.currentListener = null;
									}

									// Keeps at most 60 pending requests by dropping the oldest; a
									// reply to a dropped one falls through to the default
									// listener.
									while (this.pendingAcks.size() > 60) {
										this.pendingAcks.elementAt(0);
										this.pendingAcks.removeElementAt(0);
									}
								}
								if (this.currentListener != null) {
									this.currentListener.onPacket(packet);
								} else if (this.listener != null) {
									this.listener.onPacket(packet);
								}
							}
						} else {
							// Remembers the subtype so sendStringCommand can answer this 119
							// message with the same number.
							this.lastSeq = subtype;
							this.listener.onPacket(packet);
						}
					}
				}
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Connection errors are forwarded unless disconnect has run; reports from a connection with a
	 * non-zero code are ignored.
	 */
	public final void onEvent(int error, String addr, PacketInfo listener) {
		if (listener.code != 0) {
			return;
		}
		if (!this.closed) {
			this.callbackHandler.onError(error, addr);
		}

	}

	public static void setDebug(boolean enabled) {
		debugEnabled = enabled;
	}

	public static boolean isDebug() {
		return debugEnabled;
	}

	/**
	 * Builds a type 99 profile body only when extra is non-empty; otherwise nothing is sent. One
	 * tag block is added when signature is non-empty, and one 4-byte history entry when targetId
	 * exceeds 10000.
	 */
	public final void sendProfile(long targetId, String text, byte level, String signature, String extra, PacketListener listener) {
		byte[] payload = null;
		ProfileRecord record = new ProfileRecord();
		if (record.guid == null) {
			record.guid = new byte[8];
		}
		record.name = text;
		record.level = level;
		record.state = 32;
		record.mode = 0;
		record.time = -1L;
		record.flags = 1;
		record.rank = 0;
		if (signature != null && signature.length() > 0) {
			record.rank = 1;
			record.tags = new String[1];
			record.tags[0] = signature;
			byte[] tags = new byte[record.rank];

			for (int i = 0; i < record.rank; ++i) {
				tags[i] = 1;
			}

			record.avatar = tags;
		}
		// gender serves as the count of history entries written below: 0, or 1 when targetId is
		// above 10000.
		record.gender = 0;
		if (targetId > 10000L) {
			record.gender = 1;
		}

		record.history = new long[1];
		record.history[0] = targetId;
		record.region = 3;
		record.signature = extra;
		if (record.signature != null && record.signature.length() != 0) {
			byte[] signatureBytes = TextUtil.encodeUtf16(record.signature);
			// 43 bytes cover guid (8), name (26), level, state, a zero byte, time (4), flags and
			// rank; each tag adds 40 + 1, each history entry 4. Example: one tag, targetId 20000
			// and a 6-byte signature give 43 + 41 + 1 + 4 + 1 + 2 + 6 = 98.
			int length = 43 + record.rank * 41 + 1 + 4 * record.gender + 1 + 2 + signatureBytes.length;
			byte[] buffer = new byte[length];
			if (record.guid == null) {
				record.guid = new byte[8];
			}
			TextUtil.copyRange(buffer, 0, record.guid, 8);
			byte[] nameField = new byte[26];
			byte[] nameBytes = TextUtil.encodeUtf16(record.name);
			// The UTF-16 name is cut to 26 bytes; shorter names are padded with zeros.
			int nameLen = Math.min(26, nameBytes.length);
			for (int i = 0; i < nameLen; ++i) {
				nameField[i] = nameBytes[i];
			}
			TextUtil.copyRange(buffer, 8, nameField, 26);
			int off = 34;
			buffer[off++] = record.level;
			buffer[off++] = record.state;
			buffer[off++] = 0;
			TextUtil.writeUnsignedInt(buffer, off, record.time);
			off += 4;
			buffer[off++] = record.flags;
			buffer[off++] = record.rank;
			if (record.rank > 0) {
				byte[] tagField = new byte[40];
				for (int i = 0; i < record.rank && record.tags != null && record.rank == record.tags.length; ++i) {
					byte[] tagBytes = TextUtil.encodeUtf16(record.tags[i]);
					// Each tag takes a 40-byte field, cut or zero-padded, followed by its avatar
					// byte.
					int tagLen = Math.min(40, tagBytes.length);
					for (int j = 0; j < tagLen; ++j) {
						tagField[j] = tagBytes[j];
					}
					TextUtil.copyRange(buffer, off, tagField, 40);
					off += 40;
					buffer[off++] = record.avatar[i];
				}
			}
			buffer[off++] = record.gender;
			if (record.gender > 0) {
				for (int i = 0; i < record.gender && record.history != null && record.gender == record.history.length; ++i) {
					TextUtil.writeUnsignedInt(buffer, off, record.history[i]);
					off += 4;
				}
			}
			buffer[off++] = record.region;
			TextUtil.writeShort(buffer, off, (short) signatureBytes.length);
			off += 2;
			TextUtil.copyRange(buffer, off, signatureBytes, signatureBytes.length);
			payload = this.codec.encodePacket(this.userId, this.sequence, (short) 99, length, buffer);
		}
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Answers a type 119 message: stamped with lastSeq instead of sequence, and sequence is not
	 * incremented. Body is kind, a 2-byte UTF-16 length and the text.
	 */
	public final void sendStringCommand(byte kind, String text, PacketListener listener) {
		byte[] string = TextUtil.encodeUtf16(text);
		int stringLength = string.length;
		int totalLength = 1 + 2 + stringLength;
		byte[] payload = new byte[totalLength];
		payload[0] = kind;
		TextUtil.writeShort(payload, 1, (short) stringLength);
		TextUtil.copyRange(payload, 3, string, stringLength);
		byte[] packet = this.codec.encodePacket(this.userId, this.lastSeq, (short) 119, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.lastSeq, packet, listener);
	}

	/**
	 * Type 121 replies are matched by type alone in onData. After queueing, the codec receives the
	 * current userId as its own id.
	 */
	public final void sendSimpleByte(byte value, PacketListener listener) {
		byte[] payload = new byte[]{value};
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 121, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
		this.codec.setSelfId(this.userId);
	}

	/**
	 * Body: 2-byte 6, byte 1, four zero bytes, a count byte, then 6 bytes per entry (first byte,
	 * 4-byte id, flag). Two entries give 8 + 12 = 20 bytes, type 130. The count comes from second,
	 * so first and flags need at least as many entries.
	 */
	public final void sendFlaggedList(byte[] first, long[] second, byte[] flags, PacketListener listener) {
		byte[] data = null;
		if (first == null || first.length == 0 || second == null || second.length == 0) {
			return;
		}
		if (flags == null || flags.length == 0) {
			return;
		}
		byte count = (byte) second.length;
		int len = 2 + 1 + 4 + 1 + count * 6;
		int off = 0;
		data = new byte[len];
		TextUtil.writeShort(data, off, (short) 6);
		off += 2;
		data[off++] = 1;
		off += 4;
		data[off++] = count;

		for (int i = 0; i < count; ++i) {
			data[off++] = first[i];
			TextUtil.writeUnsignedInt(data, off, second[i]);
			off += 4;
			data[off++] = flags[i];
		}

		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 130, data.length, data);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	public final void sendTypeOne(long value, PacketListener listener) {
		byte[] data = this.codec.encodeByteCommand(this.userId, this.sequence, (byte) 1, value);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	public final void sendTypeTwo(long value, PacketListener listener) {
		byte[] data = this.codec.encodeByteCommand(this.userId, this.sequence, (byte) 2, value);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	public final void sendPairBytes(byte[] first, PacketListener listener) {
		byte[] payload = null;
		if (first != null && first.length > 0) {
			// Pairs are counted with integer division, so a 5-byte input gives 2 pairs and a
			// 5-byte body; an odd last byte is dropped.
			byte count = (byte) (first.length / 2);
			int length = 1 + 2 * count;
			payload = new byte[length];
			int index = 0;
			payload[index++] = count;

			for (int i = 0; i < 2 * count; i += 2) {
				payload[index++] = first[i];
				payload[index++] = first[i + 1];
			}
		}
		if (payload == null) {
			return;
		}

		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 137, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * First pass sizes the body: one count byte, then per entry a byte from first, the shared
	 * 4-byte value and a length-prefixed UTF-16 string. Both arrays need at least count entries.
	 * Type 133.
	 */
	public final void sendMulti(int count, byte[] first, long value, String[] second, PacketListener listener) {
		int total = 1;
		byte[][] encodedStrings = new byte[count][];

		for (int i = 0; i < count; ++i) {
			encodedStrings[i] = TextUtil.encodeUtf16(second[i]);
			total += 1 + 4 + 2 + encodedStrings[i].length;
		}

		int off = 0;
		byte[] data = new byte[total];
		data[off++] = (byte) count;

		for (int i = 0; i < count; ++i) {
			data[off++] = first[i];
			TextUtil.writeUnsignedInt(data, off, value);
			off += 4;
			TextUtil.writeShort(data, off, (short) encodedStrings[i].length);
			off += 2;
			TextUtil.copyRange(data, off, encodedStrings[i], encodedStrings[i].length);
			off += encodedStrings[i].length;
		}

		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 133, data.length, data);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * The text is UTF-16 encoded here; the codec lays out the rest of the frame.
	 */
	public final void sendSession(long firstid, long bsecond, byte[] textbson, short type, String text, PacketListener listener) {
		byte[] text16 = TextUtil.encodeUtf16(text);
		byte[] data = this.codec.encodeSessionFrame(this.userId, this.sequence, firstid, bsecond, textbson, type, text16);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Type 138 with an empty body.
	 */
	public final void sendHeartbeat(PacketListener listener) {
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 138, 0, new byte[0]);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Type 139 with the one-byte body 5.
	 */
	public final void sendRequestFlag(byte flag, PacketListener listener) {
		byte[] payload = new byte[1];
		payload[0] = 5;
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 139, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Body is userId, a section count and tagged sections (tag byte, 2-byte length, data): 1
	 * session id, 2 digest of text, 3 referenced message when non-negative, 4 mentioned ids, 5
	 * footprint, and section 6 always. The base of 5 assumes a 4-byte userId plus the count byte.
	 */
	public final void sendMessage(byte[] userId, byte[] sessionId, String text1, short referencedMessage, long[] mentionedUse, byte[] footprint, PacketListener listener) {
		int capacity = 5;
		byte sectionCount = 0;
		int pos = 0;
		if (sessionId != null && sessionId.length > 0) {
			capacity += 3 + sessionId.length;
			++sectionCount;
		}

		byte[] token = null;
		if (text1 != null && text1.length() > 0) {
			token = HashUtils.digest(text1);
			capacity += 3 + token.length;
			++sectionCount;
		}

		if (referencedMessage >= 0) {
			capacity += 5;
			++sectionCount;
		}

		if (mentionedUse != null && mentionedUse.length > 0) {
			capacity += 6 + 4 * mentionedUse.length;
			++sectionCount;
		}

		if (footprint != null && footprint.length > 0) {
			capacity += 4 + footprint.length;
			++sectionCount;
		}

		// Section 6 is counted unconditionally; with only a reference of 7 the body is 15 bytes:
		// userId, count 2, section 3 and section 6.
		++sectionCount;
		capacity += 5;
		byte[][] sections = new byte[sectionCount][];
		if (sessionId != null && sessionId.length > 0) {
			sections[pos] = new byte[3 + sessionId.length];
			sections[pos][0] = 1;
			TextUtil.writeShort(sections[pos], 1, (short) sessionId.length);
			TextUtil.copyRange(sections[pos], 3, sessionId, sessionId.length);
			++pos;
		}

		if (token != null && token.length > 0) {
			sections[pos] = new byte[3 + token.length];
			sections[pos][0] = 2;
			TextUtil.writeShort(sections[pos], 1, (short) token.length);
			TextUtil.copyRange(sections[pos], 3, token, token.length);
			++pos;
		}

		if (referencedMessage >= 0) {
			sections[pos] = new byte[5];
			sections[pos][0] = 3;
			TextUtil.writeShort(sections[pos], 1, (short) 2);
			TextUtil.writeShort(sections[pos], 3, referencedMessage);
			++pos;
		}

		int off;
		if (mentionedUse != null && mentionedUse.length > 0) {
			int count = mentionedUse.length;
			sections[pos] = new byte[6 + 4 * count];
			off = 0;
			sections[pos][0] = 4;
			off += 1;
			// The mentioned-id section has its own inner header: length 3 + 4n, a byte 1 and the
			// 2-byte count before the ids.
			TextUtil.writeShort(sections[pos], 1, (short) (3 + 4 * count));
			off += 2;
			sections[pos][3] = 1;
			off += 1;
			TextUtil.writeShort(sections[pos], 4, (short) count);
			off += 2;

			for (int i = 0; i < count; ++i) {
				TextUtil.writeUnsignedInt(sections[pos], off, mentionedUse[i]);
				off += 4;
			}

			++pos;
		}

		if (footprint != null && footprint.length > 0 && footprint.length % 2 == 0) {
			sections[pos] = new byte[4 + footprint.length];
			sections[pos][0] = 5;
			TextUtil.writeShort(sections[pos], 1, (short) (1 + footprint.length));
			// The footprint section stores its length plus one, then the number of 2-byte pairs.
			sections[pos][3] = (byte) (footprint.length / 2);
			TextUtil.copyRange(sections[pos], 4, footprint, footprint.length);
			++pos;
		}

		sections[pos] = new byte[5];
		sections[pos][0] = 6;
		TextUtil.writeShort(sections[pos], 1, (short) 2);
		TextUtil.writeShort(sections[pos], 3, (short) 9);
		byte[] buffer = new byte[capacity];
		off = 0;
		TextUtil.copyRange(buffer, 0, userId, userId.length);
		off += userId.length;
		buffer[off++] = sectionCount;

		for (int i = 0; i < sectionCount; ++i) {
			int len = sections[i].length;
			TextUtil.copyRange(buffer, off, sections[i], len);
			off += len;
		}

		// Type 140 replies are the ones onData decrypts with Cipher and the codec key.
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 140, buffer.length, buffer);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	public final byte[] getCodecKey() {
		// Null when the codec is missing or holds no key.
		return this.codec != null ? this.codec.key : null;
	}

	/**
	 * Type 108 sub-code 29: 4-byte target, type id, length byte and UTF-16 text. The length is
	 * stored as one byte.
	 */
	public final void sendNamedB(byte markerA, long targetId, byte typeId, String text, PacketListener listener) {
		byte[] txt = TextUtil.encodeUtf16(text);
		int length = txt.length;
		int total = 1 + 4 + 1 + 1 + length;
		byte[] payload = new byte[total];
		payload[0] = 29;
		TextUtil.writeUnsignedInt(payload, 1, targetId);
		payload[5] = typeId;
		payload[6] = (byte) length;
		byte[] tempTxt = TextUtil.encodeUtf16(text);
		TextUtil.copyRange(payload, 7, tempTxt, length);
		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 108, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * Type 108 sub-code 12: 4-byte target and type id, 6 bytes in all.
	 */
	public final void sendTypedByte(byte markerA, long targetId, byte typeId, PacketListener listener) {
		byte[] payload = new byte[6];
		payload[0] = 12;
		TextUtil.writeUnsignedInt(payload, 1, targetId);
		payload[5] = typeId;
		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 108, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * Type 108 sub-code 16: target, type id, then extra; extra must not be null.
	 */
	public final void sendTypedData(byte markerA, long targetId, byte typeId, byte[] extra, PacketListener listener) {
		byte[] payload = new byte[6 + extra.length];
		payload[0] = 16;
		TextUtil.writeUnsignedInt(payload, 1, targetId);
		payload[5] = typeId;
		TextUtil.copyRange(payload, 6, extra, extra.length);
		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 108, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * Type 108 sub-code -86: target, a 2-byte value, then extra; extra must not be null.
	 */
	public final void sendTypedShort(byte markerA, long targetId, short shortValue, byte[] extra, PacketListener listener) {
		byte[] payload = new byte[7 + extra.length];
		payload[0] = -86;
		TextUtil.writeUnsignedInt(payload, 1, targetId);
		TextUtil.writeShort(payload, 5, shortValue);
		TextUtil.copyRange(payload, 7, extra, extra.length);
		byte[] packet = this.codec.encodePacket(this.userId, this.sequence, (short) 108, payload.length, payload);
		if (packet == null) {
			return;
		}
		this.dispatch(this.sequence, packet, listener);
		++this.sequence;
	}

	/**
	 * 4-byte value, type 145.
	 */
	public final void sendCode145(long value, PacketListener listener) {
		byte[] payload = new byte[4];
		TextUtil.writeUnsignedInt(payload, 0, value);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 145, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Type 146 sub-code 7: a zero short and the 4-byte value.
	 */
	public final void sendCode146(long value, PacketListener listener) {
		byte[] payload = new byte[7];
		payload[0] = 7;
		TextUtil.writeShort(payload, 1, (short) 0);
		TextUtil.writeUnsignedInt(payload, 3, value);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 146, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * Type 146 sub-code 8: a zero short, the value, a length byte and the UTF-16 text.
	 */
	public final void sendCode146Text(long value, String text, PacketListener listener) {
		byte[] textBytes = TextUtil.encodeUtf16(text);
		int textLen = textBytes.length;
		int totalLen = 1 + 2 + 4 + 1 + textLen;
		byte[] payload = new byte[totalLen];
		payload[0] = 8;
		TextUtil.writeShort(payload, 1, (short) 0);
		TextUtil.writeUnsignedInt(payload, 3, value);
		payload[7] = (byte) textLen;
		TextUtil.copyBytes(payload, 8, textBytes, 0, textLen);
		byte[] data = this.codec.encodePacket(this.userId, this.sequence, (short) 146, payload.length, payload);
		if (data == null) {
			return;
		}
		this.dispatch(this.sequence, data, listener);
		++this.sequence;
	}

	/**
	 * encodeByteData is given sub-code 0 and the raw data; the codec builds the body.
	 */
	public final void sendCommandBytes(byte markerA, long targetId, byte[] data, PacketListener listener) {
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 0, targetId, data);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Sub-code 16: data is wrapped with a 2-byte length and two trailing bytes 1 and 0, so 3 bytes
	 * of data give 7.
	 */
	public final void sendCommandBytes16(byte markerA, long targetId, byte[] data, PacketListener listener) {
		byte[] inner = new byte[2 + data.length + 1 + 1];
		int off = 0;
		TextUtil.writeShort(inner, off, (short) data.length);
		off += 2;

		TextUtil.copyRange(inner, off, data, data.length);
		off += data.length;
		inner[off++] = 1;
		inner[off++] = 0;
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 16, targetId, inner);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Sub-code 2: bytes 1 and 0, a length byte, then the UTF-16 text.
	 */
	public final void sendCommandText(byte markerA, long targetId, String text, PacketListener listener) {
		byte[] textBytes = TextUtil.encodeUtf16(text);
		byte[] data = new byte[3 + textBytes.length];
		data[0] = 1;
		data[1] = 0;
		data[2] = (byte) textBytes.length;
		TextUtil.copyRange(data, 3, textBytes, textBytes.length);
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 2, targetId, data);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Sub-code 3 with a single zero byte.
	 */
	public final void sendCommand3(byte markerA, long targetId, PacketListener listener) {
		byte[] data = new byte[1];
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 3, targetId, data);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Sub-code 4 with no body; the codec receives null.
	 */
	public final void sendCommand4(byte markerA, long targetId, PacketListener listener) {
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 4, targetId, null);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	/**
	 * Sub-code 5: a length byte and the UTF-16 text.
	 */
	public final void sendCommand5(byte a, long targetId, String text, PacketListener listener) {
		byte[] textBytes = TextUtil.encodeUtf16(text);
		byte[] data = new byte[1 + textBytes.length];
		data[0] = (byte) textBytes.length;
		TextUtil.copyRange(data, 1, textBytes, textBytes.length);
		byte[] payload = this.codec.encodeByteData(this.userId, this.sequence, (byte) 5, targetId, data);
		if (payload == null) {
			return;
		}
		this.dispatch(this.sequence, payload, listener);
		++this.sequence;
	}

	static {
		// Debug output starts enabled; setDebug or setFlag change it for all instances.
		debugEnabled = true;
	}

	// Names the other engine parts use for the builders above.
	public final void requestKey(long uin, String appId, String channel, PacketListener listener) {
		this.sendText(uin, appId, channel, listener);
	}

	public final void requestLogin(long uin, String password, short mode, short type, String appId, long[] ids, PacketListener listener) {
		this.sendRequest(uin, password, mode, type, appId, ids, listener);
	}

	public final void requestList(long version, long time, PacketListener listener) {
		this.sendPair(version, time, listener);
	}

	public final void requestQueryStat(byte type, long queryId, PacketListener listener) {
		this.sendByteLong(type, queryId, listener);
	}

	public final void requestBatch(byte type, long queryId, PacketListener listener) {
		this.sendByteLong(type, queryId, listener);
	}

	/**
	 * Goes through sendStatus, so it is throttled by enqueue.
	 */
	public final void requestUpdates(short lastSeq, PacketListener listener) {
		this.sendStatus(lastSeq, listener);
	}

	public final void sendStatus(byte value, PacketListener listener) {
		this.sendSimpleByte(value, listener);
	}

	public final void sendCode(byte value, PacketListener listener) {
		this.sendSimpleByte(value, listener);
	}

	public final void requestStrings(byte page, PacketListener listener) {
		this.sendModeCommand(page, listener);
	}

	/**
	 * Both this and requestRoster send the same throttled type 3 key message.
	 */
	public final void requestDetails(long[] ids, long[] versions, PacketListener listener) {
		this.sendKeyPairs(ids, versions, listener);
	}

	public final void requestRoster(long[] ids, long[] versions, PacketListener listener) {
		this.sendKeyPairs(ids, versions, listener);
	}

	public final void updateNickname(String name, PacketListener listener) {
		this.sendKeyInfo(name, listener);
	}

	/**
	 * requestInfo and sendPresence build the same type 90 request and share its pendingTags
	 * matching.
	 */
	public final void requestInfo(long uin, short kind, PacketListener listener) {
		this.sendTagged(uin, kind, listener);
	}

	public final void sendPresence(long uin, short kind, PacketListener listener) {
		this.sendTagged(uin, kind, listener);
	}

	/**
	 * Routes to sendFile, so the result is a type 101 packet carrying a type 11 header.
	 */
	public final void sendTagged(long targetId, byte type, String text, byte[] data, PacketListener listener) {
		this.sendFile(targetId, type, text, data, listener);
	}

	// Group (109) requests: information, online members, member names.
	public final void requestInfo(long groupId, PacketListener listener) {
		this.sendLongCommand(groupId, listener);
	}

	public final void requestStatus(long groupId, PacketListener listener) {
		this.sendCounterCommand(groupId, listener);
	}

	public final void requestNames(long groupId, long[] ids, PacketListener listener) {
		this.sendLongArray(groupId, ids, listener);
	}

	public final void sendEntryTo(long groupId, String text, PacketListener listener) {
		this.sendDataBlock(groupId, text, listener);
	}

	public final void marshalPacket1(byte type, short seq, long uin, PacketListener listener) {
		this.sendTypedValue(type, seq, uin, listener);
	}

	public final void sendCommand(byte type, short seq, long uin, PacketListener listener) {
		this.sendTypedValue(type, seq, uin, listener);
	}

	public final void sendCommand(byte flag, PacketListener listener) {
		this.sendRequestFlag(flag, listener);
	}

	public final void marshalPacket3(long[] ids, PacketListener listener) {
		this.sendIdListAlt(ids, listener);
	}

	public final void unregister(long[] ids, PacketListener listener) {
		this.sendIdListAlt(ids, listener);
	}

	public final void requestStatus(long[] ids, PacketListener listener) {
		this.sendIdList(ids, listener);
	}

	public final void subscribe(long uin, PacketListener listener) {
		this.sendQuery(uin, listener);
	}

	public final void requestGroups(byte[] types, long[] ids, PacketListener listener) {
		this.sendRecords(types, ids, listener);
	}

	/**
	 * Same request as sendFlaggedList, type 130.
	 */
	public final void sendRequest(byte[] types, long[] ids, byte[] flags, PacketListener listener) {
		this.sendFlaggedList(types, ids, flags, listener);
	}

	public final void sendBytes(byte[] data, PacketListener listener) {
		this.sendPairBytes(data, listener);
	}

	public final void sendTo(long targetId, String text, PacketListener listener) {
		this.sendSmsPayload(targetId, text, listener);
	}

	public final void sendWithParamsTo(long targetId, String name, byte level, String signature, String text, PacketListener listener) {
		this.sendProfile(targetId, name, level, signature, text, listener);
	}

	public final void sendFieldRequestTo(long selfId, long targetId, byte[] extra, short sourceType, String text, PacketListener listener) {
		this.sendSession(selfId, targetId, extra, sourceType, text, listener);
	}

	public final void sendTextTo(byte kind, String text, PacketListener listener) {
		this.sendStringCommand(kind, text, listener);
	}

	public final void sendFlags(short count, byte[] types, long[] ids, PacketListener listener) {
		this.sendPairs(count, types, ids, listener);
	}

	public final void sendStates(short count, byte[] types, long[] ids, PacketListener listener) {
		this.sendPairs(count, types, ids, listener);
	}

	public final void acknowledgeTo(long value, PacketListener listener) {
		this.sendLongValue(value, listener);
	}

	public final void update(long value, PacketListener listener) {
		this.sendCode145(value, listener);
	}

	/**
	 * The token becomes the userId prefix of the message body, which assumes 4 bytes.
	 */
	public final void login(byte[] token, byte[] loginKey, String credential, short status, long[] ids, byte[] extra, PacketListener listener) {
		this.sendMessage(token, loginKey, credential, status, ids, extra, listener);
	}

	public final byte[] getLoginKey() {
		return this.getCodecKey();
	}

	// The always-online link is up: release the throttled requests.
	public final void acknowledge() {
		// With the counter at 0, each later process() call releases one held request, and a new
		// enqueue sends directly, ahead of any still held.
		this.retryCount = 0;
	}

	/**
	 * Same as process(); call repeatedly to drain the queues.
	 */
	public final void poll() {
		this.process();
	}

	public final void setAddress(String url) {
		this.setServer(url);
	}

	public static String getServerHost() {
		return getServerAddress();
	}

	/**
	 * Alias for setDebug; affects all instances.
	 */
	public static void setFlag(boolean enabled) {
		setDebug(enabled);
	}
}
