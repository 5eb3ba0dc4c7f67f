/*
 * One-time message that carries a plain string code.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.login

class SimpleCodeMessage(val code: String) : OneTimeMessage()
