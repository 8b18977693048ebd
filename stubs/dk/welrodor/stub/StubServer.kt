// Stand-in for the app's server, for tests and the local start; not the real server.
// It answers the app's api.php actions as data/ApiClient.kt and data/Repo.kt send them (register, token_login,
// updates.get, bootstrap, logout, change_password, submit_feedback, schedule_mode, page_permission_set, the
// admin_* user actions, <table>.put and <table>.delete, and multipart image uploads)
// from records kept in memory.
package dk.welrodor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.Buffer

class StubServer {
    data class Feedback(val userId: Int, val username: String, val category: String, val message: String, val version: String)

    private class Family(val id: Int, val name: String, var status: String)
    private class Account(val id: Int, val family: Family, var username: String, var email: String, var hash: String,
                          var isAdmin: Boolean, var memberId: Int?, val createdAt: Long)
    private class Row(val familyId: Int, var data: JsonObject)
    private class Upload(val bytes: ByteArray, val type: String)
    private class Fail(message: String, val unauthorized: Boolean = false) : Exception(message)

    private val lock = Any()
    private var server: HttpServer? = null
    private var nextId = 1
    private val random = SecureRandom()
    private val families = mutableListOf<Family>()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val tables = TABLES.associateWith { linkedMapOf<Int, Row>() }
    private val pagePermissions = mutableListOf<Row>()
    private val uploads = mutableMapOf<String, Upload>()
    private val feedbackList = mutableListOf<Feedback>()
    private var latest = updateJson(105, "1.74.0", "")

    /** New families start "active" instead of "pending". */
    @Volatile var autoApprove = false

    /** Runs on the request's own thread after a bootstrap reply is read and before it is sent. */
    @Volatile var beforeBootstrapReply: () -> Unit = {}

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"
    val feedback: List<Feedback> get() = synchronized(lock) { feedbackList.toList() }

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    fun approveFamily(name: String) = synchronized(lock) {
        val hits = families.filter { it.name == name }
        require(hits.isNotEmpty()) { "No family named $name" }
        hits.forEach { it.status = "active" }
    }

    fun approveAll() = synchronized(lock) { families.forEach { it.status = "active" } }

    fun publishUpdate(versionCode: Int, versionName: String, notes: String) =
        synchronized(lock) { latest = updateJson(versionCode, versionName, notes) }

    // ---------- HTTP ----------
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/uploads/")) {
                val f = synchronized(lock) { uploads[path.removePrefix("/")] }
                if (f == null) { ex.sendResponseHeaders(404, -1); return }
                ex.responseHeaders.add("Content-Type", f.type)
                ex.sendResponseHeaders(200, f.bytes.size.toLong())
                ex.responseBody.write(f.bytes)
                return
            }
            if (ex.requestMethod != "POST" || path != "/api.php") { ex.sendResponseHeaders(404, -1); return }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val body = ex.requestBody.readBytes()
            val reply = synchronized(lock) {
                try {
                    if (type.startsWith("multipart/")) upload(auth(token), type, body)
                    else {
                        val p = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
                            .getOrElse { throw Fail("Ugyldig forespørgsel") }
                        call(p.str("action").orEmpty(), p, token)
                    }
                } catch (e: Fail) {
                    buildJsonObject { put("ok", false); put("error", e.message); if (e.unauthorized) put("unauthorized", true) }
                } catch (e: Exception) {
                    buildJsonObject { put("ok", false); put("error", "Serverfejl: ${e.message}") }
                }
            }
            if (reply["tables"] != null) beforeBootstrapReply()
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally { ex.close() }
    }

    private fun auth(token: String?): Account =
        token?.let { tokens[it] } ?: throw Fail("Ikke logget ind", unauthorized = true)

    private fun call(action: String, p: JsonObject, token: String?): JsonObject {
        when (action) {
            "register" -> return register(p)
            "token_login" -> return login(p)
            "updates.get" -> return JsonObject(ok() + latest)
        }
        val me = auth(token)
        val fam = me.family.id
        if (action.startsWith("admin_") || action == "page_permission_set") {
            if (!me.isAdmin) throw Fail("Kun for administratorer")
        }
        return when (action) {
            "bootstrap" -> bootstrap(me)
            "logout" -> { tokens.remove(token); ok() }
            "change_password" -> {
                if (!checkHash(me.hash, p.str("currentPassword").orEmpty())) throw Fail("Den nuværende adgangskode er forkert")
                me.hash = hash(p.str("newPassword")?.takeIf { it.isNotEmpty() } ?: throw Fail("Skriv en ny adgangskode"))
                ok()
            }
            "submit_feedback" -> {
                feedbackList += Feedback(me.id, me.username, p.str("category").orEmpty(), p.str("message").orEmpty(), p.str("version").orEmpty())
                ok()
            }
            "schedule_mode" -> {
                val row = find("members", fam, p.int("memberId"))
                row.data = JsonObject(row.data + ("scheduleMode" to JsonPrimitive(p.str("mode") ?: "text")))
                ok("record" to row.data)
            }
            "page_permission_set" -> {
                val pageId = find("pages", fam, p.int("pageId")).data.int("id")!!
                val userId = account(fam, p.int("userId")).id
                pagePermissions.removeAll { it.data.int("page_id") == pageId && it.data.int("user_id") == userId }
                pagePermissions += Row(fam, buildJsonObject {
                    put("page_id", pageId); put("user_id", userId)
                    put("permission", p.str("permission") ?: "view")
                    put("task_view_scope", p.str("taskViewScope") ?: "all")
                    put("task_view_member_ids", ints(p["taskViewMemberIds"]))
                    put("task_edit_scope", p.str("taskEditScope") ?: "all")
                    put("task_edit_member_ids", ints(p["taskEditMemberIds"]))
                })
                ok()
            }
            "admin_users" -> ok("records" to JsonArray(accounts.filter { it.family.id == fam }.map { a ->
                buildJsonObject {
                    put("id", a.id); put("username", a.username); put("email", a.email)
                    put("is_admin", if (a.isAdmin) 1 else 0); put("is_super", 0); put("created_at", a.createdAt)
                }
            }))
            "admin_create_user" -> {
                val a = newAccount(me.family, p.str("username").orEmpty(), p.str("email").orEmpty(), p.str("password").orEmpty(), p.bool("isAdmin") ?: false)
                p.int("memberId")?.let { id ->
                    val m = find("members", fam, id)
                    m.data = JsonObject(m.data + ("userId" to JsonPrimitive(a.id)))
                    a.memberId = id
                }
                ok("id" to JsonPrimitive(a.id))
            }
            "admin_update_user" -> {
                val a = account(fam, p.int("id"))
                p.str("password")?.let { if (it.isEmpty()) throw Fail("Skriv en adgangskode"); a.hash = hash(it) }
                p.str("email")?.let { a.email = it }
                p.bool("isAdmin")?.let { a.isAdmin = it }
                ok()
            }
            "admin_delete_user" -> {
                val a = account(fam, p.int("id"))
                accounts.remove(a)
                tokens.values.removeAll { it === a }
                pagePermissions.removeAll { it.data.int("user_id") == a.id }
                tables.getValue("members").values.filter { it.familyId == fam && it.data.int("userId") == a.id }
                    .forEach { it.data = JsonObject(it.data + ("userId" to JsonPrimitive(0))) }
                ok()
            }
            else -> {
                val table = action.substringBeforeLast('.')
                if (table !in TABLES) throw Fail("Ukendt handling: $action")
                when (action.substringAfterLast('.')) {
                    "put" -> put(fam, table, p["record"] as? JsonObject ?: JsonObject(p - "action"))
                    "delete" -> delete(fam, table, p.int("id"))
                    else -> throw Fail("Ukendt handling: $action")
                }
            }
        }
    }

    // ---------- Accounts ----------
    private fun register(p: JsonObject): JsonObject {
        val familyName = p.str("familyName")?.trim().orEmpty()
        val password = p.str("password").orEmpty()
        if (familyName.isEmpty() || p.str("email").isNullOrBlank() || p.str("username").isNullOrBlank() || password.isEmpty())
            throw Fail("Udfyld alle felter")
        if (password != p.str("password2")) throw Fail("Adgangskoderne er ikke ens")
        val family = Family(nextId++, familyName, if (autoApprove) "active" else "pending")
        val a = newAccount(family, p.str("username")!!, p.str("email")!!, password, true)
        families += family
        val now = System.currentTimeMillis() / 1000
        a.memberId = insert(family.id, "members", buildJsonObject {
            put("userId", a.id); put("name", a.username); put("color", "#3F7FBF")
            put("hasOwnPage", 1); put("scheduleMode", "text"); put("createdAt", now)
        }).int("id")
        PAGE_TYPES.forEachIndexed { i, (type, name) ->
            insert(family.id, "pages", buildJsonObject {
                put("familyId", family.id); put("name", name); put("type", type)
                if (type == "schedule") put("memberId", a.memberId)
                put("builtin", 1); put("sortOrder", i)
            })
        }
        return ok()
    }

    private fun newAccount(family: Family, username: String, email: String, password: String, isAdmin: Boolean): Account {
        val name = username.trim(); val mail = email.trim()
        if (name.isEmpty() || password.isEmpty()) throw Fail("Brugernavn og adgangskode skal udfyldes")
        val taken = accounts.flatMap { listOf(it.username, it.email) }.filter { it.isNotEmpty() }
        if (taken.any { it.equals(name, true) || it.equals(mail, true) }) throw Fail("Brugernavnet eller e-mailen er allerede i brug")
        return Account(nextId++, family, name, mail, hash(password), isAdmin, null, System.currentTimeMillis() / 1000)
            .also { accounts += it }
    }

    private fun login(p: JsonObject): JsonObject {
        val id = (p.str("username") ?: p.str("email")).orEmpty().trim()
        val a = accounts.firstOrNull { it.username.equals(id, true) || (it.email.isNotEmpty() && it.email.equals(id, true)) }
        if (a == null || !checkHash(a.hash, p.str("password").orEmpty())) throw Fail("Forkert brugernavn eller adgangskode")
        val token = hex(32)
        tokens[token] = a
        return JsonObject(ok("token" to JsonPrimitive(token)) + userJson(a))
    }

    private fun account(familyId: Int, id: Int?) =
        accounts.firstOrNull { it.id == id && it.family.id == familyId } ?: throw Fail("Ukendt bruger")

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("username", a.username); put("email", a.email)
        put("isAdmin", a.isAdmin); put("isSuper", false)
        put("familyId", a.family.id); put("familyName", a.family.name); put("familyStatus", a.family.status)
        a.memberId?.let { put("memberId", it) }
    }

    private fun bootstrap(me: Account): JsonObject {
        val fam = me.family.id
        val rows = pagePermissions.filter { it.familyId == fam && (me.isAdmin || it.data.int("user_id") == me.id) }.map { it.data }
        val permissions = if (me.isAdmin) tables.getValue("pages").values.filter { it.familyId == fam }
            .associate { it.data.int("id").toString() to JsonPrimitive("edit") }
        else rows.filter { it.int("user_id") == me.id }.associate { it.int("page_id").toString() to it["permission"]!! }
        return ok(
            "appVersion" to latest.getValue("versionName"),
            "user" to userJson(me),
            "permissions" to JsonObject(permissions),
            "pagePermissions" to JsonArray(rows),
            "tables" to JsonObject(tables.mapValues { (_, t) -> JsonArray(t.values.filter { it.familyId == fam }.map { it.data }) }),
        )
    }

    // ---------- Tables ----------
    private fun insert(familyId: Int, table: String, data: JsonObject): JsonObject {
        val id = nextId++
        val row = Row(familyId, JsonObject(mapOf("id" to JsonPrimitive(id)) + data))
        tables.getValue(table)[id] = row
        return row.data
    }

    private fun find(table: String, familyId: Int, id: Int?): Row =
        tables.getValue(table)[id]?.takeIf { it.familyId == familyId } ?: throw Fail("Posten findes ikke")

    /** Insert when id is absent/0, else update only the given keys; an explicit null clears a key. */
    private fun put(fam: Int, table: String, record: JsonObject): JsonObject {
        val id = record.int("id") ?: 0
        val cleared = record.filterValues { it is JsonNull }.keys - "id"
        var fields = coerce(JsonObject(record - "id")) as JsonObject
        // A list of task ids (not task objects) leaves the stored tasks as they are.
        if (table == "todos" && (fields["tasks"] as? JsonArray)?.any { it !is JsonObject } == true) fields = JsonObject(fields - "tasks")
        val row = if (id == 0) Row(fam, JsonObject(mapOf("id" to JsonPrimitive(nextId++)))) else find(table, fam, id)
        val merged = row.data.toMutableMap()
        merged -= cleared
        merged += fields
        if (table == "pages") merged["familyId"] = JsonPrimitive(fam)
        // A plan from the week generator has weekStart but no date: it gets the first free day of that week.
        val weekStart = JsonObject(merged).str("weekStart")
        if (table == "meal_plans" && merged["date"] == null && weekStart != null) {
            val start = LocalDate.parse(weekStart)
            val taken = tables.getValue(table).values
                .filter { it.familyId == fam && it !== row && it.data["pageId"] == merged["pageId"] }
                .mapNotNull { it.data.str("date") }.toSet()
            merged["date"] = JsonPrimitive(((0L..6L).map { start.plusDays(it) }.firstOrNull { it.toString() !in taken } ?: start).toString())
        }
        row.data = JsonObject(merged)
        tables.getValue(table)[row.data.int("id")!!] = row
        // Item texts become suggestions in the family's item library.
        val text = row.data.str("text")
        if (table == "items" && !text.isNullOrBlank() &&
            tables.getValue("item_library").values.none { it.familyId == fam && it.data.str("name").equals(text, true) }) {
            insert(fam, "item_library", buildJsonObject { put("name", text); row.data.str("unit")?.let { put("unit", it) } })
        }
        return ok("record" to row.data)
    }

    private fun delete(fam: Int, table: String, id: Int?): JsonObject {
        val row = find(table, fam, id)
        tables.getValue(table).remove(row.data.int("id"))
        fun cascade(child: String, key: String) = tables.getValue(child).values.removeAll { it.familyId == fam && it.data.int(key) == id }
        when (table) {
            "lists" -> cascade("items", "listId")
            "dishes" -> cascade("dish_items", "dishId")
            "pages" -> pagePermissions.removeAll { it.familyId == fam && it.data.int("page_id") == id }
        }
        return ok()
    }

    private fun upload(me: Account, contentType: String, body: ByteArray): JsonObject {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"')
        var image: Upload? = null
        var ext = "jpg"
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("name=\"image\"" !in disposition) continue
                Regex("filename=\"[^\"]*\\.([A-Za-z0-9]{1,5})\"").find(disposition)?.let { ext = it.groupValues[1].lowercase() }
                image = Upload(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
            }
        }
        val path = "uploads/f${me.family.id}-${hex(8)}.$ext"
        uploads[path] = image ?: throw Fail("Intet billede modtaget")
        return ok("path" to JsonPrimitive(path))
    }

    // ---------- Helpers ----------
    private fun ok(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf("ok" to JsonPrimitive(true)) + pairs)

    private fun updateJson(versionCode: Int, versionName: String, notes: String) = buildJsonObject {
        put("versionCode", versionCode); put("versionName", versionName)
        put("apk", "downloads/welrodor.apk"); put("notes", notes)
    }

    /** Stored like typed columns: 0/1 flags stay numbers, checked/done stay booleans, nulls are left out. */
    private fun coerce(e: JsonElement, key: String? = null): JsonElement = when {
        e is JsonObject -> JsonObject(e.filterValues { it !is JsonNull }.mapValues { (k, v) -> coerce(v, k) })
        e is JsonArray -> JsonArray(e.map { coerce(it) })
        e !is JsonPrimitive || e is JsonNull -> e
        key in INT_FLAGS -> JsonPrimitive(if (truthy(e)) 1 else 0)
        key in BOOLEANS -> JsonPrimitive(truthy(e))
        else -> e
    }

    private fun truthy(p: JsonPrimitive) = p.booleanOrNull ?: ((p.doubleOrNull ?: 0.0) != 0.0)

    private fun ints(e: JsonElement?) = JsonArray((e as? JsonArray).orEmpty().mapNotNull {
        (it as? JsonPrimitive)?.doubleOrNull?.toInt()?.let { n -> JsonPrimitive(n) }
    })

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull?.toInt()
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { truthy(it) }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun hash(password: String) = hex(8).let { salt -> "$salt:${sha256(salt + password)}" }
    private fun checkHash(stored: String, password: String) = stored.substringBefore(':').let { salt -> stored == "$salt:${sha256(salt + password)}" }

    companion object {
        /** JSON key = action prefix. */
        val TABLES = listOf(
            "members", "pages", "categories", "lists", "items", "todos", "events", "schedules", "shows", "ferie_periods",
            "item_library", "dishes", "dish_items", "meal_parts", "storage_items", "storage_locations", "collection_items",
            "meal_plans", "archive",
        )
        /** One page of each type PageScreen routes, named as in Nav.kt's pageTypeLabel. */
        private val PAGE_TYPES = listOf(
            "calendar" to "Kalender", "list" to "Lister", "todos" to "Opgaver", "schedule" to "Ugeplan", "meals" to "Madplan",
            "dishes" to "Retter / Opskrifter", "storage" to "Beholdning", "shows" to "Film & serier", "collection" to "Samling",
            "archive" to "Arkiv",
        )
        private val INT_FLAGS = setOf("recurring", "builtin", "hasOwnPage", "feriePause", "reminder", "showDuration", "isTemplate", "noTransfer", "refill")
        private val BOOLEANS = setOf("checked", "done")
    }
}

/** Starts the stand-in: `[port] [--approve]` (free port when none; --approve makes new families active at once). */
fun main(args: Array<String>) {
    val server = StubServer()
    server.autoApprove = "--approve" in args
    server.start(args.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0)
    println("Stand-in server listening on ${server.baseUrl}" + if (server.autoApprove) " (new families approved at once)" else "")
}
