package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/**
 * Operations on the built-in module beyond its settings.
 */
@Component
class CoreAuthModuleDAOPlugin {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var container: JetPassDAOContainer

    /** Makes every password user choose a new password at the next login; only who may change the module may do it. */
    fun requirePasswordChange() {
        // The permission check and the change share one transaction, so a refused check changes no
        // user.
        container.daoTransaction { session ->
            XdCoreAuthModule.instance.checkUpdatable(container.jetPassAuthModuleDAO)
            RequirePasswordChange(session)
        }
    }
}
