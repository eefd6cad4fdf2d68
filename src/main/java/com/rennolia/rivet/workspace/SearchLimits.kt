/*
 * Holds the caps for one search, with defaults that sit at or below fixed ceilings; construction
 * rejects any value outside them.
 */
package com.rennolia.rivet.workspace

/** Strict ceilings applied to one search operation. */
data class SearchLimits(
    val maxFiles: Int = 1000,
    val maxEntries: Int = 5000,
    val maxBytes: Long = 8L * 1024L * 1024L,
    val maxResults: Int = 200,
    val perFileBytes: Int = 256 * 1024,
) {
    /**
     * require throws IllegalArgumentException on zero, negative or oversized values; perFileBytes
     * defaults to 256 KiB but may go up to 1 MiB.
     */
    init {
        require(maxFiles in 1..1000)
        require(maxEntries in 1..5000)
        require(maxBytes in 1L..8L * 1024L * 1024L)
        require(maxResults in 1..200)
        require(perFileBytes in 1..1024 * 1024)
    }
}
