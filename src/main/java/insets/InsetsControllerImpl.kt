/*
 * Two holders of a view; the second keeps a nullable view and a WindowInsetsController that starts
 * null.
 */
package insets

import android.view.View
import android.view.WindowInsetsController

class InsetsControllerImpl(@JvmField val view: View)

class InsetsControllerImpl30(@JvmField var view: View?) {
    @JvmField var controller: WindowInsetsController? = null
}
