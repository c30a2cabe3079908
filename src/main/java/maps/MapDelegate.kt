/*
 * Makes blocking binder calls to a remote projection: get a parcel stamped with the token, fill
 * it, then call transactAndReadException.
 */
package maps

import android.os.IBinder
import android.os.Parcel

/** Client side of the remote map projection. */
class MapDelegate(private val remote: IBinder) {
    fun obtainAndWriteInterfaceToken(): Parcel = Parcel.obtain().apply { writeInterfaceToken("com.google.android.gms.maps.internal.IProjectionDelegate") }

    /**
     * The request parcel is recycled in every case, but the reply is recycled only on failure, so
     * the caller owns any reply that is returned. readException rethrows an exception that the
     * remote wrote into the reply.
     */
    fun transactAndReadException(code: Int, parcel: Parcel): Parcel {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, parcel, reply, 0)
            reply.readException()
            return reply
        } catch (e: Exception) {
            reply.recycle()
            throw e
        } finally {
            parcel.recycle()
        }
    }
}
