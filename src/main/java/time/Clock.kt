/*
 * Marker type for clocks; it declares no members.
 */
package time

interface Clock
