/*
 * Pure client-side rules with no state. It decides whether two URLs share an origin, whether an
 * attachment token may go to a URL, which stored session fits a project and recipient, how a
 * stored notification merges with an incoming one, and how MIME types are treated. The origin
 * check backs both the token and the session rules. Both MIME rules share one set of CSV types.
 */
package com.briberen.app.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object BriberenClientPolicy {
    fun sameOrigin(first: HttpUrl, second: HttpUrl): Boolean =
        first.scheme == second.scheme && first.host == second.host && first.port == second.port

    /**
     * An http base is refused, and so is an attachment on a different host or port, even when the
     * scheme matches.
     */
    fun canSendAttachmentToken(base: HttpUrl, attachment: HttpUrl): Boolean =
        base.scheme == "https" && sameOrigin(base, attachment)

    // Returns the only session for this project and recipient on the cloud's origin; none if ambiguous.
    fun matchingSession(
        sessions: List<BriberenSession>,
        projectId: String,
        recipientId: String,
        cloudUrl: String,
    ): BriberenSession? {
        // Blank ids or an unparseable cloud URL give null before any session is checked.
        if (projectId.isBlank() || recipientId.isBlank()) return null
        val origin = cloudUrl.toHttpUrlOrNull() ?: return null
        // singleOrNull gives null when no session matches and also when two or more do. A session
        // with a blank token or an unparseable base URL never matches.
        return sessions.singleOrNull { session ->
            session.projectId == projectId &&
                session.userId == recipientId &&
                session.userToken.isNotBlank() &&
                session.baseUrl.toHttpUrlOrNull()?.let { sameOrigin(it, origin) } == true
        }
    }

    // A notification already read stays read.
    fun mergeNotification(previous: NotificationRecord?, incoming: NotificationRecord): NotificationRecord =
        if (previous?.status == BriberenNotificationStatus.Read) {
            // The incoming readAt wins when it is set; otherwise the earlier read time is kept.
            incoming.copy(
                status = BriberenNotificationStatus.Read,
                readAt = incoming.readAt ?: previous.readAt,
            )
        } else incoming

    fun csvMimeType(fileName: String, declaredMime: String?): String? {
        val normalizedMime = declaredMime?.substringBefore(';')?.trim()?.lowercase()
        // application/vnd.ms-excel is excluded here, so it counts only with a .csv name. For
        // example, "a.csv" with "application/vnd.ms-excel; charset=x" gives text/csv, while
        // "a.xls" with the same type gives null.
        val isCsv = normalizedMime in csvMimeTypes && normalizedMime != "application/vnd.ms-excel"
        val extensionMatches = fileName.substringAfterLast('.', "").equals("csv", ignoreCase = true)
        val compatibleMime =
            normalizedMime == null ||
                normalizedMime.isBlank() ||
                normalizedMime in csvMimeTypes ||
                normalizedMime == "text/plain" ||
                normalizedMime == "application/octet-stream"
        return if (isCsv || (extensionMatches && compatibleMime)) {
            "text/csv"
        } else null
    }

    fun acceptsTransportMime(declared: String, actual: String?): Boolean =
        actual == null ||
            actual == "application/octet-stream" ||
            actual == declared ||
            (declared == "text/csv" && (actual in csvMimeTypes || actual == "text/plain")) ||
            (declared == "image/*" && actual.startsWith("image/")) ||
            (actual == "application/zip" &&
                declared == "application/vnd.openxmlformats-officedocument.wordprocessingml.document")

    private val csvMimeTypes = setOf(
        "text/csv",
        "application/csv",
        "text/comma-separated-values",
        "application/vnd.ms-excel",
    )
}
