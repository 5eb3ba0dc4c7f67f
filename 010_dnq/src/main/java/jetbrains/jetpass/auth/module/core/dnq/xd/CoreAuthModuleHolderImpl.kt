package jetbrains.jetpass.auth.module.core.dnq.xd

import jetbrains.jetpass.userManagement.persistence.dnq.CoreAuthModuleHolder
import org.springframework.stereotype.Component

/** The hub's own auth module is the built-in one. */
@Component
class CoreAuthModuleHolderImpl : CoreAuthModuleHolder {
    /**
     * Looked up on every access rather than kept.
     */
    override val coreAuthModule get() = XdCoreAuthModule.instance
}
