/*
 * Resolves the SprintLogicProvider bean from the ServiceLocator on every read.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.springframework.configuration.runtime.ServiceLocator

val sprintLogicProvider: SprintLogicProvider
    get() = ServiceLocator.getBean("sprintLogicProvider") as SprintLogicProvider
