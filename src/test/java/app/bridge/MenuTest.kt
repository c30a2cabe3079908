/*
 * Robolectric tests of MultiTypeHolder bridging menu events. As a presenter callback, it closes a
 * sub-menu's root and forwards to the ActionMenuPresenter's callback. As a menu callback on a
 * Toolbar, it notifies menu providers unless the overflow popup is showing. As a hover listener on
 * a CascadingMenuPopup, it opens a sub-menu after a delay.
 */
package app.bridge

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow

import androidx.appcompat.widget.Toolbar

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import widget.ActionMenuPresenter

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Records every close and open call in order, and answers onOpenSubMenu with the configured
     * value.
     */
    class Recorder(private val answer: Boolean = true) : MenuPresenterCallback {
        val closed = ArrayList<Pair<MenuBuilder?, Boolean>>()
        val opened = ArrayList<MenuBuilder?>()
        override fun onCloseMenu(menu: MenuBuilder?, allMenusAreClosing: Boolean) { closed += menu to allMenusAreClosing }
        override fun onOpenSubMenu(menu: MenuBuilder?): Boolean { opened += menu; return answer }
    }

    @Test
    fun presenterCallbackClosesRootAndForwards() {
        val root = MenuBuilder().apply { callback = Recorder() }
        val sub = SubMenuBuilder(root)
        val callback = Recorder(answer = true)
        val presenter = ActionMenuPresenter().apply { this.callback = callback; menu = MenuBuilder() }
        val holder = MultiTypeHolder(presenter, 0)

        // Closing the sub-menu is expected to close its root once with false and then forward the
        // sub-menu with true; closing the root itself only forwards.
        holder.onCloseMenu(sub, true)
        holder.onCloseMenu(root, true)
        assertEquals(listOf(root to false), (root.callback as Recorder).closed)
        assertEquals(listOf(sub to true, root to true), callback.closed)

        // A plain MenuBuilder is not a sub-menu, so the result is false and the presenter callback
        // is never called.
        assertFalse(holder.onOpenSubMenu(presenter.menu))
        assertTrue(callback.opened.isEmpty())
        // For a sub-menu the result is the presenter callback's answer, or false when there is no
        // callback.
        assertTrue(holder.onOpenSubMenu(sub))
        presenter.callback = Recorder(answer = false)
        assertFalse(holder.onOpenSubMenu(sub))
        presenter.callback = null
        assertFalse(holder.onOpenSubMenu(sub))
    }

    @Test
    fun menuModeChangeTellsOwnersUnlessOverflowShows() {
        var closed = 0
        val toolbar = Toolbar()
        // Each provider notification raises closed by one.
        toolbar.menuHost.menuProviders += Toolbar.MenuProviderEntry { closed++ }
        val holder = MultiTypeHolder(toolbar, 0)
        // Without a presenter, and with a presenter whose popup is hidden, a mode change is
        // expected to notify providers, which gives 2.
        holder.onMenuModeChange(null)
        val activity = Robolectric.setupActivity(Activity::class.java)
        val popup = PopupWindow(View(activity), 10, 10)
        toolbar.menuView.presenter = ActionMenuPresenter().apply { overflowPopup = popup }
        holder.onMenuModeChange(null)
        assertEquals(2, closed)

        // Once the overflow popup shows, a mode change is expected to notify nobody.
        popup.showAtLocation(activity.window.decorView, Gravity.NO_GRAVITY, 0, 0)
        holder.onMenuModeChange(null)
        assertEquals(2, closed)
        // Item clicks are expected not to be consumed.
        assertFalse(holder.onMenuItemClick(null))
    }

    @Test
    fun hoverOpensSubMenuAfterDelay() {
        val m1Callback = Recorder()
        val m2Callback = Recorder()
        val m1 = MenuBuilder().apply { callback = m1Callback }
        val m2 = MenuBuilder().apply { callback = m2Callback }
        val popup = CascadingMenuPopup().apply { showingMenus += CascadingMenuInfo(m1); showingMenus += CascadingMenuInfo(m2) }
        val sub = SubMenuBuilder(m1)
        val item = MenuItemImpl(sub)
        val holder = MultiTypeHolder(popup, 0)
        val looper = shadowOf(Looper.getMainLooper())

        // Hovering twice over the same item must leave only one pending open; the single close and
        // single open below show that.
        holder.onItemHoverEnter(m1, item)
        holder.onItemHoverEnter(m1, item)
        // Nothing runs at 199 ms. At 200 ms, PendingAction closes m2, which is shown after m1,
        // with false, and opens the sub-menu through m1's callback.
        looper.idleFor(Duration.ofMillis(199))
        assertTrue(m2Callback.closed.isEmpty())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(m2 to false), m2Callback.closed)
        assertEquals(listOf(sub), m1Callback.opened)

        // The exit is expected to cancel the pending open, and entering from a menu that is not
        // shown schedules nothing, so no second open fires within a second.
        holder.onItemHoverEnter(m1, item)
        holder.onItemHoverExit(m1, null)
        holder.onItemHoverEnter(MenuBuilder(), item)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, m1Callback.opened.size)
    }
}
