package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule

/** A provider of modules that check a login and password with an outside system. */
abstract class ExternalPasswordAuthModuleProvider<A : ExternalPasswordAuthModule, XD : XdExternalPasswordAuthModule, D : UserDetails> :
    ExternalAuthModuleProvider<A, XD, D>()
