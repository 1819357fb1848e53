package fi.selbenix.ads.interfaces

interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    // maxAge is in seconds.
    fun set(key: String, value: String, maxAge: Int)
}
