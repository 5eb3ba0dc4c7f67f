/*
 * Builds the keys that pair imported entities with local ones by what they hold in common.
 * Services are paired by uuid, key, name or an application name found once. Licence settings are
 * paired by their service's key. Permissions, default roles and resources are each keyed by a
 * CompositeKey of the scope that a given ServiceCollector gives their service and their own key.
 * This way they only pair inside services that were paired first. A ServiceCollector passed to the
 * last three must therefore be the one whose pairing they should follow.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence

/** Services paired by one of their values; permissions, default roles and resources are then paired within them. */
abstract class ServiceCollector(executors: ExecutorsContainer, property: String, keyOf: (XdService) -> String?) :
    KeyCollector<XdService>(executors, property, XdService, keyOf)

/**
 * The three plain service collectors differ only in the property name reported and the service
 * value used as the key.
 */
class ServiceUUIDsCollector(executors: ExecutorsContainer) : ServiceCollector(executors, Info.UUID, { it.uuid })

class ServiceKeysCollector(executors: ExecutorsContainer) : ServiceCollector(executors, Info.KEY, { it.key })

class ServiceNameCollector(executors: ExecutorsContainer) : ServiceCollector(executors, Info.NAME, { it.name })

/** Services of an application that has one service on each side. */
class ServiceApplicationNameCollector(executors: ExecutorsContainer) : ServiceCollector(executors, "applicationName", { it.applicationName }) {
    // The whole list is loaded so each name can be counted; for n services this is n² comparisons.
    // For example, with names "A", "a" and "B", only the "B" service is kept, since "A" and "a"
    // count as the same name. Services with no application name are dropped.
    override fun entities() = super.entities().toList().let { all ->
        all.filter { service -> service.applicationName != null && all.count { it.applicationName.equals(service.applicationName, true) } == 1 }.asSequence()
    }
}

/** The licence settings of the same service. */
class LicenseSettingsCollector(executors: ExecutorsContainer) : KeyCollector<XdLicenseSettings>(executors, Info.KEY, XdLicenseSettings, { it.service?.key })

/**
 * A permission gets no key when it has no service, or when the services collector gives no scope
 * for that service. The remote flag tells scope which side the service comes from.
 */
class PermissionKeysCollector(executors: ExecutorsContainer, private val services: ServiceCollector) : Collector<CompositeKey, XdPermission>(executors, Info.KEY) {
    override fun entities() = XdPermission.all().asSequence()
    override fun key(entity: XdPermission, remote: Boolean) = entity.service?.let { services.scope(it, remote) }?.let { CompositeKey(it, entity.key) }
}

/**
 * Unlike permissions and resources, the service is passed to scope directly, with no null check.
 * Only the scope's result decides whether there is a key.
 */
class DefaultRoleKeysCollector(executors: ExecutorsContainer, private val services: ServiceCollector) : Collector<CompositeKey, XdDefaultRole>(executors, Info.KEY) {
    override fun entities() = XdDefaultRole.all().asSequence()
    override fun key(entity: XdDefaultRole, remote: Boolean) = services.scope(entity.service, remote)?.let { CompositeKey(it, entity.key) }
}

/**
 * Keyed like permissions: the service's scope plus the resource's key, or null when either step
 * gives nothing.
 */
class ResourcesCollector(executors: ExecutorsContainer, private val services: ServiceCollector) : Collector<CompositeKey, XdResource>(executors, Info.KEY) {
    override fun entities() = XdResource.all().asSequence()
    override fun key(entity: XdResource, remote: Boolean) = entity.service?.let { services.scope(it, remote) }?.let { CompositeKey(it, entity.key) }
}
