/*
 * Holds an API error: code, description, optional developer message, field, URI and nested child
 * errors. Jackson leaves out null fields when it serializes, and equality compares every field.
 */
package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonInclude
import java.net.URI

@JsonInclude(JsonInclude.Include.NON_NULL)
open class ApiError(
        val error: String = "",
        val error_description: String = "",
        val error_developer_message: String? = null,
        val error_field: String? = null,
        val error_uri: URI? = null,
        var error_children: Iterable<ApiError>? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This needs an exact class match, so a subclass instance never equals a plain ApiError
        // that has the same fields.
        if (other?.javaClass != javaClass) return false

        other as ApiError

        if (error != other.error) return false
        if (error_description != other.error_description) return false
        if (error_developer_message != other.error_developer_message) return false
        if (error_field != other.error_field) return false
        if (error_uri != other.error_uri) return false
        // Children are compared with the Iterable's own equals, so the result depends on the
        // collection's implementation.
        if (error_children != other.error_children) return false

        return true
    }

    override fun hashCode(): Int {
        var result = error.hashCode()
        // Each step gives 32 times the previous result plus the field hash; for example, result 1
        // and hash 2 give 34. A null field adds 0.
        result += 31 * result + error_description.hashCode()
        result += 31 * result + (error_developer_message?.hashCode() ?: 0)
        result += 31 * result + (error_field?.hashCode() ?: 0)
        result += 31 * result + (error_uri?.hashCode() ?: 0)
        result += 31 * result + (error_children?.hashCode() ?: 0)
        return result
    }
}
