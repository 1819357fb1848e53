package fi.selbenix.editions

/**
 * Main configuration object for editions module.
 */
data class EditionsConfiguration (
    /**
     * Defines not upscaled zoom factor for edition pages.
     */
    val maxZoomFactor: Float = 1.0f
)
