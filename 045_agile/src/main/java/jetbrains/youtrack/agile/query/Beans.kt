/*
 * Top-level properties that look up two beans by name on every read; a missing or mistyped bean
 * fails only when read.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.springframework.configuration.runtime.ServiceLocator

val predefinedFieldService: PredefinedFieldService
  get() = ServiceLocator.getBean("predefinedFieldService") as PredefinedFieldService

val predefinedFieldSavedQuery: BaseField
  get() = ServiceLocator.getBean("predefinedFieldSavedQuery") as BaseField
