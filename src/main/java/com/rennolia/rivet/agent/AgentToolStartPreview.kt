/*
 * Pairs a preview-start body for the given root and entry with its call and passes both to the
 * executor's execute wrapper.
 */
package com.rennolia.rivet.agent

internal class AgentToolStartPreview(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val root: String,
    private val entry: String,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult = executor.execute(call, AgentToolStartPreviewBody(executor, root, entry, call))
}
