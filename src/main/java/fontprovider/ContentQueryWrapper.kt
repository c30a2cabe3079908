/*
 * Queries content by URI with a projection and selection arguments, and is released with close.
 */
package fontprovider

import android.database.Cursor
import android.net.Uri

interface ContentQueryWrapper {
    fun query(fontRequestUri: Uri, projection: Array<out String?>?, selectionArgs: Array<out String?>?): Cursor?
    fun close()
}
