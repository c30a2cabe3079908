package app.bridge

import android.os.Bundle

import measurement.MeasurementClient

/** A deferred action of a holder: kind 0 switches a cascading menu's sub-menu, kind 9 logs a client event. */
class PendingAction(private val holder: MultiTypeHolder, private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (a as CascadingMenuInfo?)?.menu?.close(false)
                (c as MenuBuilder).performItemAction(b as MenuItemImpl, 0)
            }
            9 -> (holder.target as MeasurementClient).service?.events?.logEvent(a as String, b as String?, c as Bundle?)
        }
    }
}
