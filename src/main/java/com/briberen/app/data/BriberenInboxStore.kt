/*
 * Stores notification records per connection in a local SQLite database, each saved as encrypted
 * JSON, and mirrors them into an in-memory map exposed as a StateFlow. Every public suspend
 * operation runs on the IO dispatcher under one mutex. Each one writes through the private put and
 * putRead helpers, then refreshes the affected part of the map through publish or publishRecord. A
 * separate reads table keeps read markers that outlive deleted notification rows, so put forces
 * any record with a marker to Read status. The first publish of any kind loads the whole map, and
 * later ones patch single connections or records.
 */
package com.briberen.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BriberenInboxStore(
    context: Context,
    databaseName: String = "briberen_inbox.db"
) : SQLiteOpenHelper(context, databaseName, null, 1) {
    /**
     * Serializes all database access and state updates, including the initialized flag, which is
     * only read or written while the lock is held.
     */
    private val mutex = Mutex()
    private val state = MutableStateFlow<Map<String, List<NotificationRecord>>>(emptyMap())
    val flow: StateFlow<Map<String, List<NotificationRecord>>> = state.asStateFlow()
    /**
     * Set by the first publish. Until then, partial refreshes fall back to loading every
     * connection, so the map never holds only a subset.
     */
    private var initialized = false

    /**
     * Returns the last published map, which stays empty until restore or a write has run.
     */
    fun snapshot(): Map<String, List<NotificationRecord>> = state.value
    override fun onCreate(db: SQLiteDatabase) {
        // Payload holds the encrypted output of encode. The composite key means a second put for
        // the same connection and id replaces the row.
        db.execSQL("CREATE TABLE notifications (connection TEXT NOT NULL, id TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(connection,id))")
        // Read markers live apart from notifications, so deleting notification rows in replace
        // does not forget which ids were read.
        db.execSQL("CREATE TABLE reads (connection TEXT NOT NULL, id TEXT NOT NULL, readAt TEXT NOT NULL, PRIMARY KEY(connection,id))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    suspend fun restore() = withContext(Dispatchers.IO) { mutex.withLock { publish() } }
    suspend fun get(connectionId: String, id: String): NotificationRecord? = withContext(Dispatchers.IO) { mutex.withLock { find(connectionId, id) } }
    suspend fun replace(connectionId: String, records: List<NotificationRecord>): List<NotificationRecord> = withContext(Dispatchers.IO) { mutex.withLock {
        // Markers are written before the old rows are deleted and the new ones put, so each put
        // sees them. A marker from an earlier read also survives here and turns a record sent as
        // unread back into Read. The transaction makes the delete and reinsert one unit.
        writableDatabase.beginTransaction(); try { records.forEach { if (it.status == BriberenNotificationStatus.Read) putRead(connectionId, it.id, it.readAt) }; writableDatabase.delete("notifications", "connection=?", arrayOf(connectionId)); records.forEach { put(connectionId, it) }; writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() }
        // Reloads only this connection. If records was empty, the key drops out of the map and an
        // empty list is returned.
        publish(connectionId); state.value[connectionId].orEmpty()
    } }
    suspend fun upsert(connectionId: String, notification: NotificationRecord): NotificationRecord = withContext(Dispatchers.IO) { mutex.withLock {
        val merged = BriberenClientPolicy.mergeNotification(find(connectionId, notification.id), notification)
        if (merged.status == BriberenNotificationStatus.Read) putRead(connectionId, merged.id, merged.readAt)
        // The result is read back from state, so it carries any Read status that put applied from
        // an existing marker.
        put(connectionId, merged); publishRecord(connectionId, merged.id); state.value[connectionId].orEmpty().first { it.id == merged.id }
    } }
    suspend fun markRead(connectionId: String, id: String, readAt: String? = null) = withContext(Dispatchers.IO) { mutex.withLock {
        // Inside put the marker's readAt wins, so with a null readAt an earlier marker's time is
        // kept. If no notification row exists, only the marker is stored, and a later put of that
        // id arrives as Read.
        putRead(connectionId, id, readAt); find(connectionId, id)?.let { put(connectionId, it.copy(status = BriberenNotificationStatus.Read, readAt = readAt ?: it.readAt)) }; publishRecord(connectionId, id)
    } }
    suspend fun removeConnection(connectionId: String) = withContext(Dispatchers.IO) { mutex.withLock {
        writableDatabase.delete("notifications", "connection=?", arrayOf(connectionId)); writableDatabase.delete("reads", "connection=?", arrayOf(connectionId))
        // Before the first load a full publish builds the map. After it, dropping the key matches
        // the two deletes.
        if (!initialized) publish() else { state.value = state.value - connectionId }
    } }

    private fun find(connectionId: String, id: String): NotificationRecord? = readableDatabase.query("notifications", arrayOf("payload"), "connection=? AND id=?", arrayOf(connectionId, id), null, null, null).use { if (it.moveToFirst()) decode(BriberenSecretCipher.decrypt(it.getString(0))) else null }
    /**
     * A null readAt inserts the current time but ignores conflicts, so the first read time is
     * kept, while an explicit readAt replaces it. For example, marking an id read twice without a
     * time keeps the first timestamp.
     */
    private fun putRead(connectionId: String, id: String, readAt: String?) { writableDatabase.insertWithOnConflict("reads", null, ContentValues().apply { put("connection", connectionId); put("id", id); put("readAt", readAt ?: Instant.now().toString()) }, if (readAt == null) SQLiteDatabase.CONFLICT_IGNORE else SQLiteDatabase.CONFLICT_REPLACE) }
    private fun put(connectionId: String, notification: NotificationRecord) {
        val knownReadAt = readableDatabase.query("reads", arrayOf("readAt"), "connection=? AND id=?", arrayOf(connectionId, notification.id), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
        // A record arriving with any status, whose id has a marker with readAt X, is stored as
        // Read with readAt X.
        val value = if (knownReadAt != null) notification.copy(status = BriberenNotificationStatus.Read, readAt = knownReadAt) else notification
        writableDatabase.insertWithOnConflict("notifications", null, ContentValues().apply { put("connection", connectionId); put("id", value.id); put("payload", BriberenSecretCipher.encrypt(encode(value))) }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    private fun publishRecord(connectionId: String, id: String) {
        // The updated record is removed and then appended, so it moves to the end of its
        // connection's list. A missing row leaves state untouched.
        if (!initialized) publish(); val record = find(connectionId, id) ?: return; val connectionRecords = state.value[connectionId].orEmpty(); state.value = state.value + (connectionId to connectionRecords.filterNot { it.id == id } + record)
    }
    private fun publish(connectionId: String? = null) {
        // A single-connection refresh before the first full load would publish a partial map, so
        // it widens to a full load.
        if (connectionId != null && !initialized) return publish(null)
        val map = linkedMapOf<String, MutableList<NotificationRecord>>()
        readableDatabase.query("notifications", arrayOf("connection", "payload"), if (connectionId == null) null else "connection=?", if (connectionId == null) null else arrayOf(connectionId), null, null, null).use { while (it.moveToNext()) map.getOrPut(it.getString(0)) { mutableListOf() }.add(decode(BriberenSecretCipher.decrypt(it.getString(1)))) }
        // For one connection the old entry is removed and the fresh rows are added. With no rows,
        // the key is simply gone.
        state.value = if (connectionId == null) map else state.value - connectionId + map
        initialized = true
    }

    companion object {
        internal fun encode(n: NotificationRecord) = JSONObject().apply {
            // In org.json, put with a null value removes the key, so null optional fields are
            // absent from the stored JSON.
            put("id", n.id); put("projectId", n.projectId); put("recipientId", n.recipientId); put("channel", n.channel); put("title", n.title); put("body", n.body); put("status", n.status.wireValue); put("createdAt", n.createdAt); put("deliveredAt", n.deliveredAt); put("readAt", n.readAt); put("url", n.url); put("serviceName", n.serviceName); put("projectName", n.projectName); put("serviceId", n.serviceId); put("categoryId", n.categoryId); put("priority", n.priority.wireValue)
            put("attachments", JSONArray().apply { for (attachment in n.attachments) put(JSONObject().put("url", attachment.url).put("fileName", attachment.fileName).put("mimeType", attachment.mimeType).put("size", attachment.size)) })
        }.toString()
        /**
         * A missing required key makes getString throw, and an unknown priority wire value makes
         * first throw NoSuchElementException.
         */
        internal fun decode(raw: String) = JSONObject(raw).run { NotificationRecord(getString("id"), getString("projectId"), getString("recipientId"), getString("channel"), getString("title"), getString("body"), parseNotificationStatus(getString("status")), getString("createdAt"), optional("deliveredAt"), optional("readAt"), optional("url"), optional("serviceName"), optional("projectName"), optional("serviceId"), optional("categoryId"), BriberenNotificationPriority.entries.first { it.wireValue == getString("priority") }, parseNotificationAttachments(opt("attachments"))) }
        /**
         * Treats an absent key, JSON null or a blank string alike as null. For example, "url": ""
         * decodes to a null url.
         */
        private fun JSONObject.optional(name: String) = if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
        @Volatile private var instance: BriberenInboxStore? = null
        /**
         * Double-checked locking yields one shared instance, built from the application context so
         * no activity is held.
         */
        fun get(context: Context): BriberenInboxStore = instance ?: synchronized(this) { instance ?: BriberenInboxStore(context.applicationContext).also { instance = it } }
    }
}
