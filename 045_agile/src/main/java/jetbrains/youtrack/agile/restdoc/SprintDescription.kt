/*
 * Lambda that returns fixed top-level documentation text for the sprint entity.
 */
package jetbrains.youtrack.agile.restdoc

val SprintDescription: () -> String = { "Represents a sprint that is associated with an agile board. Each sprint can include issues from one or more projects." }
