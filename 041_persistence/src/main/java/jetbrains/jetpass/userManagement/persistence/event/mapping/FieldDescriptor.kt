package jetbrains.jetpass.userManagement.persistence.event.mapping

/** A persisted field of an entity type, as the audit describes it. */
abstract class FieldDescriptor(val persistentField: String)
