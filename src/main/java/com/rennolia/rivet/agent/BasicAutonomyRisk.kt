/*
 * Two risk grades, Routine and Elevated, with Routine first in ordinal order.
 */
package com.rennolia.rivet.agent

enum class BasicAutonomyRisk {
    Routine,
    Elevated,
}
