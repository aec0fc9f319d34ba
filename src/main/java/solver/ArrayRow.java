package solver;

/**
 * A row of the system: variable = constant + sum of weight * variable over variables.
 */
public class ArrayRow {
    public SolverVariable variable = null;
    public float constant = 0f;
    public final Variables variables = new Variables();

    public ArrayRow(Cache cache) {
    }

    /** Adds weight times the variable to the row and registers the row as its client. */
    public void put(SolverVariable variable, float weight) {
        variables.add(variable, weight);
        variable.addClient(this);
    }

    /** The first variable not excluded whose weight is negative, or null. */
    public SolverVariable getPivotCandidate(boolean[] exclude) {
        for (int i = 0; i < variables.size(); i++) {
            SolverVariable candidate = variables.getVariable(i);
            if (!exclude[candidate.id] && variables.get(i) < 0f) {
                return candidate;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return variable == null && constant == 0f && variables.size() == 0;
    }

    /** Replaces the row's pivot variable in this row by the row's definition. */
    public void updateFromRow(LinearSystem system, ArrayRow row, boolean removeFromDefinition) {
        float weight = variables.remove(row.variable);
        if (weight == 0f) {
            return;
        }
        row.variable.removeClient(this);
        for (int i = 0; i < row.variables.size(); i++) {
            put(row.variables.getVariable(i), row.variables.get(i) * weight);
        }
        constant += row.constant * weight;
    }

    /** Replaces the variable by its constant value. */
    public void substitute(LinearSystem system, SolverVariable variable, boolean removeFromDefinition) {
        constant += variables.remove(variable) * variable.constantValue;
        variable.removeClient(this);
    }
}
