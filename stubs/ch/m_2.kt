// Stand-in for Flutter's MethodCall, which is not served here: a is the method's name, a<T>(key)
// one of its arguments, or null when it is missing.
package ch

class m_2(val a: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}
