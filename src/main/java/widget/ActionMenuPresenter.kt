/*
 * Holds the state that a menu presenter exposes to handlers: the callback, the menu, and the
 * overflow popup. It also declares the contracts for item click and hover listeners. ValueBuilder
 * collects scheduler flags, a delta and a maximum delay, then turns them into an immutable Value.
 */
package widget

import android.view.MenuItem
import android.widget.PopupWindow

import app.bridge.MenuBuilder
import app.bridge.MenuItemImpl
import app.bridge.MenuPresenterCallback

import scheduling.SchedulerFlag

class ActionMenuPresenter {
    @JvmField var callback: MenuPresenterCallback? = null
    @JvmField var menu: MenuBuilder? = null
    @JvmField var overflowPopup: PopupWindow? = null
}

interface MenuItemClickListener {
    fun onMenuItemClick(item: MenuItem?): Boolean
}

interface MenuItemHoverListener {
    fun onItemHoverEnter(menu: MenuBuilder?, item: MenuItemImpl?)
    fun onItemHoverExit(menu: MenuBuilder?, item: MenuItem?)
}

/** Builds the scheduling config of one priority. */
class ValueBuilder(@JvmField val kind: Int) {
    var flags: Set<SchedulerFlag> = emptySet()
    var delta = 0L
    var maxAllowedDelay = 0L

    /**
     * Each call makes a new Value from the current fields; reassigning fields afterwards leaves
     * Values already built unchanged.
     */
    fun build() = Value(flags, delta, maxAllowedDelay)

    data class Value(val flags: Set<SchedulerFlag>, val delta: Long, val maxAllowedDelay: Long)
}
