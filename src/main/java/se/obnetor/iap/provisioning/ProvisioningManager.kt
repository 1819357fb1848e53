/*
 * Gives access to the LoginManager it was built with.
 */
package se.obnetor.iap.provisioning

class ProvisioningManager(private val loginManager: LoginManager) {
    fun loginManager(): LoginManager? = loginManager
}
