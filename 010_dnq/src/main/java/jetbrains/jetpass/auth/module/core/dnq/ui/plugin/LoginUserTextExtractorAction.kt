/*
 * Singleton function object that, given a text extractor builder for login user details, passes it
 * their login property.
 */
package jetbrains.jetpass.auth.module.core.dnq.ui.plugin

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

internal object LoginUserTextExtractorAction : (TextExtractorBuilder<XdLoginUserDetails>) -> Unit {

    override fun invoke(builder: TextExtractorBuilder<XdLoginUserDetails>) {
        builder.prop(XdLoginUserDetails::login)
    }
}
