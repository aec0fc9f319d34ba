package app.state

import base.SharedFlowBase
import symbols.FlowSymbols

internal class StateFlowImpl<T>(initialState: Any) : SharedFlowBase(),
    MutableStateHolder<T> {
    /**
     * Volatile because the value getter reads without taking the lock.
     */
    @Volatile
    private var _state: Any? = initialState // T | FlowSymbols.NULL
    /**
     * Worked example: idle at 4, updater A sets 5; updater B arrives, sees odd, sets 7 and
     * returns; A sees 7, loops once more, then sets 8.
     */
    var sequence = 0 // serializes updates, value update is in process when sequence is odd

    override var value: T?
        get() {
            val nullSymbol = FlowSymbols.NULL
            val state = _state
            return if (state === nullSymbol) null else state as T
        }
        set(value) { updateState(newState = value ?: FlowSymbols.NULL) }

    private fun updateState(newState: Any): Boolean {
        var curSequence: Int
        synchronized(this) {
            val oldState = _state
            // Equality uses equals, so an equal but distinct object is not stored.
            if (oldState == newState) return true // Don't do anything if value is the same
            _state = newState
            curSequence = sequence
            if (curSequence and 1 != 0) { // update is in progress
                sequence = curSequence + 2 // keep it odd so the running update loops again
                return true                 // updated
            }
            curSequence++ // make it odd
            sequence = curSequence
        }
        // Repeats until no other update bumped the sequence during the last pass.
        while (true) {
            synchronized(this) {
                if (sequence == curSequence) { // nothing changed, we are done
                    sequence = curSequence + 1 // make it even again
                    return true // updated
                }
                // reread the sequence for the next loop under the lock
                curSequence = sequence
            }
        }
    }
}
