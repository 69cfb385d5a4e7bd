// Stand-in for the Briberen server: the REST calls under /v1/... that the app's BriberenApi sends and
// the realtime WebSocket that BriberenRealtimeClient speaks (protocol in the project brief). Companies,
// users, services, categories, commands and notifications come from briberen-seed.json on the class
// path and live in memory; OkHttp's MockWebServer carries HTTP on 127.0.0.1.
package com.briberen.host

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class BriberenServer(
    seedResource: String = "/briberen-seed.json",
    private val defaultPageSize: Int = 5,
) {
    private class User(val id: String, val login: String, val password: String, val name: String, val roles: Map<String, String>)
    private class Session(val token: String, val user: User, val companyId: String, val expiresAt: Instant, var ended: Boolean = false) {
        val live get() = !ended && Instant.now() < expiresAt
    }
    private class Notification(
        val id: String, val companyId: String, val userId: String, val serviceId: String?, val categoryId: String?,
        val title: String, val body: String, val createdAt: Instant, val priority: String, val url: String?,
        val attachments: List<String>, var deliveredAt: Instant? = null, var readAt: Instant? = null,
    )
    private class Socket(val session: Session, val projectId: String, val ws: WebSocket)
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val mock = MockWebServer()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val companies = LinkedHashMap<String, JSONObject>()
    private val users = mutableListOf<User>()
    private val notifications = mutableListOf<Notification>()
    private val sessions = HashMap<String, Session>()
    private val sockets = mutableListOf<Socket>()
    private val pushTokens = LinkedHashMap<String, String>()
    private val files = HashMap<String, ByteArray>()
    private var nextId = 1

    init {
        val seed = JSONObject(resource(seedResource).toString(Charsets.UTF_8))
        seed.getJSONArray("companies").objects().forEach { companies[it.getString("id")] = it }
        seed.getJSONArray("users").objects().forEach { u ->
            val roles = u.getJSONArray("memberships").objects().associate { it.getString("company") to it.optString("role", "member") }
            users += User(u.getString("id"), u.getString("login"), u.getString("password"), u.getString("name"), roles)
        }
        val now = now()
        val seeded = seed.getJSONArray("notifications").objects().toList()
        seeded.forEachIndexed { index, n ->
            // Seed times are relative to today (UTC) so the inbox spans recent days; none lies in the future.
            fun at(days: String, time: String) = if (!n.has(days)) null else minOf(
                LocalDate.now(ZoneOffset.UTC).minusDays(n.getLong(days)).atTime(LocalTime.parse(n.getString(time))).toInstant(ZoneOffset.UTC),
                now.minusSeconds(60L * (seeded.size - index)),
            )
            val created = at("daysAgo", "time")!!
            val attachments = n.optJSONArray("attachments")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
            attachments.forEach { files.getOrPut(it) { resource("/$it") } }
            notifications += Notification(
                n.getString("id"), n.getString("company"), n.getString("recipient"), n.opt("serviceId") as? String, n.opt("categoryId") as? String,
                n.getString("title"), n.getString("body"), created, n.optString("priority", "normal"), n.opt("url") as? String, attachments,
                deliveredAt = if (n.has("readDaysAgo")) created else null, readAt = at("readDaysAgo", "readTime")?.let { maxOf(it, created) },
            )
        }
    }

    val port: Int get() = mock.port
    val baseUrl: String get() = "http://127.0.0.1:${mock.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${mock.port}/v1/realtime"

    /** Listens on 127.0.0.1; port 0 takes any free port. */
    fun start(port: Int = System.getProperty("briberen.stubPort")?.toIntOrNull() ?: 8787): BriberenServer {
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        mock.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        synchronized(lock) { sockets.toList() }.forEach { it.ws.close(1001, "Сервер остановлен") }
        mock.shutdown()
    }

    // ---- The outside world, for tests and the console ----

    /** Stores a new notification for the user in the company and sends it live to the user's open sockets; returns its id. */
    fun createNotification(
        company: String, login: String, title: String, body: String, priority: String = "normal",
        serviceId: String? = null, categoryId: String? = null, url: String? = null, attachments: List<String> = emptyList(),
    ): String = synchronized(lock) {
        val companyId = company(company).getString("id")
        val user = users.firstOrNull { (it.login == login || it.id == login) && companyId in it.roles }
            ?: throw IllegalArgumentException("Пользователь $login не состоит в компании $company")
        val service = services(companyId).firstOrNull { serviceId == null || it.getString("id") == serviceId }
            ?: throw IllegalArgumentException("Сервис $serviceId не найден")
        val category = service.getJSONArray("categories").objects().firstOrNull { categoryId == null || it.getString("id") == categoryId }
            ?: throw IllegalArgumentException("Категория $categoryId не найдена")
        attachments.forEach { files.getOrPut(it) { resource("/$it") } }
        val n = Notification(
            "ntf_live_${nextId++}", companyId, user.id, service.getString("id"), category.getString("id"),
            title, body, now(), priority, url, attachments,
        )
        notifications += n
        send(companyId, user.id, JSONObject().put("type", "notification.created").put("notification", n.json()))
        n.id
    }

    /** Marks the notification read as if another device did it, and tells the user's open sockets. */
    fun markReadElsewhere(notificationId: String) {
        synchronized(lock) {
            markRead(notifications.firstOrNull { it.id == notificationId } ?: throw IllegalArgumentException("Уведомление $notificationId не найдено"))
        }
    }

    /** Changes the company's catalog (turns a command on/off, or toggles it when active is null) and sends catalog.changed. */
    fun changeCatalog(company: String, commandId: String? = null, active: Boolean? = null) = synchronized(lock) {
        val companyId = company(company).getString("id")
        if (commandId != null) {
            val command = commands(companyId).firstOrNull { it.getString("id") == commandId }
                ?: throw IllegalArgumentException("Команда $commandId не найдена")
            command.put("active", active ?: !command.optBoolean("active", true))
        }
        sockets.filter { it.projectId == companyId }.forEach { it.ws.send(JSONObject().put("type", "catalog.changed").toString()) }
    }

    /** Ends a token as the server would (expiry, revocation): REST answers 401, its sockets close. */
    fun endToken(token: String): Boolean = synchronized(lock) {
        val session = sessions[token]?.takeIf { it.live } ?: return false
        endSession(session)
        true
    }

    /** Live tokens of the user in the company, oldest first. */
    fun tokensOf(company: String, login: String): List<String> = synchronized(lock) {
        val companyId = company(company).getString("id")
        sessions.values.filter { it.live && it.companyId == companyId && (it.user.login == login || it.user.id == login) }.map { it.token }
    }

    /** Registered push tokens as "provider:token@projectId/userId" lines. */
    fun pushTokens(): List<String> = synchronized(lock) { pushTokens.values.toList() }

    fun openSocketCount(): Int = synchronized(lock) { sockets.size }

    // ---- REST ----

    private fun handle(request: RecordedRequest): MockResponse = try {
        synchronized(lock) { route(request) }
    } catch (error: HttpError) {
        json(error.code, JSONObject().put("message", error.message))
    } catch (error: org.json.JSONException) {
        json(400, JSONObject().put("message", "Некорректный запрос: ${error.message}"))
    } catch (error: RuntimeException) {
        json(500, JSONObject().put("message", "Внутренняя ошибка сервера: ${error.message}"))
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        fun match(method: String, pattern: String): List<String>? {
            if (request.method != method) return null
            val regex = Regex("^" + pattern.replace("*", "([^/]+)") + "$")
            return regex.find(path)?.groupValues?.drop(1)
        }
        val body by lazy { request.body.readUtf8().ifBlank { "{}" }.let(::JSONObject) }
        match("POST", "/v1/client/auth/login")?.let { return login(body) }
        match("GET", "/v1/attachments/*/*/*")?.let { (id, index) -> return attachment(request, id, index.toIntOrNull() ?: -1) }
        val session = authorize(request)
        match("GET", "/v1/(?:realtime|ws)")?.let { return upgrade(request, session) }
        match("POST", "/v1/client/auth/logout")?.let {
            pushTokens.keys.removeAll { it.startsWith(body.optString("installationId") + "|") && pushTokens[it]!!.endsWith("/" + session.user.id) }
            endSession(session)
            return json(200, JSONObject().put("status", "logged_out"))
        }
        match("GET", "/v1/projects")?.let {
            return items(session.user.roles.map { (id, role) -> project(id).put("role", role) })
        }
        match("GET", "/v1/projects/*/notification-categories")?.let { (projectId) ->
            member(session, projectId)
            return items(services(projectId).flatMap { service ->
                service.getJSONArray("categories").objects().map { c ->
                    JSONObject().put("id", c.getString("id")).put("key", c.getString("key")).put("name", c.getString("name"))
                        .put("description", c.opt("description")).put("kind", c.optString("kind", "channel"))
                        .put("serviceId", service.getString("id")).put("serviceName", service.getString("name")).put("enabled", true)
                }
            })
        }
        match("GET", "/v1/projects/*/services")?.let { (projectId) ->
            member(session, projectId)
            return items(services(projectId).map { s ->
                JSONObject().put("id", s.getString("id")).put("slug", s.getString("slug")).put("name", s.getString("name")).put("description", s.opt("description"))
            })
        }
        match("GET", "/v1/client/commands")?.let {
            return items(services(session.companyId).map { s ->
                JSONObject().put("serviceId", s.getString("id")).put("serviceName", s.getString("name")).put(
                    "categories",
                    JSONArray(s.getJSONArray("commandGroups").objects().map { g ->
                        JSONObject().put("id", g.getString("id")).put("name", g.getString("name")).put("description", g.opt("description"))
                            .put("commands", g.getJSONArray("commands"))
                    }.toList()),
                )
            })
        }
        match("POST", "/v1/client/commands/*/execute")?.let { (commandId) ->
            // The company's command handler stand-in: it answers from the command it was given.
            val command = commands(session.companyId).firstOrNull { it.getString("id") == commandId }
                ?: throw HttpError(404, "Команда не найдена.")
            val name = command.getString("name")
            if (!command.optBoolean("active", true)) throw HttpError(409, "Команда «$name» отключена.")
            return json(
                200,
                JSONObject().put("message", "Команда «$name» выполнена").put("commandId", commandId)
                    .put("executedBy", session.user.login).put("executedAt", now().toString())
                    .put("output", "$name: готово"),
            )
        }
        match("GET", "/v1/notifications")?.let { return notificationPage(request, session) }
        match("GET", "/v1/notifications/*")?.let { (id) -> return json(200, own(session, id).json()) }
        match("POST", "/v1/notifications/*/read")?.let { (id) -> return json(200, markRead(own(session, id)).json()) }
        match("POST", "/v1/push-tokens")?.let {
            val projectId = body.getString("projectId").also { member(session, it) }
            val provider = body.getString("provider")
            val token = body.getString("token").ifBlank { throw HttpError(400, "Пустой токен push.") }
            pushTokens["${body.getString("installationId")}|$provider|$projectId"] = "$provider:$token@$projectId/${session.user.id}"
            return json(200, JSONObject().put("status", "registered"))
        }
        match("DELETE", "/v1/push-tokens")?.let {
            pushTokens.remove("${body.getString("installationId")}|${body.getString("provider")}|${body.getString("projectId")}")
            return json(200, JSONObject().put("status", "unregistered"))
        }
        throw HttpError(404, "Адрес не найден: ${request.method} $path")
    }

    private fun login(body: JSONObject): MockResponse {
        val key = body.optString("company").trim()
        val company = companies.values.firstOrNull { c -> listOf("id", "slug", "name").any { c.getString(it).equals(key, ignoreCase = true) } }
            ?: throw HttpError(404, "Компания «$key» не найдена.")
        val companyId = company.getString("id")
        val user = users.firstOrNull { it.login == body.optString("login") && companyId in it.roles }
            ?.takeIf { it.password == body.optString("password") }
            ?: throw HttpError(401, "Неверный логин или пароль.")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Session(token, user, companyId, now().plus(30, ChronoUnit.DAYS))
        sessions[token] = session
        sessionsChanged(session)
        return json(
            200,
            JSONObject()
                .put("user", JSONObject().put("id", user.id).put("name", user.name).put("login", user.login))
                .put("project", project(companyId).put("role", user.roles.getValue(companyId)))
                .put("session", JSONObject().put("userToken", token).put("wsUrl", wsUrl).put("expiresAt", session.expiresAt.toString())),
        )
    }

    private fun notificationPage(request: RecordedRequest, session: Session): MockResponse {
        val url = request.requestUrl!!
        val limit = (url.queryParameter("limit") ?: url.queryParameter("pageSize"))?.let { it.toIntOrNull() ?: 0 } ?: defaultPageSize
        if (limit !in 1..100) throw HttpError(400, "Размер страницы должен быть от 1 до 100.")
        // The cursor names the last item of the previous page: "<epochMillis>:<id>", base64url; newest first.
        val after = url.queryParameter("cursor")?.let { cursor ->
            runCatching { String(Base64.getUrlDecoder().decode(cursor)).split(":", limit = 2).let { it[0].toLong() to it[1] } }
                .getOrElse { throw HttpError(400, "Некорректный курсор.") }
        }
        val all = notifications.filter { it.companyId == session.companyId && it.userId == session.user.id }
            .sortedWith(compareByDescending<Notification> { it.createdAt }.thenByDescending { it.id })
            .filter { n -> after == null || n.createdAt.toEpochMilli() < after.first || (n.createdAt.toEpochMilli() == after.first && n.id < after.second) }
        val page = all.take(limit)
        val next = page.lastOrNull()?.takeIf { all.size > limit }
            ?.let { Base64.getUrlEncoder().withoutPadding().encodeToString("${it.createdAt.toEpochMilli()}:${it.id}".toByteArray()) }
        return json(200, JSONObject().put("items", JSONArray(page.map { it.json() })).put("nextCursor", next ?: JSONObject.NULL))
    }

    private fun attachment(request: RecordedRequest, notificationId: String, index: Int): MockResponse {
        // The app sends its bearer token for attachments only over https, so a signed link is accepted as well.
        val signed = request.requestUrl!!.queryParameter("sig") == sign("$notificationId/$index")
        val n = if (signed) notifications.firstOrNull { it.id == notificationId } else own(authorize(request), notificationId)
        val name = n?.attachments?.getOrNull(index) ?: throw HttpError(404, "Вложение не найдено.")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", mime(name) + if (name.endsWith(".txt")) "; charset=utf-8" else "").setBody(Buffer().write(files.getValue(name)))
    }

    private fun authorize(request: RecordedRequest): Session {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        return sessions[token]?.takeIf { it.live } ?: throw HttpError(401, "Сессия недействительна или завершена. Войдите снова.")
    }

    private fun member(session: Session, projectId: String) {
        if (projectId !in session.user.roles) throw HttpError(403, "Нет доступа к компании.")
    }

    private fun own(session: Session, id: String): Notification =
        notifications.firstOrNull { it.id == id && it.userId == session.user.id && it.companyId == session.companyId }
            ?: throw HttpError(404, "Уведомление не найдено.")

    private fun markRead(n: Notification): Notification {
        if (n.readAt == null) n.readAt = now()
        send(n.companyId, n.userId, JSONObject().put("type", "notification.read").put("id", n.id).put("readAt", n.readAt.toString()))
        return n
    }

    private fun endSession(session: Session) {
        session.ended = true
        sockets.filter { it.session === session }.forEach { it.ws.close(1008, "Сессия завершена") }
        sessionsChanged(session)
    }

    // ---- WebSocket ----

    private fun upgrade(request: RecordedRequest, session: Session): MockResponse {
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) throw HttpError(426, "Нужен WebSocket.")
        val projectId = request.requestUrl!!.queryParameter("projectId").orEmpty()
        member(session, projectId)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    if (!session.live) return webSocket.close(1008, "Сессия завершена").let { }
                    sockets += Socket(session, projectId, webSocket)
                    webSocket.send(JSONObject().put("type", "session.ready").put("projectId", projectId).put("serverTime", now().toString()).toString())
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val message = runCatching { JSONObject(text) }.getOrNull()
                val reply = when (message?.optString("type")) {
                    "ping" -> JSONObject().put("type", "pong").put("serverTime", now().toString())
                    "notification.delivered" -> {
                        val id = message.optString("id")
                        val n = notifications.firstOrNull { it.id == id && it.userId == session.user.id && it.companyId == projectId }
                        if (n == null) {
                            JSONObject().put("type", "error").put("message", "Уведомление $id не найдено.")
                        } else {
                            if (n.deliveredAt == null) n.deliveredAt = now()
                            JSONObject().put("type", "ack").put("event", "notification.delivered").put("id", id)
                        }
                    }
                    null -> JSONObject().put("type", "error").put("message", "Сообщение не является JSON-объектом.")
                    else -> JSONObject().put("type", "error").put("message", "Неизвестный тип сообщения: ${message.optString("type")}")
                }
                webSocket.send(reply.toString())
                Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

            private fun drop(webSocket: WebSocket) = synchronized(lock) { sockets.removeAll { it.ws === webSocket }; Unit }
        })
    }

    private fun send(companyId: String, userId: String, event: JSONObject) {
        sockets.filter { it.projectId == companyId && it.session.user.id == userId }.forEach { it.ws.send(event.toString()) }
    }

    private fun sessionsChanged(changed: Session) {
        sockets.filter { it.session.user === changed.user && it.session !== changed }
            .forEach { it.ws.send(JSONObject().put("type", "sessions.changed").toString()) }
    }

    // ---- Data helpers ----

    private fun Notification.json(): JSONObject {
        val service = services(companyId).firstOrNull { it.getString("id") == serviceId }
        val category = service?.getJSONArray("categories")?.objects()?.firstOrNull { it.getString("id") == categoryId }
        return JSONObject().put("id", id).put("projectId", companyId).put("projectName", companies.getValue(companyId).getString("name"))
            .put("recipientId", userId).put("channel", category?.getString("key") ?: "general").put("title", title).put("body", body)
            .put("status", if (readAt != null) "read" else if (deliveredAt != null) "delivered" else "sent")
            .put("createdAt", createdAt.toString()).put("deliveredAt", deliveredAt?.toString()).put("readAt", readAt?.toString())
            .put("url", url).put("serviceId", serviceId).put("serviceName", service?.getString("name")).put("categoryId", categoryId)
            .put("priority", priority)
            .put("attachments", JSONArray(attachments.mapIndexed { index, name ->
                JSONObject().put("url", "$baseUrl/v1/attachments/$id/$index/$name?sig=${sign("$id/$index")}")
                    .put("fileName", name).put("mimeType", mime(name)).put("size", files.getValue(name).size)
            }))
    }

    private fun company(key: String): JSONObject =
        companies.values.firstOrNull { c -> listOf("id", "slug", "name").any { c.getString(it).equals(key, ignoreCase = true) } }
            ?: throw IllegalArgumentException("Компания $key не найдена")

    private fun project(companyId: String): JSONObject = companies.getValue(companyId).let { c ->
        JSONObject().put("id", c.getString("id")).put("slug", c.getString("slug")).put("name", c.getString("name"))
    }

    private fun services(companyId: String): List<JSONObject> =
        companies[companyId]?.getJSONArray("services")?.objects()?.toList() ?: throw HttpError(404, "Компания не найдена.")

    private fun commands(companyId: String): List<JSONObject> = services(companyId).flatMap { s ->
        s.getJSONArray("commandGroups").objects().flatMap { it.getJSONArray("commands").objects() }
    }

    private fun items(list: List<JSONObject>) = json(200, JSONObject().put("items", JSONArray(list)))

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun sign(value: String): String = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        .doFinal(value.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    private fun resource(path: String): ByteArray =
        BriberenServer::class.java.getResourceAsStream(path)?.use { it.readBytes() } ?: throw IllegalStateException("Нет ресурса $path")

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun JSONArray.objects(): Sequence<JSONObject> = (0 until length()).asSequence().map(::getJSONObject)
}
