/*
 * Exposes a stored key store entity as the API key store, reading each property inside a legacy
 * transaction.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

class JetPassKeyStore(xd: XdKeyStore, container: JetPassDAOContainer) :
  JetPassUUIDItem<XdKeyStore>(xd, container), KeyStore {

  override fun getName() = legacyTransactional { xd.name }

  override fun getData() = legacyTransactional { xd.read() }

  /**
   * Only the first certificate is returned, or null when the store holds none.
   */
  override fun getCertificate() = legacyTransactional { xd.certificates.firstOrNull() }

  /**
   * Base64 text of that same first certificate, or null when there is none.
   */
  val certificateData get() = legacyTransactional { xd.certificates.firstOrNull()?.printBase64() }

  @Deprecated("Use getCertificate()")
  val certificates get() = legacyTransactional { xd.certificates }

}
