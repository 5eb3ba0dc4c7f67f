/*
 * Configures text extraction for Google user details by registering their fullName property with
 * the builder.
 */
package jetbrains.jetpass.auth.module.google.dnq.plugin

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

internal object GoogleUserTextExtractorConfigLambda : (TextExtractorBuilder<XdGoogleUserDetails>) -> Unit {
    override fun invoke(builder: TextExtractorBuilder<XdGoogleUserDetails>) {
        builder.prop(XdGoogleUserDetails::fullName)
    }
}
