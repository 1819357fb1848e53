package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Returned for a request that already completed with an error; there is nothing left to cancel.
 */
internal class ErrorCancelable : Cancelable {
    override fun cancel() {}

    override val isCanceled: Boolean
        get() = false
}
