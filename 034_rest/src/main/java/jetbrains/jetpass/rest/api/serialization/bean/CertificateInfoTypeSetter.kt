/*
 * Copies a nullable string into the certificateType property of a CertificateInfoJSON, unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.CertificateInfoJSON

internal object CertificateInfoTypeSetter : Function2<CertificateInfoJSON, String?, Unit> {
  override fun invoke(p1: CertificateInfoJSON, p2: String?) {
    p1.certificateType = p2
  }
}
