package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold one state of a bundle of states. */
val singleStateFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("state[1]")
