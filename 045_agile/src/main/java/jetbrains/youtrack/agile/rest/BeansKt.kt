/*
 * Looks up the agile profile service and the sprint issues service by bean name from the service
 * locator on every property read, and casts each one to its type.
 */
@file:JvmName("BeansKt")

package jetbrains.youtrack.agile.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.profile.AgileUserProfileService
import jetbrains.youtrack.agile.sprint.SprintIssuesService

val agileProfileService: AgileUserProfileService
    get() = ServiceLocator.getBean("agileUserProfileService") as AgileUserProfileService

val sprintIssuesService: SprintIssuesService
    get() = ServiceLocator.getBean("sprintIssuesService") as SprintIssuesService
