/*
 * Sends a title request to the provider and returns the final response, using a client built from
 * the config and the ready API key.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.provider.AgentRequest
import com.rennolia.rivet.provider.ProviderConfig

/**
 * The empty lambda ignores whatever the stream callback receives.
 */
internal suspend fun ChatViewModel.requestTitleResponse(
    config: ProviderConfig,
    ready: ProviderRuntimeResult.Ready,
    request: AgentRequest,
): AgentResponse = clientFactory(config, ready.apiKey).streamAgent(request) { }
