package com.zalvetix.mobile.epaper.richie

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.json.JSONArray
import org.json.JSONObject
import se.obnetor.frt.moduleinterface.BaseModule
import se.obnetor.frt.ui.fragment.RichieEditionsFragment
import se.obnetor.frtutilities.readConfigAsset

// Shows one e-paper module from assets/config/modules.json: the one whose id is in the
// "module" extra, else the first.
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container })
        // On recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            val fragment = RichieEditionsFragment().apply {
                arguments = BaseModule.arguments(selectedModule(intent.getStringExtra(EXTRA_MODULE)))
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    private fun selectedModule(moduleId: String?): JSONObject {
        val modules = JSONArray(readConfigAsset(this, "modules"))
        val all = List(modules.length()) { modules.getJSONObject(it) }
        return all.firstOrNull { it.optString("id") == moduleId } ?: all.first()
    }

    companion object {
        const val EXTRA_MODULE = "module"
    }
}
