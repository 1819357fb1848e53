package fi.selbenix.editions

/**
 * Type of error that can occur when retrieving cover bitmap for edition.
 */
enum class CoverError {
    EDITION_NOT_FOUND,
    NO_CACHED_COVER,
    /**
     * Reported when the bounding box width or height is zero or negative.
     */
    INVALID_BOUNDING_BOX,
    CANCELED,
}
