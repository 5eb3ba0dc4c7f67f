package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold one value of a bundle of values. */
val singleEnumFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("enum[1]")
