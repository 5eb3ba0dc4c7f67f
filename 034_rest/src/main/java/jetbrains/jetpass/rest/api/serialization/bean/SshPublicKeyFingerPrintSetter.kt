/*
 * Function object that hands a nullable fingerprint string to an SSH public key DTO through
 * setFingerPrint.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.SshPublicKeyJSON

internal object SshPublicKeyFingerPrintSetter : Function2<SshPublicKeyJSON, String?, Unit> {
  override fun invoke(b : SshPublicKeyJSON, v : kotlin.String?) {
    b.setFingerPrint(v)
  }
}
