// Stand-in for the SDK's servers, which cannot be reached here: one HTTP server on 127.0.0.1.
package com.ixtefen.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the SDK's servers (every host of ApiHostType), for runs where they cannot be
 * reached: one HTTP server on 127.0.0.1 that MSDKConfigs.overrideHost points at. Each endpoint
 * answers from the request it gets; the routes of each feature are added in the files beside this
 * one.
 */
class StubServer(val appKey: String, val pushAppKey: String = "") {

    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
        /**
         * The body as sent (binary parts, such as uploaded media).
         */
        val bytes: ByteArray = body.toByteArray(),
    ) {
        /**
         * The form fields of a form-encoded body.
         */
        val form: Map<String, String> by lazy { parseParameters(body) }

        val json: JsonObject by lazy { gson.fromJson(body.ifEmpty { "{}" }, JsonObject::class.java) }

        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    }

    class Response(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray = body.toByteArray())

    private class Route(val method: String, val path: Regex, val handler: (Request, MatchResult) -> Response)

    private val routes = CopyOnWriteArrayList<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Every request served, in order, as "METHOD /path".
     */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /**
     * State the routes keep between requests (issued ids and tokens), by name.
     */
    val state = ConcurrentHashMap<String, Any>()

    /**
     * The table of [state] under this name, made on first use.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <V> table(name: String) = state.getOrPut(name) { ConcurrentHashMap<String, V>() } as ConcurrentHashMap<String, V>

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange -> serve(exchange) }
        deviceIdRoutes()
        pushRoutes()
        friendsRoutes()
        loginRoutes()
        paymentRoutes()
        registrationRoutes()
        shareRoutes()
    }

    fun route(method: String, path: String, handler: (Request, MatchResult) -> Response) {
        routes += Route(method, Regex(path), handler)
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        exchange.use {
            val bytes = exchange.requestBody.readBytes()
            val request = Request(
                method = exchange.requestMethod,
                path = exchange.requestURI.rawPath,
                query = parseParameters(exchange.requestURI.rawQuery.orEmpty()),
                headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") },
                body = bytes.toString(Charsets.UTF_8),
                bytes = bytes,
            )
            requests += "${request.method} ${request.path}"
            val response = routes.firstNotNullOfOrNull { route ->
                if (route.method != request.method) null
                else route.path.matchEntire(request.path)?.let { route.handler(request, it) }
            } ?: Response(404, """{"error":"no route for ${request.method} ${request.path}"}""")
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if (!exchange.responseHeaders.containsKey("Content-Type")) exchange.responseHeaders.add("Content-Type", "application/json")
            val body = response.bytes
            exchange.sendResponseHeaders(response.status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }
    }

    companion object {
        val gson = Gson()

        fun parseParameters(text: String): Map<String, String> = text.split('&')
            .filter { it.isNotEmpty() }
            .associate {
                val name = it.substringBefore('=')
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun hmacSha256(key: String, message: String): String {
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            return mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /**
         * The SDK's envelope: code 0 with the data.
         */
        fun data(data: Any?): Response = Response(200, gson.toJson(mapOf("code" to 0, "data" to data)))

        fun error(status: Int, code: Int, message: String): Response =
            Response(status, gson.toJson(mapOf("code" to code, "data" to null, "error" to message)))
    }
}
