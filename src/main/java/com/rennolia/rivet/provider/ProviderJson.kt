package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentToolDefinition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Parses [text] as a JSON object; anything else (or bad JSON) is null. */
internal fun parseJsonObject(text: String): JsonObject? = try {
    Json.parseToJsonElement(text) as? JsonObject
} catch (_: Exception) {
    null
}

/** The string value, or null for any other element. */
internal fun JsonElement.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonElement.obj(): JsonObject? = this as? JsonObject

@JvmName("objOf")
internal fun obj(element: JsonElement): JsonObject? = element as? JsonObject

internal fun JsonElement.arr(): JsonArray? = this as? JsonArray

/** A non-string number, or null. */
internal fun JsonElement.long(): Long? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

internal fun JsonElement.int(): Int? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

/** A token count under [key]; absent or negative is null. */
internal fun JsonObject.tokenCount(key: String): Long? = this[key]?.long()?.takeIf { it >= 0L }

/** Whether the brackets in [text] (outside strings) nest no deeper than [limit]. */
internal fun jsonNestingWithinLimit(text: String, limit: Int): Boolean {
    var depth = 0
    var inString = false
    var escaped = false
    for (c in text) {
        if (inString) {
            when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            continue
        }
        when (c) {
            '"' -> inString = true
            '{', '[' -> if (++depth > limit) return false
            '}', ']' -> depth--
        }
    }
    return true
}

/** The error a provider reported in its own words, with its code when it gave one. */
internal fun providerMessage(message: String, code: String?): ProviderError = when (code) {
    "rate_limit_exceeded", "rate_limit_error" -> ProviderError.RateLimited(message)
    else -> ProviderError.Provider(message, code)
}

/** A streamed tool call; a missing id or name is an invalid response. */
internal fun toolCall(id: String?, name: String?, arguments: String) = AgentToolCall(
    id?.takeIf { it.isNotBlank() } ?: throw ProviderError.InvalidResponse("tool id missing"),
    name?.takeIf { it.isNotBlank() } ?: throw ProviderError.InvalidResponse("tool name missing"),
    arguments.ifBlank { "{}" },
)

/** A tool declaration: name, description and the schema under [schemaKey]. */
internal fun toolJson(tool: AgentToolDefinition, schemaKey: String) = buildJsonObject {
    put("name", tool.name)
    put("description", tool.description)
    put(schemaKey, tool.parameters)
}

/** Messages as {role, [partsKey]} objects; neighbours of the same role are merged, empty ones dropped. */
internal fun mergedByRole(
    messages: List<AgentMessage>,
    assistantRole: String,
    partsKey: String,
    parts: (AgentMessage) -> List<JsonObject>,
): JsonArray {
    val merged = mutableListOf<Pair<String, MutableList<JsonObject>>>()
    for (message in messages) {
        val role = if (message.role == AgentRole.Assistant) assistantRole else "user"
        val blocks = parts(message)
        if (blocks.isEmpty()) continue
        if (merged.lastOrNull()?.first == role) merged.last().second += blocks else merged += role to blocks.toMutableList()
    }
    return JsonArray(merged.map { (role, blocks) -> buildJsonObject { put("role", role); put(partsKey, JsonArray(blocks)) } })
}

/** The models list under [listKey]: [id] gives an entry's id (null skips it), [labelKey] its label. */
internal fun parseModelList(
    text: String,
    listKey: String,
    labelKey: String,
    anthropic: Boolean = false,
    id: (JsonObject) -> String?,
): List<ModelInfo> = parseJsonObject(text)?.get(listKey)?.arr()?.asSequence()?.mapNotNull { element ->
    val item = element.obj() ?: return@mapNotNull null
    val modelId = id(item)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
    ModelInfo(
        modelId,
        item[labelKey]?.str()?.takeIf { it.isNotBlank() } ?: modelId,
        inputLimitTokens = extractModelContextWindow(item),
        anthropicMetadata = if (anthropic) AnthropicModelMetadata(anthropicThinkingMode(modelId, item)) else null,
        outputLimitTokens = extractModelOutputLimit(item),
    )
}?.take(2_000)?.sortedBy { it.id.lowercase() }?.toList() ?: throw ProviderError.InvalidResponse("not a model list")
