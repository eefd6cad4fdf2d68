/*
 * Collects the JSON events of one streamed model reply and builds a single AgentResponse from
 * them. Each payload goes to accept. It appends text deltas and forwards them live to onDelta, and
 * it passes reasoning deltas to onReasoning. It also assembles tool calls by output_index and
 * records completion, usage or a terminal error. Once every payload has been accepted, response()
 * turns this state into a result or throws. The fields are mutable and unsynchronized, so one
 * instance serves one stream.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentUsage
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class ResponsesAgentStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private val text = StringBuilder()
    // The map is sorted by output_index, so response() returns calls in output order whatever
    // order the events arrive in.
    private val toolCalls = sortedMapOf<Int, PendingCall>()
    private var completed = false
    private var itemDone = false
    // A later terminal event replaces an earlier one, and response() checks it before it looks at
    // completed.
    private var terminalError: ProviderError? = null
    private var usage: AgentUsage? = null

    private data class PendingCall(
        var id: String? = null,
        var name: String? = null,
        val arguments: StringBuilder = StringBuilder(),
    )

    fun accept(payload: String) {
        /**
         * A payload that is not a JSON object throws. A valid object without a type is ignored.
         */
        val event = parseJsonObject(payload) ?: throw ProviderError.InvalidResponse("invalid stream event")
        val type = event["type"]?.str() ?: return
        when (type) {
            "response.output_text.delta", "response.refusal.delta" -> {
                // Empty deltas are skipped, so onDelta never receives an empty string.
                event["delta"]?.str()?.takeIf { it.isNotEmpty() }?.let {
                    text.append(it)
                    onDelta(it)
                }
            }
            "response.reasoning_summary_text.delta",
            "response.reasoning_text.delta",
            "response.reasoning.delta" -> {
                // A reasoning delta may be a plain string or an object with a text field. Empty
                // values in either form are dropped.
                event["delta"]?.let { delta ->
                    delta.str()?.takeIf { it.isNotEmpty() }
                        ?: delta.obj()?.get("text")?.str()?.takeIf { it.isNotEmpty() }
                }?.let(onReasoning)
            }
            "response.output_item.added" -> {
                val item = event["item"]?.obj() ?: return
                if (item["type"]?.str() != "function_call") return
                val index = event["output_index"]?.jsonPrimitive?.intOrNull ?: return
                // getOrPut keeps arguments that arrived before this added event. The id and name
                // are overwritten, and call_id is preferred over id.
                toolCalls.getOrPut(index) { PendingCall() }.apply {
                    id = item["call_id"]?.str() ?: item["id"]?.str()
                    name = item["name"]?.str()
                    item["arguments"]?.str()?.let(arguments::append)
                }
            }
            "response.function_call_arguments.delta" -> {
                val index = event["output_index"]?.jsonPrimitive?.intOrNull ?: return
                // An arguments delta with no added event yet still opens an entry, which has no id
                // or name.
                val call = toolCalls.getOrPut(index) { PendingCall() }
                event["delta"]?.str()?.let { call.arguments.append(it) }
            }
            // Closing markers of an item; they let a stream without a completion
            // event still count as finished when it carried text or tool calls.
            "response.output_text.done",
            "response.refusal.done",
            "response.function_call_arguments.done" -> itemDone = true
            "response.output_item.done" -> {
                val item = event["item"]?.obj() ?: return
                val itemType = item["type"]?.str()
                if (itemType == "function_call") {
                    val index = event["output_index"]?.jsonPrimitive?.intOrNull
                    if (index != null) {
                        toolCalls.getOrPut(index) { PendingCall() }.apply {
                            // The done event fills only fields that are still missing, so
                            // arguments already streamed are not appended twice.
                            if (id == null) id = item["call_id"]?.str() ?: item["id"]?.str()
                            if (name == null) name = item["name"]?.str()
                            if (arguments.isEmpty()) item["arguments"]?.str()?.let(arguments::append)
                        }
                    }
                }
                if (itemType == "message" || itemType == "function_call") itemDone = true
            }
            "response.completed", "response.done" -> {
                completed = true
                event["response"]?.obj()?.get("usage")?.obj()?.let { usage = responsesUsage(it) }
            }
            "response.incomplete" -> {
                val reason = event["response"]?.obj()?.get("incomplete_details")?.obj()
                    ?.get("reason")?.str()
                terminalError = ProviderError.IncompleteGeneration(reason ?: "incomplete")
            }
            "response.failed" -> {
                val error = event["response"]?.obj()?.get("error")?.obj()
                val code = error?.get("code")?.str()
                val message = error?.get("message")?.str()
                // This one code maps to UsageLimit. Any other failure goes through
                // providerMessage, and its message defaults when absent.
                terminalError = if (code == "subscription_sharing_usage_limit_exceeded") {
                    ProviderError.UsageLimit()
                } else {
                    providerMessage(message ?: "request failed", code)
                }
            }
            "error" -> {
                val error = event["error"]?.obj()
                // The code falls back from error.code to error.type and then to a top-level code,
                // and the message falls back the same way.
                val code = error?.get("code")?.str() ?: error?.get("type")?.str() ?: event["code"]?.str()
                val message = error?.get("message")?.str() ?: event["message"]?.str()
                terminalError = if (code == "subscription_sharing_usage_limit_exceeded") {
                    ProviderError.UsageLimit()
                } else {
                    providerMessage(message ?: "stream error", code)
                }
            }
        }
    }

    fun response(): AgentResponse {
        terminalError?.let { failure ->
            val incomplete = failure as? ProviderError.IncompleteGeneration
            // An incomplete reply flagged by isLengthCut that already has tool calls is rethrown
            // with its partial text and recovered calls.
            if (incomplete != null && incomplete.isLengthCut && toolCalls.isNotEmpty()) {
                // Blank ids are numbered by sorted position. Calls at output indexes 3 and 7
                // without ids become _rivet_truncated_1 and _rivet_truncated_2.
                val recoveredCalls = toolCalls.entries.mapIndexed { index, entry ->
                    AgentToolCall(
                        id = entry.value.id?.takeIf { it.isNotBlank() } ?: "_rivet_truncated_${index + 1}",
                        name = entry.value.name?.takeIf { it.isNotBlank() } ?: "unknown_tool",
                        argumentsJson = entry.value.arguments.toString()
                            .takeIf {
                                // Arguments are kept only if they are non-blank, pass
                                // jsonNestingWithinLimit at depth 32 and parse as an object.
                                // Otherwise "{}" is used.
                                it.isNotBlank() &&
                                    jsonNestingWithinLimit(it, 32) &&
                                    parseJsonObject(it) != null
                            }
                            ?: "{}",
                    )
                }
                throw ProviderError.IncompleteGeneration(
                    incomplete.reason,
                    text = text.toString(),
                    toolCalls = recoveredCalls,
                )
            }
            throw failure
        }
        // If there is no completion event, the stream still counts as finished after an item
        // closed with text or calls. For example, output_text.done followed by the text "hi"
        // passes, but done markers with no output throw.
        if (!completed && !(itemDone && (text.isNotEmpty() || toolCalls.isNotEmpty()))) {
            throw ProviderError.IncompleteGeneration("incomplete stream")
        }
        // Here a missing id or name throws InvalidResponse, and arguments are passed on
        // unvalidated.
        val calls = toolCalls.entries.map { (_, call) ->
            AgentToolCall(
                id = call.id?.takeIf { it.isNotBlank() } ?: throw ProviderError.InvalidResponse("tool id missing"),
                name = call.name?.takeIf { it.isNotBlank() } ?: throw ProviderError.InvalidResponse("tool name missing"),
                argumentsJson = call.arguments.toString(),
            )
        }
        return AgentResponse(text.toString(), calls, usage = usage)
    }
}
