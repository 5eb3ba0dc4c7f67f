/*
 * Keeps the recent commands per user in one shared map keyed by the user entity's id as text, at
 * most ten each and newest first. It turns those starting with the typed text before the caret
 * into suggestions that replace the whole typed command. Both methods lock the instance, so
 * remembering and suggesting never interleave.
 */
package jetbrains.youtrack.commands.impl

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemImpl

/** The last commands a user ran, offered back when the user types the start of one. */
class RecentCommandsCache {
    private val recent = ArrayDeque<String>()

    @Synchronized
    fun remember(command: String) {
        recent.remove(command)
        // Removing before adding keeps each command once, so running one again moves it to the
        // front instead of adding a copy.
        recent.addFirst(command)
        while (recent.size > MAX) recent.removeLast()
    }

    @Synchronized
    fun getSuggests(command: String, caret: Int): List<SuggestItem> {
        // Clamping keeps an out-of-range caret from throwing: caret 7 in "fix" gives prefix "fix".
        val prefix = command.substring(0, caret.coerceIn(0, command.length))
        return recent.filter { it.startsWith(prefix, ignoreCase = true) && it != command }.map { recentCommand ->
            SuggestItemImpl().apply {
                option = recentCommand
                description = "recent command"
                completionStart = 0
                // The replaced range is the whole command, even past the caret.
                completionEnd = command.length
                matchingStart = 0
                matchingEnd = prefix.length
            }
        }
    }

    companion object {
        const val MAX = 10
        private val caches = ConcurrentHashMap<String, RecentCommandsCache>()

        @JvmStatic
        fun get(user: Entity): RecentCommandsCache = caches.computeIfAbsent(user.id.toString()) { RecentCommandsCache() }
    }
}
