package fontprovider

import android.database.Cursor
import android.net.Uri

interface ContentQueryWrapper {
    fun query2(uri: Uri, projection: Array<out String?>?, selectionArgs: Array<out String?>?): Cursor?
    fun close()
}
