/*
 * Runs work as root inside legacyTransactional and turns any thrown Exception into an AuthError
 * for a caller-supplied handler. The overloads stack: the URI one sends errors to failed, the
 * generic one maps exceptions, and the plain one only sets up principal and transaction.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.toAuthError
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

import mu.KLogging

object GodMode : KLogging() {
    private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

    /**
     * Failures go to failed with failURL and the request's auth parameters.
     */
    fun eval(action: String, failURL: URI, request: HttpServletRequest, fn: () -> Response): Response {
        return eval(action, fn, handleError = { authError -> failed(authError, failURL, request.getAuthParameters()) })
    }

    fun <T> eval(action: String, fn: () -> T, handleError: (AuthError) -> T): T {
        try {
            return eval(fn)
        } catch (e: Exception) {
            // DataAccessException is never logged here. Other exceptions log with a stack trace at
            // debug, or just the message at info.
            if (e !is DataAccessException) {
                if (logger.isDebugEnabled) {
                    logger.debug("$action failed.", e)
                } else if (logger.isInfoEnabled) {
                    logger.info("$action failed. ${e.message}")
                }
            }
            // The LicenseViolationException branch is checked first, so it wins if an exception
            // matches both typed branches.
            val authError: AuthError = when (e) {
                is LicenseViolationException -> {
                    AuthErrors.licenseRestriction(e.message)
                }
                is DataAccessException -> {
                    e.toAuthError()
                }
                else -> {
                    // A null or blank message still reaches authFailed; the warning keeps the
                    // stack trace.
                    if (e.message.isNullOrBlank()) {
                        logger.warn(e) { "Got an auth exception with an empty message" }
                    }
                    AuthErrors.authFailed(e.message)
                }
            }
            return handleError(authError)
        }
    }

    @Throws(Exception::class)
    fun <T> eval(fn: () -> T): T = hubPrincipalManager.runAsRoot {
        legacyTransactional { fn() }
    }
}
