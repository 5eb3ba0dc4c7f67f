package jetbrains.jetpass.api.authority.module

/**
 * How strong a password is judged to be.
 */
interface PasswordStrength
