package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.plugin.PeriodFieldType
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold a period of time. */
val periodFieldType: CustomFieldType<*, *> = PeriodFieldType

/** The type of period fields, with its own members (periods in minutes). */
val periodFieldTypeExt: PeriodFieldType get() = PeriodFieldType
