/*
 * Keeps a solver goal as a list of variables, each carrying nine priority-level coefficients in
 * the variable's own coefficients array, read from index 8 downward as the highest level. addRow
 * and removeRow keep the list ordered and each variable's inGoal flag in step with membership.
 * updateFromRow folds a tableau row into the goal by scaling the pivot variable's coefficients
 * onto each variable of that row, and getPivotCandidate then picks the goal variable to pivot on
 * next. Because the weights live on the variables, a variable carries its goal weights with it
 * wherever that array is read.
 */
package solver;

import java.util.Arrays;

/**
 * A row that has all goal variables in an array, and is sorted.
 */
public final class PriorityGoalRow extends ArrayRow {
    /**
     * Reused scratch pointer to the variable currently being examined; toString also prints
     * through it.
     */
    public final RowCursor cursor;
    /**
     * Goal variables occupy the first size slots, kept sorted by addRow; slots past size may still
     * hold references left by removeRow.
     */
    public SolverVariable[] rows;
    /**
     * Scratch buffer that addRow sorts into before copying the result back into rows.
     */
    public SolverVariable[] sortedRows;
    public int size;

    /**
     * Both arrays start with room for 128 variables and are grown by addRow.
     */
    public PriorityGoalRow(Cache cache) {
        super(cache);
        size = 0;
        rows = new SolverVariable[128];
        sortedRows = new SolverVariable[128];
        cursor = new RowCursor();
    }

    /**
     * Returns the non-excluded goal variable whose highest non-zero coefficient is negative and
     * whose coefficients, compared from index 8 down, are smallest, or null if none qualifies.
     * Example: a with index 8 = 0 and index 7 = -1 is picked first; b with index 8 = 0 and index 7
     * = -3 first differs at 7 and replaces it.
     */
    @Override
    public final SolverVariable getPivotCandidate(final boolean[] exclude) {
        int pivotIndex = -1;

        for (int i = 0; i < size; i++) {
            SolverVariable variable = rows[i];
            // exclude is indexed by variable id, so it must cover every listed variable's id.
            if (exclude[variable.id]) {
                continue;
            }

            cursor.row = variable;
            if (pivotIndex == -1) {
                // The first non-zero coefficient, from the highest one down, must be negative
                int j = 9 - 1;
                while (true) {
                    if (j >= 0) {
                        // A positive leading coefficient disqualifies the variable; an all-zero
                        // one runs out of levels without being picked.
                        if (cursor.row.coefficients[j] > 0.0f) break;
                        if (cursor.row.coefficients[j] < 0.0f) {
                            pivotIndex = i;
                            break;
                        }
                        j--;
                        continue;
                    }
                    break;
                }
            } else {
                SolverVariable pivotVariable = rows[pivotIndex];
                int j = 9 - 1;
                while (true) {
                    if (j >= 0) {
                        // Coefficients equal at all nine levels leave the earlier pick in place.
                        if (pivotVariable.coefficients[j] == cursor.row.coefficients[j]) {
                            j--;
                            continue;
                        }
                        // A variable that is lower at the first differing level also has a
                        // negative leading coefficient, so the negativity test need not be
                        // repeated here.
                        if (cursor.row.coefficients[j] < pivotVariable.coefficients[j]) {
                            pivotIndex = i;
                        }
                    }
                    break;
                }
            }
        }

        if (pivotIndex == -1) {
            return null;
        }

        return rows[pivotIndex];
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Update row using another row
     *
     * @param system    The system this row belongs to
     * @param tableauRow Another row
     */
    @Override
    public final void updateFromRow(final LinearSystem system,
                                    final ArrayRow tableauRow,
                                    final boolean removeFromSystem
    ) {
        // A row without a basic variable has nothing to substitute, so the goal stays unchanged.
        final SolverVariable pivotVariable = tableauRow.variable;
        if (pivotVariable == null) {
            return;
        }

        Variables variables = tableauRow.variables;
        int elementsCount = variables.size();
        for (int elementIndex = 0; elementIndex < elementsCount; elementIndex++) {
            final SolverVariable elementVariable = variables.getVariable(elementIndex);
            final float elementWeight = variables.get(elementIndex);

            cursor.row = elementVariable;
            boolean isNewVariableAdded = false;

            // Already in the goal: add the pivot's coefficients times the weight and snap
            // magnitudes below 0.0001 to zero, e.g. -1 plus 0.5 × 2 gives 0; if all nine levels
            // end at zero, the variable leaves the goal.
            if (elementVariable.inGoal) {
                boolean zeroValues = true;

                for (int i = 0; i < 9; i++) {
                    cursor.row.coefficients[i] = cursor.row.coefficients[i]
                            + pivotVariable.coefficients[i] * elementWeight;
                    if (Math.abs(cursor.row.coefficients[i]) < 0.0001f) {
                        cursor.row.coefficients[i] = 0.0f;
                    } else {
                        zeroValues = false;
                    }
                }

                if (zeroValues) {
                    removeRow(cursor.row);
                }
            } else {
                // New to the goal: all nine coefficients are overwritten, so values left from an
                // earlier membership cannot carry over, and the variable is appended afterward.
                for (int i = 0; i < 9; i++) {
                    float f1 = pivotVariable.coefficients[i];
                    if (f1 == 0.0f) {
                        cursor.row.coefficients[i] = 0.0f;
                        continue;
                    }

                    float f = f1 * elementWeight;
                    if (Math.abs(f) < 0.0001f) {
                        f = 0.0f;
                    }

                    cursor.row.coefficients[i] = f;
                }

                isNewVariableAdded = true;
            }

            if (isNewVariableAdded) {
                addRow(elementVariable);
            }
            constant += tableauRow.constant * elementWeight;
        }

        // The pivot variable has been substituted away, so it is dropped; removeRow does nothing
        // if it was not listed.
        removeRow(pivotVariable);
    }

    /**
     * Appends without checking for duplicates, so only variables not already in the goal may be
     * added, as updateFromRow ensures through inGoal. When the new id is smaller than the previous
     * last id, the list is copied, sorted with RowComparator and copied back; additions in
     * increasing id order skip the sort.
     */
    public final void addRow(SolverVariable variable) {
        // On growth rows doubles and sortedRows becomes twice that length, so the sort buffer
        // stays at least as long as rows.
        if (size + 1 > rows.length) {
            SolverVariable[] rowsCopy = Arrays.copyOf(rows, rows.length * 2);
            rows = rowsCopy;
            SolverVariable[] sortedRowsCopy = Arrays.copyOf(rowsCopy, rowsCopy.length * 2);
            sortedRows = sortedRowsCopy;
        }
        rows[size] = variable;
        size++;
        if (size > 1 && rows[size - 2].id > variable.id) {
            for (int i = 0; i < size; i++) {
                sortedRows[i] = rows[i];
            }
            Arrays.sort(sortedRows, 0, size, new RowComparator());
            for (int i = 0; i < size; i++) {
                rows[i] = sortedRows[i];
            }
        }
        variable.inGoal = true;
        // Registering as a client lets the variable push substitutions back to this row; addClient
        // ignores repeats.
        variable.addClient(this);
    }

    /**
     * Removes by identity and shifts later entries left, which keeps the order; an absent variable
     * is ignored. The row stays registered as the variable's client and its coefficients are left
     * as they are.
     */
    public final void removeRow(SolverVariable variable) {
        for (int i = 0; i < size; i++) {
            if (rows[i] == variable) {
                for (int j = i; j < size - 1; j++) {
                    rows[j] = rows[j + 1];
                }
                size--;
                variable.inGoal = false;
                return;
            }
        }
    }

    @Override
    public final String toString() {
        // Prints the constant followed by each goal variable's nine coefficients and id, formatted
        // through cursor.
        String result = " goal -> (" + constant + ") : ";

        for (int i = 0; i < size; i++) {
            cursor.row = rows[i];
            result += cursor + " ";
        }

        return result;
    }

    /**
     * Formats the variable it points at as its nine coefficients in brackets followed by its id;
     * with no variable it prints empty brackets and null.
     */
    public final class RowCursor {
        public SolverVariable row;

        @Override
        public final String toString() {
            String result = "[ ";

            if (row != null) {
                for (int i = 0; i < 9; i++) {
                    result += row.coefficients[i] + " ";
                }
            }

            result += "] " + row;
            return result;
        }
    }
}
