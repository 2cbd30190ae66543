/*
 * Every answer is built from catalog.json and the files on disk at each request, so changing the
 * folder changes the next response without a restart. Port 0 lets the JDK server pick a free port,
 * which port and baseUrl read back. Any exception in the handler becomes a 500 carrying the
 * exception's message as plain text.
 */
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant

/**
 * Stand-in for the firmware server, which cannot be had here: an HTTP server on 127.0.0.1 with
 * the endpoints the app calls. It serves a folder of firmware files described by its
 * catalog.json (id, productGroup, version, hardware, description, createdAt and the files with
 * their offsets); sizes, checksums, offsets, partitions, download URLs and the manifest's counts
 * are computed from the files on each request.
 * Run: mvn -B -q compile exec:java -Dexec.mainClass=standin.FirmwareServerKt -Dexec.arguments=8080,stubs/firmware-sample
 */
class FirmwareServer(private val folder: File, port: Int = 0) {

    private class CatalogEntry(
        val id: String, val productGroup: String, val version: String, val hardware: String,
        val description: String, val createdAt: String, val files: List<CatalogFile>
    )

    private class CatalogFile(val offset: String, val file: String)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
    }

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun catalog(): List<CatalogEntry> =
        File(folder, "catalog.json").reader().use { gson.fromJson(it, Array<CatalogEntry>::class.java).toList() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val host = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val entries = catalog()
        when {
            path == "/api/mobile/manifest" -> json(exchange, manifest(entries, host))
            path == "/api/product-groups" -> json(exchange, entries.map { it.productGroup }.distinct())
            path == "/api/firmwares" -> json(exchange, entries.filter { matches(it, query) }.map { item(it, host) })
            path.startsWith("/api/firmwares/") && path.endsWith("/download") -> {
                val id = path.removePrefix("/api/firmwares/").removeSuffix("/download")
                val part = query["part"]?.toIntOrNull() ?: 0
                val file = entries.find { it.id == id }?.files?.sortedBy { offsetOf(it.offset) }?.getOrNull(part)
                if (file == null) respond(exchange, 404, "text/plain", "no such firmware part".toByteArray())
                else respond(exchange, 200, "application/octet-stream", File(folder, file.file).readBytes())
            }
            path.startsWith("/files/") -> {
                val name = path.removePrefix("/files/")
                if (entries.none { e -> e.files.any { it.file == name } }) respond(exchange, 404, "text/plain", "no such file".toByteArray())
                else respond(exchange, 200, "application/octet-stream", File(folder, name).readBytes())
            }
            else -> respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun matches(entry: CatalogEntry, query: Map<String, String>): Boolean {
        val group = query["productGroup"]
        val offset = query["offset"]
        val hardware = query["hardware"]
        val search = query["search"]?.lowercase()
        return (group == null || entry.productGroup.equals(group, ignoreCase = true)) &&
            (offset == null || entry.files.any { offsetOf(it.offset) == offsetOf(offset) }) &&
            (hardware == null || entry.hardware.equals(hardware, ignoreCase = true)) &&
            (search == null || listOf(entry.id, entry.productGroup, entry.version, entry.description)
                .plus(entry.files.map { it.file }).any { search in it.lowercase() })
    }

    private fun offsetOf(text: String): Int =
        if (text.startsWith("0x", ignoreCase = true)) text.substring(2).toInt(16) else text.toInt()

    private fun offsetInfo(offset: Int): Map<String, Any> {
        val type = when (offset) {
            0 -> "Merged"
            0x1000 -> "Bootloader"
            0x8000 -> "Partition Table"
            0xE000 -> "OTA Data"
            else -> "App"
        }
        val hex = String.format("0x%X", offset)
        return linkedMapOf("offset" to hex, "offsetDecimal" to offset, "type" to type.lowercase(), "label" to "$hex ($type)")
    }

    private fun digest(algorithm: String, data: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }

    private fun item(entry: CatalogEntry, host: String): Map<String, Any> {
        val partitions = entry.files.sortedBy { offsetOf(it.offset) }.mapIndexed { index, file ->
            val data = File(folder, file.file).readBytes()
            val info = offsetInfo(offsetOf(file.offset))
            linkedMapOf(
                "index" to index, "offset" to info.getValue("offset"), "offsetDecimal" to info.getValue("offsetDecimal"),
                "label" to info.getValue("label"), "originalName" to file.file, "size" to data.size.toLong(),
                "md5" to digest("MD5", data), "sha256" to digest("SHA-256", data), "downloadUrl" to "$host/files/${file.file}"
            )
        }
        val first = partitions.first()
        val multi = partitions.size > 1
        return linkedMapOf(
            "id" to entry.id, "productGroup" to entry.productGroup, "version" to entry.version,
            "hardware" to entry.hardware, "description" to entry.description,
            "offset" to first.getValue("offset"), "offsetDecimal" to first.getValue("offsetDecimal"),
            "offsetLabel" to if (multi) "Multi-part (${partitions.size})" else first.getValue("label"),
            "isMultiPart" to multi, "originalName" to partitions.joinToString(", ") { it.getValue("originalName").toString() },
            "size" to partitions.sumOf { it.getValue("size") as Long },
            "md5" to if (multi) "" else first.getValue("md5"), "sha256" to if (multi) "" else first.getValue("sha256"),
            "createdAt" to entry.createdAt, "downloadUrl" to if (multi) "" else first.getValue("downloadUrl"), "metadataUrl" to "",
            "partitions" to if (multi) partitions else emptyList()
        )
    }

    private fun manifest(entries: List<CatalogEntry>, host: String) = linkedMapOf(
        "success" to true,
        "supportedOffsets" to entries.flatMap { e -> e.files.map { offsetOf(it.offset) } }.distinct().sorted().map { offsetInfo(it) },
        "generatedAt" to Instant.now().toString(),
        "totalFirmwares" to entries.size,
        "catalog" to entries.groupBy { it.productGroup }.map { (group, items) ->
            linkedMapOf(
                "productGroup" to group, "count" to items.size,
                "latestVersion" to items.maxByOrNull { it.createdAt }?.version,
                "firmwares" to items.map { item(it, host) }
            )
        }
    )

    private fun json(exchange: HttpExchange, body: Any) =
        respond(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun respond(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    val server = FirmwareServer(File(args.getOrElse(1) { "stubs/firmware-sample" }), args.getOrElse(0) { "8080" }.toInt()).start()
    println("Firmware server stand-in on ${server.baseUrl}")
}
