/*
 * Receives the exception when an ad fails.
 */
package se.obnetor.library

interface OnAdFailedListener {
    fun onAdFailed(e: Exception)
}
