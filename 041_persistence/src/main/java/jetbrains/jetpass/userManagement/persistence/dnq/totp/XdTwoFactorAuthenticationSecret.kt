/*
 * Holds a TOTP secret and a set of one-time scratch codes, and checks submitted codes against
 * them. The key is stored as Base32 text and converted to the library key type on every access
 * through a private property. Generating or copying a secret replaces the whole scratch-code set.
 * The key is handed to authenticator apps as an otpauth URI drawn as a PNG QR code data URI.
 * failedAttemptsCounter travels with copySecret and is reset by the two-factor subclass.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.totp

import com.ackbox.totp.TOTPSecretKey
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.intellij.hub.core.data.uri.DataURI
import java.io.ByteArrayOutputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdMutableSetProp
import kotlinx.dnq.xdRequiredStringProp
import org.apache.http.client.utils.URIBuilder

open class XdTwoFactorAuthenticationSecret(entity: Entity): XdEntity(entity) {

    companion object: XdNaturalEntityType<XdTwoFactorAuthenticationSecret>(SpringStoreContainer)

    var secretKey by xdRequiredStringProp()
    /**
     * Decoded again on each read, and writes re-encode to Base32, so secretKey always holds the
     * stored text form.
     */
    private var secretKeyDecoded: TOTPSecretKey
        get() = TOTPSecretKey.from(TOTPSecretKey.KeyRepresentation.BASE32, secretKey)
        set(value) { secretKey = value.to(TOTPSecretKey.KeyRepresentation.BASE32) }

    val scratchCodes by xdMutableSetProp<XdTwoFactorAuthenticationSecret, Int>()

    var failedAttemptsCounter by xdIntProp()

    // A matching scratch code is consumed, so each one works only once
    fun isValid(code: Int): Boolean {
        // The time-based check runs first, so a valid TOTP code never uses up a scratch code;
        // remove is true only if the code was present.
        return googleAuthenticator.authorize(secretKeyDecoded, code) || scratchCodes.remove(code)
    }

    fun getQRCodeUri(login: String): String {
        val issuer = "JetBrains Hub"
        val otpUri = URIBuilder()
                .setScheme("otpauth")
                .setHost("totp")
                .setPath("/${issuer}:${login}")
                .setParameter("secret", secretKey)
                .setParameter("issuer", issuer)
                .toString()
        // Rendered at 200 by 200 pixels and returned as a data URI string.
        return getQRCodeImage(otpUri, 200, 200).dataURI
    }

    /**
     * Scratch codes replace the existing set, so codes from an earlier secret no longer
     * work.
     */
    fun generateSecret() {
        val credentials = googleAuthenticator.createCredentials()
        // Assigned through the private property so the new key is stored in Base32.
        secretKeyDecoded = credentials.secretKey
        scratchCodes.clear()
        scratchCodes.addAll(credentials.scratchCodes)
    }

    /**
     * Shares the same key and copies scratch codes by replacing them, so codes already on this entity
     * are dropped.
     */
    fun copySecret(thatSecret: XdTwoFactorAuthenticationSecret) {
        secretKey = thatSecret.secretKey
        scratchCodes.clear()
        scratchCodes.addAll(thatSecret.scratchCodes)
        // The failure count is copied along with the key, so the copy starts at the same count.
        failedAttemptsCounter = thatSecret.failedAttemptsCounter
    }

    private fun getQRCodeImage(text: String, width: Int, height: Int): DataURI {
        val qrCodeWriter = QRCodeWriter()
        val bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
        val stream = ByteArrayOutputStream()
        // The writer fills the in-memory stream, and its bytes become the body of the PNG data
        // URI.
        return DataURI("image/png", stream.apply { MatrixToImageWriter.writeToStream(bitMatrix, "PNG", this) }.toByteArray())
    }
}
