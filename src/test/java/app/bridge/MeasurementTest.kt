/*
 * Robolectric tests of MultiTypeHolder in four roles: consent settings string, deferred deep-link
 * response listener, session starter on the measurement worker, and event-logging client. Each
 * test gets a fresh MeasurementService, which supplies prefs, the event list and the worker.
 * onWorker submits a block and waits for it. That both satisfies the worker-thread checks and
 * makes results visible before the asserts.
 */
package app.bridge

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle

import java.util.EnumMap

import measurement.ConsentSource
import measurement.ConsentType
import measurement.MeasurementClient
import measurement.MeasurementService
import measurement.SessionComponent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = MeasurementService(app)
    private val events = service.events.logged
    private val prefs = service.prefs

    /**
     * Latest message under the service logger's tag; ShadowLog keeps every entry, so only the last
     * one is checked.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("Measurement").last().msg

    /**
     * get blocks until the block ends and rethrows its failure wrapped in ExecutionException, so
     * an assertion inside the block still fails the test.
     */
    private fun onWorker(block: () -> Unit) = service.worker.runOnWorker(block).get()

    @Test
    fun consentSettingsString() {
        // Built from an int, the holder is expected to print "1" and then one character per
        // ConsentType in enum order, with "-" meaning unset.
        val holder = MultiTypeHolder(23)
        assertEquals("1----", holder.toString())
        // Each pair maps a code to the ConsentSource letter expected in the ANALYTICS_STORAGE
        // slot. 0 and -20 give API 'a', -10 gives MANIFEST 'm', -30 gives TCF 't', 30 gives
        // INITIALIZATION 'i', and an unlisted 5 falls back to UNSET '-'.
        for ((code, letter) in listOf(0 to 'a', -20 to 'a', -10 to 'm', -30 to 't', 30 to 'i', 5 to '-')) {
            holder.putStatusFromCode(ConsentType.ANALYTICS_STORAGE, code)
            assertEquals("1-$letter--", holder.toString())
        }
        val given = EnumMap(mapOf(ConsentType.AD_PERSONALIZATION to ConsentSource.TCF))
        // The holder is expected to take a snapshot of the map: the AD_STORAGE entry added to
        // given afterwards must not show up, so only AD_USER_DATA 'm' and AD_PERSONALIZATION 't'
        // appear.
        val copy = MultiTypeHolder(given)
        given[ConsentType.AD_STORAGE] = ConsentSource.API
        copy.putStatus(ConsentType.AD_USER_DATA, ConsentSource.MANIFEST)
        assertEquals("1--mt", copy.toString())
    }

    @Test
    fun deferredDeepLinkLoggedStoredAndBroadcast() {
        val link = "app://open/1"
        // Registers an activity that resolves the link's VIEW intent; the failure test shows an
        // unresolved link failing validation.
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "Open" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler)
        val body = """{"deeplink":"$link","gclid":"g1","gbraid":"b1","gad_source":"5","timestamp":1.5}"""
        // Kind 0 with the service as target; status 200 with a body and no error is the success
        // path.
        MultiTypeHolder(service, 0).onResponse("x", 200, null, body.toByteArray(), null)

        assertTrue(prefs.deferredDeepLinkRetrieved.get())
        val event = events.single()
        // Expected to log one "_cmp" event from origin "auto" that carries the three identifiers
        // and "_cis" set to "ddp".
        assertEquals("auto" to "_cmp", event.origin to event.name)
        assertEquals(listOf("g1", "b1", "5", "ddp"), listOf("gclid", "gbraid", "gad_source", "_cis").map { event.params!!.getString(it) })
        val stored = app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0)
        assertEquals(link, stored.getString("deeplink", null))
        // The timestamp 1.5 is expected to be stored as a long holding its raw double bits, so it
        // reads back through Double.fromBits, not as a number.
        assertEquals(1.5.toRawBits(), stored.getLong("timestamp", 0))
        // Exactly one broadcast is expected, carrying the deep link action.
        assertEquals("android.google.analytics.action.DEEPLINK_ACTION", shadowOf(app).broadcastIntents.single().action)
    }

    @Test
    fun deferredDeepLinkFailuresOnlyLogged() {
        val holder = MultiTypeHolder(service, 0)
        // Status 500 only logs the failure with the status appended.
        holder.onResponse("x", 500, null, null, null)
        assertTrue(lastLog().startsWith("Network Request for Deferred Deep Link failed. response, exception: 500"))
        // An exception under status 200 also leaves the retrieved flag unset.
        holder.onResponse("x", 200, RuntimeException(), null, null)
        assertFalse(prefs.deferredDeepLinkRetrieved.get())
        for ((body, message) in listOf(
                "" to "Deferred Deep Link response empty.",
                "{}" to "Deferred Deep Link is empty.",
                "not json" to "Failed to parse the Deferred Deep Link response. exception",
                """{"deeplink":"app://none","gclid":"g1"}""" to "Deferred Deep Link validation failed. gclid, gbraid, deep link: g1, , app://none")) {
            holder.onResponse("x", 200, null, body.toByteArray(), null)
            assertTrue(lastLog().startsWith(message))
        }
        // After these bodies reach the parser, the retrieved flag is expected to be set even
        // though each of them failed.
        assertTrue(prefs.deferredDeepLinkRetrieved.get())
        // Expected: no event logged and no link stored on any failure path.
        assertTrue(events.isEmpty())
        assertNull(app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0).getString("deeplink", null))
    }

    @Test
    fun sessionsStartOnWorker() {
        // A bare SessionComponent must be marked initialized by hand, since the service marks only
        // its own components.
        val holder = MultiTypeHolder(SessionComponent(service).apply { initialized = true }, 0)
        val t = 10_000_000L
        // Called from the test thread, the worker-thread check throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { holder.startSession(t) }
        onWorker { holder.startSession(t) }
        // Starting at t = 10,000,000 ms stores t as the last activity and t / 1000 = 10,000 as the
        // session id in seconds.
        assertEquals(listOf(t, t / 1000), listOf(prefs.lastActivityTime.get(), prefs.sessionId.get()))
        assertFalse(prefs.startNewSession.get())
        // The same id is expected as the "_sid" user property and inside the single "_s" event
        // logged at time t.
        assertEquals(t / 1000, service.events.userProperties["_sid"])
        assertEquals(listOf("_s" to t), events.map { it.name to it.time })
        assertEquals(t / 1000, events[0].params!!.getLong("_sid"))

        prefs.rolloutState.set("r1")
        // Sixty seconds later is within the timeout, so only the activity time moves: no event is
        // logged and the tracker keeps 0.
        onWorker { holder.updateActivity(t + 60_000, true) }
        assertEquals(t + 60_000, prefs.lastActivityTime.get())
        assertEquals(1, events.size)
        assertEquals(0L, service.activityTracker().startTime)
        // 31 more minutes gives a gap of 1,860,000 ms, which exceeds 1,800,000, so a new session
        // is expected.
        val later = t + 60_000 + 31 * 60_000
        onWorker { holder.updateActivity(later, true) }
        assertNotEquals(0L, service.activityTracker().startTime)
        // The new session logs "_s" and then "_ssr", which carries the stored rollout state as
        // "_ffr". It takes later / 1000 = 11,920 as its id.
        assertEquals(listOf("_s", "_ssr"), events.drop(1).map { it.name })
        assertEquals("r1", events.last().params!!.getString("_ffr"))
        assertEquals(later / 1000, prefs.sessionId.get())

        // With the service disabled, startSession is expected to change nothing, so the last
        // activity keeps its old value.
        service.enabled = false
        onWorker { holder.startSession(later + 5) }
        assertEquals(later, prefs.lastActivityTime.get())
        service.enabled = true
        // Uses the wall clock, so the id is compared with the current time in seconds, within 2.
        onWorker { holder.checkForegroundSession() }
        assertEquals(System.currentTimeMillis() / 1000.0, prefs.sessionId.get().toDouble(), 2.0)
        assertEquals(5, events.size)
        // A second call right away is expected to log nothing more.
        onWorker { holder.checkForegroundSession() }
        assertEquals(5, events.size)
    }

    @Test
    fun clientEventsLogged() {
        val extras = Bundle()
        // Kind 26 with an EventLogger target: an empty origin is expected to log an "_err" event
        // from "auto" with the same bundle, and a non-empty origin throws.
        MultiTypeHolder(service.events, 26).logEvent("", "ignored", extras)
        assertEquals(Triple("auto", "_err", extras), events.single().let { Triple(it.origin, it.name, it.params) })
        val e = assertThrows(IllegalStateException::class.java) { MultiTypeHolder(service.events, 26).logEvent("app1", "e", extras) }
        assertEquals("Unexpected call on client side", e.message)

        // With a client target, an empty app id only logs a message. A known id is expected to be
        // logged on the worker, so an empty onWorker block waits for the queue to drain before
        // checking.
        val holder = MultiTypeHolder(MeasurementClient(service), 0)
        holder.logEvent("", "e1", extras)
        assertEquals("AppId not known when logging event: e1", lastLog())
        holder.logEvent("app1", "e2", extras)
        onWorker {}
        assertEquals(Triple("app1", "e2", extras), events.last().let { Triple(it.origin, it.name, it.params) })
        assertEquals(2, events.size)
    }
}
