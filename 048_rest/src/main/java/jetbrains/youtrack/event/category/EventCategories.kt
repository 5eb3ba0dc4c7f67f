package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.issue.LinksCategory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** The changes of one member of issues. */
class IssueMemberCategory(override val name: String, private val member: String) : EventCategory {
    /**
     * Only events on issues match. The member name must match exactly, including case.
     */
    override fun match(e: Event): Boolean = e.memberName == member && e.target.type == XdIssue.entityType

    /**
     * Shown by its name, such as "SUMMARY".
     */
    override fun toString() = name
}

val summaryCategory = IssueMemberCategory("SUMMARY", "summary")
val descriptionCategory = IssueMemberCategory("DESCRIPTION", "description")
val issueResolvedCategory = IssueMemberCategory("ISSUE_RESOLVED", "resolved")
val projectCategory = IssueMemberCategory("PROJECT", "project")
val tagsCategory = IssueMemberCategory("TAGS", "tags")
val permittedGroupCategory = IssueMemberCategory("PERMITTED_GROUP", "permittedGroup")
/**
 * Votes are counted from the "voters" member.
 */
val totalVotesCategory = IssueMemberCategory("TOTAL_VOTES", "voters")
val commentsCategory = IssueMemberCategory("COMMENTS", "comments")
/**
 * Matches issue events whose member is the name of a link kind.
 */
val linksCategory = LinksCategory()

/** The changes of the custom fields of issues, which keep their values under names made from the fields' prototypes. */
val customFieldCategory = object : EventCategory {
    override val name = "CUSTOM_FIELD"

    // Any member starting with "field_" matches, whichever field it is.
    override fun match(e: Event): Boolean = e.memberName?.startsWith("field_") == true && e.target.type == XdIssue.entityType

    override fun toString() = name
}

/** Attachments added to issues and removed from them: the events of the attachments themselves. */
val attachmentsCategory = object : EventCategory {
    override val name = "ATTACHMENTS"

    // Matches on the attachment entity, whatever the member. Issue events never match here.
    override fun match(e: Event): Boolean = e.target.type == XdIssueAttachment.entityType

    override fun toString() = name
}

/** Every category, each event belonging to the first that takes it. */
val eventCategories: List<EventCategory> = listOf(summaryCategory, descriptionCategory, issueResolvedCategory, projectCategory,
        tagsCategory, permittedGroupCategory, totalVotesCategory, commentsCategory, linksCategory, customFieldCategory, attachmentsCategory)

/** The categories as beans, by the names of their properties. */
@Configuration
open class EventCategoryBeans {
    // Each bean returns the same object that eventCategories holds, so a bean and its list entry
    // are one instance.
    @Bean open fun summaryCategory(): EventCategory = summaryCategory
    @Bean open fun descriptionCategory(): EventCategory = descriptionCategory
    @Bean open fun issueResolvedCategory(): EventCategory = issueResolvedCategory
    @Bean open fun projectCategory(): EventCategory = projectCategory
    @Bean open fun tagsCategory(): EventCategory = tagsCategory
    @Bean open fun permittedGroupCategory(): EventCategory = permittedGroupCategory
    @Bean open fun totalVotesCategory(): EventCategory = totalVotesCategory
    @Bean open fun commentsCategory(): EventCategory = commentsCategory
    @Bean open fun linksCategory(): EventCategory = linksCategory
    @Bean open fun customFieldCategory(): EventCategory = customFieldCategory
    @Bean open fun attachmentsCategory(): EventCategory = attachmentsCategory
}
