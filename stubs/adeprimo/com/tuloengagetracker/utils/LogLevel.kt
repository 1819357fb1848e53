// Stand-in for the Tulo engage tracker library: how much the tracker logs.
package adeprimo.com.tuloengagetracker.utils

enum class LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
}
