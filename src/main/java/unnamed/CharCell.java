package unnamed;

/**
 * Pairs a character with its id, a style listener and a weight derived from a cost.
 */
public final class CharCell {
    char ch = 0;
    int id = 0;
    IntEventListener style = null;
    int weight = 0;
    public CharCell(CellSource ls, int id, char c, int cost, IntEventListener style) {
        this.ch = c;
        this.id = id;
        // Integer division by 500, then raised to at least 1: a cost of 1200 gives 2, and a cost
        // of 300 gives 0, which becomes 1.
        this.weight = cost / 500;
        if (this.weight < 1) { this.weight = 1; }
        this.style = style;
    }
}
