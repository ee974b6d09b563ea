// Stand-in for Flutter's MethodChannel, which is not served here: f(handler) registers the handler
// on the messenger under the channel's name. d_2 is the reply to one call.
package ch

import io.flutter.embedding.engine.FlutterEngine

class n_2(private val messenger: FlutterEngine.Messenger, private val name: String) {
    fun f(handler: (m_2, d_2) -> Unit) {
        messenger.setHandler(name, handler)
    }

    /** The reply: a(value) success, b(code, message, details) error, c() not implemented. */
    interface d_2 {
        fun a(value: Any?)

        fun b(code: String, message: String?, details: Any?)

        fun c()
    }
}
