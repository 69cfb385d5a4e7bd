/*
 * Pins down BriberenClientPolicy's pure rules: origin comparison by scheme, host and port, when an
 * attachment request may carry the user token, which saved session a push belongs to, and how a
 * read record merges with an unread copy.
 */
package com.briberen.app.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientPolicyTest {
    private fun session(projectId: String, userId: String, baseUrl: String = "https://api.example", token: String = "t") =
        BriberenSession(baseUrl = baseUrl, wsUrl = "", projectId = projectId, userToken = token, userId = userId)

    @Test
    fun originsAndAttachmentTokenNeedSameSchemeHostAndPort() {
        val base = "https://api.example".toHttpUrl()
        assertTrue(BriberenClientPolicy.sameOrigin(base, "https://api.example/v1/x".toHttpUrl()))
        assertFalse(BriberenClientPolicy.sameOrigin(base, "https://api.example:8443/".toHttpUrl()))
        assertFalse(BriberenClientPolicy.sameOrigin(base, "http://api.example/".toHttpUrl()))
        assertTrue(BriberenClientPolicy.canSendAttachmentToken(base, "https://api.example/f".toHttpUrl()))
        // The token needs both the same origin and https, so it is refused to a plain-http cloud
        // and to another host.
        assertFalse(BriberenClientPolicy.canSendAttachmentToken("http://api.example".toHttpUrl(), "http://api.example/f".toHttpUrl()))
        assertFalse(BriberenClientPolicy.canSendAttachmentToken(base, "https://cdn.example/f".toHttpUrl()))
    }

    @Test
    fun pushMatchesOnlyTheOneSessionOfThatProjectRecipientAndOrigin() {
        val alfa = session("p1", "u1")
        val other = session("p1", "u1", baseUrl = "https://elsewhere.example")
        // A different base URL is a different origin, so only the first session matches.
        assertEquals(alfa, BriberenClientPolicy.matchingSession(listOf(alfa, other), "p1", "u1", "https://api.example"))
        // Two saved sessions that both match give null rather than one of them being picked.
        assertNull(BriberenClientPolicy.matchingSession(listOf(alfa, alfa.copy(connectionId = "x")), "p1", "u1", "https://api.example"))
        // A session with an empty user token never matches, and neither does a push with a blank
        // project id.
        assertNull(BriberenClientPolicy.matchingSession(listOf(alfa.copy(userToken = "")), "p1", "u1", "https://api.example"))
        assertNull(BriberenClientPolicy.matchingSession(listOf(alfa), "", "u1", "https://api.example"))
    }

    @Test
    fun aReadNotificationStaysReadWhenTheServerSendsItAgain() {
        val unread = NotificationRecord("n1", "p1", "u1", "c", "T", "B", BriberenNotificationStatus.Delivered, "2026-01-01T00:00:00Z", null, null, null)
        val read = unread.copy(status = BriberenNotificationStatus.Read, readAt = "2026-01-02T00:00:00Z")
        // Merging a read record with an unread copy keeps the read status and its readAt. Merging
        // a record with an equal one returns an equal record.
        val merged = BriberenClientPolicy.mergeNotification(read, unread)
        assertEquals(BriberenNotificationStatus.Read, merged.status)
        assertEquals("2026-01-02T00:00:00Z", merged.readAt)
        assertEquals(unread, BriberenClientPolicy.mergeNotification(unread, unread))
    }
}
