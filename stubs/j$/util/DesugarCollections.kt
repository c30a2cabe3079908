// Stand-in for the desugared library's DesugarCollections: hands on to java.util.Collections.
package `j$`.util

import java.util.Collections

object DesugarCollections {
    @JvmStatic
    fun <T> unmodifiableSet(set: Set<T>): Set<T> = Collections.unmodifiableSet(set)
}
