/*
 * Configures, in one init block, the XdKeyStore field executors this Spring component supplies:
 * sorting by name, a UUID query, and a query matching the name property by equality.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import org.springframework.stereotype.Component

@Component
class KeyStoreFieldExecutorBundle : XdFieldExecutorBundle<XdKeyStore>(XdKeyStore.Companion) {
    init{
        primaryFields.add(XdKeyStore::name.name)
        // Both id and name are listed as identity fields, while only name is added to the primary
        // fields.
        identityFields.addAll(arrayOf(XdKeyStore::id.name, XdKeyStore::name.name))

        sort(XdKeyStore::name)

        queryUUID(XdKeyStore.Companion, "SSL key")

        queryPropertyEquals(XdKeyStore::name, QValue.keyStoreName, "SSL key with the given name")
    }
}
