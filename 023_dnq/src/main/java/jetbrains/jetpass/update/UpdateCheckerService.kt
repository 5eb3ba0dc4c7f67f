package jetbrains.jetpass.update

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.ring.license.License

/**
 * Checks whether a newer release of the application exists; the installation's version, build and
 * licence are what the check reports about this installation.
 */
abstract class UpdateCheckerService(
    val jetpass: JetPassMainApp,
    val applicationVersion: String,
    val applicationBuild: String
) {
    /** The licence the installation runs with. */
    abstract fun getLicense(): License
}
