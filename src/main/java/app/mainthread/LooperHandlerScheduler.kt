package app.mainthread

import android.os.Handler

/**
 * Schedules tasks on the handler's looper.
 */
class LooperHandlerScheduler(val handler: Handler) : HandlerScheduler {
    override fun post(task: Runnable): Boolean = handler.post(task)
}
