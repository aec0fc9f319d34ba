package solver;

/**
 * The system the rows belong to; rows are updated and substituted within it.
 */
public class LinearSystem {
}
