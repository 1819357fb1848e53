package se.obnetor.frt.utils

import androidx.fragment.app.FragmentActivity

class Utils {
    object ScreenSize {
        private const val WIDE_SCREEN_DP = 600

        // Grid columns: 3 on tablets and wide landscape screens, 2 otherwise.
        fun spanCount(activity: FragmentActivity?): Int {
            val widthDp = activity?.resources?.configuration?.screenWidthDp ?: return 2
            return if (widthDp >= WIDE_SCREEN_DP) 3 else 2
        }
    }
}
