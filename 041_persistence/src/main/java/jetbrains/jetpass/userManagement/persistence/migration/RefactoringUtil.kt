package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging

/** Runs a data change over many entities in parts, flushing the session after each part. */
object RefactoringUtil : KLogging() {
    private const val PACK_SIZE = 1000

    /** Applies [action] to each of [items], flushing every [PACK_SIZE] items; [message] is logged with the count. */
    fun <T> doUnit(items: () -> Iterable<T>, action: (T) -> Unit, message: String = "Processed %d item(s)") {
        var processed = 0
        // items() is called once and copied to a list before any action runs.
        for (item in items().toList()) {
            action(item)
            // With 2500 items, flushes happen at 1000 and 2000, then once more at the end with
            // 2500.
            if (++processed % PACK_SIZE == 0) {
                flush(message, processed)
            }
        }
        flush(message, processed)
    }

    /** Calls [unit] with (skip, take) page by page until it reports an empty page; it returns the size of its page. */
    fun doUnit(message: String, unit: (Int, Int) -> Int) {
        var processed = 0
        while (true) {
            // Skip grows by each returned count (0, 1000, 2000 for full pages). A count of zero or
            // less ends the loop.
            val count = unit(processed, PACK_SIZE)
            if (count <= 0) break
            processed += count
            flush(message, processed)
        }
    }

    private fun flush(message: String, processed: Int) {
        DnqUtils.getCurrentTransientSession().flush()
        logger.info { message.format(processed) }
    }
}
