/*
 * Callback with a single notification that takes no arguments.
 */
package tasks

interface ResultListener {
    fun onReady()
}
