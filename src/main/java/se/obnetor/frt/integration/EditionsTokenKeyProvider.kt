package se.obnetor.frt.integration

interface EditionsTokenKeyProvider {
    // Base64 PKCS#8 EC private key
    val privateKey: String
}
