package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/**
 * An auth module as the API shows it: the name and the disabled flag every module has.
 */
abstract class JetPassBaseAuthModule<out XD : XdAuthModule>(xd: XD, container: JetPassDAOContainer) :
    JetPassUUIDItem<XD>(xd, container), AuthModule {

    /**
     * Each getter opens its own transaction, so it can be called outside one.
     */
    override fun getName(): String = legacyTransactional { xd.name }

    override fun isDisabled(): Boolean = legacyTransactional { xd.disabled }
}
