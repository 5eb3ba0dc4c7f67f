package jetbrains.jetpass.oauth.interactive

/**
 * What the login form says of the verification of a user's email.
 */
class EmailVerificationJSON
