/*
 * Assigns each received Long to `WidgetArchive.MAX_UNCOMPRESSED_FILE_SIZE`, so each call
 * overwrites the value set by the previous one.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.dao.dnq.api.widget.WidgetArchive

internal object HubConfigurationParametersWidgetArchiveEntryMaxSizeBytes : (Long) -> Unit {
  override operator fun invoke(it: Long) {
    WidgetArchive.MAX_UNCOMPRESSED_FILE_SIZE = it
  }

}
