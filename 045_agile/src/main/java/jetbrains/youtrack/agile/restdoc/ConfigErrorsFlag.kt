/*
 * Constant lambda that takes no input and returns true on every call.
 */
package jetbrains.youtrack.agile.restdoc

val ConfigErrorsFlag: () -> Boolean = { true }
