/*
 * Holds one edition's UUID, product tag, title, dates, free flag and cover size, plus a mutable
 * selection flag.
 */
package se.obnetor.frt.model

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

data class RichieEditionsInfo(
    val editionUUID: UUID,
    val productTag: String?,
    val title: String?,
    val date: Date?,
    val downloadedDate: Date?,
    val isFree: Boolean?,
    val coverSize: IntSize?,
    var isSelected: Boolean
)
