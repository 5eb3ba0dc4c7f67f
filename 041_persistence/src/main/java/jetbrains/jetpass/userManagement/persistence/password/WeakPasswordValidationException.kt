package jetbrains.jetpass.userManagement.persistence.password

/** A password that the password policy refuses as too weak. */
class WeakPasswordValidationException(message: String) : IllegalArgumentException(message)
