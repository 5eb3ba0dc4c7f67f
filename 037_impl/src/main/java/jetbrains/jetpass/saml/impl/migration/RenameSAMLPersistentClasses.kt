package jetbrains.jetpass.saml.impl.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

/**
 * Resolved lazily from the Spring context on first access, so the context must be up before this
 * property is read.
 */
private val transientEntityStore: TransientEntityStore by SpringUtils.bean()

/** The identity and service provider records of old databases take the entity type names with the "JP" prefix. */
class RenameSAMLPersistentClasses : PluggedMigrationImpl() {
    override fun apply() {
        val store = transientEntityStore.persistentStore as PersistentEntityStoreImpl
        listOf(XdIdentityProviderMetadata, XdServiceProviderMetadata).forEach {
            store.renameEntityType(it.entityType.removePrefix("JP"), it.entityType)
        }
    }
}
