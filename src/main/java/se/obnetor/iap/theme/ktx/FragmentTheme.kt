package se.obnetor.iap.theme.ktx

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalvetix.mobile.epaper.richie.R
import se.obnetor.iap.theme.Theme

// Lazy, so `val theme: Theme by theme()` reads the colours only once the fragment is attached.
fun Fragment.theme(): Lazy<Theme> = lazy {
    Theme(ContextCompat.getColor(requireContext(), R.color.epaper_background))
}
