package app.bridge

import android.app.Activity
import android.app.ActivityManager
import android.app.BroadcastOptions
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsetsController
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.profileinstaller.ProfileInstallReceiver

import base.Guard

import broadcast.BroadcastCompat

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.internal.base.zac
import com.google.android.gms.internal.maps.zzc
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import common.Preconditions

import core.PreferenceHost
import core.PreferenceOwner

import emoji.TextViewHelper

import errors.UnexpectedStateException

import flow.MutableStateHolder

import flowinternal.Symbols

import fontprovider.ContentQueryWrapper

import fontresult.FontInfo

import fontstyle.StyleExtractor

import inject.Factory

import injectapi.Provider

import insets.InsetsControllerImpl
import insets.InsetsControllerImpl30

import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.util.Arrays
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.ClassReference

import layoutinfo.LayoutListener

import logging.LoggingClient

import mapmodel.MapRegion

import maps.MapDelegate

import measurement.ConsentSource
import measurement.ConsentType
import measurement.EventLogger
import measurement.MeasurementClient
import measurement.MeasurementHandle
import measurement.MeasurementService
import measurement.NetworkResponseListener
import measurement.SessionComponent

import org.json.JSONException
import org.json.JSONObject

import pending.PendingResult
import pending.ResultDispatcher

import profileinstall.DiagnosticsCallback

import scheduling.SchedulerConfig
import scheduling.SchedulerFlag

import state.InitialState
import state.LevelState
import state.ResetState
import state.State
import state.TerminalState

import time.Clock

import transport.Priority

import widget.ActionMenuPresenter
import widget.MenuItemClickListener
import widget.MenuItemHoverListener
import widget.ValueBuilder

import windowlayout.ConsumerHandler
import windowlayout.ListenerSubscription

/**
 * Stores one delegate object together with a kind code. Each constructor picks the kind,
 * and each interface method casts the delegate to the type that its kind stores.
 */
open class MultiTypeHolder private constructor(@JvmField val kind: Int, @JvmField val target: Any?) :
    MenuItemHoverListener,
    MenuPresenterCallback,
    MenuItemClickListener,
    MenuCallback,
    ContentQueryWrapper,
    StyleExtractor,
    DiagnosticsCallback,
    Factory,
    OnCompleteListener<Any?>,
    RemoteCall<LoggingClient, TaskCompletionSource<Void?>>,
    NetworkResponseListener {

    constructor(enabled: Boolean) : this(11, AtomicBoolean(enabled))

    constructor(statuses: EnumMap<ConsentType, ConsentSource>) : this(23, EnumMap<ConsentType, ConsentSource>(ConsentType::class.java).also { map -> map.putAll(statuses) })

    constructor(handle: MeasurementHandle) : this(24, handle.also { Guard.requireNonNull(it) })

    constructor(kind: Int) : this(kind, when (kind) {
        23 -> EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        else -> MutableStateHolder(InitialState.DEFAULT)
    })

    constructor(target: Any?, kind: Int) : this(kind, target)

    constructor(context: Context, contentUri: Uri) : this(6, context.contentResolver.acquireUnstableContentProviderClient(contentUri))

    constructor(loader: ClassLoader) : this(17, loader)

    constructor(textView: TextView) : this(14, textView.also { Preconditions.checkNotNull(it, "textView cannot be null") }.let { TextViewHelper(it) })

    constructor(controller: WindowInsetsController) : this(8, InsetsControllerImpl30(null).also { holder ->
        holder.controller = controller
    })

    constructor(preconditions: Preconditions) : this(4, preconditions)

    constructor(view: View) : this(8, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        InsetsControllerImpl30(view).also { holder -> holder.view = view }
    } else {
        InsetsControllerImpl(view)
    })

    fun putStatusFromCode(type: ConsentType, code: Int) = putStatus(type, when (code) {
        0 -> ConsentSource.API
        -10 -> ConsentSource.MANIFEST
        -20 -> ConsentSource.API
        -30 -> ConsentSource.TCF
        30 -> ConsentSource.INITIALIZATION
        else -> ConsentSource.UNSET
    })

    fun putStatus(type: ConsentType, source: ConsentSource) {
        @Suppress("UNCHECKED_CAST")
        (target as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }

    final override fun onCloseMenu(menu: MenuBuilder?, allMenusAreClosing: Boolean) {
        if (menu is SubMenuBuilder) {
            menu.getRootMenu().close(false)
        }
        (target as ActionMenuPresenter).callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    final override fun accept(loggingClient: LoggingClient, source: TaskCompletionSource<Void?>) {
        val service = loggingClient.service
        val data = target as TelemetryData
        val parcel = service.obtainAndWriteInterfaceToken()
        zac.zac(parcel, data)
        service.transactOneway(1, parcel)
        source.setResult(null)
    }

    final override fun onResponse(origin: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?) {
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            if (error == null) {
                val service = target as MeasurementService
                val prefs = service.prefs
                MeasurementService.requireInitialized(prefs)
                prefs.deferredDeepLinkRetrieved.set(true)

                val logger = service.logger
                if (body == null || body.isEmpty()) {
                    MeasurementService.requireLogger(logger)
                    logger.debug.log("Deferred Deep Link response empty.")
                } else {
                    try {
                        val text = String(body)
                        val json = JSONObject(text)
                        val deepLink = json.optString("deeplink", "")
                        if (TextUtils.isEmpty(deepLink)) {
                            MeasurementService.requireLogger(logger)
                            logger.debug.log("Deferred Deep Link is empty.")
                        } else {
                            val gclid = json.optString("gclid", "")
                            val gbraid = json.optString("gbraid", "")
                            val adSource = json.optString("gad_source", "")
                            val timestamp = json.optDouble("timestamp", 0.0)
                            val params = Bundle()
                            val deepLinks = service.deepLinks
                            MeasurementService.requireInitialized(deepLinks)
                            val host = deepLinks.host
                            if (!TextUtils.isEmpty(deepLink)) {
                                val context = host.context
                                val handlers = context.packageManager.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse(deepLink)), 0)
                                if (handlers == null || handlers.isEmpty()) {
                                    // Deep link handler not found
                                } else {
                                    if (!TextUtils.isEmpty(gbraid)) {
                                        params.putString("gbraid", gbraid)
                                    }
                                    if (!TextUtils.isEmpty(adSource)) {
                                        params.putString("gad_source", adSource)
                                    }
                                    params.putString("gclid", gclid)
                                    params.putString("_cis", "ddp")

                                    val events = service.events
                                    events.logEvent("auto", "_cmp", params)

                                    if (!TextUtils.isEmpty(deepLink)) {
                                        try {
                                            val editor = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE).edit()
                                            editor.putString("deeplink", deepLink)
                                            editor.putLong("timestamp", java.lang.Double.doubleToRawLongBits(timestamp))
                                            if (!editor.commit()) {
                                                return
                                            }
                                        } catch (e3: RuntimeException) {
                                            val hostLogger = host.logger
                                            MeasurementService.requireLogger(hostLogger)
                                            hostLogger.error.logValue(e3, "Failed to persist Deferred Deep Link. exception")
                                            return
                                        }

                                        val intent = Intent("android.google.analytics.action.DEEPLINK_ACTION")
                                        val hostContext = host.context
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                            hostContext.sendBroadcast(intent)
                                        } else {
                                            BroadcastCompat.sendBroadcast(hostContext, intent, BroadcastCompat.configure(BroadcastOptions.makeBasic()).toBundle())
                                        }
                                    }
                                    return
                                }
                            }
                            MeasurementService.requireLogger(logger)
                            logger.warn.logTriple("Deferred Deep Link validation failed. gclid, gbraid, deep link", gclid, gbraid, deepLink)
                        }
                    } catch (e: JSONException) {
                        MeasurementService.requireLogger(logger)
                        logger.error.logValue(e, "Failed to parse the Deferred Deep Link response. exception")
                    }
                }
                return
            }
        }
        val service = target as MeasurementService
        val logger = service.logger
        MeasurementService.requireLogger(logger)
        logger.warn.logPair("Network Request for Deferred Deep Link failed. response, exception", status, error)
    }

    final override fun onItemHoverEnter(menu: MenuBuilder?, item: MenuItemImpl?) {
        (target as CascadingMenuPopup).handler.removeCallbacksAndMessages(null)
        val count = target.showingMenus.size
        var index = -1
        run search@ {
            for (i in 0 until count) {
                if (menu === (target as CascadingMenuPopup).showingMenus[i].menu) {
                    index = i
                    return@search
                }
            }
        }
        if (index != -1) {
            val nextIndex = index + 1
            val next = if (nextIndex < target.showingMenus.size) target.showingMenus[nextIndex] else null
            val action = PendingAction(this, next, item, menu, 0)
            val uptime = SystemClock.uptimeMillis() + 200L
            target.handler.postAtTime(action, menu, uptime)
        }
    }

    final override fun close() {
        val pc = target
        if (pc is ContentProviderClient) pc.release()
    }

    final override fun query(fontRequestUri: Uri, projection: Array<out String?>?, selectionArgs: Array<out String?>?): Cursor? {
        val pc = target as? ContentProviderClient ?: return null
        return try {
            pc.query(fontRequestUri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    override fun onStateChanged(state: Int) {}

    final override fun onMenuModeChange(menu: MenuBuilder?) {
        val presenter = (target as Toolbar).menuView.presenter
        val popup = presenter?.overflowPopup
        if (presenter == null || popup == null || !popup.isShowing()) {
            for (entry in target.menuHost.menuProviders) {
                entry.owner.onMenuClosed()
            }
        }
    }

    final override fun onMenuItemClick(item: MenuItem?): Boolean {
        return false
    }

    final override fun get(): Any {
        val clock = (target as Provider).get() as Clock?

        // One config entry per priority.
        val configs = HashMap<Priority, Any?>()
        var builder = ValueBuilder(7).apply {
            val set = Collections.emptySet<SchedulerFlag>()
            if (set == null) {
                throw NullPointerException("Null flags")
            }
            flags = set
            delta = 30000L
            maxAllowedDelay = 86400000L
        }
        configs[Priority.DEFAULT] = builder.build()

        builder = ValueBuilder(7).apply {
            val set = Collections.emptySet<SchedulerFlag>()
            if (set == null) {
                throw NullPointerException("Null flags")
            }
            flags = set
            delta = 1000L
            maxAllowedDelay = 86400000L
        }
        configs[Priority.HIGHEST] = builder.build()

        builder = ValueBuilder(7).apply {
            val set = Collections.emptySet<SchedulerFlag>()
            if (set == null) {
                throw NullPointerException("Null flags")
            }
            flags = set
            delta = 86400000L
            maxAllowedDelay = 86400000L
            val idleFlags = Collections.unmodifiableSet(HashSet(Arrays.asList(SchedulerFlag.DEVICE_IDLE)))
            if (idleFlags == null) {
                throw NullPointerException("Null flags")
            }
            flags = idleFlags
        }
        configs[Priority.VERY_LOW] = builder.build()

        if (clock == null) {
            throw NullPointerException("missing required property: clock")
        }
        if (configs.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return SchedulerConfig(clock, configs)
    }

    final override fun getWeight(font: Any?): Int {
        return (font as FontInfo).weight
    }

    final override fun isItalic(font: Any?): Boolean {
        return (font as FontInfo).italic
    }

    final override fun onOpenSubMenu(menu: MenuBuilder?): Boolean {
        val presenter = target as ActionMenuPresenter
        return if (menu === presenter.menu) {
            false
        } else {
            val callback = presenter.callback
            callback?.onOpenSubMenu(menu) == true
        }
    }

    final override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    final override fun onResult(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }

        (target as ProfileInstallReceiver).setResultCode(code)
    }

    final override fun onItemHoverExit(menu: MenuBuilder?, item: MenuItem?) {
        (target as CascadingMenuPopup).handler.removeCallbacksAndMessages(menu)
    }

    override fun onValueChanged(value: Int) {}

    fun forwardTo(obj: Any, clazz: ClassReference, activity: Activity, listener: LayoutListener): ListenerSubscription {
        val handler = ConsumerHandler(clazz, listener)
        val proxy = Proxy.newProxyInstance(target as ClassLoader, arrayOf(consumerClass()), handler)

        obj.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass())
            .invoke(obj, activity, proxy)

        val method = obj.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        return ListenerSubscription(method, obj, proxy)
    }

    final override fun onComplete(task: Task<Any?>) {
        (target as CountDownLatch).countDown()
    }

    fun currentState(): State? {
        val holder = target as MutableStateHolder
        val nullSymbol = Symbols.NULL
        val value = MutableStateHolder.STATE_UPDATER.get(holder)
        return (if (value === nullSymbol) null else value) as State?
    }

    fun getPreferences(): PreferenceHost {
        return (target as PreferenceOwner).preferences
    }

    fun getVisibleRegion(): MapRegion {
        try {
            val delegate = target as MapDelegate
            val parcel = delegate.transactAndReadException(3, delegate.obtainAndWriteInterfaceToken())
            val region = zzc.zza(parcel, MapRegion.CREATOR) as MapRegion
            parcel.recycle()
            return region
        } catch (e: RemoteException) {
            throw UnexpectedStateException(e)
        }
    }

    fun invalidatePreferences() {
        (target as PreferenceOwner).preferences.invalidate()
    }

    fun deliverResult(result: PendingResult) {
        val dispatcher = target as ResultDispatcher
        dispatcher.result = result
        val listeners = dispatcher.listeners
        for (listener in listeners) {
            listener.onReady()
        }
        dispatcher.listeners.clear()
        dispatcher.pending = null
    }

    final override fun toString(): String {
        when (kind) {
            23 -> {
                val sb = StringBuilder("1")
                @Suppress("UNCHECKED_CAST")
                val statuses = target as EnumMap<ConsentType, ConsentSource>
                for (type in ConsentType.values()) {
                    val status = statuses[type] ?: ConsentSource.UNSET
                    sb.append(status.code)
                }
                return sb.toString()
            }
            else -> return super.toString()
        }
    }

    fun updateState(newState: State) {
        val holder = target as MutableStateHolder
        // Retries until the compare-and-set on the holder succeeds.
        do {
            val nullSymbol: Any = Symbols.NULL
            val raw = MutableStateHolder.STATE_UPDATER.get(holder)
            val current = (if (raw === nullSymbol) null else raw) as State?

            val next: State = when {
                current is ResetState || current == InitialState.DEFAULT -> newState
                current is LevelState -> if (newState.level > current.level) newState else current
                current is TerminalState -> current
                else -> throw UnexpectedStateException()
            }

            val expected = current ?: nullSymbol
        } while (!holder.compareAndSet(expected, next))
    }

    @Throws(ClassNotFoundException::class)
    fun consumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    fun checkForegroundSession() {
        val component = target as SessionComponent
        component.checkOnWorkerThread()
        val service = component.host
        val prefs = service.prefs
        MeasurementService.requireInitialized(prefs)
        if (prefs.isSessionExpired(System.currentTimeMillis())) {
            val prefs1 = service.prefs
            MeasurementService.requireInitialized(prefs1)
            prefs1.startNewSession.set(true)

            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val logger = service.logger
                MeasurementService.requireLogger(logger)
                logger.verbose.log("Detected application was in foreground")
                startSession(System.currentTimeMillis())
            }
        }
    }

    fun logEvent(appId: String?, event: String?, extras: Bundle?) {
        when (kind) {
            26 -> {
                if (!TextUtils.isEmpty(appId)) {
                    throw IllegalStateException("Unexpected call on client side")
                }
                val eventLogger = target as EventLogger
                eventLogger.logInternalEvent("auto", "_err", extras, true, true, System.currentTimeMillis())
            }
            else -> {
                val client = target as MeasurementClient
                if (TextUtils.isEmpty(appId)) {
                    val service = client.service
                    if (service != null) {
                        val logger = service.logger
                        MeasurementService.requireLogger(logger)
                        logger.error.logValue(event, "AppId not known when logging event")
                    }
                    return
                }
                val action = PendingAction(this, appId, event, extras, 9)
                client.scheduler().runOnWorker(action)
            }
        }
    }

    fun updateActivity(timestamp: Long, foreground: Boolean) {
        val component = target as SessionComponent
        component.checkOnWorkerThread()
        component.checkInitialized()
        val service = component.host
        val prefs = service.prefs
        MeasurementService.requireInitialized(prefs)
        val expired = prefs.isSessionExpired(timestamp)
        val prefs1 = service.prefs
        if (expired) {
            MeasurementService.requireInitialized(prefs1)
            prefs1.startNewSession.set(true)
            service.activityTracker().resetActivity()
        }
        MeasurementService.requireInitialized(prefs1)
        prefs1.lastActivityTime.set(timestamp)
        if (prefs1.startNewSession.get()) {
            startSession(timestamp)
        }
    }

    fun startSession(timestamp: Long) {
        val component = target as SessionComponent
        component.checkOnWorkerThread()
        val service = component.host
        if (service.isEnabled()) {
            val prefs = service.prefs
            MeasurementService.requireInitialized(prefs)
            prefs.lastActivityTime.set(timestamp)
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val logger = service.logger
            MeasurementService.requireLogger(logger)
            logger.verbose.logValue(elapsedRealtime, "Session started, time")
            val sessionId = timestamp / 1000L
            val events = service.events
            MeasurementService.requireComponent(events)
            events.setUserProperty(timestamp, sessionId, "auto", "_sid")

            val prefs1 = service.prefs
            MeasurementService.requireInitialized(prefs1)
            prefs1.sessionId.set(sessionId)
            prefs1.startNewSession.set(false)

            val params = Bundle()
            params.putLong("_sid", sessionId)
            val events1 = service.events
            MeasurementService.requireComponent(events1)
            events1.logEventAt("auto", "_s", params, timestamp)

            val rollouts = prefs1.rolloutState.get()
            if (!TextUtils.isEmpty(rollouts)) {
                val rolloutParams = Bundle()
                rolloutParams.putString("_ffr", rollouts)
                MeasurementService.requireComponent(events1)
                events1.logEventAt("auto", "_ssr", rolloutParams, timestamp)
            }
        }
    }
}
