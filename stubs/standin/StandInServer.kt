// Stand-in for the project's servers (appdata, editions issue lists, distribution, cover images,
// slot ads and Tulo event intake): one local HTTP server serving the files in stubs/data.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object StandInServer {
    private const val JSON = "application/json; charset=utf-8"

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port = 0
    private var dataDir = File("stubs/data")

    // Issue entries per org, still holding the "pages" and "adSlot" fields that packages are built from.
    private val issues = LinkedHashMap<String, MutableList<JsonObject>>()
    private val events = mutableListOf<String>()

    val tuloEvents: List<String>
        get() = synchronized(lock) { events.toList() }

    fun start(port: Int = 8089, dataDir: File = File("stubs/data")): String {
        val baseUrl = "http://localhost:$port"
        synchronized(lock) {
            if (server != null && this.port == port) return baseUrl
            stop()
            this.port = port
            this.dataDir = dataDir
            issues.clear()
            events.clear()
            val files = File(dataDir, "editions").listFiles()?.filter { it.extension == "json" }.orEmpty()
            for (file in files.sortedBy { it.name }) {
                val list = JsonParser.parseString(file.readText()).asJsonObject.getAsJsonArray("issues")
                issues[file.nameWithoutExtension] = list.map { it.asJsonObject }.toMutableList()
            }
            // Daemon handler threads, so a test JVM is not kept alive by them.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
            val s = HttpServer.create(InetSocketAddress(port), 0)
            s.createContext("/") { exchange -> handle(exchange) }
            s.executor = pool
            s.start()
            server = s
            executor = pool
        }
        return baseUrl
    }

    fun stop() {
        synchronized(lock) {
            server?.stop(0)
            executor?.shutdown()
            server = null
            executor = null
        }
    }

    fun addIssue(org: String, issueJson: String) {
        val issue = JsonParser.parseString(issueJson).asJsonObject
        synchronized(lock) { issues.getOrPut(org) { mutableListOf() }.add(issue) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toInt() ?: 8089)
        println("Stand-in server running at $url")
        Thread.currentThread().join()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val parts = path.trim('/').split('/')
            // "{server}" becomes the address the client used to reach this server.
            val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "localhost:$port")
            when {
                exchange.requestMethod == "POST" && path == "/tulo/event" -> {
                    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    println("TULO $body")
                    synchronized(lock) { events.add(body) }
                    send(exchange, 200)
                }
                exchange.requestMethod != "GET" -> send(exchange, 405)
                parts.size == 3 && parts[0] == "appdata" && parts[2] == "appconfig.json" ->
                    sendText(exchange, File(dataDir, "appconfig/${parts[1]}.json"), base, JSON)
                path == "/editions/issues.json" -> sendList(exchange, issueList(null)!!, base)
                parts.size == 3 && parts[0] == "editions" && parts[2] == "issues.json" -> {
                    val list = issueList(parts[1])
                    if (list == null) send(exchange, 404) else sendList(exchange, list, base)
                }
                parts.size == 2 && parts[0] == "covers" -> {
                    val file = File(dataDir, "covers/${parts[1]}")
                    if (file.isFile) send(exchange, 200, file.readBytes(), "image/png") else send(exchange, 404)
                }
                path == "/dist/entitlements" ->
                    send(exchange, 200, """{"entitlements":[]}""".toByteArray(), JSON)
                parts.size == 3 && parts[0] == "dist" && parts[1] == "packages" -> sendPackage(exchange, parts[2], base)
                parts.size == 3 && parts[0] == "ads" && parts[2] == "slotads.js" ->
                    sendText(exchange, File(dataDir, "ads/slotads.js"), base, "application/javascript; charset=utf-8")
                else -> send(exchange, 404)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                send(exchange, 500)
            } catch (ignored: Exception) {
                // Headers were already sent; closing the exchange is all that is left.
            }
        } finally {
            exchange.close()
        }
    }

    // The list as served: entries without package-only fields. null org merges all orgs; an unknown org gives null.
    private fun issueList(org: String?): JsonObject? {
        val array = JsonArray()
        synchronized(lock) {
            if (org != null && org !in issues) return null
            for ((listOrg, entries) in issues) {
                if (org != null && listOrg != org) continue
                for (entry in entries) {
                    array.add(entry.deepCopy().apply {
                        remove("pages")
                        remove("adSlot")
                        if (!has("org")) addProperty("org", listOrg)
                    })
                }
            }
        }
        return JsonObject().apply { add("issues", array) }
    }

    private fun sendList(exchange: HttpExchange, list: JsonObject, base: String) {
        val body = gson.toJson(list).replace("{server}", base).toByteArray()
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(body).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.set("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match")?.trim() == etag) {
            send(exchange, 304)
        } else {
            send(exchange, 200, body, JSON)
        }
    }

    private fun sendPackage(exchange: HttpExchange, uuid: String, base: String) {
        val found = synchronized(lock) {
            issues.entries.firstNotNullOfOrNull { (org, list) ->
                list.firstOrNull { it.get("uuid")?.asString.equals(uuid, ignoreCase = true) }?.let { org to it }
            }
        }
        if (found == null) {
            send(exchange, 404)
            return
        }
        val (org, entry) = found
        if (entry.get("free")?.asBoolean != true) {
            send(exchange, 403)
            return
        }
        val pkg = JsonObject().apply {
            add("uuid", entry.get("uuid"))
            add("title", entry.get("title"))
            add("product", entry.get("product"))
            addProperty("org", entry.get("org")?.asString ?: org)
            entry.get("adSlot")?.let { add("adSlot", it) }
            add("pages", entry.get("pages") ?: JsonArray())
        }
        val dist = JsonParser.parseString(File(dataDir, "dist.json").readText()).asJsonObject
        val decoder = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(decoder.decode(dist.get("key").asString), "AES"),
            IvParameterSpec(decoder.decode(dist.get("iv").asString)),
        )
        val body = cipher.doFinal(gson.toJson(pkg).replace("{server}", base).toByteArray())
        send(exchange, 200, body, "application/octet-stream")
    }

    private fun sendText(exchange: HttpExchange, file: File, base: String, contentType: String) {
        if (!file.isFile) {
            send(exchange, 404)
            return
        }
        send(exchange, 200, file.readText().replace("{server}", base).toByteArray(), contentType)
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray = ByteArray(0), contentType: String? = null) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        // -1 means no body, which 304 requires.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
