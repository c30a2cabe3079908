package flowinternal

object Symbols {
    /** Stands for null inside a state holder. */
    @JvmField val NULL = Any()
}
