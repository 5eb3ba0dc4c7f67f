package jetbrains.jetpass.rest.saml.html

import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.Response.ResponseBuilder

/** Keeps browsers and proxies from storing the answer or serving it again. */
fun ResponseBuilder.noCache(): ResponseBuilder =
        cacheControl(CacheControl().apply { isNoCache = true; isNoStore = true; isMustRevalidate = true })
                .header("Pragma", "no-cache")
