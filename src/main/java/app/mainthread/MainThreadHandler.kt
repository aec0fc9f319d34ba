package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Falls back to null when the main looper handler cannot be created
        val handler: HandlerScheduler? = runCatching {
            val looper = Looper.getMainLooper()
            LooperHandlerScheduler(createHandler(looper))
        }.getOrNull()
    }

    fun createHandler(looper: Looper): Handler {
        // Handler.createAsync exists from API 28; older releases try the three-argument
        // constructor with async set to true and otherwise fall back to a plain handler.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so it is invoked with a null receiver.
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            try {
                // Handler(looper, null, true)
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                    .newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Fall back to a plain handler when the async constructor is missing.
                Handler(looper)
            }
        }
    }
}
