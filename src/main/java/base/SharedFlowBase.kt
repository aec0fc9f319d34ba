package base

/**
 * Base of the flows; the state flow serializes its updates on its own monitor.
 */
abstract class SharedFlowBase
