/*
 * Wraps a JSON-over-HTTP backend as suspend functions on OkHttp. Each public method builds a URL
 * from the caller's base URL. Every call except login also sends a bearer header built from the
 * user token. All calls except command execution go through executeObject, which runs on
 * Dispatchers.IO, throws BriberenHttpException for any non-2xx status and returns the parsed body
 * for the parse helpers to map into records with defaults for absent fields. The class keeps no
 * session state, so callers pass the base URL and token on every call. The top-level helpers map
 * status strings to enum values.
 */
package com.briberen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected client is the only field. executeClientCommand derives a second client from it
 * through newBuilder, which in OkHttp shares the connection pool and dispatcher while overriding
 * timeouts and redirect behaviour.
 */
class BriberenApi(
    private val okHttpClient: OkHttpClient
) {
    /**
     * The parsed response is discarded, so success means only that the status was 2xx. A failure
     * surfaces as BriberenHttpException from executeObject.
     */
    suspend fun registerPushToken(
        baseUrl: String,
        userToken: String,
        projectId: String,
        provider: String,
        token: String,
        installationId: String
    ) {
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/push-tokens"))
                .post(
                    JSONObject()
                        .put("projectId", projectId)
                        .put("provider", provider)
                        .put("token", token)
                        .put("installationId", installationId)
                        .toString()
                        .toJsonBody()
                )
                .header("Authorization", bearer(userToken))
                .build()
        )
    }

    /**
     * Sends a JSON body on DELETE. Unlike registration, no token is sent, so the registration is
     * identified only by project, provider and installation id.
     */
    suspend fun unregisterPushToken(
        baseUrl: String,
        userToken: String,
        projectId: String,
        provider: String,
        installationId: String
    ) {
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/push-tokens"))
                .delete(
                    JSONObject()
                        .put("projectId", projectId)
                        .put("provider", provider)
                        .put("installationId", installationId)
                        .toString()
                        .toJsonBody()
                )
                .header("Authorization", bearer(userToken))
                .build()
        )
    }

    /**
     * The only call without an Authorization header. The platform field is fixed to "android".
     */
    suspend fun login(
        baseUrl: String,
        company: String,
        login: String,
        password: String,
        deviceName: String
    ): UserLoginPayload {
        val json = executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/client/auth/login"))
                .post(
                    JSONObject()
                    .put("company", company)
                    .put("login", login)
                    .put("password", password)
                    .put("platform", "android")
                        .put("deviceName", deviceName)
                        .toString()
                        .toJsonBody()
                )
                .header("Accept", "application/json")
                .build()
        )

        // getJSONObject throws JSONException if "user", "project" or "session" is absent, so a 2xx
        // reply missing any of them fails the login.
        val user = json.getJSONObject("user")
        val project = json.getJSONObject("project")
        val session = json.getJSONObject("session")

        // The project falls back to its id for name and slug. For example, {"id":"p1"} yields name
        // "p1", slug "p1" and role "member". wsUrl becomes an empty string when absent, while
        // expiresAt becomes null when absent, JSON null or blank.
        return UserLoginPayload(
            userId = user.getString("id"),
            userName = user.getString("name"),
            login = user.getString("login"),
            projectId = project.getString("id"),
            projectName = project.optString("name", project.getString("id")),
            projectSlug = project.optString("slug", project.getString("id")),
            projectRole = project.optString("role", "member"),
            userToken = session.getString("userToken"),
            wsUrl = session.optString("wsUrl"),
            expiresAt = session.optNullableString("expiresAt")
        )
    }

    /**
     * Sends the installation id with the session token; the result body is ignored.
     */
    suspend fun logout(baseUrl: String, userToken: String, installationId: String) {
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/client/auth/logout"))
                .post(JSONObject().put("installationId", installationId).toString().toJsonBody())
                .header("Authorization", bearer(userToken))
                .build()
        )
    }


    /**
     * "items" is required: getJSONArray throws if it is absent. Array entries that are not objects
     * are skipped by mapObjects.
     */
    suspend fun listProjects(baseUrl: String, userToken: String): List<ProjectMembership> =
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/projects"))
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        ).getJSONArray("items").mapObjects(::parseProject)

    /**
     * projectId is spliced into the path string before it is parsed, so it must already be safe to
     * use as a path segment.
     */
    suspend fun listNotificationCategories(
        baseUrl: String,
        projectId: String,
        userToken: String
    ): List<NotificationCategoryRecord> =
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/projects/$projectId/notification-categories"))
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        ).getJSONArray("items").mapObjects(::parseNotificationCategory)

    /**
     * Same shape as the category listing: a required "items" array mapped through parseService.
     */
    suspend fun listServices(
        baseUrl: String,
        projectId: String,
        userToken: String
    ): List<ServiceRecord> =
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/projects/$projectId/services"))
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        ).getJSONArray("items").mapObjects(::parseService)

    /**
     * Flattens services, their categories and those categories' commands into one flat list,
     * copying service and category fields onto each command. Unlike the other list calls, a
     * missing "items" array yields an empty list instead of throwing.
     */
    suspend fun listClientCommands(
        baseUrl: String,
        userToken: String
    ): List<ClientCommandRecord> {
        val json = executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/client/commands"))
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        )
        val commands = mutableListOf<ClientCommandRecord>()
        val services = json.optJSONArray("items") ?: return commands
        for (serviceIndex in 0 until services.length()) {
            val service = services.optJSONObject(serviceIndex) ?: continue
            // Any service, category or command without a non-blank id is skipped with its whole
            // subtree. Missing names get fixed fallback labels instead.
            val serviceId = service.optNullableString("serviceId") ?: continue
            val serviceName = service.optNullableString("serviceName") ?: "Сервис без названия"
            val categories = service.optJSONArray("categories") ?: continue
            for (categoryIndex in 0 until categories.length()) {
                val category = categories.optJSONObject(categoryIndex) ?: continue
                val categoryId = category.optNullableString("id") ?: continue
                val categoryName = category.optNullableString("name") ?: "Категория без названия"
                val categoryDescription = category.optNullableString("description")
                val items = category.optJSONArray("commands") ?: continue
                for (commandIndex in 0 until items.length()) {
                    val item = items.optJSONObject(commandIndex) ?: continue
                    val id = item.optNullableString("id") ?: continue
                    // A command's name falls back to its id, and active defaults to true when the
                    // key is absent.
                    commands += ClientCommandRecord(
                        id = id,
                        name = item.optNullableString("name") ?: id,
                        description = item.optNullableString("description"),
                        active = item.optBoolean("active", true),
                        serviceId = serviceId,
                        serviceName = serviceName,
                        categoryId = categoryId,
                        categoryName = categoryName,
                        categoryDescription = categoryDescription
                    )
                }
            }
        }
        return commands
    }

    /**
     * Builds a one-off client with a 75-second read timeout and an 80-second overall call timeout.
     * The call timeout bounds the whole exchange, including connecting and reading the body.
     */
    suspend fun executeClientCommand(
        baseUrl: String,
        userToken: String,
        commandId: String
    ): CommandExecutionResult = withContext(Dispatchers.IO) {
        // Commands may run long; the call gets longer timeouts and is never retried or redirected.
        okHttpClient.newBuilder()
            .readTimeout(75, TimeUnit.SECONDS)
            .callTimeout(80, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .newCall(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/client/commands/$commandId/execute"))
                .post("{}".toJsonBody())
                .header("Authorization", bearer(userToken))
                .build()
        ).awaitResponse().use { response ->
                val rawBody = response.body?.string().orEmpty()
                // Only 401 and 403 throw here, so session loss is reported like every other call.
                // Any other failure, including 5xx and non-JSON bodies, is returned as a result
                // with success = false.
                if (response.code == 401 || response.code == 403) {
                    // The message comes from the body's "message" field when present, so an
                    // expired session reads the same as from executeObject.
                    throw BriberenHttpException(
                        response.code,
                        extractErrorMessage(rawBody, response.code)
                    )
                }
                // A body that is not JSON, such as a proxy's HTML error page, leaves json null.
                // The message then comes only from the status code.
                val json = runCatching { JSONObject(rawBody) }.getOrNull()
                // The message is chosen in order: non-blank "message", then non-blank "error",
                // then a text picked by status. For example, a 504 reply with an HTML body gets
                // the timeout text, and a 418 reply gets the generic text with "HTTP 418".
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: when {
                        response.isSuccessful -> "Команда выполнена."
                        response.code == 422 -> "Обработчик компании завершился с ошибкой."
                        response.code == 504 -> "Время ожидания выполнения истекло."
                        response.code == 502 -> "Обработчик компании недоступен."
                        else -> "Не удалось выполнить команду (HTTP ${response.code})."
                    }
                // output is kept only when it is a JSON string; a number or object under "output"
                // is dropped.
                val output = json?.opt("output") as? String
                // Collects every other top-level scalar as a "key: value" line. Objects, arrays
                // and JSON null are dropped. For example, {"message":"ok","exitCode":0} gives
                // "exitCode: 0". An empty result becomes null.
                val resultSummary = json?.let { payload ->
                    payload.keys().asSequence()
                        .filter { it !in setOf("message", "error", "output", "truncated") }
                        .mapNotNull { key ->
                            when (val value = payload.opt(key)) {
                                is String, is Number, is Boolean -> "$key: $value"
                                else -> null
                            }
                        }
                        .joinToString(separator = "\n")
                }?.takeIf { it.isNotBlank() }
                // success follows the HTTP status alone, so a 2xx reply carrying an "error" field
                // still counts as successful, with that error as its message.
                CommandExecutionResult(
                    commandName = "",
                    success = response.isSuccessful,
                    message = message,
                    details = resultSummary,
                    statusCode = response.code,
                    output = output,
                    truncated = json?.optBoolean("truncated", false) == true
                )
            }
    }

    /**
     * A null or blank cursor requests the first page. nextCursor is null when the reply's value is
     * absent, JSON null or blank.
     */
    suspend fun listNotifications(
        baseUrl: String,
        userToken: String,
        cursor: String? = null
    ): NotificationPage {
        val urlBuilder = endpoint(baseUrl, "/v1/notifications").newBuilder()
        if (!cursor.isNullOrBlank()) {
            urlBuilder.addQueryParameter("cursor", cursor)
        }

        val json = executeObject(
            Request.Builder()
                .url(urlBuilder.build())
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        )

        return NotificationPage(
            items = json.getJSONArray("items").mapObjects(::parseNotification),
            nextCursor = json.optNullableString("nextCursor")
        )
    }

    /**
     * The single-item reply is parsed with the same parseNotification used for list items.
     */
    suspend fun getNotification(
        baseUrl: String,
        userToken: String,
        notificationId: String
    ): NotificationRecord =
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/notifications/$notificationId"))
                .get()
                .header("Authorization", bearer(userToken))
                .build()
        ).let(::parseNotification)

    /**
     * Posts an empty JSON object. Only the status matters, because the body is discarded.
     */
    suspend fun markNotificationRead(
        baseUrl: String,
        userToken: String,
        notificationId: String
    ) {
        executeObject(
            Request.Builder()
                .url(endpoint(baseUrl, "/v1/notifications/$notificationId/read"))
                .post("{}".toJsonBody())
                .header("Authorization", bearer(userToken))
                .build()
        )
    }

    /**
     * Shared path for every call except command execution. Any non-2xx status throws
     * BriberenHttpException carrying the server's "message" when it has one. A malformed 2xx body
     * makes the JSONObject constructor throw JSONException.
     */
    private suspend fun executeObject(request: Request): JSONObject =
        withContext(Dispatchers.IO) {
            // The body is read once into a string before the status check, so both the error path
            // and the success path use the same text. use closes the response afterwards.
            okHttpClient.newCall(request).awaitResponse().use { response ->
                val rawBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw BriberenHttpException(
                        response.code,
                        extractErrorMessage(rawBody, response.code)
                    )
                }
                // A blank 2xx body, such as from a 204 reply, yields an empty object. Void callers
                // then succeed, while callers reading required keys throw JSONException.
                if (rawBody.isBlank()) {
                    JSONObject()
                } else {
                    JSONObject(rawBody)
                }
            }
        }

    private fun endpoint(baseUrl: String, path: String): HttpUrl =
        "${baseUrl.trimEnd('/')}$path".toHttpUrl()

    private fun bearer(token: String): String = "Bearer $token"

    private fun String.toJsonBody() =
        toRequestBody(JSON_MEDIA_TYPE)

    /**
     * Only "id" is required. The slug defaults to empty, the name to the id, and the role to
     * "member".
     */
    private fun parseProject(json: JSONObject): ProjectMembership =
        ProjectMembership(
            id = json.getString("id"),
            slug = json.optString("slug", ""),
            name = json.optString("name", json.getString("id")),
            role = json.optString("role", "member")
        )

    /**
     * Required keys are id, title, body and createdAt; any of them missing throws JSONException.
     * recipientId falls back to a "recipient" key and then to empty. serviceId prefers the
     * top-level field over the nested service object's id.
     */
    internal fun parseNotification(json: JSONObject): NotificationRecord =
        json.let { item ->
            val nestedService = item.optJSONObject("service")
            NotificationRecord(
                id = item.getString("id"),
                projectId = item.optString("projectId", ""),
                recipientId = item.optString("recipientId", item.optString("recipient", "")),
                channel = item.optString("channel", "general"),
                title = item.getString("title"),
                body = item.getString("body"),
                status = parseNotificationStatus(
                    item.optString("status", BriberenNotificationStatus.Accepted.wireValue)
                ),
                createdAt = item.getString("createdAt"),
                deliveredAt = item.optNullableString("deliveredAt"),
                readAt = item.optNullableString("readAt"),
                url = item.optNullableString("url"),
                serviceName = item.firstHumanServiceName(nestedService),
                projectName = item.optNullableString("projectName"),
                serviceId = item.optNullableString("serviceId") ?: nestedService?.optNullableString("id"),
                categoryId = item.optNullableString("categoryId"),
                priority = parseNotificationPriority(item.optString("priority")),
                attachments = parseNotificationAttachments(item.opt("attachments"))
            )
        }

    /**
     * The match is exact and case-sensitive, unlike the status parser. An absent or unknown
     * priority becomes Normal.
     */
    private fun parseNotificationPriority(value: String): BriberenNotificationPriority =
        BriberenNotificationPriority.entries.firstOrNull { it.wireValue == value }
            ?: BriberenNotificationPriority.Normal

    /**
     * The name falls back to the key and then to "category". The kind defaults to "channel" and
     * enabled defaults to true.
     */
    private fun parseNotificationCategory(json: JSONObject): NotificationCategoryRecord =
        json.let { category ->
            val nestedService = category.optJSONObject("service")
            NotificationCategoryRecord(
                id = category.getString("id"),
                key = category.optString("key", ""),
                name = category.optString("name", category.optString("key", "category")),
                description = category.optNullableString("description"),
                kind = category.optString("kind", "channel"),
                serviceId = category.optNullableString("serviceId") ?: nestedService?.optNullableString("id"),
                serviceName = category.firstHumanServiceName(nestedService),
                enabled = category.optBoolean("enabled", true)
            )
        }

    /**
     * A missing or blank name becomes an empty string rather than falling back to the id, unlike
     * projects.
     */
    private fun parseService(json: JSONObject): ServiceRecord =
        json.let { service ->
            ServiceRecord(
                id = service.getString("id"),
                slug = service.optString("slug", ""),
                name = service.optNullableString("name").orEmpty(),
                description = service.optNullableString("description")
            )
        }

    /**
     * Entries that are not objects are skipped silently. An exception thrown by the mapper
     * propagates and aborts the whole list.
     */
    private fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T> {
        val result = mutableListOf<T>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            result += mapper(item)
        }
        return result
    }

    /**
     * isNull is true both for a missing key and for JSON null, and a blank string also becomes
     * null. optString turns non-string values into text, so 5 becomes "5".
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (isNull(key)) {
            return null
        }
        return optString(key, "").takeIf { it.isNotBlank() }
    }

    /**
     * The id to exclude is taken from the record's own serviceId, then the nested service's id,
     * then the record's own id.
     */
    private fun JSONObject.firstHumanServiceName(nestedService: JSONObject? = null): String? {
        val serviceId = optNullableString("serviceId") ?: nestedService?.optNullableString("id") ?: optNullableString("id")
        // Candidates are tried in order: top-level serviceName and serviceDisplayName, then the
        // nested service's displayName, name, title and label. For example, serviceName
        // "service_ab1" with a nested name "Billing" returns "Billing". The result is null when
        // every candidate is rejected.
        val candidates = buildList {
            listOf("serviceName", "serviceDisplayName").mapNotNullTo(this) { optNullableString(it) }
            nestedService?.let { service ->
                listOf("displayName", "name", "title", "label").mapNotNullTo(this) { key ->
                    service.optNullableString(key)
                }
            }
        }
        // Skip names that only repeat the service id or look like a raw service identifier.
        return candidates.firstOrNull { candidate ->
            candidate != serviceId && !candidate.matches(Regex("""service_[A-Za-z0-9_-]+"""))
        }
    }

    /**
     * Reads only the "message" field, not "error". A blank body, a non-JSON body or a blank
     * message all produce the same fallback text carrying the status code.
     */
    private fun extractErrorMessage(body: String, statusCode: Int): String {
        if (body.isBlank()) {
            return "Ошибка запроса к Аэрограм: HTTP $statusCode."
        }

        return runCatching {
            JSONObject(body).optString("message")
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Ошибка запроса к Аэрограм: HTTP $statusCode."
    }

    companion object {
        /**
         * The media type is parsed once and reused for every request body.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * The input is lowercased before comparison, so it matches the wire values regardless of the
 * input's case. Any unknown or empty value becomes Accepted.
 */
internal fun parseNotificationStatus(value: String): BriberenNotificationStatus {
    return when (value.lowercase()) {
        BriberenNotificationStatus.Sent.wireValue -> BriberenNotificationStatus.Sent
        BriberenNotificationStatus.Delivered.wireValue -> BriberenNotificationStatus.Delivered
        BriberenNotificationStatus.Read.wireValue -> BriberenNotificationStatus.Read
        else -> BriberenNotificationStatus.Accepted
    }
}

/**
 * Lowercases the input the same way. Any value that is not pending or revoked, including an empty
 * one, becomes Active.
 */
internal fun parseDeviceStatus(value: String): BriberenDeviceStatus {
    return when (value.lowercase()) {
        BriberenDeviceStatus.Pending.wireValue -> BriberenDeviceStatus.Pending
        BriberenDeviceStatus.Revoked.wireValue -> BriberenDeviceStatus.Revoked
        else -> BriberenDeviceStatus.Active
    }
}
