/*
 * Checks RichieEditionsTokenManager.getToken, which signs a token with the EC private key stored
 * in the "editionsTokenKey" setting. The first test verifies the token with jjwt using the
 * matching public key, then checks the ES256 header, the "ent" claim holding the given list and a
 * lifetime of exp minus iat of 3600 seconds. The second test expects an empty string when the key
 * is missing or is a 384-bit key.
 */
package se.obnetor.frt.integration

import android.content.Context
import io.jsonwebtoken.Jwts
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RichieEditionsTokenManagerTest {
    /**
     * The JDK's EC generator picks its curve by size: 256 bits gives P-256, the curve ES256 uses,
     * and 384 gives P-384.
     */
    private fun ecKeys(bits: Int): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(bits) }.generateKeyPair()

    // The program's key provider (set by the Application) reads this setting.
    private fun setKey(keys: KeyPair?) {
        // The private key is stored as Base64 of its encoded form. A null key pair is stored as an
        // empty string rather than leaving the entry unset.
        val key = keys?.let { Base64.getEncoder().encodeToString(it.private.encoded) } ?: ""
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("editionsTokenKey", key).commit()
    }

    @Test
    fun tokenSignedWithTheSettingsKeyVerifiesAndCarriesTheEntitlementsForOneHour() {
        val keys = ecKeys(256)
        setKey(keys)
        val token = RichieEditionsTokenManager().getToken(listOf("north-daily", "south-daily"))
        val jws = Jwts.parserBuilder().setSigningKey(keys.public).build().parseClaimsJws(token)
        assertEquals("ES256", jws.header.algorithm)
        assertEquals(listOf("north-daily", "south-daily"), jws.body["ent"])
        // Both claims are in seconds, so a one-hour lifetime is a difference of 3600.
        assertEquals(3600L, (jws.body["exp"] as Number).toLong() - (jws.body["iat"] as Number).toLong())
    }

    @Test
    fun noKeyOrAKeyThatCannotSignEs256GivesAnEmptyToken() {
        setKey(null)
        assertEquals("", RichieEditionsTokenManager().getToken(listOf("north-daily")))
        // A P-384 key does not fit ES256, so getToken must return an empty string here as well.
        setKey(ecKeys(384))
        assertEquals("", RichieEditionsTokenManager().getToken(listOf("north-daily")))
    }
}
