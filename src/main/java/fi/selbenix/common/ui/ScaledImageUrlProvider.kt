package fi.selbenix.common.ui

import fi.selbenix.common.IntSize

object ScaledImageUrlProvider {
    enum class ScaledImageMode(val value: String) {
        FIT("fit"),
    }

    /**
     * Asks the image server for the image at the given size times the scale.
     */
    fun scaledImageUrl(url: String, size: IntSize, scale: Int, mode: ScaledImageMode): String {
        val separator = if (url.contains('?')) '&' else '?'
        return "$url${separator}width=${size.width * scale}&height=${size.height * scale}&mode=${mode.value}"
    }
}
