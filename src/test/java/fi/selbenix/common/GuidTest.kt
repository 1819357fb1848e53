/*
 * Pins down Guid's value rules. A Guid survives a Parcel round trip, and its text is lower-cased
 * and NFKD-normalised, so equality and hashCode ignore case. newGuid returns null for empty and
 * overlong input.
 */
package fi.selbenix.common

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuidTest {
    @Test
    fun guidComesBackEqualFromAParcel() {
        val guid = Guid.newGuid("A1000000-0000-4000-8000-000000000001")!!
        val parcel = Parcel.obtain()
        parcel.writeParcelable(guid, 0)
        // Without rewinding to 0, the read would start past the data just written.
        parcel.setDataPosition(0)
        assertEquals(guid, parcel.readParcelable<Guid>(Guid::class.java.classLoader))
    }

    @Test
    fun guidsAreLowercasedAndNfkdNormalisedSoCaseDoesNotMatterForEquality() {
        assertEquals(Guid.newGuid("ABC"), Guid.newGuid("abc"))
        assertEquals(Guid.newGuid("abc").hashCode(), Guid.newGuid("ABC").hashCode())
        // After lower-casing, NFKD splits the precomposed accented letter into a plain e followed
        // by a combining acute accent.
        assertEquals("cafe\u0301", Guid.newGuid("CAF\u00c9").toString())
    }

    @Test
    fun emptyOrThousandCharacterStringsGiveNoGuid() {
        assertNull(Guid.newGuid(""))
        assertNull(Guid.newGuid("a".repeat(1000)))
        // 999 characters is accepted and 1000 is not, so the limit sits exactly between them.
        assertNotNull(Guid.newGuid("a".repeat(999)))
    }
}
