package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity

/**
 * Links the entity to the stored key store the item names by id (one the principal can read); an
 * item without a key store or its id leaves the link as it is.
 */
fun <XD : XdEntity> XD.setSSLKeyStoreIfNotEmpty(property: KMutableProperty1<XD, XdKeyStore?>, keyStore: KeyStore?, container: JetPassDAOContainer) {
    val id = keyStore?.id
    // A null id and an empty id both leave the link, so this call cannot clear it.
    if (id.isNullOrEmpty()) return
    // resolve throws for an unknown or unreadable id, and the link then stays as it was.
    val xd = container.jetPassKeyStoreDAO.resolve(id)
    if (property.get(this) != xd) property.set(this, xd)
}
