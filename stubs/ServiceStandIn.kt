// Stand-in for the app's own service (base URL https://service.example/): serves app-update.json
// from the operator's file, receives signed analytics reports (the Ed25519 signature is checked
// against the payload's devicePublicKey) and keeps them, and refuses every device activation and
// deactivation with HTTP 403 {"error": ...}. It never issues a certificate.
package com.solmevio.optionswheelhouse.stubs

import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ServiceStandIn(private val updateFile: File) : StandInServer() {
    /** A report whose signature verified: the signed payload and its signature. */
    class Report(val receivedAt: Instant, val request: JsonObject, val signature: String)

    private val received = CopyOnWriteArrayList<Report>()

    /** The reports accepted so far, oldest first. */
    val reports: List<Report> get() = received.toList()

    /** How many activation and deactivation requests were refused. */
    @Volatile
    var refusedActivations = 0
        private set

    private fun refuse(status: Int, message: String) = HttpError(status, buildJsonObject { put("error", message) })

    override fun handle(request: Request): JsonElement {
        request.match("GET", "/app-update.json")?.let {
            if (!updateFile.isFile) throw refuse(404, "No update is published.")
            return Json.parseToJsonElement(updateFile.readText())
        }
        request.match("POST", "/api/analytics/report")?.let { return receive(request.body) }
        if (request.match("POST", "/api/activation/index.php/activate") != null ||
            request.match("POST", "/api/activation/index.php/deactivate") != null
        ) {
            refusedActivations++
            throw refuse(403, "Device activation is not available from this server.")
        }
        throw refuse(404, "Not found.")
    }

    /** The signature covers the payload exactly as the app printed it, i.e. its compact JSON text. */
    private fun receive(body: String): JsonElement {
        val report = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: throw refuse(400, "The report is not a JSON object.")
        val payload = report["request"] as? JsonObject ?: throw refuse(400, "The report has no request object.")
        val signature = report.text("signature") ?: throw refuse(400, "The report has no signature.")
        val publicKeyPem = payload.text("devicePublicKey") ?: throw refuse(400, "The report names no devicePublicKey.")
        val verified = runCatching {
            val der = Base64.getMimeDecoder().decode(publicKeyPem.replace(Regex("-----[A-Z ]+-----"), ""))
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(payload.toString().toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        if (!verified) throw refuse(401, "The report signature does not verify against its devicePublicKey.")
        received += Report(Instant.now(), payload, signature)
        return buildJsonObject { put("received", true) }
    }

    companion object {
        /** Runs as a process: `ServiceStandIn <app-update.json> [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "usage: ServiceStandIn <app-update.json> [port]" }
            val base = ServiceStandIn(File(args[0])).start(args.getOrNull(1)?.toInt() ?: 0)
            println("ServiceStandIn: $base")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
