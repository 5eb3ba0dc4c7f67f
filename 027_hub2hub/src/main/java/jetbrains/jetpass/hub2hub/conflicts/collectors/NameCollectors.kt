/*
 * Defines one collector per key that can pair an imported entity with a local one: uuids, logins,
 * names and keys of groups, projects, roles, modules, key stores, certificates and widgets, the
 * core module's type, and external module URLs. Most pass a type and a key function to
 * KeyCollector. The URL collector builds a composite key itself. Keys compare ignoring case, a
 * null key leaves the entity out, and the imported value is what the conflict reports.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.asSequence

/** Pairs by uuid; a former uuid (a history entry) is not the entity that holds it, so it is left out. */
class UUIDsCollector(executors: ExecutorsContainer) : KeyCollector<XdUUIDObject>(executors, Info.UUID, XdUUIDObject, { if (it is XdHistoryUUID) null else it.uuid })

/**
 * "Alice" imported pairs with "alice" local; the conflict shows "Alice".
 */
class UserLoginsCollector(executors: ExecutorsContainer) : KeyCollector<XdBaseUser>(executors, Info.LOGIN, XdBaseUser, { it.login })

class UserGroupNamesCollector(executors: ExecutorsContainer) : KeyCollector<XdBaseUserGroup>(executors, Info.NAME, XdBaseUserGroup, { it.name })

/**
 * Projects are paired by key here and by name below, so one project can conflict on either or
 * both.
 */
class ProjectKeysCollector(executors: ExecutorsContainer) : KeyCollector<XdProject>(executors, Info.KEY, XdProject, { it.key })

class ProjectNamesCollector(executors: ExecutorsContainer) : KeyCollector<XdProject>(executors, Info.NAME, XdProject, { it.name })

/** The built-in login module, one in each hub. */
class CoreUserAuthSettingTypeCollector(executors: ExecutorsContainer) : KeyCollector<XdCoreAuthModule>(executors, "type", XdCoreAuthModule, { it.entity.type })

/**
 * Applies to every module type, so an external module can also conflict by name.
 */
class AuthSettingNameCollector(executors: ExecutorsContainer) : KeyCollector<XdAuthModule>(executors, Info.NAME, XdAuthModule, { it.name })

/** Outside login modules of one kind on the same server. */
class ExternalAuthSettingUrlCollector(executors: ExecutorsContainer) : Collector<CompositeKey, XdExternalAuthModule>(executors, Info.URL) {
    override fun entities() = XdExternalAuthModule.all().asSequence()
    // Modules without a URL are left out; the conflict reports the key's child part rather than
    // the whole key.
    override fun key(entity: XdExternalAuthModule, remote: Boolean) = entity.url?.let { CompositeKey(entity.entity.type, it) }
}

class RoleNameCollector(executors: ExecutorsContainer) : KeyCollector<XdRole>(executors, Info.NAME, XdRole, { it.name })

/**
 * As with projects, a role is compared by key and separately by name.
 */
class RoleKeyCollector(executors: ExecutorsContainer) : KeyCollector<XdRole>(executors, Info.KEY, XdRole, { it.key })

class KeyStoreNamesCollector(executors: ExecutorsContainer) : KeyCollector<XdKeyStore>(executors, Info.NAME, XdKeyStore, { it.name })

/**
 * Certificates in the trust store are paired by name alone.
 */
class TrustStoreEntryNamesCollector(executors: ExecutorsContainer) : KeyCollector<XdCertificate>(executors, Info.NAME, XdCertificate, { it.name })

/**
 * Widgets are paired by their key, reported under the key field.
 */
class WidgetNameCollector(executors: ExecutorsContainer) : KeyCollector<XdWidget>(executors, Info.KEY, XdWidget, { it.key })
