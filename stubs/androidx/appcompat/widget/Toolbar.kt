// Stand-in for AppCompat's Toolbar: only its menu view (a) and menu host (Q), enough for a menu-mode change.
package androidx.appcompat.widget

import widget.ActionMenuPresenter

open class Toolbar {
    @JvmField val a = MenuView()
    @JvmField val Q = MenuHost()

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
