package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.plugin.PeriodFieldType
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold a period of time. */
val periodFieldType: CustomFieldType<*, *> = PeriodFieldType
