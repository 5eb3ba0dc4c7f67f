package jetbrains.jetpass.userManagement.persistence.authmodule

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.WebTarget
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import org.glassfish.jersey.client.ClientProperties
import org.springframework.stereotype.Component

/**
 * The HTTP clients the modules ask their outside systems with, one per module, with the module's
 * timeouts; a module whose timeouts changed gets a new one.
 */
@Component
class WebTargetCache {
    private val clients = ConcurrentHashMap<String, Pair<List<Int>, Client>>()

    fun getOrCreateClient(module: XdExternalAuthModule): Client {
        // The cached client is reused only while both values match, in this order: connection
        // timeout, then read timeout.
        val timeouts = listOf(module.connectionTimeout, module.readTimeout)
        // compute runs atomically per module, so two threads cannot both build a client for one
        // module; the old client is closed only when the timeouts differ.
        return clients.compute(module.uuid) { _, cached ->
            cached?.takeIf { it.first == timeouts } ?: run {
                cached?.second?.close()
                timeouts to ClientBuilder.newClient()
                    .register(JacksonJsonProvider::class.java)
                    .property(ClientProperties.CONNECT_TIMEOUT, timeouts[0])
                    .property(ClientProperties.READ_TIMEOUT, timeouts[1])
            }
        }!!.second
    }

    /** The module's URL, to ask the outside system at. */
    fun getOrCreate(module: XdExternalAuthModule): WebTarget = getOrCreateClient(module).target(module.url)
}
