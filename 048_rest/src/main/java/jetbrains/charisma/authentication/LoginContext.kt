package jetbrains.charisma.authentication

/** The credentials of a login attempt. */
class LoginContext(val login: String?, val password: String?)
