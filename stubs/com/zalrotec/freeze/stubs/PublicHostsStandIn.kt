/*
 * Requests are routed by their Host header with any port cut off; a request with no Host falls to
 * the 204 branch, and an exception in a handler is swallowed before the exchange is closed.
 */
package com.zalrotec.freeze.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

/**
 * Stand-in for the public hosts that stubs/hosts maps to this machine on port 443, which cannot be
 * reached here: HTTPS, told apart by Host. The update source (the cloud disk's public API at
 * cloud-api.yandex.net) serves the file a run hands it in [updateFile]: the resource's `modified`
 * is the file's time, the download `href` points at the file on this same server. Every other
 * host is a route probe target answering 204; a request meant for the control plane (which the app
 * tries on 443 before 8443) has its connection closed.
 */
class PublicHostsStandIn(keystore: File, password: String = "changeit") : Closeable {
    /** The file the cloud disk serves; none answers 404. */
    @Volatile var updateFile: File? = null

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = ControlPlaneStandIn.tls(keystore, password)
        createContext("/") { ex ->
            runCatching {
                when (ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
                    "control.example" -> Unit
                    DISK_HOST -> disk(ex)
                    else -> ex.sendResponseHeaders(204, -1)
                }
            }
            ex.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    override fun close() = server.stop(0)

    private fun disk(ex: HttpExchange) {
        val file = updateFile?.takeIf { it.isFile } ?: return json(ex, 404, JSONObject().put("error", "DiskNotFoundError"))
        // Only the path is matched; the query, including the public_key the real public API
        // requires, is ignored, so every public link serves the same file.
        when (ex.requestURI.path) {
            "/v1/disk/public/resources" -> json(ex, 200, JSONObject().put("name", file.name).put("size", file.length())
                .put("modified", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                    Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC))))
            "/v1/disk/public/resources/download" -> json(ex, 200, JSONObject().put("href", "https://$DISK_HOST$FILE_PATH${file.name}"))
            FILE_PATH + file.name -> {
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            else -> json(ex, 404, JSONObject().put("error", "DiskNotFoundError"))
        }
    }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val DISK_HOST = "cloud-api.yandex.net"
        const val FILE_PATH = "/v1/disk/public/file/"
    }
}
