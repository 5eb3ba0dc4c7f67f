package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory

/** Gives the templates of notifications the static members of [clazz] under the name [refName]. */
open class StaticNotificationConfigurationExtension {
    /**
     * Both are null until configuration sets them.
     */
    var clazz: Class<*>? = null
    var refName: String? = null
}

/** An issue as the templates of notifications read it. */
open class NotificationIssueAdapter(val adaptedIssue: Entity)

/** The template that shows the events of a category in notifications. */
abstract class EventComponentTemplateDescriptor(val templateName: String) {
    /**
     * The template shows the events that this category matches.
     */
    abstract val eventCategory: EventCategory
}
