/*
 * Function object that passes a nullable redirect URI string to an UntrustedRedirectURIJSON
 * through setRedirectURI.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.UntrustedRedirectURIJSON

internal object UntrustedRedirectUriSetter : Function2<UntrustedRedirectURIJSON, String?, Unit> {
  override fun invoke(b : UntrustedRedirectURIJSON, v : kotlin.String?) {
    b.setRedirectURI(v)
  }
}
