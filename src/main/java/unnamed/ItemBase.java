/*
 * Empty final subclass of BaseHandler that adds no members or behaviour.
 */
package unnamed;

public final class ItemBase extends BaseHandler {
}
