/*
 * Backs a reflective Consumer proxy. The handler forwards accept to a LayoutListener after casting
 * the argument to the expected class. It answers equals and hashCode by identity, so the proxy can
 * be found again in hash-based listener sets. ListenerSubscription later calls a stored removal
 * method with that same proxy to unregister it.
 */
package windowlayout

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

import kotlin.jvm.internal.ClassReference

import layoutinfo.LayoutListener

/** Handles a Consumer proxy: accept hands the value, cast to clazz, to the listener. */
class ConsumerHandler(private val clazz: ClassReference, private val listener: LayoutListener) : InvocationHandler {
    /**
     * A value of the wrong class throws ClassCastException from cast. Any other interface method
     * throws UnsupportedOperationException.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> listener.onLayoutChanged(clazz.jClass.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer($listener)"
        else -> throw UnsupportedOperationException(method.name)
    }
}

class ListenerSubscription(private val method: Method, private val obj: Any, private val proxy: Any) {
    fun dispose() {
        // Calls the method on obj with the proxy as its only argument; exceptions thrown there
        // arrive wrapped in InvocationTargetException.
        method.invoke(obj, proxy)
    }
}
