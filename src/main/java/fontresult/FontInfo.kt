package fontresult

/** A font's weight (count) and italic flag (enabled). */
class FontInfo(@JvmField val count: Int, @JvmField val enabled: Boolean)
