@file:JvmName("UserKt")

package jetbrains.jetpass.auth.module.google.dnq.ui.login

import javax.ws.rs.core.UriBuilder

/**
 * Only this query parameter is removed; all others stay in the URL.
 */
private const val SIZE_QUERY_PARAMETER = "sz"

// Drops the image size query parameter from the avatar URL
fun String.removeSizeParameter() =
        UriBuilder.fromUri(this)
                .replaceQueryParam(SIZE_QUERY_PARAMETER)
                .build()
                .toASCIIString()
