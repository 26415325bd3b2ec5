/*
 * Declares a final subclass of Packet2 that adds no members.
 */
package unnamed;

public final class ContentNode extends Packet2 {
}
