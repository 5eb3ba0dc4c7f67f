package jetbrains.youtrack.api.events

/** A kind of change that a history shows in its own way, such as a new summary or added tags. */
interface EventCategory {
    val name: String

    /**
     * This decides, event by event, whether this category takes it.
     */
    fun match(e: Event): Boolean
}
