package com.rennolia.rivet.runtime

/** Failure identified by a code, optionally tied to a path. */
class MirrorFailure(val code: String, val path: String? = null) : Exception(code)
