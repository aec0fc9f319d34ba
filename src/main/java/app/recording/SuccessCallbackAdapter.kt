package app.recording

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Wraps the handler as an OnSuccessListener and passes each success result straight through.
 */
class SuccessCallbackAdapter(handler: SafetyNetResponseHandler) :
    OnSuccessListener<Any?> {
    val callback: (Any?) -> Any? = handler

    override fun onSuccess(result: Any?) {
        callback(result)
    }
}
