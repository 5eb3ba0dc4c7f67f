package jetbrains.jetpass.oauth2.server

import com.intellij.hub.core.Error
import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

private val urlProvider: FrontendURLProvider by SpringUtils.bean()

/** The hub's error page showing the error to the browser that came for the service. */
fun Error.getRedirectURL(serviceId: String): URI = UriBuilder.fromUri(urlProvider.errorUrl)
    .q("client_id", serviceId)
    .q("message", error)
    .q("developer_message", developerMessage ?: message)
    .build()
