/*
 * Orders solver variables by their id, smallest first.
 */
package solver;

import java.util.Comparator;

public final class RowComparator implements Comparator<SolverVariable> {
    @Override
    public int compare(SolverVariable a, SolverVariable b) {
        // Ids 2 and 5 give -3, so a sorts first.
        return a.id - b.id;
    }
}
