package symbols

/**
 * Marker objects stored in place of values.
 */
object FlowSymbols {
    /** Stands for a null value. */
    @JvmField
    val NULL = Any()
}
