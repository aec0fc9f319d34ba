package solver;

import java.util.ArrayList;

/**
 * The weighted variables of one row, in insertion order.
 */
public class Variables {
    private final ArrayList<SolverVariable> variables = new ArrayList<>();
    private final ArrayList<Float> weights = new ArrayList<>();

    public int size() {
        return variables.size();
    }

    public SolverVariable getVariable(int index) {
        return variables.get(index);
    }

    public float get(int index) {
        return weights.get(index);
    }

    /** Adds weight to the variable's entry; an entry that reaches zero is removed. */
    void add(SolverVariable variable, float weight) {
        int index = variables.indexOf(variable);
        if (index < 0) {
            variables.add(variable);
            weights.add(weight);
            return;
        }
        float sum = weights.get(index) + weight;
        if (Math.abs(sum) < 0.0001f) {
            variables.remove(index);
            weights.remove(index);
        } else {
            weights.set(index, sum);
        }
    }

    /** Removes the variable and returns its weight, 0 when absent. */
    float remove(SolverVariable variable) {
        int index = variables.indexOf(variable);
        if (index < 0) {
            return 0f;
        }
        variables.remove(index);
        return weights.remove(index);
    }
}
