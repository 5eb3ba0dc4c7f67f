/*
 * Reads the first value of a query parameter, or null when the key is absent.
 */
package jetbrains.gap.resource

import javax.ws.rs.core.UriInfo

operator fun UriInfo.get(key: String): String? = queryParameters[key]?.let { it[0] }
