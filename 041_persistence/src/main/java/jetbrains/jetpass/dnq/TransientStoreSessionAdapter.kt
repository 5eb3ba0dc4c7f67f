package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientStoreSessionListener

/** A flush listener that overrides only the hooks it needs; all of them do nothing here. */
abstract class TransientStoreSessionAdapter : TransientStoreSessionListener
