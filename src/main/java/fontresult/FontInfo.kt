package fontresult

/** A font's weight and italic flag. */
class FontInfo(@JvmField val weight: Int, @JvmField val italic: Boolean)
