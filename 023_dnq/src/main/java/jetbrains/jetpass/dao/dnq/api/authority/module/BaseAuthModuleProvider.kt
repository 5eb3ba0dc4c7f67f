package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntity
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import kotlin.reflect.KMutableProperty1

/**
 * A provider that copies the name and the disabled flag every module has; a kind of module adds
 * its own settings and says which stored login an authentication belongs to.
 */
abstract class BaseAuthModuleProvider<A : AuthModule, XD : XdAuthModule> : AuthModuleProvider<A, XD> {

    @Autowired
    @Qualifier("daoContainer")
    lateinit var container: JetPassDAOContainer

    override fun updateEntity(xd: XD, item: A) {
        item.name?.let { if (it != xd.name) xd.name = it }
        xd.setIfNotNull(XdAuthModule::disabled, item.isDisabled)
    }

    /** The stored details that the details an authentication gave belong to, after a login through the module. */
    abstract fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XD, details: UserDetails, data: LoginContext): ResolveResult

    /** Sets the property when a value is given and differs from the stored one. */
    protected fun <E : XdEntity, T> E.setIfNotNull(property: KMutableProperty1<E, T>, value: T?) {
        if (value != null && property.get(this) != value) property.set(this, value)
    }
}
