/*
 * Holds one historical field value with optional bounds and renders it as a row of name, value,
 * and Joda medium-style since and until dates, with a missing bound as an empty string.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

internal class FieldHistoryRecord(val value: Any, val since: DateTime?, val until: DateTime?, val id: String?) {

    fun toRecord(fieldName: String): List<String> {
        return listOf(
                fieldName,
                value.toString(),
                since?.toString(DateTimeFormat.mediumDateTime()) ?: "",
                until?.toString(DateTimeFormat.mediumDateTime()) ?: "")
    }
}
