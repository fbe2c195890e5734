// Stand-in for the Microsoft Graph v1.0 service (OneDrive), which the tests can't reach: a small
// working HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver carries the HTTP) that keeps one drive
// in a folder on disk and answers the calls com.cylenex.onedrive makes. Every answer is computed
// from what is stored: files under <root>/drive, item ids and client timestamps under
// <root>/.standin, deleted items under <root>/recycle, upload sessions under <root>/sessions.
//
//   val graph = GraphStandIn(File("target/graph")).start()
//   graph.pointAppAtIt()      // System property onedrive.graph.url = graph.baseUrl
//   ...
//   graph.shutdown()
//
// It accepts the access tokens issued by the MSAL stand-in (PublicClientApplication.accountForToken)
// and any added with addToken(). Requests without a valid token get 401.
package com.cylenex.onedrive.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.identity.client.PublicClientApplication
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.Buffer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * [root] holds the drive; [quotaTotal] is the drive's size; [driveType] is "personal" or
 * "business"; [fixedPort] 0 takes any free port (give one to keep upload URLs valid over a restart).
 */
class GraphStandIn(
    val root: File,
    private val quotaTotal: Long = 5L * 1024 * 1024 * 1024,
    private val driveType: String = "personal",
    private val fixedPort: Int = 0,
) {
    private var server: HttpServer? = null
    private var port = 0
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val driveDir = File(root, "drive")
    private val recycleDir = File(root, "recycle")
    private val sessionsDir = File(root, "sessions")
    private val metaDir = File(root, ".standin")
    private val indexFile = File(metaDir, "index.properties")
    private val fsInfoFile = File(metaDir, "fsinfo.properties")
    private val driveFile = File(metaDir, "drive.properties")
    private val deletedFile = File(metaDir, "deleted.properties")
    private val index = Properties()   // item id -> path relative to driveDir ("" is the root)
    private val fsInfo = Properties()  // item id -> "created,lastModified" client times (ms)
    private val deletedLog = Properties() // deleted item id -> "time(ms)|path it had"
    private val extraTokens = ConcurrentHashMap<String, String>()
    private val copyJobs = ConcurrentHashMap<String, String>()
    private val hashCache = ConcurrentHashMap<String, Array<String>>()
    private var failures = ArrayList<Int>()
    lateinit var driveId: String
        private set

    /** Number of requests answered, for tests. */
    @Volatile
    var requestCount = 0
        private set

    val baseUrl: String
        get() = url("/v1.0")

    fun start(): GraphStandIn {
        driveDir.mkdirs(); recycleDir.mkdirs(); sessionsDir.mkdirs(); metaDir.mkdirs()
        load(indexFile, index)
        load(fsInfoFile, fsInfo)
        load(deletedFile, deletedLog)
        val d = Properties()
        load(driveFile, d)
        driveId = d.getProperty("id") ?: newId().lowercase().also { d.setProperty("id", it); save(driveFile, d) }
        index.setProperty(ROOT_ID, "")
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), fixedPort), 50)
        http.createContext("/") { exchange -> serve(exchange) }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "graph-standin").apply { isDaemon = true } }
        http.start()
        server = http
        port = http.address.port
        return this
    }

    /** Points the app's Graph client at this server (system property onedrive.graph.url). */
    fun pointAppAtIt() {
        System.setProperty("onedrive.graph.url", baseUrl)
    }

    fun shutdown() {
        if (System.getProperty("onedrive.graph.url") == baseUrl) System.clearProperty("onedrive.graph.url")
        server?.stop(0)
        server = null
    }

    /** Accepts a token for the given user name, besides those of the MSAL stand-in. */
    fun addToken(token: String, userName: String) {
        extraTokens[token] = userName
    }

    /** The next [count] Graph API requests are answered with [status] (e.g. 503 or 429). */
    fun failNext(count: Int, status: Int) = synchronized(lock) {
        repeat(count) { failures.add(status) }
    }

    /** The file that holds the item at a drive path like "/Docs/a.txt", for tests. */
    fun fileAt(path: String): File? = synchronized(lock) { resolve(path.trim('/')) }

    // ---------------------------------------------------------------- dispatch

    /** One HTTP request as the handlers see it. */
    private class RecordedRequest(val method: String?, val requestUrl: HttpUrl?, private val headers: Map<String, String>, val body: Buffer) {
        fun getHeader(name: String): String? = headers[name.lowercase()]
    }

    /** One HTTP answer. */
    private class MockResponse {
        var code = 200
        val headers = LinkedHashMap<String, String>()
        var body: Buffer? = null
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setHeader(name: String, value: String) = apply { headers[name] = value }
        fun setBody(body: String) = apply { this.body = Buffer().writeUtf8(body) }
        fun setBody(body: Buffer) = apply { this.body = body }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val body = Buffer()
            exchange.requestBody.use { body.readFrom(it) }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val uri = exchange.requestURI
            val url = ("http://127.0.0.1:$port" + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")).toHttpUrl()
            val response = synchronized(lock) { answer(RecordedRequest(exchange.requestMethod, url, headers, body)) }
            for ((k, v) in response.headers) exchange.responseHeaders.set(k, v)
            val out = response.body
            if (out == null || out.size == 0L) {
                exchange.sendResponseHeaders(response.code, -1)
            } else {
                exchange.sendResponseHeaders(response.code, out.size)
                exchange.responseBody.use { out.copyTo(it) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        requestCount++
        val url = request.requestUrl ?: return error(400, "invalidRequest", "No URL")
        val segments = url.encodedPath.removePrefix("/")
        return try {
            when {
                segments.startsWith("upload/") -> uploadSession(request, segments.removePrefix("upload/"))
                segments.startsWith("download/") -> download(request, segments.removePrefix("download/"))
                segments.startsWith("monitor/") -> monitor(segments.removePrefix("monitor/"))
                segments.startsWith("v1.0/") -> api(request, url, segments.removePrefix("v1.0/"))
                else -> error(404, "itemNotFound", "No such resource")
            }
        } catch (e: Exception) {
            error(500, "generalException", e.toString())
        }
    }

    private fun api(request: RecordedRequest, url: HttpUrl, path: String): MockResponse {
        val user = userFor(request.getHeader("Authorization"))
            ?: return error(401, "InvalidAuthenticationToken", "Access token is empty or invalid")
        if (failures.isNotEmpty()) {
            val status = failures.removeAt(0)
            return error(status, "serviceNotAvailable", "Failure requested by the test").setHeader("Retry-After", "1")
        }
        val method = request.method ?: "GET"
        val select = url.queryParameter("select") ?: url.queryParameter("\$select")
        when {
            path == "me" && method == "GET" -> return json(200, me(user))
            path == "me/drive" && method == "GET" -> return json(200, drive(user))
            path == "me/drive/sharedWithMe" && method == "GET" -> return json(200, JsonObject().apply { add("value", JsonArray()) })
            path == "sites" || path.startsWith("sites/") -> return json(200, JsonObject().apply { add("value", JsonArray()) })
        }
        val driveMatch = Regex("^(?:me/drive|drives/([^/]+))/(root|items/([^/:]+))(.*)$").find(path)
            ?: return error(400, "invalidRequest", "Unsupported request $method /$path")
        val d = driveMatch.groupValues[1]
        if (d.isNotEmpty() && decode(d) != driveId) return error(404, "itemNotFound", "No such drive $d")
        val baseId = if (driveMatch.groupValues[2] == "root") ROOT_ID else decode(driveMatch.groupValues[3])
        var rest = driveMatch.groupValues[4]
        var rel = index.getProperty(baseId) ?: return error(404, "itemNotFound", "Item not found")
        var named: String? = null
        if (rest.startsWith(":")) {
            // ":<path>" or ":<path>:" or ":<path>:/action"; slashes may come encoded as %2F
            val close = rest.indexOf(':', 1)
            val pathPart = if (close < 0) rest.substring(1) else rest.substring(1, close)
            rest = if (close < 0) "" else rest.substring(close + 1)
            named = join(rel, decode(pathPart))
        }
        val action = rest.trim('/')
        if (named != null) {
            val file = resolve(named)
            if (file == null) {
                // Only uploads may name an item that does not exist yet.
                return when {
                    action == "content" && method == "PUT" -> putContent(named, request)
                    action == "createUploadSession" && method == "POST" -> createSession(named, request)
                    else -> error(404, "itemNotFound", "Item not found")
                }
            }
            rel = relOf(file)
        }
        val id = idFor(rel)
        return when {
            action.isEmpty() && method == "GET" -> json(200, item(rel, select))
            action.isEmpty() && method == "PATCH" -> update(id, rel, request)
            action.isEmpty() && method == "DELETE" -> delete(id, rel, false)
            action == "permanentDelete" && method == "POST" -> delete(id, rel, true)
            action == "children" && method == "GET" -> children(rel, url, select)
            action == "children" && method == "POST" -> createChild(rel, request)
            action == "content" && method == "PUT" -> putContent(rel, request)
            action == "content" && method == "GET" -> MockResponse().setResponseCode(302).setHeader("Location", downloadUrl(id))
            action == "createUploadSession" && method == "POST" -> createSession(rel, request)
            action == "copy" && method == "POST" -> copy(rel, request)
            action == "delta" && method == "GET" -> delta(rel, url)
            else -> error(400, "invalidRequest", "Unsupported request $method /$path")
        }
    }

    // ---------------------------------------------------------------- resources

    private fun userFor(authorization: String?): String? {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null
        val token = authorization.substring(7)
        extraTokens[token]?.let { return it }
        return PublicClientApplication.accountForToken(token)?.username
    }

    private fun userId(user: String): String = UUID.nameUUIDFromBytes(user.lowercase().toByteArray()).toString()

    private fun me(user: String) = JsonObject().apply {
        addProperty("id", userId(user))
        addProperty("displayName", user.substringBefore('@'))
        addProperty("userPrincipalName", user)
        addProperty("mail", user)
    }

    private fun drive(user: String): JsonObject {
        val stored = sizeOf(driveDir)
        val deleted = sizeOf(recycleDir)
        val used = stored + deleted
        return JsonObject().apply {
            addProperty("id", driveId)
            addProperty("name", "OneDrive")
            addProperty("driveType", driveType)
            add("owner", JsonObject().apply {
                add("user", JsonObject().apply {
                    addProperty("displayName", user.substringBefore('@'))
                    addProperty("id", userId(user))
                })
            })
            add("quota", JsonObject().apply {
                addProperty("total", quotaTotal)
                addProperty("used", used)
                addProperty("deleted", deleted)
                addProperty("remaining", maxOf(0L, quotaTotal - used))
                addProperty("state", if (used >= quotaTotal) "exceeded" else "normal")
            })
        }
    }

    private fun item(rel: String, select: String?): JsonObject {
        val file = fileOf(rel)
        val id = idFor(rel)
        val o = JsonObject()
        o.addProperty("id", id)
        o.addProperty("name", if (rel.isEmpty()) "root" else file.name)
        val version = version(file)
        o.addProperty("eTag", "\"{$id},$version\"")
        o.addProperty("cTag", "\"c:{$id},$version\"")
        o.addProperty("size", if (file.isDirectory) sizeOf(file) else file.length())
        val serverTime = Instant.ofEpochMilli(file.lastModified())
        o.addProperty("lastModifiedDateTime", iso(serverTime))
        o.addProperty("createdDateTime", iso(serverTime))
        val times = fsInfo.getProperty(id)?.split(",")
        o.add("fileSystemInfo", JsonObject().apply {
            addProperty("createdDateTime", iso(Instant.ofEpochMilli(times?.get(0)?.toLong() ?: file.lastModified())))
            addProperty("lastModifiedDateTime", iso(Instant.ofEpochMilli(times?.get(1)?.toLong() ?: file.lastModified())))
        })
        if (rel.isNotEmpty()) {
            val parentRel = rel.substringBeforeLast('/', "")
            o.add("parentReference", JsonObject().apply {
                addProperty("driveId", driveId)
                addProperty("driveType", driveType)
                addProperty("id", idFor(parentRel))
                addProperty("path", "/drive/root:" + if (parentRel.isEmpty()) "" else "/$parentRel")
            })
        } else {
            o.add("parentReference", JsonObject().apply {
                addProperty("driveId", driveId)
                addProperty("driveType", driveType)
            })
            o.add("root", JsonObject())
        }
        if (file.isDirectory) {
            o.add("folder", JsonObject().apply { addProperty("childCount", file.list()?.size ?: 0) })
        } else {
            val hashes = hashes(file)
            o.add("file", JsonObject().apply {
                addProperty("mimeType", mimeType(file.name))
                add("hashes", JsonObject().apply {
                    addProperty("quickXorHash", hashes[0])
                    addProperty("sha1Hash", hashes[1])
                })
            })
            if (select == null || select.contains("downloadUrl")) {
                o.addProperty("@microsoft.graph.downloadUrl", downloadUrl(id))
            }
        }
        if (select != null) {
            val keep = select.split(",").map { it.trim() }.toSet()
            for (key in o.keySet().toList()) {
                if (key !in keep && !key.startsWith("@")) o.remove(key)
            }
        }
        return o
    }

    private fun children(rel: String, url: HttpUrl, select: String?): MockResponse {
        val dir = fileOf(rel)
        if (!dir.isDirectory) return error(400, "invalidRequest", "Not a folder")
        val top = (url.queryParameter("top") ?: url.queryParameter("\$top"))?.toIntOrNull()?.coerceIn(1, 1000) ?: 200
        val skip = url.queryParameter("\$skiptoken")?.toIntOrNull() ?: 0
        val names = (dir.list() ?: arrayOf()).sortedBy { it.lowercase() }
        val page = names.drop(skip).take(top)
        val value = JsonArray()
        for (name in page) value.add(item(join(rel, name), select))
        val o = JsonObject()
        o.add("value", value)
        if (skip + page.size < names.size) {
            o.addProperty("@odata.nextLink", url.newBuilder().host("127.0.0.1").removeAllQueryParameters("\$skiptoken")
                .addQueryParameter("\$skiptoken", (skip + page.size).toString()).build().toString())
        }
        return json(200, o)
    }

    /**
     * Delta over the subtree, in pages; the last page ends with a deltaLink whose token is the
     * time it was issued. The stand-in keeps no per-change log of live items, so every call lists
     * all items of the subtree (Graph may repeat unchanged items too), followed by the items
     * deleted since the token.
     */
    private fun delta(rel: String, url: HttpUrl): MockResponse {
        val since = url.queryParameter("token")?.toLongOrNull()
        val all = ArrayList<String>()
        fun walk(r: String) {
            all.add(r)
            val f = fileOf(r)
            if (f.isDirectory) for (n in (f.list() ?: arrayOf()).sorted()) walk(join(r, n))
        }
        walk(rel)
        if (since != null) {
            for (id in deletedLog.stringPropertyNames().sorted()) {
                val (time, path) = deletedLog.getProperty(id).split("|", limit = 2)
                if (time.toLong() >= since && (rel.isEmpty() || path == rel || path.startsWith("$rel/"))) all.add("\u0000$id")
            }
        }
        val top = url.queryParameter("top")?.toIntOrNull()?.coerceIn(1, 1000) ?: 200
        val skip = url.queryParameter("\$skiptoken")?.toIntOrNull() ?: 0
        val page = all.drop(skip).take(top)
        val value = JsonArray()
        for (r in page) {
            if (r.startsWith("\u0000")) {
                value.add(JsonObject().apply {
                    addProperty("id", r.substring(1))
                    add("deleted", JsonObject().apply { addProperty("state", "deleted") })
                })
            } else {
                value.add(item(r, null))
            }
        }
        val o = JsonObject()
        o.add("value", value)
        // "issued" carries the time the enumeration began across its pages; it becomes the token.
        val issued = url.queryParameter("issued")?.toLongOrNull() ?: System.currentTimeMillis()
        val next = url.newBuilder().host("127.0.0.1").removeAllQueryParameters("\$skiptoken")
            .removeAllQueryParameters("token").removeAllQueryParameters("issued")
        if (skip + page.size < all.size) {
            if (since != null) next.addQueryParameter("token", since.toString())
            o.addProperty("@odata.nextLink", next.addQueryParameter("\$skiptoken", (skip + page.size).toString())
                .addQueryParameter("issued", issued.toString()).build().toString())
        } else {
            o.addProperty("@odata.deltaLink", next.addQueryParameter("token", issued.toString()).build().toString())
        }
        return json(200, o)
    }

    private fun createChild(parentRel: String, request: RecordedRequest): MockResponse {
        val parent = fileOf(parentRel)
        if (!parent.isDirectory) return error(400, "invalidRequest", "Parent is not a folder")
        val body = parseBody(request) ?: return error(400, "invalidRequest", "No body")
        val name = body.get("name")?.asString ?: return error(400, "invalidRequest", "No name")
        if (!validName(name)) return error(400, "invalidRequest", "Invalid name")
        if (!body.has("folder")) return error(400, "invalidRequest", "Only folders can be created here")
        val behavior = body.get("@microsoft.graph.conflictBehavior")?.asString ?: "fail"
        val target = resolve(join(parentRel, name))
        if (target != null) {
            when (behavior) {
                "replace" -> { deleteTree(target); dropIndex(relOf(target)) }
                "rename" -> return createFolder(parentRel, uniqueName(parent, name))
                else -> return error(409, "nameAlreadyExists", "An item with the same name already exists")
            }
        }
        return createFolder(parentRel, name)
    }

    private fun createFolder(parentRel: String, name: String): MockResponse {
        val rel = join(parentRel, name)
        fileOf(rel).mkdirs()
        idFor(rel)
        return json(201, item(rel, null))
    }

    private fun update(id: String, rel: String, request: RecordedRequest): MockResponse {
        if (rel.isEmpty()) return error(400, "invalidRequest", "The root can't be changed")
        val body = parseBody(request) ?: return error(400, "invalidRequest", "No body")
        var newRel = rel
        val newName = body.get("name")?.asString
        val newParentId = body.getAsJsonObject("parentReference")?.get("id")?.asString
        if (newName != null || newParentId != null) {
            if (newName != null && !validName(newName)) return error(400, "invalidRequest", "Invalid name")
            val parentRel = if (newParentId != null) (index.getProperty(newParentId)
                ?: return error(404, "itemNotFound", "Parent not found")) else rel.substringBeforeLast('/', "")
            val target = join(parentRel, newName ?: fileOf(rel).name)
            if (!target.equals(rel, ignoreCase = true) && resolve(target) != null) {
                return error(409, "nameAlreadyExists", "An item with the same name already exists")
            }
            if (target != rel) {
                val src = fileOf(rel)
                val modified = src.lastModified()
                if (!src.renameTo(fileOf(target))) return error(500, "generalException", "Can't move")
                fileOf(target).setLastModified(modified)
                moveIndex(rel, target)
                newRel = target
            }
        }
        body.getAsJsonObject("fileSystemInfo")?.let { fsi ->
            val old = fsInfo.getProperty(id)?.split(",")
            val file = fileOf(newRel)
            val created = fsi.get("createdDateTime")?.takeIf { !it.isJsonNull }?.asString?.let { Instant.parse(it).toEpochMilli() }
                ?: old?.get(0)?.toLong() ?: file.lastModified()
            val modified = fsi.get("lastModifiedDateTime")?.takeIf { !it.isJsonNull }?.asString?.let { Instant.parse(it).toEpochMilli() }
                ?: old?.get(1)?.toLong() ?: file.lastModified()
            fsInfo.setProperty(id, "$created,$modified")
            save(fsInfoFile, fsInfo)
            // A change is a change on the server too.
            file.setLastModified(System.currentTimeMillis())
        }
        return json(200, item(newRel, null))
    }

    private fun delete(id: String, rel: String, permanent: Boolean): MockResponse {
        if (rel.isEmpty()) return error(403, "accessDenied", "The root can't be deleted")
        val file = fileOf(rel)
        if (permanent) {
            deleteTree(file)
        } else {
            val bin = File(recycleDir, id)
            deleteTree(bin)
            if (!file.renameTo(bin)) return error(500, "generalException", "Can't delete")
        }
        dropIndex(rel)
        return MockResponse().setResponseCode(204)
    }

    private fun putContent(rel: String, request: RecordedRequest): MockResponse {
        val name = rel.substringAfterLast('/')
        if (!validName(name)) return error(400, "invalidRequest", "Invalid name")
        val parentRel = rel.substringBeforeLast('/', "")
        val parent = resolve(parentRel)
        if (parent == null || !parent.isDirectory) return error(404, "itemNotFound", "Parent folder not found")
        val existing = resolve(rel)
        if (existing != null && existing.isDirectory) return error(409, "nameAlreadyExists", "A folder has that name")
        val target = existing ?: File(parent, name)
        val bytes = request.body.size
        if (sizeOf(driveDir) + sizeOf(recycleDir) + bytes - (existing?.length() ?: 0) > quotaTotal) {
            return error(507, "quotaLimitReached", "Insufficient Storage")
        }
        FileOutputStream(target).use { request.body.copyTo(it) }
        val finalRel = relOf(target)
        fsInfo.remove(idFor(finalRel))
        save(fsInfoFile, fsInfo)
        return json(if (existing == null) 201 else 200, item(finalRel, null))
    }

    // ---------------------------------------------------------------- upload sessions

    private fun createSession(rel: String, request: RecordedRequest): MockResponse {
        val parentRel = rel.substringBeforeLast('/', "")
        val parent = resolve(parentRel)
        if (parent == null || !parent.isDirectory) return error(404, "itemNotFound", "Parent folder not found")
        val name = rel.substringAfterLast('/')
        if (!validName(name)) return error(400, "invalidRequest", "Invalid name")
        val sid = newId().lowercase()
        val props = Properties()
        props.setProperty("parentId", idFor(relOf(parent)))
        props.setProperty("name", name)
        props.setProperty("expires", (System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)).toString())
        parseBody(request)?.getAsJsonObject("item")?.getAsJsonObject("fileSystemInfo")?.let { fsi ->
            fsi.get("createdDateTime")?.takeIf { !it.isJsonNull }?.let { props.setProperty("created", Instant.parse(it.asString).toEpochMilli().toString()) }
            fsi.get("lastModifiedDateTime")?.takeIf { !it.isJsonNull }?.let { props.setProperty("modified", Instant.parse(it.asString).toEpochMilli().toString()) }
        }
        save(File(sessionsDir, "$sid.properties"), props)
        File(sessionsDir, "$sid.part").writeBytes(ByteArray(0))
        return json(200, sessionJson(sid, props, 0))
    }

    private fun sessionJson(sid: String, props: Properties, received: Long) = JsonObject().apply {
        addProperty("uploadUrl", url("/upload/$sid"))
        addProperty("expirationDateTime", iso(Instant.ofEpochMilli(props.getProperty("expires").toLong())))
        add("nextExpectedRanges", JsonArray().apply { add("$received-") })
    }

    private fun uploadSession(request: RecordedRequest, sid: String): MockResponse {
        val propsFile = File(sessionsDir, "$sid.properties")
        val part = File(sessionsDir, "$sid.part")
        if (!sid.matches(Regex("[a-z0-9]+")) || !propsFile.exists()) return error(404, "itemNotFound", "Upload session not found")
        val props = Properties()
        load(propsFile, props)
        if (props.getProperty("expires").toLong() < System.currentTimeMillis()) {
            propsFile.delete(); part.delete()
            return error(404, "itemNotFound", "Upload session expired")
        }
        when (request.method) {
            "GET" -> return json(200, sessionJson(sid, props, part.length()))
            "DELETE" -> { propsFile.delete(); part.delete(); return MockResponse().setResponseCode(204) }
            "PUT" -> {}
            else -> return error(405, "invalidRequest", "Method not allowed")
        }
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").find(request.getHeader("Content-Range") ?: "")
            ?: return error(400, "invalidRequest", "Content-Range required")
        val from = range.groupValues[1].toLong()
        val to = range.groupValues[2].toLong()
        val total = range.groupValues[3].toLong()
        val length = request.body.size
        if (from != part.length() || to - from + 1 != length || to >= total) {
            return error(416, "invalidRange", "Expected bytes from ${part.length()}, got $from-$to ($length bytes)")
        }
        props.getProperty("total")?.let { if (it.toLong() != total) return error(400, "invalidRequest", "Total size changed") }
        props.setProperty("total", total.toString())
        save(propsFile, props)
        FileOutputStream(part, true).use { request.body.copyTo(it) }
        if (part.length() < total) {
            return json(202, sessionJson(sid, props, part.length()).apply { remove("uploadUrl") })
        }
        // Complete: the file takes its place (replacing one of the same name).
        val parentRel = index.getProperty(props.getProperty("parentId"))
        if (parentRel == null) {
            propsFile.delete(); part.delete()
            return error(404, "itemNotFound", "The parent folder is gone")
        }
        if (sizeOf(driveDir) + sizeOf(recycleDir) > quotaTotal) {
            propsFile.delete(); part.delete()
            return error(507, "quotaLimitReached", "Insufficient Storage")
        }
        val existing = resolve(join(parentRel, props.getProperty("name")))
        if (existing != null && existing.isDirectory) return error(409, "nameAlreadyExists", "A folder has that name")
        val target = existing ?: File(fileOf(parentRel), props.getProperty("name"))
        target.delete()
        if (!part.renameTo(target)) return error(500, "generalException", "Can't store the file")
        target.setLastModified(System.currentTimeMillis())
        propsFile.delete()
        val rel = relOf(target)
        val id = idFor(rel)
        val modified = props.getProperty("modified")
        if (modified != null) fsInfo.setProperty(id, "${props.getProperty("created") ?: modified},$modified") else fsInfo.remove(id)
        save(fsInfoFile, fsInfo)
        return json(if (existing == null) 201 else 200, item(rel, null))
    }

    // ---------------------------------------------------------------- download and copy

    /** Like the service's pre-authenticated URLs, each answer hands out a new one (a fresh token). */
    private fun downloadUrl(id: String): String = url("/download/$id") + "?tempauth=" + (++downloadUrlCount)
    private var downloadUrlCount = 0

    private fun download(request: RecordedRequest, id: String): MockResponse {
        val rel = index.getProperty(decode(id)) ?: return error(404, "itemNotFound", "Item not found")
        val file = fileOf(rel)
        if (!file.isFile) return error(404, "itemNotFound", "Not a file")
        val size = file.length()
        val range = request.getHeader("Range")
        if (range == null) {
            return MockResponse().setResponseCode(200).setHeader("Content-Type", mimeType(file.name))
                .setBody(Buffer().apply { FileInputStream(file).use { readFrom(it) } })
        }
        val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
            ?: return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        var from: Long
        var to: Long
        if (m.groupValues[1].isEmpty()) { // suffix: the last N bytes
            val n = m.groupValues[2].toLongOrNull() ?: 0
            from = maxOf(0, size - n); to = size - 1
        } else {
            from = m.groupValues[1].toLong()
            to = m.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        }
        if (from >= size || from > to) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        val buffer = Buffer()
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(from)
            val chunk = ByteArray(65536)
            var left = to - from + 1
            while (left > 0) {
                val n = raf.read(chunk, 0, minOf(chunk.size.toLong(), left).toInt())
                if (n <= 0) break
                buffer.write(chunk, 0, n)
                left -= n
            }
        }
        return MockResponse().setResponseCode(206).setHeader("Content-Type", mimeType(file.name))
            .setHeader("Content-Range", "bytes $from-$to/$size").setBody(buffer)
    }

    private fun copy(rel: String, request: RecordedRequest): MockResponse {
        if (rel.isEmpty()) return error(400, "invalidRequest", "The root can't be copied")
        val body = parseBody(request) ?: JsonObject()
        val parentId = body.getAsJsonObject("parentReference")?.get("id")?.asString
        val parentRel = if (parentId != null) (index.getProperty(parentId)
            ?: return error(404, "itemNotFound", "Parent not found")) else rel.substringBeforeLast('/', "")
        val name = body.get("name")?.asString ?: fileOf(rel).name
        if (!validName(name)) return error(400, "invalidRequest", "Invalid name")
        if (resolve(join(parentRel, name)) != null) return error(409, "nameAlreadyExists", "An item with the same name already exists")
        val src = fileOf(rel)
        val target = join(parentRel, name)
        if (sizeOf(driveDir) + sizeOf(recycleDir) + sizeOf(src) > quotaTotal) return error(507, "quotaLimitReached", "Insufficient Storage")
        src.copyRecursively(fileOf(target))
        fsInfo.getProperty(idFor(rel))?.let { fsInfo.setProperty(idFor(target), it); save(fsInfoFile, fsInfo) }
        val op = newId().lowercase()
        copyJobs[op] = idFor(target)
        return MockResponse().setResponseCode(202).setHeader("Location", url("/monitor/$op"))
    }

    private fun monitor(op: String): MockResponse {
        val id = copyJobs[op] ?: return error(404, "itemNotFound", "No such operation")
        return json(200, JsonObject().apply {
            addProperty("operation", "itemCopy")
            addProperty("status", "completed")
            addProperty("percentageComplete", 100.0)
            addProperty("resourceId", id)
        })
    }

    // ---------------------------------------------------------------- storage helpers

    /** URLs name 127.0.0.1, where the server listens, not a host name that might resolve elsewhere. */
    private fun url(path: String): String =
        HttpUrl.Builder().scheme("http").host("127.0.0.1").port(port).encodedPath(path).build().toString()

    private fun fileOf(rel: String): File = if (rel.isEmpty()) driveDir else File(driveDir, rel)

    private fun relOf(file: File): String = file.relativeTo(driveDir).path.replace(File.separatorChar, '/')

    /** Finds a stored item by path, matching each name case-insensitively as OneDrive does. */
    private fun resolve(rel: String): File? {
        var cur = driveDir
        for (part in rel.split('/').filter { it.isNotEmpty() }) {
            if (part == "." || part == "..") return null
            val exact = File(cur, part)
            cur = if (exact.exists()) exact else (cur.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) } ?: return null)
        }
        return cur
    }

    private fun join(parent: String, child: String): String =
        listOf(parent.trim('/'), child.trim('/')).filter { it.isNotEmpty() }.joinToString("/")

    private fun idFor(rel: String): String {
        if (rel.isEmpty()) return ROOT_ID
        for (key in index.stringPropertyNames()) if (index.getProperty(key) == rel) return key
        val id = newId()
        index.setProperty(id, rel)
        save(indexFile, index)
        return id
    }

    private fun moveIndex(from: String, to: String) {
        for (key in index.stringPropertyNames()) {
            val r = index.getProperty(key)
            if (r == from) index.setProperty(key, to)
            else if (r.startsWith("$from/")) index.setProperty(key, to + r.substring(from.length))
        }
        save(indexFile, index)
    }

    private fun dropIndex(rel: String) {
        val now = System.currentTimeMillis()
        for (key in index.stringPropertyNames()) {
            val r = index.getProperty(key)
            if (r == rel || r.startsWith("$rel/")) { index.remove(key); fsInfo.remove(key); deletedLog.setProperty(key, "$now|$r") }
        }
        save(deletedFile, deletedLog)
        save(indexFile, index)
        save(fsInfoFile, fsInfo)
    }

    private fun deleteTree(file: File) {
        if (file.exists()) file.deleteRecursively()
    }

    private fun sizeOf(file: File): Long =
        if (file.isFile) file.length() else (file.listFiles() ?: arrayOf()).sumOf { sizeOf(it) }

    private fun uniqueName(parent: File, name: String): String {
        var i = 1
        val base = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        while (true) {
            val candidate = "$base $i$ext"
            if (parent.listFiles()?.none { it.name.equals(candidate, ignoreCase = true) } != false) return candidate
            i++
        }
    }

    private fun version(file: File): String = java.lang.Long.toHexString(file.lastModified() * 31 + if (file.isFile) file.length() else sizeOf(file))

    private fun hashes(file: File): Array<String> {
        val key = "${file.path}|${file.length()}|${file.lastModified()}"
        return hashCache.getOrPut(key) {
            val qx = QuickXorHash()
            val sha1 = MessageDigest.getInstance("SHA-1")
            FileInputStream(file).use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    qx.update(buf, 0, n)
                    sha1.update(buf, 0, n)
                }
            }
            arrayOf(qx.base64(), sha1.digest().joinToString("") { "%02X".format(it) })
        }
    }

    private fun validName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && name.none { it in "\"*:<>?/\\|" } && !name.endsWith(".") && name.length <= 255

    private fun mimeType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "txt" -> "text/plain"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    private fun parseBody(request: RecordedRequest): JsonObject? {
        val text = request.body.clone().readUtf8()
        if (text.isBlank()) return null
        return JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
    }

    private fun json(status: Int, body: JsonObject): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(status: Int, code: String, message: String): MockResponse =
        json(status, JsonObject().apply {
            add("error", JsonObject().apply {
                addProperty("code", code)
                addProperty("message", message)
            })
        })

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.MILLIS).toString()

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 16).uppercase()

    private fun load(file: File, props: Properties) {
        if (file.exists()) FileInputStream(file).use { props.load(it) }
    }

    private fun save(file: File, props: Properties) {
        FileOutputStream(file).use { props.store(it, null) }
    }

    companion object {
        const val ROOT_ID = "ROOT"
    }
}
