/*
 * Data holder that adds three short arrays, two string arrays and a long array to Packet2, with no
 * methods of its own.
 */
package unnamed;

public final class PackedTable extends Packet2
{

    public PackedTable()
    {
    }

    public short firstShorts[];
    public short secondShorts[];
    public short thirdShorts[];
    public String names[];
    public String labels[];
    public long longValues[];
}
