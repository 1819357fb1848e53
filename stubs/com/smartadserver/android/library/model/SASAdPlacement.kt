// Stand-in for the Smart AdServer SDK (an ad service, not rebuilt): where an ad is requested for.
package com.smartadserver.android.library.model

class SASAdPlacement(val siteId: Long, val pageId: Long, val formatId: Long, val keywords: String?)
