/*
 * Receives bare diagnostic notices and result codes that come with data.
 */
package profileinstall

interface DiagnosticsCallback {
    fun onDiagnostic()
    fun onResult(code: Int, data: Any?)
}
