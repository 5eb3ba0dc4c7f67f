/*
 * One-time message that carries a data access error to report.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.login

import jetbrains.jetpass.dao.api.DataAccessException

class ErrorMessage(val error: DataAccessException) : OneTimeMessage()
