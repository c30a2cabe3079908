/*
 * Supplies an object through get, which may return null.
 */
package injectapi

interface Provider {
    fun get(): Any?
}
