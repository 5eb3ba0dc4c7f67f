package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

/**
 * Resolved lazily from the Spring context on first access, so these top-level helpers only work
 * once the context is up.
 */
private val daoContainer: JetPassDAOContainer by bean()

private val hubPrincipalManager: HubPrincipalManager by bean()

/**
 * Null when no principal is set for the current call; otherwise the principal mapped to its
 * persistent authority holder.
 */
val HubPrincipalManager.xdPrincipal: XdAuthorityHolder?
    get() = currentPrincipal?.let { daoContainer.authHolderFromAPI(it) }

/**
 * Resolve permission by key.
 */
fun resolvePermission(permissionKey: String): Permission {
    return daoContainer.jetPassPermissionDAO.resolveHubPermission(permissionKey)
}

/**
 * Check permission of the current principal.
 *
 * @param[falseValue] result if there is no principal, the principal is banned or is an untrusted service
 * @param[trueValue] result for a trusted service
 * @param[body] permission check for a user
 */
fun <T> checkPermission(falseValue: T, trueValue: T, body: (XdBaseUser) -> T): T {
    // Read once so every branch below judges the same principal.
    val xdPrincipal = hubPrincipalManager.xdPrincipal
    if (xdPrincipal == null) {
        // Logged with a fresh exception so the stack shows which caller ran a check without a
        // principal.
        JetPassSecurity.logger.error(Exception()) { "No principal is set" }
        return falseValue
    }
    // Services never reach body: a trusted one gets trueValue outright, an untrusted one
    // falseValue.
    return when (xdPrincipal) {
        is XdService -> if (xdPrincipal.trusted) trueValue else falseValue
        // Any other non-user holder is denied.
        !is XdBaseUser -> falseValue
        else -> when {
            // A banned user is denied before body runs, so body only ever sees users who are not
            // banned.
            xdPrincipal.banned -> falseValue
            else -> body(xdPrincipal)
        }
    }
}

/**
 * Check permission.
 *
 * @param[body] permission check
 */
fun checkPermission(body: (XdBaseUser) -> Boolean): Boolean {
    return checkPermission(false, true, body)
}

/**
 * Check permission and filter query.
 *
 * @param[unsecured] original query
 * @param[body] permission check and query mapping
 */
fun <XD : XdEntity> checkPermission(unsecured: XdQuery<XD>, body: (XdBaseUser) -> XdQuery<XD>): XdQuery<XD> {
    // Denied callers get an empty query of the same entity type, trusted services get the query
    // unfiltered.
    return checkPermission(unsecured.entityType.emptyQuery(), unsecured, body)
}

/**
 * Check if the current user has permission in given project or any project in general.
 *
 * @param[permissionKey] key of checked permission
 * @param[xdProject] optional project
 */
fun hasPermission(permissionKey: String, xdProject: XdProject? = null): Boolean = checkPermission {
    // A null project checks the permission in general rather than within one project.
    daoContainer.jetPassUserDAO.hasPermission(
            it.uuid,
            resolvePermission(permissionKey),
            xdProject?.wrap(daoContainer.jetPassProjectDAO)
    )
}

fun hasPermissionInSomeProject(permissionKey: String): Boolean = checkPermission {
    // True if the permission is granted in at least one project the user can access.
    daoContainer.jetPassUserDAO.getPermissionQuery(it.uuid).withPermission(resolvePermission(permissionKey).id).canAccess()
}
