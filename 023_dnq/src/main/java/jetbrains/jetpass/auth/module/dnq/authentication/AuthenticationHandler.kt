package jetbrains.jetpass.auth.module.dnq.authentication

/**
 * Checks a login with an auth module; T is what a successful login gives.
 */
interface AuthenticationHandler<out T>
