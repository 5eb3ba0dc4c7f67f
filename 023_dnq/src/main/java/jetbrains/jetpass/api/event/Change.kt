package jetbrains.jetpass.api.event

/**
 * A change of one field, recorded in an audit event.
 */
interface Change
