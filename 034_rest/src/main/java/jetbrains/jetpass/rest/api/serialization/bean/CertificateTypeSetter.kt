/*
 * Writes a nullable string into the certificateType property of a CertificateJSON, with no checks.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.CertificateJSON

internal object CertificateTypeSetter : Function2<CertificateJSON, String?, Unit> {
  override fun invoke(p1: CertificateJSON, p2: String?) {
    p1.certificateType = p2
  }
}
