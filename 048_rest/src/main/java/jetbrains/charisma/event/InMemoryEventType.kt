package jetbrains.charisma.event

import jetbrains.youtrack.event.persistent.XdEventType

/** What a stored event did, as the handlers of a flush's events see it. */
enum class InMemoryEventType {
    ADD, REMOVE, MODIFY_PROPERTY, MODIFY_LINK;

    companion object {
        /**
         * Every event type not listed here maps to `MODIFY_LINK`.
         */
        fun of(type: XdEventType): InMemoryEventType = when (type) {
            XdEventType.ADD -> ADD
            XdEventType.REMOVE -> REMOVE
            XdEventType.MODIFY_PROPERTY -> MODIFY_PROPERTY
            else -> MODIFY_LINK
        }
    }
}
