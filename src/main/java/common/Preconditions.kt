/*
 * Returns a non-null value, or throws a NullPointerException that carries the given message.
 */
package common

class Preconditions {
    companion object {
        fun checkNotNull(value: Any?, message: String) = value ?: throw NullPointerException(message)
    }
}
