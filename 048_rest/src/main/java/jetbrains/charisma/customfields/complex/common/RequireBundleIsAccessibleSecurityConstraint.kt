package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.asSequence

/** Refuses a user who may not read the bundle of this name; a name no bundle has passes. */
object RequireBundleIsAccessibleSecurityConstraint {
    @JvmStatic
    fun check(bundleName: String) {
        // Names are compared exactly, case included; if several bundles share the name, only the
        // first one found is checked.
        val bundle = XdBundle.all().asSequence().firstOrNull { it.name == bundleName }
        if (bundle != null && !bundle.isAccessible(Operation.READ)) {
            throw ForbiddenException("You have no permission to read bundle [ $bundleName ]")
        }
    }
}
