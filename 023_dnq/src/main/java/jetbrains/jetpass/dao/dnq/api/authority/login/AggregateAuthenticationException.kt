package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A login that failed in several auth modules; the token names the list of their messages.
 */
class AggregateAuthenticationException(code: String, message: String?, val errorListToken: String?) : DataAccessException(code, message)
