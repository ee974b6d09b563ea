// Stand-in for Flutter's FlutterEngine, which is not served here: dartExecutor is its Dart
// executor, whose binaryMessenger is the messenger. Channels register their handlers on it by
// name, and the Dart side (here the start and the tests) sends its calls through it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = Messenger()
    }

    class Messenger {
        private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

        fun setHandler(channel: String, handler: (MethodCall, MethodChannel.Result) -> Unit) {
            handlers[channel] = handler
        }

        /** A call from the Dart side; a channel with no handler answers not implemented. */
        fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
            // The handler gets the MethodCall itself, with no byte encoding as in Flutter's
            // messenger.
            handlers[channel]?.invoke(call, result) ?: result.notImplemented()
        }
    }
}
