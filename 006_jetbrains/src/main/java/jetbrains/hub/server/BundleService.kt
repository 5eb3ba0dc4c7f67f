package jetbrains.hub.server

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * The service of the bundle this hub is built into, with the id and secret the bundle signs in to the hub with;
 * trusted, as the hub's own product. Made at the hub's first start, its secret kept up to date after. Its name
 * holds its id, as a hub it is migrated to has a service of the same product.
 */
fun registerBundleService(id: String, secret: String, name: String) {
    // Runs as root because creating a service and setting its secret needs rights that no
    // signed-in user has at this point.
    SpringUtils.resolveBean(HubPrincipalManager::class.java, null).runAsRoot {
        legacyTransactional {
            // Looked up before being made, so a later start finds the service from the first start
            // and does not add a second one with the same id.
            val service = XdService.resolve(id) ?: XdService.new {
                uuid = id
                key = id
                this.name = "$name ($id)"
                trusted = true
            }
            // Set on every call, for a new or an old service, so a changed secret replaces the
            // stored one.
            service.secret = secret
        }
    }
}
