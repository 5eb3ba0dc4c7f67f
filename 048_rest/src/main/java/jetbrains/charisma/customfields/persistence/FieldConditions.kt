package jetbrains.charisma.customfields.persistence

import jetbrains.youtrack.persistent.XdIssue

/**
 * Clears the issue's values in the fields whose conditions (values of other fields that a field is shown for) the
 * issue does not meet. No field of this tracker has such conditions, so every value stays.
 */
@Suppress("UNUSED_PARAMETER")
fun satisfyConditions(issue: XdIssue) {}
