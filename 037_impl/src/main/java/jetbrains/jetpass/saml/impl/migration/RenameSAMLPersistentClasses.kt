package jetbrains.jetpass.saml.impl.migration

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved lazily from the Spring context on first access, so the context must be up before this
 * property is read.
 */
private val transientEntityStore: TransientEntityStore by SpringUtils.bean()
