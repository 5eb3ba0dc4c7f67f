package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule

/** A module that checks a login and password with an outside system, as the API shows it. */
abstract class JetPassExternalPasswordAuthModule<out XD : XdExternalPasswordAuthModule>(xd: XD, container: JetPassDAOContainer) :
    JetPassExternalAuthModule<XD>(xd, container), ExternalPasswordAuthModule {

    /**
     * Returned as stored, each read in a session of its own when the caller has none.
     */
    override fun getRequestTemplate(): String? = legacyTransactional { xd.requestTemplate }

    override fun getResponseAuthIdPath(): String? = legacyTransactional { xd.responseAuthIdPath }
}
