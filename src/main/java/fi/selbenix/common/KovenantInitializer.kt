package fi.selbenix.common

/**
 * Nothing here uses a promise library; Editions still calls this first.
 */
object KovenantInitializer {
    fun configureKovenant() {}
}
