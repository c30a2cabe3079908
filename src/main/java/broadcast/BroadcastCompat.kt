/*
 * Sends an intent as a broadcast with no receiver permission and an options bundle; configure
 * returns its options unchanged.
 */
package broadcast

import android.app.BroadcastOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Sends broadcasts with BroadcastOptions (API 34 and up). */
object BroadcastCompat {
    fun configure(options: BroadcastOptions) = options

    fun sendBroadcast(context: Context, intent: Intent, options: Bundle) {
        context.sendBroadcast(intent, null, options)
    }
}
