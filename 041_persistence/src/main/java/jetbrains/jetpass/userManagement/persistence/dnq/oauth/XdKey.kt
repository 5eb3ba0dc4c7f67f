/*
 * Keeps the DSA key pairs as Base64 text and signs and checks bytes with them. getDsaKey picks the
 * pair with the highest version, creating version 1 when the store holds none. sign uses its
 * private half and verify its public half.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredBlobStringProp
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** A DSA key pair that signs the access tokens; the newest version signs, older ones still verify. */
class XdKey(entity: Entity) : XdEntity(entity) {
    /**
     * Keys live in the store that SpringStoreContainer gives.
     */
    companion object : XdNaturalEntityType<XdKey>("JPKey", SpringStoreContainer) {
        private const val ALGORITHM = "DSA"
        private const val SIGNATURE = "SHA256withDSA"

        /** The newest key, made when there is none. */
        fun getDsaKey(): XdKey = all().sortedBy(XdKey::version, false).firstOrNull() ?: new {
            // 2048 bits is the key size for each new pair.
            val pair = KeyPairGenerator.getInstance(ALGORITHM).apply { initialize(2048) }.generateKeyPair()
            // Only the first pair ever made here gets a version, and it is always 1.
            version = 1
            // The private key's encoded form is PKCS#8, which sign decodes with
            // PKCS8EncodedKeySpec; the public one is X.509, which verify decodes.
            privateKey = Base64.getEncoder().encodeToString(pair.private.encoded)
            publicKey = Base64.getEncoder().encodeToString(pair.public.encoded)
        }
    }

    /**
     * getDsaKey sorts on this value, highest first, so of versions 1 and 2 the pair with version 2
     * is used.
     */
    var version by xdIntProp()
    var privateKey by xdRequiredBlobStringProp()
    var publicKey by xdRequiredBlobStringProp()

    /**
     * Each call gets a new Signature and decodes the key again, so calls share no signing state.
     */
    fun sign(data: ByteArray): ByteArray = Signature.getInstance(SIGNATURE).run {
        initSign(KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))))
        update(data)
        sign()
    }

    /**
     * False when the signature does not match; bytes that are not a valid DSA signature make
     * Signature.verify throw SignatureException instead.
     */
    fun verify(data: ByteArray, signature: ByteArray): Boolean = Signature.getInstance(SIGNATURE).run {
        initVerify(KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
        update(data)
        verify(signature)
    }
}
