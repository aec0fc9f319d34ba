package app.mainthread

/**
 * Runs tasks on a handler's thread.
 */
interface HandlerScheduler {
    fun post(task: Runnable): Boolean
}
