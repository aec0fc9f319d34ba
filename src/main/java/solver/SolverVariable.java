/*
 * Holds one solver variable: its id, type, substituted value, nine goal coefficients and the rows,
 * called clients, that reference it. Rows register through addClient; substituteValue and
 * updateFromRow pass a change to every registered row and then empty the list, and reset returns
 * the object to a blank state for reuse.
 */
package solver;

import java.util.Arrays;

/**
 * 求解器变量实体
 */
public final class SolverVariable implements Comparable {

    // 变量类型
    public int type;

    // 变量id
    public int id  = -1;

    public float constantValue;
    public int pivotCount = 0;

    public boolean visited = false;
    public boolean inGoal;

    public final float[] deltas = new float[9];
    /**
     * Per-level goal weights written by PriorityGoalRow, with index 8 read first.
     */
    public final float[] coefficients = new float[9];
    public int clientCount = 0;
    public int nextId = -1;
    public int usageCount = 0;

    /**
     * Rows referencing this variable; only the first clientCount slots are in use, and the array
     * doubles from 16 when full.
     */
    public ArrayRow[] clients = new ArrayRow[16];


    public SolverVariable(int type) {
        this.type = type;
    }

    /**
     * A row already registered, checked by identity, is not added twice.
     */
    public final void addClient(final ArrayRow row) {
        for (int i = 0; i < clientCount; ++i) {
            if (clients[i] == row) {
                return;
            }
        }

        if (clientCount >= clients.length) {
            clients = Arrays.copyOf(clients, clients.length * 2);
        }
        clients[clientCount] = row;
        clientCount++;
    }

    /**
     * Shifts later clients left to keep order; a row that was never registered is ignored.
     */
    public final void removeClient(final ArrayRow row) {
        for (int i = 0; i < clientCount; i++) {
            if (clients[i] == row) {
                for (int k = i; k < clientCount - 1; k++) {
                    clients[k] = clients[k + 1];
                }

                clientCount--;
                return;
            }
        }
    }


    public final void reset() {
        type = 5;
        pivotCount = 0;
        id = -1;
        nextId = -1;
        constantValue = 0.0f;
        visited = false;

        // Nulling the used slots drops the references to the rows before the count returns to
        // zero.
        for (int i = 0; i < clientCount; i++) {
            clients[i] = null;
        }
        clientCount = 0;
        usageCount = 0;
        inGoal = false;
        Arrays.fill(coefficients, 0.0f);
    }

    @Override
    public final int compareTo(Object o) {
        // Orders by id through subtraction; ids 3 and 7 give -4.
        return this.id - ((SolverVariable) o).id;
    }

    /**
     * Stores the value, marks the variable visited, then hands it to each client row counted
     * before the loop, and afterward forgets all clients.
     */
    public final void substituteValue(final LinearSystem system, final float value) {
        this.constantValue = value;
        this.visited = true;

        final int count = this.clientCount;
        this.nextId = -1;
        for (int i = 0; i < count; i++) {
            clients[i].substitute(system, this, false);
        }

        clientCount = 0;
    }

    /**
     * Passes the row to every registered client for substitution, then clears the client list.
     */
    public final void updateFromRow(final LinearSystem system, final ArrayRow row) {

        final int count = clientCount;
        for (int i = 0; i < count; i++) {
            clients[i].updateFromRow(system, row, false);
        }

        clientCount = 0;
    }

    @Override
    public final String toString() {
        // Prints only the id, which RowCursor output shows after the coefficients.
        return "" + id;
    }
}
