package unnamed;

import java.io.InputStream;

/** Builds and parses the client's binary packets. An instance holds the
 * cipher and the session key used to decrypt incoming bodies. */
public final class PacketCodec {

	private Cipher cipher = new Cipher();
	private byte[] key;

	public PacketCodec(byte[] key) {
		this.key = key;
	}

	// ====================================================================
	// Framing: 0x04, typeId(2), version(2), length(2), checksum(2),
	// timestamp(4), reserved(8), payload(n), 0x03.
	// ====================================================================

	/** Wraps a payload into the common framing envelope shared by every
	 * packet type. */
	private static byte[] wrapPacket(
	    final long timestamp,
	    final short checksum,
	    final short typeId,
	    final int payloadLen,
		final byte[] payload
	) {
		DataRecord3 env = new DataRecord3();
		env.typeId = 200;
		env.version = (short)(payloadLen + 22);
		env.length = typeId;
		env.checksum = checksum;
		env.timestamp = timestamp;
		env.payload = payload;
		byte[] out = new byte[env.version];
		out[0] = 4;
		TextUtil.writeShort(out, 1, env.typeId);
		TextUtil.writeShort(out, 3, env.version);
		TextUtil.writeShort(out, 5, env.length);
		TextUtil.writeShort(out, 7, env.checksum);
		TextUtil.writeUnsignedInt(out, 9, env.timestamp);
		TextUtil.copyRange(out, 13, env.reserved, 8);
		TextUtil.copyRange(out, 21, env.payload, env.version - 22);
		out[env.version - 1] = 3;
		return out;
	}

	// ====================================================================
	// Builders
	// ====================================================================

	/** Builds an outgoing type-2 packet. The data is prefixed with its
	 * u16 length, encrypted with the given key and preceded by the
	 * u32 target id. */
	public final byte[] buildPacketA(long timestamp, short checksum, long targetId, byte[] data, byte[] key) {
		byte[] plain = new byte[2 + data.length];
		TextUtil.writeShort(plain, 0, (short) data.length);
		TextUtil.copyRange(plain, 2, data, data.length);
		byte[] encrypted = cipher.encrypt(plain, key);
		byte[] payload = new byte[4 + encrypted.length];
		TextUtil.writeUnsignedInt(payload, 0, targetId);
		TextUtil.copyRange(payload, 4, encrypted, encrypted.length);
		if (payload.length == 0) return null;
		return wrapPacket(timestamp, checksum, (short)2, payload.length, payload);
	}

	/** Builds an outgoing type-1 packet. Layout:
	 * u16(blobLen) || blob[blobLen] || encrypted(header[6]) where the
	 * header is u16(typeTag) || u32(uid). Returns null when the encoded
	 * payload would be empty. */
	public final byte[] buildPacketB(long timestamp, short checksum, short blobLen, byte[] data, short typeTag, long uid, byte[] key) {
		byte[] header = new byte[6];
		TextUtil.writeShort(header, 0, typeTag);
		TextUtil.writeUnsignedInt(header, 2, uid);
		
		byte[] encrypted = cipher.encrypt(header, key);
		int totalLen = 2 + blobLen + encrypted.length;
		byte[] payload = new byte[totalLen];
		TextUtil.writeShort(payload, 0, blobLen);
		TextUtil.copyRange(payload, 2, data, blobLen);
		TextUtil.copyRange(payload, 2 + blobLen, encrypted, encrypted.length);
		if (payload.length <= 0) return null;
		return wrapPacket(timestamp, checksum, (short)1, payload.length, payload);
	}

	/** Reads 'size' raw bytes from 'is' and stores them in 'buf' behind a
	 * 'T' marker and the u32 uid.
	 *
	 * @return The number of bytes written (size + 5), or -1 if the stream
	 *     is null or reading fails. */
	public static int readStreamInto(byte[] buf, long uid, InputStream is, long size) {
		if (is == null) return -1;
		buf[0] = (byte)'T';
		TextUtil.writeUnsignedInt(buf, 1, uid);
		byte[] blob = new byte[(int) size];
		try {
			is.read(blob);
		} catch (Exception ioe) {
			ioe.printStackTrace();
			return -1;
		}
		TextUtil.copyBytes(buf, 5, blob, 0, (int) size);
		return (int) (5L + size);
	}

	// ====================================================================
	// Decoding
	// ====================================================================

	/** Decodes an incoming packet of the given length. Returns null if it
	 * is shorter than the 22-byte envelope, if its length field differs
	 * or if its body cannot be parsed. */
	public final DataRecord3 decodePacket(byte[] buf, short length) {
		if (length < 22) return null;
		try {
			short declaredLength = TextUtil.readShort(buf, 3);
			if (declaredLength != length) return null;
			short type = TextUtil.readShort(buf, 5);
			DataRecord3 rec;
			byte[] data = new byte[(declaredLength - 22) + 15];
			switch (type) {
				case 1:
					data = cipher.decrypt(buf, 21, declaredLength-22, this.key);
					if (data == null || data.length <= 0)
						return null;
					break;
				case 2:
				case 5:
				case 6:
					data = cipher.decrypt(buf, 25, (declaredLength-22)-4, this.key);
					break;
			}
			boolean ok = false;
			switch (type) {
				case 1: rec = new Route();            readCommonFields(rec, buf); ok = readBodyA(rec, buf, data); break;
				case 2: rec = new ShortPair2();    readCommonFields(rec, buf); ok = readBodyB(rec, buf, data); break;
				case 5: rec = new ShortPairMessage();     readCommonFields(rec, buf); ok = readBodyC(rec, buf, data); break;
				case 6: rec = new ShortPairRecord(); readCommonFields(rec, buf); ok = readBodyD(rec, buf, data); break;
				case 3: ok = true; rec = decodeExtended(buf); break;
				default: rec = null;
			}
			if (!ok) return null;
			return rec;
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads the shared envelope fields from the buffer into the record. */
	private static boolean readCommonFields(DataRecord3 rec, byte[] buf) {
		try {
			rec.typeId = TextUtil.readShort(buf, 1);
			rec.version = TextUtil.readShort(buf, 3);
			rec.length = TextUtil.readShort(buf, 5);
			rec.checksum = TextUtil.readShort(buf, 7);
			rec.timestamp = TextUtil.readUnsignedInt(buf, 9);
			if (rec.reserved != null)
				rec.reserved = new byte[8];
			TextUtil.copyBytes(rec.reserved, 0, buf, 13, 8);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean readBodyA(DataRecord3 rec, byte[] buf, byte[] data) {
		try {
			Route r = (Route)rec;
			readCommonFields(rec, buf);
			int pos = 0;
			r.fromType = TextUtil.readShort(data, pos); pos += 2;
			if (r.fromType == 0) {
				r.fromId = TextUtil.readUnsignedInt(data, pos); pos += 4;
				r.toType = TextUtil.readShort(data, pos); pos += 2;
				r.toId = TextUtil.readUnsignedInt(data, pos); pos += 4;
			}
			if (r.fromType == 1) pos += 4;
			if (r.fromType == 1) pos += 2;
			if (r.fromType == 2) {
				r.flag = TextUtil.readShort(data, pos);
				if (r.flag > 0) {
					byte[] extra = new byte[r.flag];
					TextUtil.copyBytesTo(data, pos, extra, r.flag);
					TextUtil.decodeUtf16(extra, 0, extra.length);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean readBodyB(DataRecord3 rec, byte[] buf, byte[] data) {
		try {
			ShortPair2 r = (ShortPair2)rec;
			r.first = TextUtil.readShort(data, 0);
			switch (r.first) {
				case 1:
					r.second = TextUtil.readShort(data, 2);
					if (r.second > 0) {
						byte[] sub = new byte[r.second];
						TextUtil.copyBytesTo(data, 4, sub, r.second);
						TextUtil.decodeUtf16(sub, 0, sub.length);
					}
					break;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean readBodyC(DataRecord3 rec, byte[] buf, byte[] data) {
		try {
			ShortPairMessage r = (ShortPairMessage)rec;
			r.first = TextUtil.readShort(data, 0);
			if (r.first == 2) {
				r.second = TextUtil.readShort(data, 2);
				if (r.second > 0) {
					byte[] extra = new byte[r.second];
					TextUtil.copyBytesTo(data, 4, extra, r.second);
					TextUtil.decodeUtf16(extra, 0, extra.length);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean readBodyD(DataRecord3 rec, byte[] buf, byte[] data) {
		try {
			ShortPairRecord r = (ShortPairRecord)rec;
			r.width = TextUtil.readShort(data, 8);
			if (r.width == 1) {
				r.height = TextUtil.readShort(data, 10);
				if (r.height > 0) {
					byte[] extra = new byte[r.height];
					TextUtil.copyBytesTo(data, 12, extra, r.height);
					TextUtil.decodeUtf16(extra, 0, extra.length);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ====================================================================
	// Extended packet (type 3): sub-type at offset 35, code at offset 42.
	// ====================================================================

	private DataRecord3 decodeExtended(byte[] buf) {
		try {
			short subType = TextUtil.readShort(buf, 35);
			byte op = buf[42];
			BaseHandler rec = null;
			boolean ok = false;
			switch (subType) {
				case 0x20: rec = new DefaultHandler();           ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec); break;
				case 0x11:
					switch (op) {
						case 80: rec = new Timestamp();         ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeA(buf, rec); break;
						case 81: rec = new StateRecord();         ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeB(buf, rec); break;
						case 82: rec = new FileChunk2();     ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeC(buf, rec); break;
						case 83: rec = new ItemBase();    ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeD(buf, rec); break;
						case 84: rec = new FileChunk();   ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeE(buf, rec); break;
						case 85: rec = new RecordBase();        ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeF(buf, rec); break;
						case 86: rec = new ResendRecord();     ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeG(buf, rec); break;
						case 87: rec = new ControlRecord();      ok = readCommonFields(rec, buf) && verifyChecksum(rec, buf) && parseCommon(buf, rec) && parseTypeH(buf, rec); break;
					}
					break;
			}
			if (!ok) return null;
			return rec;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean verifyChecksum(ExtendedRecord2 record, byte[] data) {
		long keyMix = TextUtil.readUnsignedInt(data, 25);
		int keySum = Cipher.checksum(keyMix, key);
		record.code = TextUtil.readShort(data, 29);
		byte[] inner = new byte[record.code];
		TextUtil.copyBytesTo(data, 31, inner, record.code);
		int innerSum = Cipher.checksum(inner);
		if (innerSum != keySum) return false;
		return true;
	}

	private static boolean parseCommon(byte[] data, BaseHandler record) {
		try {
			byte[] tmp = new byte[4];
			tmp[3] = data[31]; tmp[2] = data[32]; tmp[1] = data[33]; tmp[0] = data[34];
			record.payloadLength = TextUtil.readUnsignedInt(tmp, 0);
			if ((data.length - 22 - 4 - 4 - 2) != record.payloadLength) return false;
			record.sourceId = TextUtil.readShort(data, 35);
			record.targetId = TextUtil.readShort(data, 37);
			record.flags = data[39];
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Code 0x50: a u32 value at offset 43. */
	private static boolean parseTypeA(byte[] data, BaseHandler rec) {
		try {
			Timestamp record = (Timestamp)rec;
			record.kind = data[42];
			if (record.kind != 0x50) return false;
			record.value = TextUtil.readUnsignedInt(data, 43);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x51: no further fields. */
	private static boolean parseTypeB(byte[] data, BaseHandler rec) {
		try {
			StateRecord record = (StateRecord)rec;
			record.kind = data[42];
			if (record.kind != 0x51) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x52: u32(size) at 43, 288 data bytes at 51 and a u32 at 339. */
	private static boolean parseTypeC(byte[] data, BaseHandler rec) {
		try {
			FileChunk2 record = (FileChunk2)rec;
			record.kind = data[42];
			if (record.kind != 0x52) return false;
			record.size = TextUtil.readUnsignedInt(data, 43);
			if (287+1 != record.payloadLength-11-1-4-4-4) return false;
			if (record.data == null) record.data = new byte[287+1];
			TextUtil.copyBytesTo(data, 51, record.data, 287+1);
			record.offset = TextUtil.readUnsignedInt(data, 51+287+1);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x53: no further fields. */
	private static boolean parseTypeD(byte[] data, BaseHandler rec) {
		try {
			ItemBase record = (ItemBase)rec;
			record.kind = data[42];
			if (record.kind != 0x53) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x54: u32(id) at 43 followed by the remaining data at 47. */
	private static boolean parseTypeE(byte[] data, BaseHandler rec) {
		try {
			FileChunk record = (FileChunk)rec;
			record.kind = data[42];
			if (record.kind != 0x54) return false;
			record.id = TextUtil.readUnsignedInt(data, 43);
			int len = (int) (record.payloadLength - 11 -1 -4);
			if (record.data == null) record.data = new byte[len];
			TextUtil.copyBytesTo(data, 47, record.data, len);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x55: no further fields. */
	private static boolean parseTypeF(byte[] data, BaseHandler rec) {
		try {
			RecordBase record = (RecordBase)rec;
			record.kind = data[42];
			if (record.kind != 0x55) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x56: u32(size) at 43 and, if the payload has room, size data
	 * bytes at 51. */
	private static boolean parseTypeG(byte[] data, BaseHandler rec) {
		try {
			ResendRecord record = (ResendRecord)rec;
			record.kind = data[42];
			if (record.kind != 0x56) return false;
			record.size = TextUtil.readUnsignedInt(data, 43);
			int len = (int) (record.payloadLength - 11 -1 -4 -4);
			if (len > 0) {
				if (record.data == null) record.data = new byte[(int)record.size];
				TextUtil.copyBytesTo(data, 51, record.data, (int) record.size);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** Code 0x57: no further fields. */
	private static boolean parseTypeH(byte[] data, BaseHandler rec) {
		try {
			ControlRecord record = (ControlRecord)rec;
			record.kind = data[42];
			if (record.kind != 0x57) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// ====================================================================
	// Extended builder
	// ====================================================================

	/** Builds a type-3 extended packet. The plain part holds its own u32
	 * length, target, op and one flag byte, two zero bytes and then up to
	 * size bytes of data. It is sent behind the session id and a block
	 * derived from its checksum and the given key.
	 *
	 * @param timestamp
	 * @param checksum
	 * @param target target type
	 * @param op op id
	 * @param unk byte written at offset 8 of the plain part
	 * @param typ not written
	 * @param spare not written
	 * @param data content data
	 * @param size content size
	 * @param sessionId packet session id
	 * @param key key to build
	 * @return the packet, or null if no session key is set
	 */
	public final byte[] buildExtended(
			long timestamp,
			short checksum,
			short target,
			short op,
			byte unk,
			byte typ,
			byte spare,
			byte[] data,
			int size,
			long sessionId,
			byte[] key
	) {
		int total = size + 4+2+2+1+1+1;
		byte[] plain = new byte[total];
		// 0-3 total length
		plain[0] = (byte) total; plain[1] = (byte) (total>>8); plain[2] = (byte) (total>>16); plain[3] = (byte) (total>>24);
		// 4-5 target
		// 6-7 op
		// 8 unk
		TextUtil.writeShort(plain, 4, target);
		TextUtil.writeShort(plain, 6, op);
		plain[8] = unk;
		plain[9] = 0;
		plain[10] = 0;
		if(data != null && data.length >= size){
			TextUtil.copyRange(plain, 11, data, size);
		}
		// layout: [sessionId:u32][block][plainLen:u16][plain...]
		byte[] payload;
		if (this.key == null) {
			payload = null;
		} else {
			short plainLen = (short) total;
			byte[] inner = new byte[plainLen + 10];

			TextUtil.writeUnsignedInt(inner, 0, sessionId);

			// placeholder for the fixed key
			byte[] fixedKey = new byte[16];
			long fixedSum = TextUtil.readUnsignedInt(Cipher.expandKey(Cipher.checksum(fixedKey), fixedKey), 0);
			Cipher.checksum(fixedSum, fixedKey);
			byte[] block = Cipher.expandKey(Cipher.checksum(plain), key);
			TextUtil.copyBytes(inner, 4, block, 0, block.length);

			TextUtil.writeShort(inner, 8, plainLen);
			TextUtil.copyRange(inner, 10, plain, plainLen);
			payload = inner;
		}
		if (payload == null) return null;
		return wrapPacket(timestamp, checksum, (short)3, payload.length, payload);
	}
}
