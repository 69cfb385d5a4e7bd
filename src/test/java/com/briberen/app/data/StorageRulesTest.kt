/*
 * Covers BriberenSecretCipher's encrypt and decrypt contract, and how BriberenInboxStore keeps
 * read marks across upserts, full replaces and connection removal. The inbox uses its own
 * rules_inbox.db file.
 */
package com.briberen.app.data

import androidx.test.core.app.ApplicationProvider
import com.briberen.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    private val unread = NotificationRecord("n1", "p1", "u1", "c", "T", "B", BriberenNotificationStatus.Delivered, "2026-01-01T00:00:00Z", null, null, null)

    @Test
    fun cipherRoundTripsAndPassesPlainValuesThrough() {
        val sealed = BriberenSecretCipher.encrypt("token-123")
        assertTrue(BriberenSecretCipher.isEncrypted(sealed))
        assertFalse(sealed.contains("token-123"))
        // Two encryptions of one value differ, so sealed values cannot be compared for equality,
        // yet decrypt still recovers the text.
        assertNotEquals(sealed, BriberenSecretCipher.encrypt("token-123"))
        assertEquals("token-123", BriberenSecretCipher.decrypt(sealed))
        assertFalse(BriberenSecretCipher.isEncrypted("token-123"))
        // A value without the encrypted marker passes through decrypt unchanged, which is how
        // plain values already on disk still read.
        assertEquals("token-123", BriberenSecretCipher.decrypt("token-123"))
    }

    @Test
    fun inboxReadMarksOutliveRefreshesAndKeepTheEarliestTime() = runBlocking {
        val inbox = BriberenInboxStore(ApplicationProvider.getApplicationContext(), "rules_inbox.db")
        // A read mark set before the notification exists is kept and applied when the record
        // arrives.
        inbox.markRead("c1", "n1")
        val arrived = inbox.upsert("c1", unread)
        assertEquals(BriberenNotificationStatus.Read, arrived.status)
        val firstReadAt = arrived.readAt!!
        inbox.markRead("c1", "n1")
        val refreshed = inbox.replace("c1", listOf(unread, unread.copy(id = "n2")))
        // A second read mark and a full replace both keep n1's first readAt, while n2, never
        // marked, stays Delivered.
        assertEquals(firstReadAt, refreshed.first { it.id == "n1" }.readAt)
        assertEquals(BriberenNotificationStatus.Delivered, refreshed.first { it.id == "n2" }.status)
        // An explicit read time is stored as given.
        inbox.markRead("c1", "n2", "2026-02-02T00:00:00Z")
        assertEquals("2026-02-02T00:00:00Z", inbox.get("c1", "n2")!!.readAt)
        // Records are keyed by connection as well as by id.
        assertTrue(inbox.get("c2", "n1") == null)
        inbox.removeConnection("c1")
        assertEquals(null, inbox.snapshot()["c1"])
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }
}
