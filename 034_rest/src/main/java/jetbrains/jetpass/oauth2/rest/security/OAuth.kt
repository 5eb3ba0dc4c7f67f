package jetbrains.jetpass.oauth2.rest.security

import javax.ws.rs.NameBinding

/**
 * A resource or method so marked answers only a caller that the hub knows (see OAuthResourceFilter);
 * with ignoreEUConsent, also a user who has not accepted the end user agreement.
 */
@NameBinding
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class OAuth(val ignoreEUConsent: Boolean = false)
