// Stand-in for the SDK's servers, on 127.0.0.1: it answers each endpoint the SDK calls from the
// files in its data folder and from what it was sent, and records every request it gets.
// Point the SDK at it with the system property saykit.server.url set to [baseUrl].
package standin

import com.github.luben.zstd.Zstd
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.GZIPOutputStream

class StandInServer(private val dataDir: File) : AutoCloseable {
    /** A request as the server got it. */
    data class Received(val method: String, val path: String, val query: String?, val body: String)

    /** The codes the localization answer names its compression by. */
    enum class Compression(val code: Int) { GZip(1), Brotli(2), ZStd(3) }

    /** How localization answers are compressed. */
    @Volatile
    var compression = Compression.GZip

    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val body = it.requestBody.readBytes().decodeToString()
                val path = it.requestURI.path
                received.add(Received(it.requestMethod, path, it.requestURI.rawQuery, body))
                val segments = path.trim('/').split('/')
                val answer = when (segments.firstOrNull()) {
                    "config" -> file("config", "${segments.last()}.json")?.readBytes()
                    "localization" -> localizationAnswer(body)
                    "events" -> eventsAnswer(body)
                    "live" -> when (segments.getOrNull(1)) {
                        "attribution" -> attributionAnswer(body)
                        "request" -> liveRequestAnswer(body)
                        else -> pingAnswer(it.requestURI.rawQuery)
                    }
                    "gamesupport" -> file("support", "index.html")?.readBytes()
                    "offerwall" -> file("offerwall", if (segments.getOrNull(1) == "rewards") "rewards.json" else "index.html")?.readBytes()
                    // Purchase validation: the verdict in iap/verify.json, the same for every purchase.
                    "iap" -> file("iap", "verify.json")?.readBytes()
                    else -> null
                }
                respond(it, answer)
            }
        }
        server.start()
    }

    private fun file(folder: String, name: String) = File(File(dataDir, folder), name).takeIf { it.isFile }

    private fun respond(exchange: HttpExchange, answer: ByteArray?) {
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    /** Every analytics event posted so far, in order. */
    val events: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /**
     * Keeps the posted events and answers with how many it holds; the status is "ok", or the text
     * of analytics/status in the data folder.
     */
    private fun eventsAnswer(body: String): ByteArray {
        gson.fromJson(body, JsonObject::class.java).getAsJsonArray("events").forEach { events.add(it.asJsonObject) }
        val answer = JsonObject()
        answer.addProperty("status", file("analytics", "status")?.readText()?.trim() ?: "ok")
        answer.addProperty("stored", events.size)
        return answer.toString().toByteArray()
    }

    /** Every attribution posted so far, in order. */
    val attributions: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /**
     * Keeps the posted attribution and answers that it was stored, with how many it holds; the
     * fields of attribution/answer.json in the data folder (retry, reloadConfig, ...) are added.
     */
    private fun attributionAnswer(body: String): ByteArray {
        attributions.add(gson.fromJson(body, JsonObject::class.java))
        val answer = file("attribution", "answer.json")?.let { gson.fromJson(it.readText(), JsonObject::class.java) } ?: JsonObject()
        if (!answer.has("success")) answer.addProperty("success", 1)
        answer.addProperty("stored", attributions.size)
        return answer.toString().toByteArray()
    }

    /**
     * Answers each live request of the batch that has a file live/request/<name>.json with that
     * file's JSON, and adds the answers of live/responses.json (a JSON array), if given.
     */
    private fun liveRequestAnswer(body: String): ByteArray {
        val responses = com.google.gson.JsonArray()
        gson.fromJson(body, JsonObject::class.java).getAsJsonArray("requests").forEach { request ->
            val name = request.asJsonObject.get("request").asString
            file("live/request", "$name.json")?.let { answer ->
                responses.add(JsonObject().apply {
                    addProperty("request", name)
                    add("response", com.google.gson.JsonParser.parseString(answer.readText()))
                })
            }
        }
        file("live", "responses.json")?.let { responses.addAll(com.google.gson.JsonParser.parseString(it.readText()).asJsonArray) }
        return JsonObject().apply { add("responses", responses) }.toString().toByteArray()
    }

    /** Answers a live-updates ping with live/ping/<kind>.json, else live/ping.json. */
    private fun pingAnswer(query: String?): ByteArray? {
        val kind = query.orEmpty().split('&').firstOrNull { it.startsWith("kind=") }?.removePrefix("kind=")
        return (file("live/ping", "$kind.json") ?: file("live", "ping.json"))?.readBytes()
    }

    /**
     * The localizations of the languages asked for whose stored version differs from the one
     * asked with, in the binary form the SDK reads: a flag byte, the compression code, the keys,
     * then each language with its texts and its 8-character version.
     */
    fun localizationAnswer(request: String): ByteArray {
        val asked: Map<String, String?> = gson.fromJson(request, object : TypeToken<Map<String, String?>>() {}.type)
        val found = asked.mapNotNull { (language, version) ->
            file("localization", "$language.json")
                ?.let { gson.fromJson(it.readText(), JsonObject::class.java) }
                ?.takeIf { it.get("version").asString != version }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeByte(if (found.isEmpty()) 0 else 1)
        if (found.isEmpty()) return out.toByteArray()
        val keys = found.flatMap { it.getAsJsonObject("translations").keySet() }.distinct()
        data.writeInt(compression.code)
        writeBlock(data, keys)
        for (localization in found) {
            val language = localization.get("language").asString.toByteArray()
            data.writeByte(language.size)
            data.write(language)
            val texts = localization.getAsJsonObject("translations")
            writeBlock(data, keys.map { texts.get(it)?.asString.orEmpty() })
            data.write(localization.get("version").asString.toByteArray().copyOf(8))
        }
        return out.toByteArray()
    }

    /** A list of strings, each after its 16-bit length, compressed and sized. */
    private fun writeBlock(data: DataOutputStream, strings: List<String>) {
        val plain = ByteArrayOutputStream()
        DataOutputStream(plain).use { out ->
            strings.forEach { out.writeShort(it.toByteArray().size); out.write(it.toByteArray()) }
        }
        val packed = compress(plain.toByteArray(), compression)
        data.writeInt(packed.size)
        data.write(packed)
    }

    override fun close() = server.stop(0)

    companion object {
        fun compress(bytes: ByteArray, compression: Compression): ByteArray = when (compression) {
            Compression.GZip -> ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(bytes) } }.toByteArray()
            Compression.ZStd -> Zstd.compress(bytes)
            Compression.Brotli -> brotliStored(bytes)
        }

        /**
         * A brotli stream made of uncompressed meta-blocks, which every brotli decoder reads:
         * the window bits, each block's header and bytes, then the last, empty block.
         */
        private fun brotliStored(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            var bits = 0L
            var count = 0
            fun put(value: Long, width: Int) {
                bits = bits or (value shl count)
                count += width
                while (count >= 8) {
                    out.write((bits and 0xFF).toInt())
                    bits = bits ushr 8
                    count -= 8
                }
            }
            fun align() { if (count > 0) put(0, 8 - count) }
            put(0, 1) // window of 16 bits
            bytes.asList().chunked(65536).forEach { chunk ->
                put(0, 1) // not the last block
                put(0, 2) // the length in four nibbles
                put((chunk.size - 1).toLong(), 16)
                put(1, 1) // uncompressed
                align()
                out.write(chunk.toByteArray())
            }
            put(1, 1) // the last block
            put(1, 1) // and it is empty
            align()
            return out.toByteArray()
        }
    }
}
