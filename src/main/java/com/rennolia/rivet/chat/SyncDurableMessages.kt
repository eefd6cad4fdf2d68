package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage

/** Apply compaction to the live transcript and rebind the turn to the result. */
suspend fun ChatViewModel.syncDurableMessages(context: ContextPreparation, durable: MutableList<AgentMessage>, messages: List<AgentMessage>, force: Boolean): List<AgentMessage> {
    val rebuilt = context.prepare(messages, force)
    // Equal content skips the rebind, leaving activeMessages and activeSummary as they were.
    if (rebuilt != messages) {
        // Compaction rebuilt the transcript — rebind the live loop to the reduced list.
        durable.clear()
        durable.addAll(rebuilt)
        activeMessages = rebuilt
        activeSummary = context.summary
    }
    return rebuilt
}
