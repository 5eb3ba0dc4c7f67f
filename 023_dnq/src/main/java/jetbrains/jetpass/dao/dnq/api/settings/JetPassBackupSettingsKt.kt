/*
 * Declares persistentEntityStore for this module, obtained as a PersistentEntityStoreImpl bean
 * through the bean delegate.
 */
@file:JvmName("JetPassBackupSettingsKt")

package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.spring.bean

internal val persistentEntityStore by bean<PersistentEntityStoreImpl>()
