package unnamed;

/** Code 0x57: the receiver has the whole file. */
public final class ControlRecord extends BaseHandler {
}
