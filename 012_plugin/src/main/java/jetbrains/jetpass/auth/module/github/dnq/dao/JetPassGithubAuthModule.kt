/*
 * Read-only view of a stored GitHub module that adds the scope and allowed organizations to the
 * shared OAuth2 module view. Each getter reads inside a transaction.
 */
package jetbrains.jetpass.auth.module.github.dnq.dao

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassGithubAuthModule(xd: XdGithubAuthModule, container: JetPassDAOContainer) :
    JetPassExternalOAuth2Module<XdGithubAuthModule>(xd, container), GithubAuthModule {
    override fun getScope(): String? = legacyTransactional { xd.scope }
    /**
     * Null means no organization restriction is set on the stored module.
     */
    override fun getAllowedOrganizations(): List<String>? = legacyTransactional { xd.allowedOrganizations }
}
