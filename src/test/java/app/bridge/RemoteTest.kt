/*
 * Robolectric tests of MultiTypeHolder driving binder calls and task completion. remote builds a
 * local Binder that checks an interface descriptor and hands each transaction to a lambda. That
 * lets codes, flags and parcel contents be checked end to end through LoggingService and
 * MapDelegate.
 */
package app.bridge

import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException

import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.TaskCompletionSource

import errors.UnexpectedStateException

import java.util.concurrent.CountDownLatch

import logging.LoggingClient

import mapmodel.MapRegion

import maps.MapDelegate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * enforceInterface throws unless the caller wrote the matching token first, so a wrong token
     * fails the call.
     */
    private fun remote(descriptor: String, answer: (Int, Parcel, Parcel?, Int) -> Unit) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(descriptor)
            answer(code, data, reply, flags)
            return true
        }
    }

    @Test
    fun telemetrySentOneWayAndTaskCompleted() {
        val calls = ArrayList<Triple<Int, Int, Int>>()
        val remote = remote("com.google.android.gms.common.internal.service.IClientTelemetryService") { code, data, _, flags ->
            calls += Triple(code, flags, (zac.zaa(data, TelemetryData.CREATOR) as TelemetryData).zaa())
        }
        val source = TaskCompletionSource<Void?>()
        // Expected: one one-way call with code 1 carrying telemetry code 7, then the source
        // completes with a null result.
        MultiTypeHolder(TelemetryData(7, null), 0).accept(LoggingClient(remote), source)
        assertEquals(listOf(Triple(1, IBinder.FLAG_ONEWAY, 7)), calls)
        assertTrue(source.task.isSuccessful)
        assertNull(source.task.result)
    }

    @Test
    fun taskCompletionCountsLatchDownOnce() {
        // Both a result and an exception are expected to count the latch down exactly once, from 2
        // to 1.
        for (fails in listOf(false, true)) {
            val latch = CountDownLatch(2)
            val source = TaskCompletionSource<Any?>()
            source.task.addOnCompleteListener(MultiTypeHolder(latch, 0))
            if (fails) source.setException(Exception()) else source.setResult("done")
            // Completion listeners run on the main looper, so it is idled before the count is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, latch.count)
        }
    }

    @Test
    fun mapRegionReadFromRemote() {
        val region = MapRegion(1.0, 2.0, 3.0, 4.0)
        var fails = false
        val remote = remote("com.google.android.gms.maps.internal.IProjectionDelegate") { code, _, reply, _ ->
            if (fails) throw RemoteException()
            assertEquals(3, code)
            reply!!.writeNoException()
            // The reply carries an int 1 ahead of the region's four doubles.
            reply.writeInt(1)
            region.writeToParcel(reply, 0)
        }
        val holder = MultiTypeHolder(MapDelegate(remote), 0)
        // Code 3 must be sent, and the region read back equals the written one under data-class
        // equality.
        assertEquals(region, holder.getVisibleRegion())
        fails = true
        // A RemoteException from the remote is expected to surface as UnexpectedStateException.
        assertThrows(UnexpectedStateException::class.java) { holder.getVisibleRegion() }
    }
}
