package jetbrains.jetpass.hub2hub.dto

/** An import of another hub's database, as the import resource shows it. */
class ImportJSON(var id: String? = null, var phase: ImportPhaseJSON? = null)

/** Where an import is: its phase (upload, extract, analyse, resolve, merge, done or failed), progress in percent and message. */
class ImportPhaseJSON(var name: String? = null, var progress: Int? = null, var message: String? = null)

/** A value of an entity in conflict. */
class PropertyJSON(var name: String? = null, var value: Any? = null)

/** How a conflict is resolved: CREATE, MERGE, SKIP or ASK, with values that replace the imported ones. */
class ResolutionJSON(var type: String? = null, var isDefault: Boolean? = null, var properties: List<PropertyJSON>? = null)

/** An imported entity in conflict with a local one, what each side holds and how the conflict is resolved. */
class ConflictJSON(
    var id: String? = null,
    var entityType: String? = null,
    var properties: List<PropertyJSON>? = null,
    var local: List<PropertyJSON>? = null,
    var remote: List<PropertyJSON>? = null,
    var resolution: ResolutionJSON? = null
)
