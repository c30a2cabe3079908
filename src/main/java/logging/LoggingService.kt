/*
 * Sends one-way binder calls to a remote telemetry service. The caller first gets a parcel that
 * already carries the interface token, then writes its arguments, then passes the parcel to
 * transactOneway. transactOneway recycles the parcel whether or not the transaction throws, so the
 * caller must not touch the parcel afterwards.
 */
package logging

import android.os.IBinder
import android.os.Parcel

/** Client side of the remote telemetry logging service. */
class LoggingService(private val remote: IBinder) {
    fun obtainAndWriteInterfaceToken(): Parcel = Parcel.obtain().apply { writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService") }

    fun transactOneway(code: Int, parcel: Parcel) {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }
}

class LoggingClient(remote: IBinder) {
    @JvmField val service = LoggingService(remote)
}
