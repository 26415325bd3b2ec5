package unnamed;

// A decoded server reply (base of every reply record) and the frame builder of the plain GET_KEY request.
// Frame: 02 | u16 length | u16 version | u16 cmd | u16 seq | u32 uin | u8 status | body | 03.
// The header fields are read under several names by the different consumers; the decoder fills all of them.
public class Packet2 {
    public short type;
    public int command;
    public int opcode;
    public short subtype;
    public int sequence;
    public short requestId;
    public int status;
    public int resultCode;
    public int subcode;
    public int errorFlag;
    public int result;
    public String text = "";
    public String errorText = "";
    public String body = "";
    public String argument = "";
    public String errorInfo = "";
    public String errorCode = "";

    private short length;
    private short version;
    private long uin;
    private byte[] payload;

    public final void setHeader(short length, short version, short cmd, short seq, long uin, byte status) {
        this.length = length;
        this.version = version;
        this.uin = uin;
        setCommand(cmd, seq, status);
    }

    final void setCommand(int cmd, int seq, int status) {
        this.type = (short) cmd;
        this.command = cmd;
        this.opcode = cmd;
        this.subtype = (short) seq;
        this.sequence = (short) seq;
        this.requestId = (short) seq;
        this.status = status;
        this.resultCode = status;
        this.subcode = status;
        this.errorFlag = status;
        this.result = status;
    }

    final void setErrorText(String s) {
        this.text = s;
        this.errorText = s;
        this.body = s;
        this.argument = s;
        this.errorInfo = s;
        this.errorCode = s;
    }

    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] toBytes() {
        int bodyLen = payload == null ? 0 : payload.length;
        byte[] frame = new byte[15 + bodyLen];
        frame[0] = 2;
        TextUtil.writeShort(frame, 1, (short) frame.length);
        TextUtil.writeShort(frame, 3, version);
        TextUtil.writeShort(frame, 5, type);
        TextUtil.writeShort(frame, 7, subtype);
        TextUtil.writeUnsignedInt(frame, 9, uin);
        frame[13] = (byte) status;
        if (bodyLen > 0)
            System.arraycopy(payload, 0, frame, 14, bodyLen);
        frame[frame.length - 1] = 3;
        return frame;
    }
}
