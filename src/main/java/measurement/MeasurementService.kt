/*
 * Groups measurement components around one Android context: a single-thread daemon worker, a
 * logger with one writer per priority, SharedPreferences-backed settings, and an in-memory event
 * log. Components extend SessionComponent, keep the service as host, and offer checks for running
 * on the worker thread and for being initialized. Events and user properties live only in memory,
 * while settings persist through the prefs store.
 */
package measurement

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The measurement service: its components, logger and worker thread. */
class MeasurementService(@JvmField val context: Context) {
    @JvmField var enabled = true
    @JvmField val worker = Worker()
    @JvmField val logger = Logger()
    @JvmField val prefs = Prefs(this)
    @JvmField val deepLinks = SessionComponent(this)
    @JvmField val events = EventLogger(this)
    private val tracker = ActivityTracker()

    /**
     * Only these three components are marked initialized here; any other SessionComponent starts
     * uninitialized and fails checkInitialized until its flag is set.
     */
    init {
        for (component in listOf(prefs, deepLinks, events)) component.initialized = true
    }

    fun isEnabled() = enabled

    fun activityTracker() = tracker

    class ActivityTracker {
        @JvmField var startTime = 0L

        /**
         * Uses elapsed realtime, which counts from boot, so this value must not be compared with
         * currentTimeMillis times such as the ones Prefs stores.
         */
        fun resetActivity() {
            startTime = SystemClock.elapsedRealtime()
        }
    }

    class Worker {
        /**
         * The thread factory sets this when the executor creates its one thread, on the first
         * submit; until then it is null and checkOnWorkerThread fails on every thread.
         */
        @Volatile var thread: Thread? = null
        private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "Measurement Worker").also { it.isDaemon = true; thread = it } }

        /**
         * Tasks run one at a time in submission order, so waiting on a later Future also means
         * every earlier task has finished.
         */
        fun runOnWorker(task: Runnable): Future<*> = executor.submit(task)
    }

    class Logger {
        @JvmField val debug = Level(Log.DEBUG)
        @JvmField val verbose = Level(Log.VERBOSE)
        @JvmField val warn = Level(Log.WARN)
        @JvmField val error = Level(Log.ERROR)

        class Level(private val priority: Int) {
            fun log(msg: String) = write(msg)
            fun logValue(value: Any?, msg: String) = write(msg, value)
            fun logPair(msg: String, a: Any?, b: Any?) = write(msg, a, b)
            fun logTriple(msg: String, a: Any?, b: Any?, c: Any?) = write(msg, a, b, c)

            private fun write(msg: String, vararg args: Any?) {
                Log.println(priority, "Measurement", if (args.isEmpty()) msg else msg + ": " + args.joinToString())
            }
        }
    }

    /** Settings kept in SharedPreferences. */
    class Prefs(host: MeasurementService) : SessionComponent(host) {
        private val store = host.context.getSharedPreferences("measurement.prefs", Context.MODE_PRIVATE)
        @JvmField val deferredDeepLinkRetrieved = Pref("deferred_deep_link_retrieved", false)
        @JvmField val startNewSession = Pref("start_new_session", false)
        @JvmField val lastActivityTime = Pref("last_activity_time", 0L)
        @JvmField val sessionId = Pref("session_id", 0L)
        @JvmField val rolloutState = Pref<String?>("rollout_state", null)

        /**
         * The comparison is strict against 1,800,000 ms. With last activity at 10,060,000 and time
         * 11,920,000, the gap is 1,860,000, so the session has expired. A gap of exactly 30
         * minutes has not expired.
         */
        fun isSessionExpired(time: Long) = time - lastActivityTime.get() > SESSION_TIMEOUT

        inner class Pref<T>(private val key: String, private val default: T) {
            @Suppress("UNCHECKED_CAST")
            fun get(): T = (store.all[key] ?: default) as T

            /**
             * Picks the put method from the runtime type: Boolean and Long keep their type, and
             * everything else is cast to String. A null value therefore removes the key, and get
             * then returns the default. Any other type throws ClassCastException. apply updates
             * the in-memory values at once, so a get right after sees the new value.
             */
            fun set(value: T) {
                val editor = store.edit()
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Long -> editor.putLong(key, value)
                    else -> editor.putString(key, value as String?)
                }
                editor.apply()
            }
        }

        companion object {
            const val SESSION_TIMEOUT = 30 * 60 * 1000L
        }
    }

    companion object {
        fun requireComponent(component: Any?) {
            checkNotNull(component) { "Component not created" }
        }

        /**
         * A null component fails in requireComponent with IllegalStateException before the !! is
         * reached.
         */
        fun requireInitialized(component: SessionComponent?) {
            requireComponent(component)
            component!!.checkInitialized()
        }

        fun requireLogger(logger: Logger?) = requireComponent(logger)
    }
}

/** A part of the service that runs on its worker thread. */
open class SessionComponent(@JvmField val host: MeasurementService) {
    @JvmField var initialized = false

    /**
     * Compares identity with the worker's thread; before the worker has run any task the field is
     * null, so this throws IllegalStateException.
     */
    fun checkOnWorkerThread() = check(Thread.currentThread() === host.worker.thread) { "Call expected from worker thread" }

    fun checkInitialized() = check(initialized) { "Not initialized" }
}

/** Logs events and user properties, and keeps them to be read back. */
class EventLogger(host: MeasurementService) : SessionComponent(host) {
    data class Event(val origin: String?, val name: String?, val params: Bundle?, val time: Long)

    /**
     * Kept in call order and unsynchronized; tests read it only after waiting on the worker.
     */
    @JvmField val logged = ArrayList<Event>()
    @JvmField val userProperties = HashMap<String?, Any?>()

    fun logEvent(origin: String?, name: String?, params: Bundle?) = logEventAt(origin, name, params, System.currentTimeMillis())

    fun logEventAt(origin: String?, name: String?, params: Bundle?, time: Long) {
        logged.add(Event(origin, name, params, time))
    }

    fun logInternalEvent(origin: String?, name: String?, params: Bundle?, internal: Boolean, immediate: Boolean, time: Long) = logEventAt(origin, name, params, time)

    /**
     * Keyed by name; a later value for the same name replaces the earlier one.
     */
    fun setUserProperty(time: Long, value: Any?, origin: String?, name: String?) {
        userProperties[name] = value
    }
}

class MeasurementClient(@JvmField val service: MeasurementService?) {
    /**
     * Throws IllegalStateException when the client has no service.
     */
    fun scheduler() = checkNotNull(service).worker
}
