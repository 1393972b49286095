// Not a stand-in itself: the small HTTP plumbing the stand-in servers in this folder share (a JDK
// HttpServer on a localhost port, JSON replies, query parsing, path matching).
package com.solmevio.optionswheelhouse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** A refused request: the status code and the JSON body answered. */
class HttpError(val status: Int, val body: JsonObject) : Exception(body.toString()) {
    /** Alpaca's error shape: {"code": ..., "message": ...}. */
    constructor(status: Int, message: String, code: Int = status * 100_000) :
        this(status, buildJsonObject { put("code", code); put("message", message) })
}

/** One request as a handler sees it; [replyHeaders] are added to whatever reply is sent. */
class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path.trimEnd('/')
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            // '+' is kept literally: ISO times such as 2026-12-14T10:00:00+00:00 arrive unencoded.
            fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }
    val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    private val headers = exchange.requestHeaders
    val replyHeaders = linkedMapOf<String, String>()

    fun header(name: String): String? = headers.getFirst(name)

    /** The `*` segments of [pattern] when method and path match it, else null. */
    fun match(method: String, pattern: String): List<String>? {
        if (method != this.method) return null
        val actual = path.split('/')
        val wanted = pattern.split('/')
        if (actual.size != wanted.size) return null
        return wanted.indices.mapNotNull { i ->
            when (wanted[i]) {
                "*" -> actual[i]
                actual[i] -> null
                else -> return null
            }
        }
    }
}

/** A stand-in server: [start] on a localhost port (0 = any free one), [stop] when done. */
abstract class StandInServer {
    private var server: HttpServer? = null

    /** The base URL, e.g. http://127.0.0.1:41234/ (ends with a slash). */
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    /** Answers a request with a JSON body (status 200) or throws [HttpError]. */
    protected abstract fun handle(request: Request): JsonElement

    fun start(port: Int = 0): String {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // No executor is set: requests are answered one at a time, so the state needs no locks.
        created.createContext("/") { exchange -> reply(exchange) }
        created.start()
        server = created
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(exchange: HttpExchange) {
        try {
            var request: Request? = null
            val (status, body) = try {
                request = Request(exchange)
                200 to handle(request)
            } catch (error: HttpError) {
                error.status to error.body
            } catch (error: Exception) {
                500 to buildJsonObject { put("message", error.toString()) }
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            request?.replyHeaders?.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }
}

internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.number(key: String): Double? = text(key)?.toDoubleOrNull()
