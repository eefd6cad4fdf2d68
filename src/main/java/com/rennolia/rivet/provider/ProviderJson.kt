package com.rennolia.rivet.provider

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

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
