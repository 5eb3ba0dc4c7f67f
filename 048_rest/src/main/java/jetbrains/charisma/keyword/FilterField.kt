package jetbrains.charisma.keyword

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

/** A field of the search language as the REST API shows it: a custom field, kept as its prototype. */
open class FilterField : XdDatabaseEntity() {
    /** The field of the search language. */
    @get:JsonIgnore
    open val baseField: IField
        get() = categorizedFieldService.findCategorizedField(entity) ?: throw IllegalStateException("$id is not a field of the search language")
}

/** A field that the tracker defines itself (as the project), not a custom field. */
open class PredefinedFilterField : FilterField()
