/*
 * Holds an optional result, a linked list of result listeners, and a loosely typed pending value,
 * all open to outside code.
 */
package pending

import java.util.LinkedList

import tasks.ResultListener

class PendingResult

class ResultDispatcher {
    @JvmField var result: PendingResult? = null
    @JvmField val listeners = LinkedList<ResultListener>()
    @JvmField var pending: Any? = null
}
