package solver;

/**
 * Shared state of the rows of one system; rows are built against it.
 */
public class Cache {
}
