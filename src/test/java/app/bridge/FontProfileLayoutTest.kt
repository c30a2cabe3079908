/*
 * Robolectric tests of MultiTypeHolder in four roles: font content query wrapper, font style
 * reader, profile-install result callback, and window-layout listener bridge. Each test builds the
 * holder around a different target and checks what can be observed. That means cursor rows and
 * client release, weight and italic values, broadcast result codes with ProfileInstaller log
 * lines, and consumer registration followed by removal.
 */
package app.bridge

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.util.Log

import androidx.profileinstaller.ProfileInstallReceiver

import fontresult.FontInfo

import java.io.IOException
import java.util.function.Consumer

import kotlin.jvm.internal.ClassReference

import layoutinfo.LayoutListener

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FontProfileLayoutTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Echoes each query back as one row holding the selection clause and its argument, so the test
     * sees exactly what the holder sent; single throws unless there is exactly one argument.
     */
    class FontProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf("selection", "arg")).apply { addRow(arrayOf(selection, selectionArgs?.single())) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    /**
     * Its add and remove methods have the signatures the holder is expected to call. Listeners sit
     * in a HashSet, so removing one depends on the proxy's equals and hashCode.
     */
    class Component {
        val listeners = HashSet<Consumer<Any?>>()
        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any?>) { listeners += consumer }
        fun removeWindowLayoutInfoListener(consumer: Consumer<Any?>) { listeners -= consumer }
    }

    @Test
    fun fontProviderQueriedAndReleased() {
        // Registers the provider under the authority that the URIs below use, so a client can be
        // acquired for it.
        Robolectric.setupContentProvider(FontProvider::class.java, "fonts.test")
        val uri = Uri.parse("content://fonts.test/list")
        // Built from a context and a URI; the holder is expected to acquire a provider client for
        // that authority and keep it as its target.
        val holder = MultiTypeHolder(app, uri)
        val cursor = holder.query(uri, null, arrayOf("Roboto"))!!
        assertTrue(cursor.moveToFirst())
        // The holder is expected to send the selection "query = ?" with the given argument bound
        // to it.
        assertEquals("query = ?", cursor.getString(0))
        assertEquals("Roboto", cursor.getString(1))
        holder.close()
        // Closing must release the acquired client, which the shadow reports as released.
        assertTrue(shadowOf(holder.target as ContentProviderClient).isReleased)
        // With no provider for the authority, query is expected to return null rather than throw.
        assertNull(MultiTypeHolder(app, Uri.parse("content://none/list")).query(uri, null, arrayOf("Roboto")))
    }

    @Test
    fun fontStyleRead() {
        // Kind 0 with a null target; weight and italic are expected to come straight from each
        // FontInfo passed in.
        val holder = MultiTypeHolder(null, 0)
        assertEquals(700, holder.getWeight(FontInfo(700, true)))
        assertTrue(holder.isItalic(FontInfo(700, true)))
        assertEquals(400, holder.getWeight(FontInfo(400, false)))
        assertFalse(holder.isItalic(FontInfo(400, false)))
    }

    @Test
    fun profileInstallResultBecomesResultCode() {
        val error = IOException("disk")
        // A receiver subclass, so the holder's target is a ProfileInstallReceiver; each
        // broadcast's code goes to onResult together with the same IOException.
        val receiver = object : ProfileInstallReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                MultiTypeHolder(this, 0).onResult(intent!!.getIntExtra("code", 0), error)
            }
        }
        app.registerReceiver(receiver, IntentFilter("profile.test"), Context.RECEIVER_EXPORTED)
        val codes = ArrayList<Int>()
        for (code in listOf(7, 1)) {
            // Ordered broadcast whose final receiver records the result code the registered
            // receiver left, so the codes 7 and 1 are expected to come back as result codes.
            app.sendOrderedBroadcast(Intent("profile.test").putExtra("code", code), null, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { codes += resultCode }
            }, null, 0, null, null)
            // Idling delivers this broadcast and its final receiver before the next one is sent,
            // which keeps codes in sending order.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // onDiagnostic with no arguments is expected to log the compressed-profile diagnostic.
        MultiTypeHolder(receiver, 0).onDiagnostic()
        assertEquals(listOf(7, 1), codes)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Code 7 is expected to log an IO exception result at ERROR with the throwable attached.
        // Code 1 logs install success at DEBUG, and the diagnostic follows.
        assertEquals(listOf("RESULT_IO_EXCEPTION", "RESULT_INSTALL_SUCCESS", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertEquals(listOf(Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertSame(error, logs[0].throwable)
    }

    @Test
    fun windowLayoutInfoForwardedUntilDisposed() {
        val received = ArrayList<Any?>()
        // Built from a class loader; consumerClass is expected to resolve
        // java.util.function.Consumer through it.
        val holder = MultiTypeHolder(javaClass.classLoader!!)
        assertSame(Consumer::class.java, holder.consumerClass())
        val component = Component()
        // forwardTo is expected to register a proxy consumer for the activity on the component and
        // return a subscription; the ClassReference of String is the type that accepted values are
        // cast to.
        val subscription = holder.forwardTo(component, ClassReference(String::class.java), Activity(), object : LayoutListener {
            override fun onLayoutChanged(info: Any?) { received += info }
        })
        // Calling accept on the registered proxy with a String passes the cast and reaches the
        // listener unchanged.
        component.listeners.single().accept("folded")
        assertEquals(listOf("folded"), received)
        subscription.dispose()
        // Disposing calls the component's remove method with the same proxy; the set empties only
        // because the proxy equals itself by identity.
        assertTrue(component.listeners.isEmpty())
    }
}
