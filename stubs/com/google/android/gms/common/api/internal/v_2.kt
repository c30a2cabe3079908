// Stand-in for Play services' remote-call interface: runs one call on a client and completes a task.
package com.google.android.gms.common.api.internal

interface v_2 {
    fun accept(client: Any?, completion: Any?)
}
