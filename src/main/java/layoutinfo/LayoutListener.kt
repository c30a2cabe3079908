/*
 * Callback that receives each layout value delivered to it, untyped.
 */
package layoutinfo

interface LayoutListener {
    fun onLayoutChanged(info: Any?)
}
