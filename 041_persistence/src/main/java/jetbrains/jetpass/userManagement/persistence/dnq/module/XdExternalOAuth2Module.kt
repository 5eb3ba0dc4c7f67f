package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A module that logs users in through an OAuth 2.0 server, as a client of it. */
abstract class XdExternalOAuth2Module(entity: Entity) : XdExternalAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalOAuth2Module>("JPExternalOAuth2Module")

    var clientId by xdStringProp(trimmed = true)
    var clientSecret by xdStringProp(trimmed = true)
}
