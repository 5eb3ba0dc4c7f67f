/*
 * Maps KeyStore API objects to XdKeyStore persistence entities and back, as a DAO whose records
 * are looked up by name. One low-level security object decides who may create and also backs the
 * query executor. Creation requires data. Runtime failures while creating or writing key store
 * data are rethrown as DataWriteException with the same message.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ssl.KeyStoreDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import kotlinx.dnq.query.eq
import kotlinx.dnq.util.isDefined

class JetPassKeyStoreDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<KeyStore, XdKeyStore>(container), KeyStoreDAO {

    override val entityType = XdKeyStore
    override val apiType = KeyStore::class.java
    override val security = JetPassLowLevelAccessSecurity<XdKeyStore>()
    override val queryExecutor = QueryExecutor(XdKeyStore, security)

    override fun resolveOrNull(id: String): XdKeyStore? = entityType.resolve(id)

    override fun canCreate(item: KeyStore?) = security.canCreate()

    override fun createEntity(item: KeyStore): XdKeyStore {
        // Creating without data fails with EmptyFieldException naming the "data" field, before any
        // entity is made.
        val data = item.data ?: throw EmptyFieldException(KeyStore::class.java.simpleName, "data")
        return try {
            entityType.new(item.name, data)
        } catch (e: RuntimeException) {
            throw DataWriteException(e.message)
        }
    }

    override fun updateEntity(xd: XdKeyStore, item: KeyStore) {
        // Data is written only to entities that are not new; when the item's data is null, the
        // stored data is left as it is.
        if (!xd.isNew) {
            item.data?.let {
                try {
                    xd.write(it)
                } catch (e: RuntimeException) {
                    throw DataWriteException(e.message)
                }
            }
        }
        // The name is assigned only when it is unset or different, so an unchanged name leaves the
        // entity untouched; a null name is ignored.
        item.name?.let { if (!xd.isDefined(XdKeyStore::name) || it != xd::name.get()) xd.name = it }
    }

    override fun wrapEntity(xd: XdKeyStore): JetPassKeyStore = JetPassKeyStore(xd, container)

    /**
     * Name lookups match the stored name exactly.
     */
    override fun nameFilter(name: String) = XdKeyStore::name eq name
}
