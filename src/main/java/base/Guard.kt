/*
 * Returns the value, or throws a NullPointerException with no message when it is null.
 */
package base

object Guard {
    fun requireNonNull(value: Any?) = value ?: throw NullPointerException()
}
