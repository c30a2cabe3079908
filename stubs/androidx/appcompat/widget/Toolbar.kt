// Stand-in for AppCompat's Toolbar: only its menu view and menu host, enough for a menu-mode change.
package androidx.appcompat.widget

import widget.ActionMenuPresenter

open class Toolbar {
    @JvmField val menuView = MenuView()
    @JvmField val menuHost = MenuHost()

    class MenuView {
        @JvmField var presenter: ActionMenuPresenter? = null
    }

    class MenuHost {
        @JvmField val menuProviders = ArrayList<MenuProviderEntry>()
    }

    class MenuProviderEntry(@JvmField val owner: Owner)

    fun interface Owner {
        fun onMenuClosed()
    }
}
