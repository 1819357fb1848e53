/*
 * A minimal string key-value store, whose get returns a nullable result.
 */
package se.obnetor.iap.provisioning.store

interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
}
