// Stand-in for Flutter's MethodCall, which is not served here: method is the method's name,
// argument<T>(key) one of its arguments, or null when it is missing.
package io.flutter.plugin.common

/**
 * Takes only a map, where Flutter's MethodCall accepts any arguments object.
 */
class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
