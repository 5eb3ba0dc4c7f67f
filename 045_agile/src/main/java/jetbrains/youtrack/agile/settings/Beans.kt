/*
 * Fetches shared agile services from the ServiceLocator by bean name. Each call or property read
 * looks the bean up again and casts it, so a bean of the wrong type throws ClassCastException.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.AgileCache
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer

fun getSwimlaneSettingsWrappers(): SwimlaneSettingsWrappers {
    return ServiceLocator.getBean("swimlaneSettingsWrapperCollection") as SwimlaneSettingsWrappers
}

val sprintListenerContainer: SprintListenerContainer
  get() = ServiceLocator.getBean("sprintListenerContainer") as SprintListenerContainer

val agileCache: AgileCache
  get() = ServiceLocator.getBean("agileCache") as AgileCache
