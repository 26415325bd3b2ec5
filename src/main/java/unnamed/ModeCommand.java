package unnamed;

// Parameters of the mode request (kind 0: mode, kind 3: value).
public final class ModeCommand {
    public byte kind;
    public byte mode;
    public long value;
}
