package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.modelMessages
import com.rennolia.rivet.provider.AgentRequest
import com.rennolia.rivet.provider.ProviderConfig

fun projectionCanBeSent(after: Long, baseline: Long, ceiling: Long): Boolean =
    after < ceiling && after < baseline

/** The transcript can't be brought under the model's context window. */
class ChatFullException : Exception("This chat is full.")

/**
 * Fits one turn's transcript into the model's context window and builds its requests.
 * Older turns that no longer fit are folded into [summary], which rides in the system prompt.
 */
class ContextPreparation(
    private val config: ProviderConfig,
    private val system: String,
    private val tools: List<AgentToolDefinition>,
    summary: String = "",
    private val contextWindowTokens: Long =
        config.modelTokenSettings[config.model]?.manualContextWindowTokens?.toLong() ?: DEFAULT_CONTEXT_WINDOW,
) {
    /** Summary of the turns dropped so far; empty when none were dropped. */
    var summary: String = summary
        private set

    /** The request for [messages] with this turn's system prompt, tools and reasoning. */
    fun requestFor(messages: List<AgentMessage>): AgentRequest = AgentRequest(
        model = config.model,
        system = systemPrompt(summary),
        messages = modelMessages(messages),
        tools = tools,
        reasoning = config.reasoning,
    )

    /**
     * [messages] as they fit: unchanged while under the ceiling (and not [force]d), else the
     * newest turns that fit with the older ones summarised. Throws [ChatFullException] when even
     * the newest turn exceeds the context window.
     */
    fun prepare(messages: List<AgentMessage>, force: Boolean): List<AgentMessage> {
        val ceiling = contextWindowTokens * 3 / 4
        val baseline = estimate(messages, summary)
        if (!force && baseline < ceiling) return messages
        // Cut only before a user message, so a tool call never loses its result.
        val cuts = messages.indices.filter { it > 0 && messages[it].role == AgentRole.User }
        for (cut in cuts) {
            val kept = messages.drop(cut)
            val folded = fold(summary, messages.take(cut))
            val after = estimate(kept, folded)
            if (projectionCanBeSent(after, baseline, ceiling)) {
                summary = folded
                return kept
            }
        }
        if (baseline >= contextWindowTokens) throw ChatFullException()
        return messages
    }

    private fun systemPrompt(summary: String): String =
        if (summary.isBlank()) system else "$system\n\nSummary of the earlier conversation:\n$summary"

    private fun estimate(messages: List<AgentMessage>, summary: String): Long {
        var chars = systemPrompt(summary).length.toLong()
        for (message in messages) {
            chars += message.text.length
            message.toolCalls.forEach { chars += it.name.length + it.argumentsJson.length }
            message.toolResults.forEach { chars += it.content.length }
        }
        tools.forEach { chars += it.name.length + it.description.length + it.parameters.toString().length }
        return chars / 4
    }

    private fun fold(previous: String, dropped: List<AgentMessage>): String {
        val lines = dropped.mapNotNull { message ->
            when (message.role) {
                AgentRole.User -> message.text.takeIf { it.isNotBlank() }?.let { "- User: ${it.take(300)}" }
                AgentRole.Assistant -> message.text.takeIf { it.isNotBlank() }?.let { "- Assistant: ${it.take(300)}" }
                AgentRole.Tool -> message.toolResults.joinToString("; ") { it.summary.ifBlank { it.name } }
                    .takeIf { it.isNotBlank() }?.let { "- Tools: $it" }
                AgentRole.Context -> null
            }
        }
        return (previous.lines().filter { it.isNotBlank() } + lines).joinToString("\n").takeLast(MAX_SUMMARY_CHARS)
    }

    companion object {
        /** The window assumed when the model's isn't set. */
        const val DEFAULT_CONTEXT_WINDOW = 128_000L
        private const val MAX_SUMMARY_CHARS = 6_000
    }
}
