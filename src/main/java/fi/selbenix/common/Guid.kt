/*
 * Wraps an identifier string so that texts differing only in letter case or Unicode compatibility
 * form compare and hash equal, and can travel in Android parcels. newGuid is the only way to build
 * one: it either rejects the input or normalizes it, and equality and hashing then use that
 * normalized text.
 */
package fi.selbenix.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.text.Normalizer
import java.util.UUID

/**
 * Identifier backed by a lowercased, NFKD-normalized string.
 */
@Parcelize
public class Guid private constructor(private val string: String) : Parcelable {

    /**
     * Parsed anew on every read, with no caching.
     */
    public val uuid: UUID? get() = tryCatch { UUID.fromString(string) }

    override fun toString(): String {
        return string
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is Guid) {
            return false
        } else if (string != other.string) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    public companion object {
        @JvmStatic
        public fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            }
            return Guid(normalizedString(string))
        }

        private fun isValidGuidString(guidString: String): Boolean {
            // Accepts lengths 1 through 999, so an empty string or a 1000-character one makes
            // newGuid return null.
            return guidString.isNotEmpty() && guidString.length < 1000
        }

        private fun normalizedString(guid: String): String {
            return Normalizer.normalize(guid.lowercase(), Normalizer.Form.NFKD)
        }
    }
}
