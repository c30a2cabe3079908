/*
 * Wraps a single TextView, which is exposed as a field.
 */
package emoji

import android.widget.TextView

class TextViewHelper(@JvmField val textView: TextView)
