/*
 * Models menus that report their events to a MenuPresenterCallback set on each MenuBuilder. With
 * no callback set, close does nothing and item actions return false. A SubMenuBuilder keeps its
 * root menu. CascadingMenuPopup keeps the menus currently shown and a main-looper Handler for
 * delayed work.
 */
package app.bridge

import android.os.Handler
import android.os.Looper

interface MenuPresenterCallback {
    fun onCloseMenu(menu: MenuBuilder?, allMenusAreClosing: Boolean)
    fun onOpenSubMenu(menu: MenuBuilder?): Boolean
}

interface MenuCallback {
    fun onMenuModeChange(menu: MenuBuilder?)
    fun onStateChanged(state: Int)
    fun onValueChanged(value: Int)
}

open class MenuBuilder {
    @JvmField var callback: MenuPresenterCallback? = null

    fun close(allMenusAreClosing: Boolean) {
        callback?.onCloseMenu(this, allMenusAreClosing)
    }

    /**
     * True only when the item has a sub-menu and the callback agrees to open it; the flags are not
     * read.
     */
    fun performItemAction(item: MenuItemImpl, flags: Int): Boolean {
        val subMenu = item.subMenu ?: return false
        return callback?.onOpenSubMenu(subMenu) == true
    }
}

class SubMenuBuilder(private val root: MenuBuilder) : MenuBuilder() {
    fun getRootMenu() = root
}

class MenuItemImpl(@JvmField val subMenu: SubMenuBuilder?)

class CascadingMenuInfo(@JvmField val menu: MenuBuilder)

class CascadingMenuPopup {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val showingMenus = ArrayList<CascadingMenuInfo>()
}
