/*
 * Lambda that returns fixed documentation text for the field whose value assigns issues to
 * sprints.
 */
package jetbrains.youtrack.agile.restdoc

val SprintSyncFieldDescription: () -> String = {
    "Based on the value of this field, issues will be assigned to the sprints. This setting applies only if <code>isExplicit == false</code>."
}
