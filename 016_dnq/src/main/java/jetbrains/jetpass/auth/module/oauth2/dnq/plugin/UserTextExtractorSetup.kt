/*
 * Configures text extraction for OAuth2 user details by adding their full name to a supplied
 * extractor builder.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2UserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

/**
 * As a function object, this singleton can be passed wherever a builder-configuring lambda is
 * expected.
 */
internal object UserTextExtractorSetup : (TextExtractorBuilder<XdOAuth2UserDetails>) -> Unit {

    override fun invoke(builder: TextExtractorBuilder<XdOAuth2UserDetails>) {
        // Only the full name is registered here.
        builder.prop(XdOAuth2UserDetails::fullName)
    }
}
