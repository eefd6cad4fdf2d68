/*
 * Builds a SessionUsage for one session from five queries on the usage table: overall sums with
 * reported and unknown counts, detailed token sums, the newest row, sums over compaction- turns,
 * and a count of title- turns. Each cursor closes through use before the next query runs, and the
 * results come together in one constructor call.
 */
package com.rennolia.rivet.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.rennolia.rivet.agent.AgentUsage

/**
 * Every query binds the session id as an argument and never puts it into the SQL text.
 */
internal suspend fun SQLiteDatabase.querySessionUsage(sessionId: String): SessionUsage {
    // An aggregate with no GROUP BY always returns one row, so moveToFirst succeeds even for a
    // session with no rows; the sums are then NULL.
    val totals = rawQuery(
        "SELECT SUM(input_tokens),SUM(output_tokens),SUM(CASE WHEN source='reported' THEN 1 ELSE 0 END),SUM(CASE WHEN source='unknown' THEN 1 ELSE 0 END) FROM usage WHERE session_id=?",
        arrayOf(sessionId),
    ).use { cursor ->
        cursor.moveToFirst()
        listOf(
            cursor.getNullableLong(0),
            cursor.getNullableLong(1),
            cursor.getLong(2),
            cursor.getLong(3),
        )
    }

    // SUM skips NULLs and yields NULL when every value in the column is missing.
    val reportedTotals = rawQuery(
        "SELECT SUM(cache_read_tokens),SUM(cache_creation_tokens),SUM(reasoning_tokens),SUM(context_input_tokens),SUM(total_tokens) FROM usage WHERE session_id=?",
        arrayOf(sessionId),
    ).use { cursor ->
        cursor.moveToFirst()
        (0..4).map { index -> cursor.getNullableLong(index) }
    }

    // The highest id counts as the newest row; a session with no rows yields none.
    val latest = rawQuery(
        "SELECT input_tokens,output_tokens,cache_read_tokens,cache_creation_tokens,reasoning_tokens,total_tokens,source,turn_id FROM usage WHERE session_id=? ORDER BY id DESC LIMIT 1",
        arrayOf(sessionId),
    ).use { cursor ->
        if (cursor.moveToFirst()) {
            Triple(cursor.usageFields(), cursor.getString(6), cursor.getString(7))
        } else {
            // With no row, both latest flags below come out false.
            Triple(null, null, null)
        }
    }

    // COUNT(*) is 0 when no compaction turn matches, while the sums stay NULL.
    val compaction = rawQuery(
        "SELECT SUM(input_tokens),SUM(output_tokens),SUM(cache_read_tokens),SUM(cache_creation_tokens),SUM(reasoning_tokens),SUM(total_tokens),COUNT(*),SUM(CASE WHEN source='unknown' THEN 1 ELSE 0 END) FROM usage WHERE session_id=? AND turn_id LIKE 'compaction-%'",
        arrayOf(sessionId),
    ).use { cursor ->
        cursor.moveToFirst()
        // usageFields reads columns 0 to 5; columns 6 and 7 are the run counts.
        Triple(cursor.usageFields(), cursor.getInt(6), cursor.getInt(7))
    }
    val titleRuns = rawQuery(
        "SELECT COUNT(*) FROM usage WHERE session_id=? AND turn_id LIKE 'title-%'",
        arrayOf(sessionId),
    ).use { cursor ->
        cursor.moveToFirst()
        cursor.getInt(0)
    }

    // A null turn_id makes the prefix checks false through == true.
    return SessionUsage(
        inputTokens = totals[0],
        outputTokens = totals[1],
        reportedRuns = requireNotNull(totals[2]).toInt(),
        unknownRuns = requireNotNull(totals[3]).toInt(),
        latestInputTokens = latest.first?.inputTokens,
        latestSource = latest.second,
        cacheReadTokens = reportedTotals[0],
        cacheCreationTokens = reportedTotals[1],
        reasoningTokens = reportedTotals[2],
        contextInputTokens = reportedTotals[3],
        totalTokens = reportedTotals[4],
        compactionUsage = compaction.first,
        compactionRuns = compaction.second,
        compactionUnknownRuns = compaction.third,
        latestUsage = latest.first,
        latestCompaction = latest.third?.startsWith("compaction-") == true,
        titleRuns = titleRuns,
        latestTitle = latest.third?.startsWith("title-") == true,
    )
}

// Columns are input, output, cache read, cache creation, reasoning, total; AgentUsage takes cache creation last.
private fun Cursor.usageFields(offset: Int = 0): AgentUsage = AgentUsage(
    getNullableLong(offset),
    getNullableLong(offset + 1),
    getNullableLong(offset + 2),
    getNullableLong(offset + 4),
    getNullableLong(offset + 5),
    getNullableLong(offset + 3),
)

/**
 * getLong returns a primitive, so isNull is needed to tell NULL apart from zero.
 */
private fun Cursor.getNullableLong(index: Int): Long? = if (isNull(index)) null else getLong(index)
