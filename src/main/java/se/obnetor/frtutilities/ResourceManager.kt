package se.obnetor.frtutilities

import android.content.Context
import org.json.JSONObject

// One JSON file under assets/config, read as a plain JSON object.
class ResourceManager(context: Context?, name: String) {

    private val json = JSONObject(
        readConfigAsset(requireNotNull(context) { "ResourceManager needs a context" }, name)
    )

    fun getJSONObject(key: String): JSONObject? = json.optJSONObject(key)
}
