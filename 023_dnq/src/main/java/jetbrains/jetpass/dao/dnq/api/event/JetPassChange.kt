/*
 * Base change that holds the changed field's name and optional type name.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.Change

abstract class JetPassChange(val fieldName: String, val fieldType: String?) : Change
