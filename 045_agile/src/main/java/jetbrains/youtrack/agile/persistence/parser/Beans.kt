/*
 * Fetches the sprintFieldType bean from ServiceLocator anew on every read.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.springframework.configuration.runtime.ServiceLocator

val sprintFieldType: SprintFieldType get() = ServiceLocator.getBean("sprintFieldType") as SprintFieldType
