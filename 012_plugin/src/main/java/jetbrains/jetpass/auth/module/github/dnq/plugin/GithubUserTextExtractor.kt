/*
 * Defines a text extractor builder block that registers the login and full name of stored GitHub
 * user details as extractable properties.
 */
package jetbrains.jetpass.auth.module.github.dnq.plugin

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

class GithubUserTextExtractorConfig {
    val githubUserTextExtractor: TextExtractorBuilder<XdGithubUserDetails>.() -> Unit = {
        prop(XdGithubUserDetails::login)
        prop(XdGithubUserDetails::fullName)
    }
}
