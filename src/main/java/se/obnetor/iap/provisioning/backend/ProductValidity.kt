package se.obnetor.iap.provisioning.backend

import java.util.Date

data class ProductValidity(val name: String, val validTo: Date) {
    // Moves validTo forward by millis from its current value: expired at 10:00, extended by one
    // hour, gives 11:00 whenever it is read.
    fun extend(millis: Long): ProductValidity = copy(validTo = Date(validTo.time + millis))
}
