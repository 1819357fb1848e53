package se.obnetor.frt.moduleinterface

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import org.json.JSONObject

// A screen of the app. Its module entry travels in the fragment arguments, so the fragment
// can be recreated by the system with the same config.
abstract class BaseModule : Fragment() {

    val moduleIdentifier: String?
        get() = arguments?.getString(KEY_MODULE_ID)

    val moduleName: String?
        get() = arguments?.getString(KEY_MODULE_NAME)

    val moduleTitle: String?
        get() = arguments?.getString(KEY_MODULE_TITLE)

    fun <T> getModuleConfig(cls: Class<T>): T {
        val json = arguments?.getString(KEY_MODULE_CONFIG)
            ?: throw IllegalStateException("No module config in the arguments of ${javaClass.simpleName}")
        return Gson().fromJson(json, cls)
    }

    abstract fun onAppBarPressed()

    abstract fun onBackPressed(): Boolean

    abstract fun shouldDisplayToolbar(): Boolean

    companion object {
        const val KEY_MODULE_CONFIG = "moduleConfig"
        const val KEY_MODULE_ID = "moduleId"
        const val KEY_MODULE_NAME = "moduleName"
        const val KEY_MODULE_TITLE = "moduleTitle"

        // The whole module entry is the config: getModuleConfig picks the part it needs
        // (e.g. "richieEditions").
        fun arguments(module: JSONObject): Bundle = Bundle().apply {
            putString(KEY_MODULE_ID, module.optString("id", null))
            putString(KEY_MODULE_NAME, module.optString("name", null))
            putString(KEY_MODULE_TITLE, module.optString("title", null))
            putString(KEY_MODULE_CONFIG, module.toString())
        }
    }
}
