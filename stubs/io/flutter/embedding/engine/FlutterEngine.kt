// Stand-in for Flutter's FlutterEngine, which is not served here: m() gives its Dart executor,
// whose n() gives the messenger. Channels register their handlers on it by name, and the Dart side
// (here the start and the tests) sends its calls through it.
package io.flutter.embedding.engine

import ch.m_2
import ch.n_2

class FlutterEngine {
    private val dartExecutor = DartExecutor()

    fun m(): DartExecutor = dartExecutor

    class DartExecutor {
        private val messenger = Messenger()

        fun n(): Messenger = messenger
    }

    class Messenger {
        private val handlers = HashMap<String, (m_2, n_2.d_2) -> Unit>()

        fun setHandler(channel: String, handler: (m_2, n_2.d_2) -> Unit) {
            handlers[channel] = handler
        }

        /** A call from the Dart side; a channel with no handler answers not implemented. */
        fun send(channel: String, call: m_2, result: n_2.d_2) {
            handlers[channel]?.invoke(call, result) ?: result.c()
        }
    }
}
