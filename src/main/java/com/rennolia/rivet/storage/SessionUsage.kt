package com.rennolia.rivet.storage

import com.rennolia.rivet.agent.AgentUsage

/**
 * Token usage of one session, summed over its `usage` rows (see querySessionUsage). Token sums are
 * null when no run reported them; the run counts are zero for an empty session.
 */
data class SessionUsage(
    val inputTokens: Long?,
    val outputTokens: Long?,
    val reportedRuns: Int,
    val unknownRuns: Int,
    val latestInputTokens: Long?,
    val latestSource: String?,
    val cacheReadTokens: Long?,
    val cacheCreationTokens: Long?,
    val reasoningTokens: Long?,
    val contextInputTokens: Long?,
    val totalTokens: Long?,
    val compactionUsage: AgentUsage?,
    val compactionRuns: Int,
    val compactionUnknownRuns: Int,
    val latestUsage: AgentUsage?,
    val latestCompaction: Boolean,
    val titleRuns: Int,
    val latestTitle: Boolean,
) {
    /** All requests recorded for the session, with or without reported usage. */
    val runs: Int get() = reportedRuns + unknownRuns
}

/** One line for the settings screen, or null when nothing has been recorded yet. */
fun SessionUsage.summary(): String? {
    if (runs == 0) return null
    val requests = if (runs == 1) "1 request" else "$runs requests"
    if (reportedRuns == 0) return "$requests, no token counts reported"
    return "${count(inputTokens)} in · ${count(outputTokens)} out · $requests"
}

/** The usage details dialog's text, or null when nothing has been recorded yet. */
fun SessionUsage.diagnostics(): String? {
    if (runs == 0) return null
    return buildList {
        add("Requests: $runs ($reportedRuns reported, $unknownRuns without usage)")
        add("Input tokens: ${count(inputTokens)}")
        add("Output tokens: ${count(outputTokens)}")
        add("Cache read tokens: ${count(cacheReadTokens)}")
        add("Cache write tokens: ${count(cacheCreationTokens)}")
        add("Reasoning tokens: ${count(reasoningTokens)}")
        add("Context input tokens: ${count(contextInputTokens)}")
        add("Total tokens: ${count(totalTokens)}")
        val latestKind = when {
            latestCompaction -> " (compaction)"
            latestTitle -> " (title)"
            else -> ""
        }
        add("Latest request: ${count(latestInputTokens)} input tokens, ${latestSource ?: "unknown"}$latestKind")
        if (compactionRuns > 0) {
            add(
                "Compaction: $compactionRuns runs ($compactionUnknownRuns without usage), " +
                    "${count(compactionUsage?.inputTokens)} in, ${count(compactionUsage?.outputTokens)} out",
            )
        }
        if (titleRuns > 0) add("Title requests: $titleRuns")
    }.joinToString("\n")
}

private fun count(value: Long?): String = value?.let { "%,d".format(it) } ?: "—"
