package com.rennolia.rivet.agent

/**
 * The autonomy rule: a tool without an approval request runs; otherwise Ask asks before every
 * change, BasicYolo lets routine changes through and asks for elevated ones, Yolo never asks.
 */
fun approvalDecision(mode: AutonomyMode, tool: PreparedAgentTool): ApprovalDecision = when {
    tool.approval == null -> ApprovalDecision.AutoAuthorize
    mode == AutonomyMode.Yolo -> ApprovalDecision.AutoAuthorize
    mode == AutonomyMode.BasicYolo && tool.risk == BasicAutonomyRisk.Routine -> ApprovalDecision.AutoAuthorize
    else -> ApprovalDecision.AskUser
}
