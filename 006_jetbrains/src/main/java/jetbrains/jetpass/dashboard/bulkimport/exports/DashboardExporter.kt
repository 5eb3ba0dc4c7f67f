package jetbrains.jetpass.dashboard.bulkimport.exports

import java.io.File
import mu.KLogging

/**
 * Imports the data of a legacy dashboard service into the hub. The legacy service's data format is
 * not known to this program, so a configured data folder is reported and left as it is.
 */
class DashboardExporter {
    fun exportFrom(dataFolder: String?, forceImport: Boolean, txSize: Int) {
        // No folder configured means there is nothing to report.
        if (dataFolder == null) return
        // Only a warning: the folder and its data are left untouched, whatever force and batch
        // size are.
        logger.warn { "Legacy dashboard data in ${File(dataFolder).absolutePath} is not imported (force: $forceImport, batch: $txSize): its format is not supported" }
    }

    /** Services of a legacy dashboard import that are no longer needed; there are none without an import. */
    fun removeObsoleteServices() {}

    companion object : KLogging()
}
