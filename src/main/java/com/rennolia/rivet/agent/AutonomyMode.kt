/*
 * Enumerates the three autonomy settings: Ask, BasicYolo and Yolo.
 */
package com.rennolia.rivet.agent

enum class AutonomyMode {
    Ask,
    BasicYolo,
    Yolo,
}
