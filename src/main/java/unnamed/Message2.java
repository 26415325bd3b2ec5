package unnamed;

// A chat message or notice: type (0 buddy, 1 system, 2 group, 4 client, 5 mobile, 6 temporary...), sender, receiver, kind, text.
// kind: what the body is (1 text, 2 file record, 3 not displayable: ChatScreen.buildBubble) or, for system
// messages, the notice kind set with setKind (ChannelHandler, read by ChatListPanel and MessageListScreen2).
// It is the int of the 5/6-argument constructors and the "subtype" kept by RmsHistoryStore.
public final class Message2 {
    private int type;
    private int kind = 1;
    private long senderId;
    private String senderName = "";
    private long receiverId;
    private String receiverName = "";
    private long time;
    private int sequence;
    private String text = "";
    private String data = "";
    private int flags;
    private int status;
    // serial of the messages made in this run; the history store reads back only messages with one.
    private static int lastSequence = 0;

    public Message2() {
    }

    public Message2(int type, long senderId, long receiverId, String text) {
        this(type, senderId, receiverId, text, (byte) 0);
    }

    public Message2(int type, long senderId, long receiverId, String text, byte status) {
        this.type = type;
        this.senderId = senderId;
        this.receiverId = receiverId;
        setText(text);
        this.status = status;
        this.sequence = ++lastSequence;
        this.time = System.currentTimeMillis();
    }

    public Message2(int type, long senderId, long receiverId, int subType, String text) {
        this(type, senderId, receiverId, text, (byte) 0);
        this.kind = subType;
    }

    public Message2(int type, long senderId, long receiverId, int subType, String text, String data) {
        this(type, senderId, receiverId, subType, text);
        if (data != null)
            this.data = data;
    }

    public final int getType() { return type; }
    public final int getMsgType() { return type; }
    public final void setMsgType(int type) { this.type = type; }
    public final int getSubType() { return kind; }
    public final int getSubtype() { return kind; }
    public final void setSubType(int subType) { this.kind = subType; }
    public final int getKind() { return kind; }
    public final void setKind(int kind) { this.kind = kind; }
    public final long getSenderId() { return senderId; }
    public final long getSenderUin() { return senderId; }
    public final void setSenderId(long id) { this.senderId = id; }
    public final String getSenderName() { return senderName; }
    public final String getNickname() { return senderName; }
    public final void setSenderName(String name) { this.senderName = name == null ? "" : name; }
    public final long getReceiverId() { return receiverId; }
    public final long getTarget() { return receiverId; }
    public final void setReceiverId(long id) { this.receiverId = id; }
    public final String getReceiverName() { return receiverName; }
    public final void setReceiverName(String name) { this.receiverName = name == null ? "" : name; }
    public final long getTime() { return time; }
    public final void setTime(long time) { this.time = time; }
    public final int getSequence() { return sequence; }
    public final void setSequence(int sequence) { this.sequence = sequence; }
    public final String getText() { return text; }
    public final String getContent() { return text; }
    public final void setText(String text) { this.text = text == null ? "" : text; }
    public final void setContent(String text) { setText(text); }
    public final String getData() { return data; }
    public final int getFlags() { return flags; }
    public final void setFlags(int flags) { this.flags = flags; }
    public final int getStatus() { return status; }
    public final void setStatus(byte status) { this.status = status; }
}
