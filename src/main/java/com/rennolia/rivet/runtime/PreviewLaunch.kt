package com.rennolia.rivet.runtime

/** A started preview: its managed process, the local URL and the entry page it opens at. */
data class PreviewLaunch(val processId: String, val url: String, val entry: String)
