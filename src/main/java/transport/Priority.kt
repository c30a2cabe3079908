/*
 * Three priorities, used as keys of SchedulerConfig maps.
 */
package transport

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
