/*
 * Constant lambda that reads no state and returns true on every call.
 */
package jetbrains.youtrack.agile.restdoc

val ConfigWarningsFlag: () -> Boolean = { true }
