// Stand-in for the Smart AdServer SDK (an ad service, not rebuilt): the ad that was loaded.
package com.smartadserver.android.library.model

class SASAdElement(val placement: SASAdPlacement)
