/*
 * Top-level helpers for REST handlers: a lookup of the bundle service by its Spring bean name, and
 * permission guards that throw REST exceptions instead of returning a flag.
 */
@file:JvmName("OldRestBundleServiceImplKt")

package jetbrains.youtrack.rest.customfields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.charisma.customfields.persistence.getProjectCustomField

/**
 * The cast fails if the bean registered under this name is not an OldRestBundleServiceImpl.
 */
fun getOldRestBundleService() = ServiceLocator.getBean("oldRestBundleService") as OldRestBundleServiceImpl

fun assertHasAdminOrCreateProjectPermission() {
    val current = xdLoggedInUser
    // Either permission is enough; only a user lacking both is rejected.
    if (!current.hasPermission(Permission.ADMIN_UPDATE_APP) && !current.hasPermission(Permission.CREATE_PROJECT)) {
        throw ForbiddenException("You do not have permissions to access this resource.")
    }
}

/**
 * Checks run in order: an unknown project key is reported as forbidden rather than not found,
 * while an unknown field in a known project is reported as not found.
 */
fun assertHasReadPermissionToProjectField(projectId: String, fieldName: String) {
    val project = XdProject.findByKey(projectId)
    if (project != null) {
        val field: XdProjectCustomField? = getProjectCustomField(project, fieldName)
        if (field != null) {
            // The field exists but the current user cannot read it.
            if (!field.isAccessible(Operation.READ)) {
                throw ForbiddenException("You have no permission for field [ $fieldName ] in project [ $projectId ]")
            }
        } else {
            throw RESTNotFoundException("No field with name [ $fieldName ] found attached to project [ $projectId ]")
        }
    } else {
        throw ForbiddenException("You have no permission for project [ $projectId ]")
    }
}
