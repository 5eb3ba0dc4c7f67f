/*
 * Wraps a stored certificate entity as the API certificate. Name and disabled flag are read inside
 * legacy transactions, while certificate info is delegated to a CertificateData built once at
 * construction.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.ssl.CertificateInfo
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.ssl.CertificateData

class JetPassCertificate(xd: XdCertificate, container: JetPassDAOContainer) :
  JetPassUUIDItem<XdCertificate>(xd, container), Certificate, CertificateInfo by CertificateData(xd.javaCertificate) {

  /**
   * Builds a fresh CertificateData on each call, outside any transaction, and returns its Base64
   * form.
   */
  override fun getData() = CertificateData(xd.javaCertificate).printBase64()

  override fun getName() = legacyTransactional { xd.name }

  override fun isDisabled() = legacyTransactional { xd.disabled }

}
