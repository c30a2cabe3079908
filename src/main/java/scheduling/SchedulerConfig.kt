/*
 * Pairs a clock with per-priority config values; DEVICE_IDLE is the only flag.
 */
package scheduling

import time.Clock

import transport.Priority

enum class SchedulerFlag { DEVICE_IDLE }

data class SchedulerConfig(val clock: Clock, val configs: Map<Priority, Any?>)
