/*
 * Orders String-keyed map entries by key in natural String order, so values never affect the
 * result.
 */
package com.rennolia.rivet.agent

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(
        first: Map.Entry<String, T>,
        second: Map.Entry<String, T>,
    ): Int = compareValues(first.key, second.key)
}
