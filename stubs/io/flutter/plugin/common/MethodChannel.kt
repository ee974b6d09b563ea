// Stand-in for Flutter's MethodChannel, which is not served here: setMethodCallHandler registers
// the handler on the messenger under the channel's name. Result is the reply to one call.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class MethodChannel(private val messenger: FlutterEngine.Messenger, private val name: String) {
    /**
     * Takes no null handler to unregister, unlike Flutter's.
     */
    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.setHandler(name, handler)
    }

    /** The reply to one call. */
    interface Result {
        fun success(value: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun notImplemented()
    }
}
