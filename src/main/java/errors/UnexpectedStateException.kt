/*
 * An IllegalStateException subtype, created either empty or wrapping a cause.
 */
package errors

class UnexpectedStateException : IllegalStateException {
    constructor() : super()
    constructor(cause: Throwable) : super(cause)
}
