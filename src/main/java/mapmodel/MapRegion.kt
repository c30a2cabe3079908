/*
 * A parcelable rectangle of map bounds. writeToParcel writes four doubles in south, west, north,
 * east order, and CREATOR reads them back in that same order, so both must change together.
 * Because it is a data class, equality compares all four values, which the remote test uses to
 * check a round trip.
 */
package mapmodel

import android.os.Parcel
import android.os.Parcelable

/** The area of the map in view, by its bounds. */
data class MapRegion(val south: Double, val west: Double, val north: Double, val east: Double) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(south)
        dest.writeDouble(west)
        dest.writeDouble(north)
        dest.writeDouble(east)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<MapRegion> {
            override fun createFromParcel(source: Parcel) = MapRegion(source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<MapRegion>(size)
        }
    }
}
