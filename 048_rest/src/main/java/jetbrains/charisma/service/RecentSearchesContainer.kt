/*
 * Keeps each user's last MAX non-blank queries in memory, newest first, and offers those that
 * start with the text before the caret as completions. Both methods lock the user's deque, so a
 * suggestion reads a snapshot that remember cannot change while it is copied.
 */
package jetbrains.charisma.service

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemImpl

/** The last searches of each user, offered back when they type the start of one. */
class RecentSearchesContainer {
    /**
     * Keyed by the user's id as a string; each deque serves as its own lock.
     */
    private val recent = ConcurrentHashMap<String, ArrayDeque<String>>()

    fun remember(user: Entity, query: String) {
        if (query.isBlank()) return
        val list = recent.computeIfAbsent(user.id.toString()) { ArrayDeque() }
        synchronized(list) {
            // Removing first keeps a repeated query once, moved to the front: [a, b] plus b gives
            // [b, a].
            list.remove(query)
            list.addFirst(query)
            while (list.size > MAX) list.removeLast()
        }
    }

    /** The user's recent searches that begin with the text before the caret. */
    fun suggestRecentQueries(user: Entity, query: String, caret: Int): List<SuggestItem> {
        // Clamps the caret: query "ab" with caret 5 gives prefix "ab", and a negative caret gives
        // an empty prefix that every entry starts with.
        val prefix = query.substring(0, caret.coerceIn(0, query.length))
        val list = recent[user.id.toString()] ?: return emptyList()
        return synchronized(list) { list.toList() }
                .filter { it.startsWith(prefix, ignoreCase = true) && it != query }
                .map { recentQuery ->
                    SuggestItemImpl().apply {
                        option = recentQuery
                        description = "recent search"
                        completionStart = 0
                        completionEnd = query.length
                        matchingStart = 0
                        matchingEnd = prefix.length
                    }
                }
    }

    companion object {
        const val MAX = 10
    }
}

val recentSearchesContainer = RecentSearchesContainer()
