package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

/** A module that logs users in through an OAuth 2.0 server, as the API shows it: the client id and secret the hub has there. */
abstract class JetPassExternalOAuth2Module<out XD : XdExternalOAuth2Module>(xd: XD, container: JetPassDAOContainer) :
    JetPassExternalAuthModule<XD>(xd, container), ExternalOAuth2Module {

    /**
     * The client id and secret are returned as stored, each read in a session of its own when the
     * caller has none.
     */
    override fun getClientId(): String? = legacyTransactional { xd.clientId }

    override fun getClientSecret(): String? = legacyTransactional { xd.clientSecret }
}
