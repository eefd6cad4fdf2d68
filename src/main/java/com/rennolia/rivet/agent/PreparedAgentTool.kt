package com.rennolia.rivet.agent

/**
 * A tool call made ready to run. [approval] is what the user is asked when the autonomy mode
 * asks (null: the tool never asks); [failure] is set when preparing already failed, and
 * [execute] then reports it.
 */
class PreparedAgentTool(
    val call: AgentToolCall,
    val approval: AgentApprovalRequest?,
    val effect: AgentToolEffect = AgentToolEffect.ReadOnly,
    val risk: BasicAutonomyRisk = BasicAutonomyRisk.Elevated,
    val failure: String? = null,
    val execute: suspend () -> AgentToolResult,
)
