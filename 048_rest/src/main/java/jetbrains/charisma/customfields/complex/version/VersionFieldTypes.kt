package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType

/** The type of fields that hold one version of a bundle of versions. */
val singleVersionFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("version[1]")

/** The type of fields that hold several versions of a bundle of versions. */
val multiVersionFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("version[*]")
