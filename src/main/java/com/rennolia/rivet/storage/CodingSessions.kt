package com.rennolia.rivet.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.ReasoningLevel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The conversations kept on this device, in SQLite: one `sessions` row per conversation (its
 * transcript through [AgentSessionCodec]) and one `usage` row per model request. One session is
 * the current one; it is what [load] and [save] act on, and it survives a restart.
 * A null [databaseName] keeps everything in memory (tests).
 */
class CodingSessions(
    context: Context,
    databaseName: String? = DATABASE_NAME,
) : AgentSessionPersistence {
    private val helper = Helper(context.applicationContext, databaseName)
    private val mutex = Mutex()

    private suspend fun <T> transact(block: SQLiteDatabase.() -> T): T =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val db = helper.writableDatabase
                db.beginTransaction()
                try {
                    db.block().also { db.setTransactionSuccessful() }
                } finally {
                    db.endTransaction()
                }
            }
        }

    override suspend fun load(): AgentSession = transact {
        currentIdIn()?.let { sessionIn(it) } ?: AgentSession()
    }

    /** Writes into the current session; the first non-empty save starts a new one. */
    override suspend fun save(messages: List<AgentMessage>, interrupted: Boolean) {
        val encoded = AgentSessionCodec.encode(messages)
        transact<Unit> {
            val id = currentIdIn() ?: if (messages.isEmpty()) return@transact else insertSession(null)
            val values = ContentValues().apply {
                put("transcript", encoded.value)
                put("interrupted", if (interrupted) 1 else 0)
                put("updated_at", System.currentTimeMillis())
            }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    override suspend fun markInterrupted(interrupted: Boolean) {
        transact<Unit> {
            val id = currentIdIn() ?: return@transact
            val values = ContentValues().apply { put("interrupted", if (interrupted) 1 else 0) }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /** Leaves the current session; it stays in the history. The next save starts a new one. */
    override suspend fun clear() {
        transact { setCurrentIn(null) }
    }

    override fun canSaveWithReserve(messages: List<AgentMessage>, reservedEncodedBytes: Int): Boolean =
        AgentSessionCodec.fits(messages, reservedEncodedBytes)

    /** The current session's id, or null when none is current. */
    suspend fun currentId(): String? = transact { currentIdIn() }

    /** Starts a new, empty current session bound to [workspaceId]. */
    suspend fun create(workspaceId: String? = null): AgentSession = transact {
        sessionIn(insertSession(workspaceId)) ?: AgentSession()
    }

    /** Binds session [id] to [workspaceId] (null: no project). */
    suspend fun bindWorkspace(id: String, workspaceId: String?) {
        transact {
            val values = ContentValues().apply { put("workspace_id", workspaceId) }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /** Keeps the summary of older turns of session [id]. */
    suspend fun saveSummary(id: String, summary: String) {
        transact {
            val values = ContentValues().apply { put("summary", summary) }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /** Every session, pinned ones first, then the most recently updated. */
    suspend fun list(): List<CodingSessionHeader> = transact {
        query(
            "sessions",
            HEADER_COLUMNS,
            null,
            null,
            null,
            null,
            "pinned DESC, updated_at DESC, created_at DESC, rowid DESC",
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.header()) }
        }
    }

    /** Makes session [id] the current one and returns it. */
    suspend fun select(id: String): AgentSession = transact {
        val session = sessionIn(id) ?: throw NoSuchElementException("No session $id")
        setCurrentIn(id)
        session
    }

    /**
     * Removes session [id] and its usage. Returns the current session afterwards: an empty one
     * when [id] was the current session.
     */
    suspend fun delete(id: String): AgentSession = transact {
        if (currentIdIn() == id) setCurrentIn(null)
        delete("usage", "session_id=?", arrayOf(id))
        delete("sessions", "id=?", arrayOf(id))
        currentIdIn()?.let { sessionIn(it) } ?: AgentSession()
    }

    /** Sets the title of session [id]; from now on no generated title replaces it. */
    suspend fun rename(id: String, title: String) {
        transact {
            val values = ContentValues().apply {
                put("title", title.trim())
                put("auto_title", 0)
            }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /** Sets the title of session [id] only while it is still [expected]. Returns whether it did. */
    suspend fun renameIfCurrentTitle(id: String, expected: String, title: String): Boolean = transact {
        val values = ContentValues().apply {
            put("title", title)
            put("auto_title", 0)
        }
        update("sessions", values, "id=? AND title=?", arrayOf(id, expected)) > 0
    }

    /** Stops session [id] from getting a generated title. */
    suspend fun clearAutoTitle(id: String) {
        transact {
            val values = ContentValues().apply { put("auto_title", 0) }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /** Pins or unpins session [id]; its place among the others is kept by its update time. */
    suspend fun setPinned(id: String, pinned: Boolean) {
        transact {
            val values = ContentValues().apply { put("pinned", if (pinned) 1 else 0) }
            update("sessions", values, "id=?", arrayOf(id))
        }
    }

    /**
     * Records one model request of session [sessionId]. Without [usage] the row counts as
     * `unknown`. The context input is the whole prompt the model read: Anthropic reports cached
     * tokens beside the input, the others inside it.
     */
    suspend fun recordUsage(
        sessionId: String,
        turnId: String?,
        providerId: String,
        model: String,
        usage: AgentUsage?,
        messages: List<AgentMessage>,
        system: String,
        tools: List<AgentToolDefinition>,
        baseUrl: String,
        type: ProviderType,
        reasoning: ReasoningLevel?,
    ) {
        val contextInput = usage?.inputTokens?.let { input ->
            if (type == ProviderType.Anthropic) {
                input + (usage.cacheReadTokens ?: 0L) + (usage.cacheCreationTokens ?: 0L)
            } else {
                input
            }
        }
        val requestChars = system.length.toLong() +
            messages.sumOf { message ->
                message.text.length.toLong() +
                    message.toolCalls.sumOf { it.argumentsJson.length.toLong() } +
                    message.toolResults.sumOf { it.content.length.toLong() }
            } +
            tools.sumOf { it.description.length.toLong() + it.parameters.toString().length }
        val values = ContentValues().apply {
            put("session_id", sessionId)
            put("turn_id", turnId)
            put("provider_id", providerId)
            put("model", model)
            put("provider_type", type.name)
            put("base_url", baseUrl)
            put("reasoning", reasoning?.name)
            put("input_tokens", usage?.inputTokens)
            put("output_tokens", usage?.outputTokens)
            put("cache_read_tokens", usage?.cacheReadTokens)
            put("cache_creation_tokens", usage?.cacheCreationTokens)
            put("reasoning_tokens", usage?.reasoningTokens)
            put("context_input_tokens", contextInput)
            put("total_tokens", usage?.totalTokens)
            put("source", if (usage != null) "reported" else "unknown")
            put("message_count", messages.size)
            put("request_chars", requestChars)
            put("created_at", System.currentTimeMillis())
        }
        transact { insertOrThrow("usage", null, values) }
    }

    /** The summed usage of session [id]. */
    suspend fun usage(id: String): SessionUsage =
        withContext(Dispatchers.IO) {
            mutex.withLock { helper.readableDatabase.querySessionUsage(id) }
        }

    private fun SQLiteDatabase.currentIdIn(): String? =
        rawQuery(
            "SELECT s.id FROM meta m JOIN sessions s ON s.id=m.value WHERE m.key=?",
            arrayOf(KEY_CURRENT),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun SQLiteDatabase.setCurrentIn(id: String?) {
        if (id == null) {
            delete("meta", "key=?", arrayOf(KEY_CURRENT))
        } else {
            val values = ContentValues().apply {
                put("key", KEY_CURRENT)
                put("value", id)
            }
            insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun SQLiteDatabase.insertSession(workspaceId: String?): String {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("id", id)
            put("title", DEFAULT_TITLE)
            put("workspace_id", workspaceId)
            put("created_at", now)
            put("updated_at", now)
        }
        insertOrThrow("sessions", null, values)
        setCurrentIn(id)
        return id
    }

    private fun SQLiteDatabase.sessionIn(id: String): AgentSession? =
        query(
            "sessions",
            arrayOf("id", "title", "workspace_id", "transcript", "summary", "interrupted"),
            "id=?",
            arrayOf(id),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            AgentSession(
                messages = AgentSessionCodec.decode(cursor.getStringOrNull(3)),
                interrupted = cursor.getInt(5) != 0,
                id = cursor.getString(0),
                title = cursor.getString(1),
                workspaceId = cursor.getStringOrNull(2),
                summary = cursor.getStringOrNull(4).orEmpty(),
            )
        }

    private fun Cursor.header(): CodingSessionHeader = CodingSessionHeader(
        id = getString(0),
        title = getString(1),
        pinned = getInt(2) != 0,
        autoTitle = getInt(3) != 0,
        workspaceId = getStringOrNull(4),
        interrupted = getInt(5) != 0,
        createdAt = getLong(6),
        updatedAt = getLong(7),
    )

    private fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

    private class Helper(context: Context, name: String?) :
        SQLiteOpenHelper(context, name, null, SCHEMA_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE sessions (" +
                    "id TEXT PRIMARY KEY NOT NULL," +
                    "title TEXT NOT NULL DEFAULT '$DEFAULT_TITLE'," +
                    "pinned INTEGER NOT NULL DEFAULT 0," +
                    "auto_title INTEGER NOT NULL DEFAULT 1," +
                    "workspace_id TEXT," +
                    "transcript TEXT," +
                    "summary TEXT NOT NULL DEFAULT ''," +
                    "interrupted INTEGER NOT NULL DEFAULT 0," +
                    "created_at INTEGER NOT NULL," +
                    "updated_at INTEGER NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE usage (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "session_id TEXT NOT NULL," +
                    "turn_id TEXT," +
                    "provider_id TEXT," +
                    "model TEXT," +
                    "provider_type TEXT," +
                    "base_url TEXT," +
                    "reasoning TEXT," +
                    "input_tokens INTEGER," +
                    "output_tokens INTEGER," +
                    "cache_read_tokens INTEGER," +
                    "cache_creation_tokens INTEGER," +
                    "reasoning_tokens INTEGER," +
                    "context_input_tokens INTEGER," +
                    "total_tokens INTEGER," +
                    "source TEXT NOT NULL," +
                    "message_count INTEGER," +
                    "request_chars INTEGER," +
                    "created_at INTEGER NOT NULL)",
            )
            db.execSQL("CREATE INDEX usage_session ON usage(session_id)")
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY NOT NULL, value TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        /** The title of a session until it is renamed or given a generated title. */
        const val DEFAULT_TITLE = "New session"
        const val DATABASE_NAME = "rivet_sessions.db"
        private const val SCHEMA_VERSION = 1
        private const val KEY_CURRENT = "current_session"
        private val HEADER_COLUMNS = arrayOf(
            "id", "title", "pinned", "auto_title", "workspace_id", "interrupted", "created_at", "updated_at",
        )
    }
}
