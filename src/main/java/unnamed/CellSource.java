package unnamed;

/**
 * Owner of CharCell cells (first CharCell constructor argument, not used by CharCell).
 */
public interface CellSource {
}
