/*
 * Keeps one volatile state value and changes it atomically through a static field updater bound to
 * the state field.
 */
package flow

import flowinternal.Symbols

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class MutableStateHolder(initial: Any?) {
    /**
     * A null initial value is stored as the Symbols.NULL marker, so compareAndSet must be given
     * that marker, not null, to match it.
     */
    @Volatile @JvmField var state: Any? = initial ?: Symbols.NULL

    fun compareAndSet(expect: Any?, update: Any?) = STATE_UPDATER.compareAndSet(this, expect, update)

    companion object {
        @JvmField val STATE_UPDATER: AtomicReferenceFieldUpdater<MutableStateHolder, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(MutableStateHolder::class.java, Any::class.java, "state")
    }
}
