/*
 * Exposes a stored Google module through the GoogleAuthModule API, reading the new-user domain
 * from the entity inside a transaction on each call, so each call sees the value stored at that
 * time.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassGoogleAuthModule(xd: XdGoogleAuthModule, container: JetPassDAOContainer) :
    JetPassExternalOAuth2Module<XdGoogleAuthModule>(xd, container), GoogleAuthModule {

    override fun getNewUserRestrictDomain(): String? = legacyTransactional { xd.newUserRestrictDomain }
}
