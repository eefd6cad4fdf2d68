/*
 * Builds request URLs by trimming whitespace and trailing slashes from a base URL and appending a
 * fixed path, some with a query. For example, a base ending in "/v1/" plus "/models" gives
 * ".../v1/models".
 */
package com.rennolia.rivet.provider

/** Request URLs under a provider's base URL (a trailing slash on the base is ignored). */
object Endpoints {
    private fun join(baseUrl: String, path: String): String = baseUrl.trim().trimEnd('/') + path
    fun openAiModels(baseUrl: String): String = join(baseUrl, "/models")
    fun openAiResponses(baseUrl: String): String = join(baseUrl, "/responses")
    fun openAiChatCompletions(baseUrl: String): String = join(baseUrl, "/chat/completions")
    fun anthropicMessages(baseUrl: String): String = join(baseUrl, "/messages")
    fun anthropicModels(baseUrl: String): String = join(baseUrl, "/models?limit=1000")
    fun geminiModels(baseUrl: String): String = join(baseUrl, "/models?pageSize=1000")
    /**
     * A model given as "models/x" or as "x" yields the same path, because the prefix is removed
     * before the name is inserted.
     */
    fun geminiStream(baseUrl: String, model: String): String =
        join(baseUrl, "/models/${model.removePrefix("models/")}:streamGenerateContent?alt=sse")
}
