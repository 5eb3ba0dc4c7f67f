package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold a whole number. */
val integerFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("integer")

/** The type of fields that hold a number with a fraction. */
val floatFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("float")
