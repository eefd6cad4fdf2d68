package com.rennolia.rivet.chat

/** Limits how often preview text is republished to once per interval. */
class PreviewWindow(private val intervalNanos: Long = 80_000_000L) {
    private var lastPublished: Long = 0
    private var published: Boolean = false

    /** Records a timestamped update and tells the first and each due update to publish. */
    fun shouldPublish(nowNanos: Long): Boolean {
        if (published && nowNanos >= lastPublished && nowNanos - lastPublished < intervalNanos) return false
        published = true
        lastPublished = nowNanos
        return true
    }

    /** Starts afresh so the next preview is not delayed by an older one. */
    fun reset() {
        published = false
        lastPublished = 0
    }
}
