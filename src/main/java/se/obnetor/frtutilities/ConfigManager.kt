/*
 * Reads JSON files from assets/config and maps them to typed objects with Gson, through one lazily
 * created process-wide instance.
 */
package se.obnetor.frtutilities

import android.content.Context
import com.google.gson.Gson

// Typed access to the JSON files under assets/config.
class ConfigManager private constructor(private val context: Context) {

    private val gson = Gson()

    fun <T> getConfig(name: String, cls: Class<T>): T =
        gson.fromJson(readConfigAsset(context, name), cls)

    companion object {
        @Volatile
        private var instance: ConfigManager? = null

        // Only the first call needs a context; later calls return the existing instance and ignore
        // the one passed.
        fun getInstance(context: Context?): ConfigManager =
            instance ?: synchronized(this) {
                instance ?: ConfigManager(
                    requireNotNull(context) { "ConfigManager needs a context on first use" }.applicationContext
                ).also { instance = it }
            }
    }
}

/**
 * A name of "core" opens config/core.json.
 */
internal fun readConfigAsset(context: Context, name: String): String =
    context.assets.open("config/$name.json").bufferedReader().use { it.readText() }
