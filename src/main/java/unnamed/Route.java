/*
 * record naming a source and a destination, each as a type and id, plus one flag
 */
package unnamed;

public final class Route
    extends DataRecord3
{
    public short fromType;
    public long fromId;
    public short toType;
    public long toId;
    public short flag;
}
