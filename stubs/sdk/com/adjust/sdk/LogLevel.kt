// Stand-in for the Adjust SDK's log levels, for runs and tests here.
package com.adjust.sdk

/**
 * Only VERBOSE here; Adjust's LogLevel has more levels.
 */
enum class LogLevel {
    VERBOSE
}
