package unnamed;

// Frame encoder / decoder of the IM link.
// Frame: 02 | u16 length | u16 version 0x0608 | u16 cmd | u16 seq | u32 uin | u8 status | body | 03.
// Request and reply bodies are TEA-encrypted (Cipher) with `key` once GET_KEY (73, plain) has delivered it.
// Reply bodies (big-endian, "str" = u16 byte length + UTF-16BE text); a status-1 reply of any command
// carries only its error text (UTF-16BE, whole body):
//  73  status 0: u8 n | n key bytes        status 2: u32 ip | u16 port
//  80  status 0/12/14: u32 loginId | u16 n | n*(u32 uin, u8 action, u8 type)   2: u32 ip | u16 port   3/4: str text
//  84  u8 type | u32 size | u32 time | u16 n | n*(u32 uin, u8 action, u8 type)   action 1 buddy (type = buddy group), 4 QQ group
//  86  u16 type | u32 sender | u32 time(s) | u8 level | str text, then by type:
//        11: u32 id | str name | str handle | str text    12: str handle | str text    24/96: str headline | str detail
//        43: u32 group | u8 count | u32 sender | u32 time | str label
//        140: u8 subtype | u8 format | u8 type | u16 n | n bytes | 34 bytes (u32 time at 30)
//  88  u32 uin | u16 state
//  90  u8 action | u32 uin | u16 kind | u16 face | u16 level | u16 n | n*(u32 uin, u32 ref, str name)
//  99  u8 category | u32 itemId | u8 flags | str title | u8 a | u8 b | str name | u32 time | u8 offset | u8 zone
// 100  u8 n | n extra bytes | u8 m | m key bytes
// 101  u8 kind | u32 sender | str text
// 105  u16 seq | u16 n | n*(u32 uin, u32 time, u16 type, str nickname)
// 106  u8 kind | u8 result | u16 n | n*(u32 uin, u32 ref, str name)
// 107  u8 action | u8 finished | u16 n | n*(u32 uin, str text)
// 109  u8 sub | u8 result, then sub 4: u32 id | str name | u16 face | u32 owner | str notice | u8 flag | u16 n | n*u32
//        sub 11: u32 id | u16 n | n*u32      sub 12: u32 id | u16 n | n*(u32 uin, u16 kind, str name)   else str detail
// 113  u8 action | u16 n | n*(u32 uin, u16 state, u16 level, u32 time)
// 114  u8 action; 1: u16 seq | u16 n | n*(u32 uin, u16 len, bytes)   2: u32 uin | u16 len | bytes
// 119  u8 type | u8 status | str label | u16 n | n bytes (image)
// 120  u16 n | n*(u32 uin, u16 face, u16 state, str nickname)   (keyword search, BulkData)
// 121  u32 uin | u8 kind | u16 code | str nick | str city | str province | str country | str remark
// 130  u8 n | n*(u32 serverId, u32 target, u8 imageType) | u32 address | str signature
// 131  u16 n | n*(u32 uin, u8 level)      132  u16 n | n*(u32 uin, str text)      134  u8 kind
// 108  u8 sub | u32 uin | u8 result (0 done, 1 passed on, 2 verification text needed, 3 question: str question)
// 133  u8 n | n*(u8 slot, u32 0, str name): the buddy-group table
// 138-140  u8 type | u32 value (138 interval s, 139 version) ; 140 (decrypted with 16 x '0'): u8 type | 3*(u16 n | n bytes)
// 142  u16 n | n*u32     148  u8 action | u32 group | u8 count | u32 sender | u32 time | str label | str text
// 149  u8 type | u32 uin | str text
public final class PacketCodec2 {
    public byte[] key = null;
    private long selfId = 0L;
    private Cipher cipher = new Cipher();

    public final void setSelfId(long id) {
        this.selfId = id;
    }

    public static short parseResultCode(byte[] frame) {
        return TextUtil.readShort(frame, 5);
    }

    public final byte[] decryptBody(byte[] frame) {
        int len = frame.length - 15;
        if (len <= 0)
            return new byte[0];
        if (key == null) {
            byte[] body = new byte[len];
            System.arraycopy(frame, 14, body, 0, len);
            return body;
        }
        return cipher.decrypt(frame, 14, len, key);
    }

    public final byte[] encodePacket(long uin, short seq, short cmd, int len, byte[] body) {
        byte[] data = new byte[len];
        if (body != null && len > 0)
            System.arraycopy(body, 0, data, 0, len);
        if (key != null) {
            data = cipher.encrypt(data, key);
            if (data == null)
                return null;
        }
        Packet2 packet = new Packet2();
        packet.setHeader((short)(15 + data.length), (short)1544, cmd, seq, uin, (byte)0);
        packet.setPayload(data);
        return packet.toBytes();
    }

    // cmd 106: type 1 = set own nickname, type 3 = names of count (uin, version) pairs.
    public final byte[] encodeKm(long uin, short seq, KeyMessage m) {
        W w = new W();
        w.u8(m.type);
        if (m.type == 1) {
            w.str(m.name);
        } else {
            w.u16(m.count);
            for (int i = 0; i < m.count; i++) {
                w.u32(m.keys[i]);
                w.u32(m.values[i]);
            }
        }
        return encode(uin, seq, 106, w);
    }

    // cmd 107: kind 0 = page `mode` of the remarks, kind 3 = value.
    public final byte[] encodeModeCommand(long uin, short seq, ModeCommand c) {
        W w = new W();
        w.u8(c.kind);
        if (c.kind == 3)
            w.u32(c.value);
        else
            w.u8(c.mode);
        return encode(uin, seq, 107, w);
    }

    // cmd 109 (groups): sub 4 information, 11 online members, 12 member names, 10 text, 16 / 26 values.
    public final byte[] encodeLongCommand(long uin, short seq, long groupId) {
        W w = new W();
        w.u8(4);
        w.u32(groupId);
        return encode(uin, seq, 109, w);
    }

    public final byte[] encodeCounterCommand(long uin, short seq, long groupId) {
        W w = new W();
        w.u8(11);
        w.u32(groupId);
        return encode(uin, seq, 109, w);
    }

    public final byte[] encodeLongArray(long uin, short seq, long groupId, long[] ids) {
        W w = new W();
        w.u8(12);
        w.u32(groupId);
        w.u16(ids == null ? 0 : ids.length);
        for (int i = 0; ids != null && i < ids.length; i++)
            w.u32(ids[i]);
        return encode(uin, seq, 109, w);
    }

    public final byte[] encodeDataBlock(long uin, short seq, long groupId, byte[] block) {
        W w = new W();
        w.u8(10);
        w.u32(groupId);
        w.bytes(block);
        return encode(uin, seq, 109, w);
    }

    public final byte[] encodeByteCommand(long uin, short seq, byte kind, long value) {
        W w = new W();
        w.u8(kind == 1 ? 16 : 26);
        w.u32(value);
        return encode(uin, seq, 109, w);
    }

    // cmd 101 (client to client): u32 target | u8 op | data.
    public final byte[] encodeByteData(long uin, short seq, byte op, long target, byte[] data) {
        W w = new W();
        w.u32(target);
        w.u8(op);
        w.bytes(data);
        return encode(uin, seq, 101, w);
    }

    // cmd 134 (temporary session message): u32 self | u32 target | u16 n | extra | u16 type | u16 n | text.
    public final byte[] encodeSessionFrame(long uin, short seq, long self, long target, byte[] extra, short type, byte[] text) {
        W w = new W();
        w.u32(self);
        w.u32(target);
        w.u16(extra == null ? 0 : extra.length);
        w.bytes(extra);
        w.u16(type);
        w.u16(text == null ? 0 : text.length);
        w.bytes(text);
        return encode(uin, seq, 134, w);
    }

    private byte[] encode(long uin, short seq, int cmd, W w) {
        byte[] body = w.toBytes();
        return encodePacket(uin, seq, (short)cmd, body.length, body);
    }

    // Decodes a reply; `plain` is the decrypted body (null for cmd 73 and undecryptable bodies).
    public final Packet2 parseResponse(byte[] frame, byte[] plain) {
        if (frame == null || frame.length < 15)
            return null;
        int cmd = TextUtil.readShort(frame, 5) & 0xffff;
        int seq = TextUtil.readShort(frame, 7);
        int status = frame[13];
        if (cmd == 73) {
            plain = new byte[frame.length - 15];
            System.arraycopy(frame, 14, plain, 0, plain.length);
        }
        if (plain == null)
            return null;
        R r = new R(plain);
        try {
            if (status == 1) {
                Packet2 p = newPacket(cmd);
                p.setCommand(cmd, seq, status);
                p.setErrorText(TextUtil.decodeUtf16(plain, 0, plain.length));
                return p;
            }
            Packet2 p = decode(cmd, status, r);
            if (p == null)
                return null;
            p.setCommand(cmd, seq, status);
            if (p instanceof KeyTable)
                p.result = ((KeyTable)p).version;
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static Packet2 newPacket(int cmd) {
        switch (cmd) {
        case 73: return new KeyResponse();
        case 80: return new ConfigResponse();
        case 84: return new Snapshot();
        case 86: return new UserProfile2();
        case 88: return new LongShortPacket();
        case 90: return new NameListPacket();
        case 99: return new ItemPacket();
        case 100: return new ChallengeResponse();
        case 101: return new ChatPacket();
        case 105: return new ItemUpdatePacket();
        case 106: return new KeyTable();
        case 107: return new PersonList2();
        case 109: return new PayloadBase();
        case 113: return new StatPacket();
        case 114: return new ArchiveEntry();
        case 119: return new DataRecord();
        case 121: return new UserCard();
        case 130: return new ImageMessage();
        case 131: return new ExtendedRecord();
        case 132: return new RecordHeader();
        case 134: return new BytePacket();
        case 138:
        case 139:
        case 140: return new BinaryRecord();
        case 142: return new StatsEvent();
        case 148: return new GroupPacket();
        case 149: return new FileRecord2();
        default: return new PlainPacket();
        }
    }

    private Packet2 decode(int cmd, int status, R r) {
        int n;
        switch (cmd) {
        case 73: {
            KeyResponse p = new KeyResponse();
            if (status == 0) {
                p.key = r.bytes(r.u8());
                this.key = p.key;
            } else if (status == 2) {
                p.serverIp = r.u32();
                p.serverPort = r.bytes(2);
            }
            return p;
        }
        case 80: {
            ConfigResponse p = new ConfigResponse();
            if (status == 0 || status == 12 || status == 14) {
                p.loginId = r.u32();
                n = r.u16();
                p.ids = new long[n];
                p.actions = new byte[n];
                p.types = new byte[n];
                for (int i = 0; i < n; i++) {
                    p.ids[i] = r.u32();
                    p.actions[i] = (byte)r.u8();
                    p.types[i] = (byte)r.u8();
                }
            } else if (status == 2) {
                p.serverIp = r.u32();
                p.serverPort = r.bytes(2);
            } else if (status == 3 || status == 4) {
                p.setErrorText(r.str());
            }
            return p;
        }
        case 84: {
            Snapshot p = new Snapshot();
            p.type = (byte)r.u8();
            p.size = r.u32();
            p.timestamp = r.u32();
            n = r.u16();
            p.offsets = new long[n];
            p.data = new byte[n];
            p.extra = new byte[n];
            for (int i = 0; i < n; i++) {
                p.offsets[i] = r.u32();
                p.data[i] = (byte)r.u8();
                p.extra[i] = (byte)r.u8();
            }
            return p;
        }
        case 86: {
            UserProfile2 p = new UserProfile2();
            p.status = (short)r.u16();
            p.lastLoginTime = r.u32();
            p.userId = r.u32();
            p.level = r.u8();
            p.nickname = r.str();
            switch (p.status) {
            case 11:
                p.sender.id = r.u32();
                p.sender.name = r.str();
                p.recipient.handle = r.str();
                p.sender.text = r.str();
                break;
            case 12:
                p.recipient.handle = r.str();
                p.recipient.text = r.str();
                break;
            case 24:
            case 96:
                p.profile.headline = r.str();
                p.profile.detail = r.str();
                break;
            case 43:
                p.groups.id = r.u32();
                p.groups.count = (byte)r.u8();
                p.groups.createdAt = r.u32();
                p.groups.updatedAt = r.u32();
                p.groups.label = r.str();
                break;
            case 140:
                p.icon.subtype = (byte)r.u8();
                p.icon.format = (byte)r.u8();
                p.icon.type = (byte)r.u8();
                p.icon.dataField = r.bytes(r.u16());
                p.icon.size = p.icon.dataField.length;
                p.icon.extraData = r.bytes(34);
                break;
            }
            return p;
        }
        case 88: {
            LongShortPacket p = new LongShortPacket();
            p.targetId = r.u32();
            p.flags = (short)r.u16();
            return p;
        }
        case 90: {
            NameListPacket p = new NameListPacket();
            p.action = (byte)r.u8();
            ProfileUpdate u = (ProfileUpdate)(Packet2)p;
            u.userId = r.u32();
            u.kind = (short)r.u16();
            u.index = (short)r.u16();
            u.level = (short)r.u16();
            n = r.u16();
            p.ids = new long[n];
            p.refs = new long[n];
            p.names = new String[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.refs[i] = r.u32();
                p.names[i] = r.str();
            }
            return p;
        }
        case 99: {
            ItemPacket p = new ItemPacket();
            p.category = (byte)r.u8();
            p.itemId = r.u32();
            p.flags = (byte)r.u8();
            p.title = r.str();
            p.payloadA = r.bytes(1);
            p.payloadB = r.bytes(1);
            p.names = new String[] {r.str()};
            p.ids = new long[] {r.u32()};
            p.dataA = r.bytes(1);
            p.dataB = r.bytes(1);
            return p;
        }
        case 100: {
            ChallengeResponse p = new ChallengeResponse();
            p.extraData = r.bytes(r.u8());
            p.keyData = r.bytes(r.u8());
            return p;
        }
        case 101: {
            ChatPacket p = new ChatPacket();
            p.kind = (byte)r.u8();
            p.senderId = r.u32();
            p.text = r.str();
            return p;
        }
        case 105: {
            ItemUpdatePacket p = new ItemUpdatePacket();
            p.seq = (short)r.u16();
            n = r.u16();
            p.count = n;
            p.ids = new long[n];
            p.times = new long[n];
            p.types = new short[n];
            p.nicknames = new String[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.times[i] = r.u32();
                p.types[i] = (short)r.u16();
                p.nicknames[i] = r.str();
            }
            return p;
        }
        case 106: {
            KeyTable p = new KeyTable();
            p.kind = (byte)r.u8();
            p.action = p.kind;
            p.version = (byte)r.u8();
            n = r.u16();
            p.ids = new long[n];
            p.refs = new long[n];
            p.names = new String[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.refs[i] = r.u32();
                p.names[i] = r.str();
            }
            p.keysA = p.ids;
            p.keysB = p.refs;
            p.labels = p.names;
            return p;
        }
        case 107: {
            PersonList2 p = new PersonList2();
            p.action = (byte)r.u8();
            p.finished = (byte)r.u8();
            n = r.u16();
            p.ids = new long[n];
            p.texts = new String[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.texts[i] = r.str();
            }
            return p;
        }
        case 109:
            return decodeGroup(r);
        case 108: {
            KeyTable p = new KeyTable();
            p.kind = (byte)r.u8();
            p.ids = new long[] {r.u32()};
            p.version = (byte)r.u8();
            p.names = new String[] {p.version == 3 ? r.str() : ""};
            return p;
        }
        case 133: {
            KeyTable p = new KeyTable();
            n = r.u8();
            p.ids = new long[n];
            p.refs = new long[n];
            p.names = new String[n];
            for (int i = 0; i < n; i++) {
                p.refs[i] = r.u8();
                p.ids[i] = r.u32();
                p.names[i] = r.str();
            }
            return p;
        }
        case 113: {
            StatPacket p = new StatPacket();
            p.action = (byte)r.u8();
            p.result = p.action;
            n = r.u16();
            p.ids = new long[n];
            p.levels = new short[n];
            p.values = new short[n];
            p.times = new long[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.levels[i] = (short)r.u16();
                p.values[i] = (short)r.u16();
                p.times[i] = r.u32();
            }
            p.keys = p.ids;
            p.sizes = p.levels;
            p.flagList = p.values;
            p.stamps = p.times;
            return p;
        }
        case 114: {
            ArchiveEntry p = new ArchiveEntry();
            p.action = (byte)r.u8();
            p.type = p.action;
            if (p.action == 1) {
                p.seq = (short)r.u16();
                n = r.u16();
                p.ids = new long[n];
                p.data = new byte[n][];
                for (int i = 0; i < n; i++) {
                    p.ids[i] = r.u32();
                    p.data[i] = r.bytes(r.u16());
                }
            } else {
                p.targetId = r.u32();
                p.payload = r.bytes(r.u16());
            }
            return p;
        }
        case 119: {
            DataRecord p = new DataRecord();
            p.type = (byte)r.u8();
            p.status = (byte)r.u8();
            p.label = r.str();
            p.payload = r.bytes(r.u16());
            return p;
        }
        case 121: {
            UserCard p = new UserCard();
            p.userId = r.u32();
            p.kind = (byte)r.u8();
            p.code = (short)r.u16();
            p.nick = r.str();
            p.city = r.str();
            p.province = r.str();
            p.country = r.str();
            p.remark = r.str();
            return p;
        }
        case 130: {
            ImageMessage p = new ImageMessage();
            n = r.u8();
            p.count = n;
            p.serverIds = new long[n];
            p.targetIds = new long[n];
            p.imageTypes = new byte[n];
            for (int i = 0; i < n; i++) {
                p.serverIds[i] = r.u32();
                p.targetIds[i] = r.u32();
                p.imageTypes[i] = (byte)r.u8();
            }
            p.address = r.u32();
            p.signature = r.str();
            return p;
        }
        case 131: {
            ExtendedRecord p = new ExtendedRecord();
            n = r.u16();
            p.ids = new long[n];
            p.levels = new byte[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.levels[i] = (byte)r.u8();
            }
            return p;
        }
        case 132: {
            RecordHeader p = new RecordHeader();
            n = r.u16();
            p.ids = new long[n];
            p.texts = new String[n];
            for (int i = 0; i < n; i++) {
                p.ids[i] = r.u32();
                p.texts[i] = r.str();
            }
            return p;
        }
        case 134: {
            BytePacket p = new BytePacket();
            p.kind = (byte)r.u8();
            return p;
        }
        case 138:
        case 139:
        case 140: {
            BinaryRecord p = new BinaryRecord();
            p.type = (byte)r.u8();
            if (cmd == 140) {
                p.headerData = r.bytes(r.u16());
                p.bodyData = r.bytes(r.u16());
                p.footerData = r.bytes(r.u16());
            } else {
                long v = r.u32();
                p.sequence = v;
                p.version = (byte)v;
            }
            return p;
        }
        case 120: {
            BulkData p = new BulkData();
            p.count = (short)r.u16();
            p.ids = new long[p.count];
            p.shortsA = new short[p.count];
            p.shortsB = new short[p.count];
            p.names = new String[p.count];
            for (int i = 0; i < p.count; i++) {
                p.ids[i] = r.u32();
                p.shortsA[i] = (short)r.u16();
                p.shortsB[i] = (short)r.u16();
                p.names[i] = r.str();
            }
            return p;
        }
        case 142: {
            StatsEvent p = new StatsEvent();
            n = r.u16();
            p.values = new long[n];
            for (int i = 0; i < n; i++)
                p.values[i] = r.u32();
            return p;
        }
        case 148: {
            GroupPacket p = new GroupPacket();
            p.action = (byte)r.u8();
            p.record.id = r.u32();
            p.record.count = (byte)r.u8();
            p.record.createdAt = r.u32();
            p.record.updatedAt = r.u32();
            p.record.label = r.str();
            p.text = r.str();
            return p;
        }
        case 149: {
            FileRecord2 p = new FileRecord2();
            p.type = (byte)r.u8();
            p.size = r.u32();
            p.path = r.str();
            return p;
        }
        default:
            return new PlainPacket();
        }
    }

    private static Packet2 decodeGroup(R r) {
        int sub = r.u8();
        int result = r.u8();
        PayloadBase p;
        if (result != 0) {
            p = new PayloadBase();
            p.detail = r.str();
        } else if (sub == 4) {
            InfoResponse info = new InfoResponse();
            info.id = r.u32();
            info.name = r.str();
            info.faceId = (short)r.u16();
            info.ownerId = r.u32();
            info.notice = r.str();
            info.flag = (byte)r.u8();
            int n = r.u16();
            info.memberIds = new long[n];
            for (int i = 0; i < n; i++)
                info.memberIds[i] = r.u32();
            p = info;
        } else if (sub == 11) {
            ItemList list = new ItemList(0);
            list.id = r.u32();
            int n = r.u16();
            list.onlineIds = new long[n];
            for (int i = 0; i < n; i++)
                list.onlineIds[i] = r.u32();
            p = list;
        } else if (sub == 12) {
            ArchiveData data = new ArchiveData();
            data.size = r.u32();
            int n = r.u16();
            data.offsets = new long[n];
            data.kinds = new short[n];
            data.names = new String[n];
            for (int i = 0; i < n; i++) {
                data.offsets[i] = r.u32();
                data.kinds[i] = (short)r.u16();
                data.names[i] = r.str();
            }
            p = data;
        } else {
            p = new PayloadBase();
        }
        p.subCommand = sub;
        p.resultCode = result;
        return p;
    }

    // Big-endian body reader.
    private static final class R {
        private byte[] b;
        private int pos = 0;

        R(byte[] b) {
            this.b = b;
        }

        int u8() {
            return b[pos++] & 0xff;
        }

        int u16() {
            int v = TextUtil.readShort(b, pos) & 0xffff;
            pos += 2;
            return v;
        }

        long u32() {
            long v = TextUtil.readUnsignedInt(b, pos);
            pos += 4;
            return v;
        }

        byte[] bytes(int n) {
            byte[] out = new byte[n];
            System.arraycopy(b, pos, out, 0, n);
            pos += n;
            return out;
        }

        String str() {
            int n = u16();
            String s = TextUtil.decodeUtf16(b, pos, n);
            pos += n;
            return s;
        }
    }

    // Big-endian body writer.
    private static final class W {
        private java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        void u8(int v) {
            out.write(v);
        }

        void u16(int v) {
            out.write(v >> 8);
            out.write(v);
        }

        void u32(long v) {
            u16((int)(v >> 16));
            u16((int)v);
        }

        void bytes(byte[] data) {
            if (data != null)
                out.write(data, 0, data.length);
        }

        void str(String s) {
            byte[] data = TextUtil.encodeUtf16(s == null ? "" : s);
            u16(data.length);
            bytes(data);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
