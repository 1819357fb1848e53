/*
 * Thin wrappers over Timber; the lambda overloads build their message at once, and the error
 * argument may be null.
 */
package fi.selbenix.common

import timber.log.Timber

object Log {
    fun debug(message: String) = Timber.d(message)

    fun debug(message: () -> String) = Timber.d(message())

    fun warn(message: String, error: Throwable? = null) = Timber.w(error, message)

    fun warn(message: () -> String) = Timber.w(message())

    fun error(message: String, error: Throwable? = null) = Timber.e(error, message)

    fun error(error: Throwable) = Timber.e(error)
}
