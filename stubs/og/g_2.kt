// Stand-in for Flutter's host activity (FlutterActivity), which is not served here: when created
// it makes its FlutterEngine and hands it to h(engine), where the app registers its channels.
package og

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class g_2 : Activity() {
    /** The engine this activity made; the Dart side sends its calls through it. */
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        h(engine)
    }

    open fun h(flutterEngine: FlutterEngine) {}
}
