// Stand-in for the outside sign-in services that the hub's auth modules ask: a Jira server (its session and
// user resources), an OAuth 2.0 server with a user info endpoint (Google's too), a GitHub server (OAuth and REST API) and the
// account service (OAuth and /api/rest/users/me), and an OpenID 2.0 provider at /openid (openid4java's
// provider side answers its messages). It knows one user with one password, approves every authorization
// request at once, and exchanges the codes it handed out for one access token.
package signin.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.openid4java.message.AuthRequest
import org.openid4java.message.AuthSuccess
import org.openid4java.message.ParameterList
import org.openid4java.message.ax.AxMessage
import org.openid4java.message.ax.FetchRequest
import org.openid4java.message.ax.FetchResponse
import org.openid4java.server.ServerManager

/** Starts the stand-in for tries beside the program with the one user of the arguments (login, password, name, email) and prints its address. */
fun main(args: Array<String>) {
    val (login, password, name, email) = args
    println(SignInProviderStandIn(login, password, name, email).url)
}

class SignInProviderStandIn(val login: String, val password: String, val name: String, val email: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val codes = ConcurrentHashMap.newKeySet<String>()
    val token: String = UUID.randomUUID().toString()

    val url: String get() = "http://localhost:${server.address.port}"

    private val openId = ServerManager().apply {
        opEndpointUrl = "$url/openid/op"
        enforceRpId = false
        signExtensions = arrayOf(AxMessage.OPENID_NS_AX)
    }

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val basic = authorization == "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())
        // Only the part after the first space is compared, so any scheme word (Bearer, token)
        // passes, and a header holding just the token matches too; servers following RFC 6750
        // expect the Bearer scheme.
        val bearer = authorization.substringAfter(' ') == token
        when {
            path == "/openid" -> xrds(exchange, "server")
            path == "/openid/id/$login" -> xrds(exchange, "signon")
            path == "/openid/op" -> openId(exchange, ParameterList(if (exchange.requestMethod == "POST") params(exchange.requestBody.readBytes().decodeToString()) else query))
            path == "/rest/auth/1/session" -> if (basic) json(exchange, """{"name":"$login","self":"$url/rest/api/2/user?username=$login"}""") else status(exchange, 401)
            path == "/rest/api/2/user" -> if (basic) json(exchange, """{"name":"$login","displayName":"$name","emailAddress":"$email"}""") else status(exchange, 401)
            path.endsWith("/auth") || path.endsWith("/authorize") -> {
                val code = UUID.randomUUID().toString().also { codes += it }
                val redirect = query.getValue("redirect_uri")
                exchange.responseHeaders.add("Location", "$redirect${if ('?' in redirect) '&' else '?'}code=$code&state=${query["state"].orEmpty()}")
                status(exchange, 302)
            }
            path.endsWith("/token") || path.endsWith("/access_token") -> {
                val form = params(exchange.requestBody.readBytes().decodeToString())
                // Only the code is checked: client_id, client_secret and redirect_uri in the form
                // are ignored, whereas RFC 6749 has the server authenticate the client and match
                // the redirect_uri of the authorization request. The answer is always JSON, where
                // GitHub sends form-encoded pairs unless JSON is asked for.
                if (codes.remove(form["code"])) json(exchange, """{"access_token":"$token","token_type":"bearer"}""")
                else json(exchange, """{"error":"invalid_grant","error_description":"Unknown code"}""", 400)
            }
            !bearer -> status(exchange, 401)
            path == "/userinfo" -> json(exchange, """{"data":{"id":"42","name":"$name","email":"$email","verified":true,"picture":"p42"}}""")
            // Google's user info also carries verified_email, which this answer leaves out.
            path == "/oauth2/v1/userinfo" -> json(exchange, """{"id":"g42","name":"$name","email":"$email","picture":"https://pictures.example.org/g42.png"}""")
            path == "/api/v3/user" -> json(exchange, """{"login":"$login","name":"$name","email":"$email"}""")
            path == "/api/v3/user/orgs" -> json(exchange, """[{"login":"standin-org"}]""")
            path == "/api/rest/users/me" -> json(exchange, """{"login":"$login","name":"$name","profile":{"email":{"email":"$email","verified":true}}}""")
            else -> status(exchange, 404)
        }
    }

    /** The Yadis document of the provider (OP identifier) or of the user's identifier, both naming the provider's endpoint. */
    private fun xrds(exchange: HttpExchange, type: String) {
        exchange.responseHeaders.add("Content-Type", "application/xrds+xml")
        if (exchange.requestMethod == "HEAD") return exchange.sendResponseHeaders(200, -1)
        val bytes = """<?xml version="1.0" encoding="UTF-8"?>
            <xrds:XRDS xmlns:xrds="xri://${'$'}xrds" xmlns="xri://${'$'}xrd*(${'$'}v*2.0)"><XRD><Service priority="0">
            <Type>http://specs.openid.net/auth/2.0/$type</Type><Type>${AxMessage.OPENID_NS_AX}</Type><URI>$url/openid/op</URI>
            </Service></XRD></xrds:XRDS>""".trimIndent().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The provider's endpoint: associations and direct verifications answered in key-value form, logins sent back approved with the user's attributes. */
    private fun openId(exchange: HttpExchange, request: ParameterList) {
        if (request.getParameterValue("openid.mode") != AuthRequest.MODE_SETUP) {
            val answer = if (request.getParameterValue("openid.mode") == "associate") openId.associationResponse(request) else openId.verify(request)
            return text(exchange, answer.keyValueFormEncoding())
        }
        val identity = "$url/openid/id/$login"
        val response = openId.authResponse(request, identity, identity, true, false)
        if (response is AuthSuccess) {
            val authRequest = AuthRequest.createAuthRequest(request, openId.realmVerifier)
            (authRequest.takeIf { it.hasExtension(AxMessage.OPENID_NS_AX) }?.getExtension(AxMessage.OPENID_NS_AX) as? FetchRequest)?.let { fetch ->
                val values = mapOf("http://axschema.org/contact/email" to email, "http://axschema.org/namePerson" to name)
                @Suppress("UNCHECKED_CAST")
                val attributes = fetch.attributes as Map<String, String>
                response.addExtension(FetchResponse.createFetchResponse(fetch, attributes.mapNotNull { (alias, type) -> values[type]?.let { alias to it } }.toMap()))
            }
            openId.sign(response)
        }
        exchange.responseHeaders.add("Location", response.getDestinationUrl(true))
        status(exchange, 302)
    }

    private fun text(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun params(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(exchange: HttpExchange, body: String, code: Int = 200) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun status(exchange: HttpExchange, code: Int) = exchange.sendResponseHeaders(code, -1)
}
