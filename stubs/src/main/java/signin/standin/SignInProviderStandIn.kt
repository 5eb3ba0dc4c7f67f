// Stand-in for the outside sign-in services that the hub's auth modules ask: a Jira server (its session and
// user resources), an OAuth 2.0 server with a user info endpoint, a GitHub server (OAuth and REST API) and the
// account service (OAuth and /api/rest/users/me). It knows one user with one password, approves every
// authorization request at once, and exchanges the codes it handed out for one access token.
package signin.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInProviderStandIn(val login: String, val password: String, val name: String, val email: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val codes = ConcurrentHashMap.newKeySet<String>()
    val token: String = UUID.randomUUID().toString()

    val url: String get() = "http://localhost:${server.address.port}"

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
        val bearer = authorization.substringAfter(' ') == token
        when {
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
                if (codes.remove(form["code"])) json(exchange, """{"access_token":"$token","token_type":"bearer"}""")
                else json(exchange, """{"error":"invalid_grant","error_description":"Unknown code"}""", 400)
            }
            !bearer -> status(exchange, 401)
            path == "/userinfo" -> json(exchange, """{"data":{"id":"42","name":"$name","email":"$email","verified":true,"picture":"p42"}}""")
            path == "/api/v3/user" -> json(exchange, """{"login":"$login","name":"$name","email":"$email"}""")
            path == "/api/v3/user/orgs" -> json(exchange, """[{"login":"standin-org"}]""")
            path == "/api/rest/users/me" -> json(exchange, """{"login":"$login","name":"$name","profile":{"email":{"email":"$email","verified":true}}}""")
            else -> status(exchange, 404)
        }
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
