/*
 * Declares a final BaseHandler subtype with no members of its own.
 */
package unnamed;

public final class StateRecord extends BaseHandler {
}
