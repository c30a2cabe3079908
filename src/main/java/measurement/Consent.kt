package measurement

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

/** Where a consent setting came from, with its one-character code in a settings string. */
enum class ConsentSource(@JvmField val code: Char) {
    UNSET('-'), MANIFEST('m'), INITIALIZATION('i'), API('a'), TCF('t')
}

class MeasurementHandle

interface NetworkResponseListener {
    fun onResponse(origin: String?, status: Int, error: Throwable?, body: ByteArray?, headers: Map<*, *>?)
}
