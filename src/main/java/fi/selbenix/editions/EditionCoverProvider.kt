package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import java.util.UUID

/**
 * Provides cover bitmap for Edition
 */
interface EditionCoverProvider {
    /**
     * Loads cover bitmap for Edition to fill supplied bounding box
     */
    fun coverBitmapForEdition(
        editionId: UUID,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit,
    ): Cancelable
}
