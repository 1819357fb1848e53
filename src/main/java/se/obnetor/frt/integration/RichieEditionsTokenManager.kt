/*
 * Builds an ES256-signed JWT whose ent claim lists the given entitlements, using a Base64-encoded
 * PKCS#8 EC private key from the shared tokenKeyProvider. Key decoding and signing are caught
 * separately, and either failure yields an empty string, which RichieEditionsManager logs as a
 * missing token.
 */
package se.obnetor.frt.integration

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.EncodedKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import timber.log.Timber

class RichieEditionsTokenManager {

    fun getToken(entitlements: List<String>): String {
        Timber.d("Richie products: $entitlements")
        val privateKey: PrivateKey

        try {
            val keyFactory = KeyFactory.getInstance("EC")
            val keySpec: EncodedKeySpec = PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(tokenKeyProvider.privateKey))
            privateKey = keyFactory.generatePrivate(keySpec)

        } catch (e: Exception) {
            Timber.e("RichieEditionsTokenManager: Could not convert private key for JWT token generation."+e.stackTraceToString())
            return ""
        }

        var token = ""
        try {
            // iat and exp are in seconds, with exp 3600 later; for example, now = 1000 gives exp =
            // 4600.
            val now = System.currentTimeMillis() / 1000
            token = Jwts.builder()
                .claim("iat", now)
                .claim("exp", now + 60 * 60 * 1) // Expire in one hour
                .claim("ent", entitlements)
                .signWith(privateKey, SignatureAlgorithm.ES256)
                .compact()
        } catch (e: Exception) {
            Timber.e("RichieEditionsTokenManager: Could not create a new JWT token generation."+e.stackTraceToString())
        }

        return token
    }

    companion object {
        /**
         * Must be set before getToken runs; reading it unset throws, and the first catch turns
         * that into an empty token.
         */
        lateinit var tokenKeyProvider : EditionsTokenKeyProvider
    }
}
