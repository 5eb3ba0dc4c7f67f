/*
 * Reads the type convert manager through getTypeConvertManager on every access.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.mps.webr.runtime.converter.TypeConvertManager

val typeConvertManager: TypeConvertManager get() = getTypeConvertManager()
