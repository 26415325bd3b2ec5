package unnamed;

// cmd 109 (group) reply: subCommand and its own result code.
public class PayloadBase extends Packet2 {
    public int subCommand;
    public int resultCode;
    public String detail = "";
}
