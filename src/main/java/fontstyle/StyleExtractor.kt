package fontstyle

interface StyleExtractor {
    fun getCount(font: Any?): Int
    fun isEnabledFlag(font: Any?): Boolean
}
