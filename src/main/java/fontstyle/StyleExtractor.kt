/*
 * Reads a weight and an italic flag from an untyped font object.
 */
package fontstyle

interface StyleExtractor {
    fun getWeight(font: Any?): Int
    fun isItalic(font: Any?): Boolean
}
