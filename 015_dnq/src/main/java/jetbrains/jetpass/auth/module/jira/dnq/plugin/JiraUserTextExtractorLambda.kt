/*
 * Registers the Jira user details' login and full name, in that order, as the properties the text
 * extractor builder reads.
 */
package jetbrains.jetpass.auth.module.jira.dnq.plugin

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

object JiraUserTextExtractorLambda : (TextExtractorBuilder<XdJiraUserDetails>) -> Unit {
    override fun invoke(builder: TextExtractorBuilder<XdJiraUserDetails>) {
        builder.prop(XdJiraUserDetails::login)
        builder.prop(XdJiraUserDetails::fullName)
    }
}
