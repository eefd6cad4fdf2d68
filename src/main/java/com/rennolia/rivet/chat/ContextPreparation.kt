package com.rennolia.rivet.chat

fun projectionCanBeSent(after: Long, baseline: Long, ceiling: Long): Boolean =
    after < ceiling && after < baseline
