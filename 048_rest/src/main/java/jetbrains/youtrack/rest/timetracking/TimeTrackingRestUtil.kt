/*
 * A guard for time-tracking REST handlers.
 */
package jetbrains.youtrack.rest.timetracking

import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

/** Answers 400 when the project does not track time. */
fun assertTimeTrackingEnabled(project: XdProject) {
    // Reading the settings creates them disabled on first use, so a project that was never
    // configured fails here.
    if (!project.timeTrackingSettings.enabled) {
        throw BadRequestException("Time tracking is disabled in project ${project.shortName}.")
    }
}
