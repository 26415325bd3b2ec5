/*
 * BaseHandler subclass carrying a single long timestamp value
 */
package unnamed;

public final class Timestamp extends BaseHandler
{
    public long value;
}
