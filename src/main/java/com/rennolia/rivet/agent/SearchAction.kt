/*
 * Searches under a path for the query and returns the report as shaped by
 * executor.boundedSearchValue.
 */
package com.rennolia.rivet.agent

class SearchAction(
    private val executor: AgentToolExecutor,
    private val path: String,
    private val args: AgentToolExecutor.SearchArgs,
    private val call: AgentToolCall,
) {
    suspend fun run(): AgentToolResult {
        val report = executor.workspace.search(path, args.query)
        // The summary label shows at most the first 48 characters of the query.
        return executor.success(call, executor.boundedSearchValue(report), "Searched  \"${args.query.take(48)}\"")
    }
}
