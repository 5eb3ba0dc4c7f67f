package jetbrains.jetpass.client.resource

import com.intellij.hub.core.Error
import com.intellij.hub.core.ErrorImpl
import javax.ws.rs.WebApplicationException

/**
 * Reads the error a hub answered a refused call with: its JSON body's "error" and
 * "error_description" (or "message"), else the HTTP status.
 */
object ErrorHelper {
    /**
     * A body that is not JSON gives null here, and every field falls back. For example, a bare 404
     * gives the name "Not Found" and the exception's message.
     */
    fun readError(e: WebApplicationException): Error {
        val response = e.response
        val body = runCatching { response.readEntity(Map::class.java) }.getOrNull()
        val name = body?.get("error")?.toString() ?: response.statusInfo.reasonPhrase
        // The order is error_description, then message, then the exception's message, then the
        // name.
        val message = (body?.get("error_description") ?: body?.get("message"))?.toString() ?: e.message ?: name
        return ErrorImpl(name, response.status, message, body?.get("error_developer_message")?.toString())
    }
}
