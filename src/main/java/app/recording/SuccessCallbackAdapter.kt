package app.recording

import p2.f_2

/**
 * Wraps the handler as f_2 and passes each success result straight through.
 */
class SuccessCallbackAdapter(handler: SafetyNetResponseHandler) :
    f_2 {
    val callback: (Any?) -> Any? = handler

    override fun onSuccess(result: Any?) {
        callback(result)
    }
}
