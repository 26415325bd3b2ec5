/*
 * Declares a public final subclass that adds nothing to BaseHandler.
 */
package unnamed;

public final class DefaultHandler extends BaseHandler {}
