package com.example.musicdeckdemo

/**
 * Keeps a list of items built around the latest incoming queue, preserving earlier items
 * (matched by [key]) before it and, for single-item updates, after it. The incoming items
 * occupy the range [liveStart, liveEndExclusive).
 */
class RebasedQueue<T>(private val key: (T) -> String) {
    var items: List<T> = emptyList()
        private set
    var liveStart: Int = 0
        private set
    var liveEndExclusive: Int = 0
        private set

    fun clear() {
        items = emptyList()
        liveStart = 0
        liveEndExclusive = 0
    }

    /**
     * Merges [incoming] into this queue. Finds the longest overlap (by [key]) between the
     * current items and the start of [incoming], keeps the items before it that are not part of
     * [incoming], and places [incoming] as the new live range.
     */
    fun update(incoming: List<T>) {
        // An empty update keeps all items and collapses the live range to the end.
        if (incoming.isEmpty()) {
            liveStart = items.size
            liveEndExclusive = items.size
            return
        }

        var bestStart = -1
        var bestLength = 0
        for (start in items.indices) {
            var length = 0
            while (
                start + length < items.size &&
                length < incoming.size &&
                key(items[start + length]) == key(incoming[length])
            ) {
                length++
            }
            // Strict comparison keeps the earliest start among overlaps of equal length.
            if (length > bestLength) {
                bestLength = length
                bestStart = start
            }
        }

        // A one-item overlap lying before the live range is ignored when more than one item
        // comes in.
        if (bestLength == 1 && bestStart < liveStart && incoming.size > 1) {
            bestStart = -1
        }

        val history = if (bestStart >= 0) items.take(bestStart) else emptyList()
        // A single-item incoming list also keeps the items that followed the overlap.
        val tail = if (bestStart >= 0 && incoming.size == 1) {
            items.drop(bestStart + bestLength)
        } else {
            emptyList()
        }

        val incomingKeys = incoming.mapTo(HashSet()) { key(it) }
        val seen = HashSet<String>()
        // Filtering in reverse keeps the last occurrence of a duplicated key. The shared seen set
        // also drops tail items whose keys already appear in the history.
        val keptHistory = history.asReversed()
            .filter { item ->
                val itemKey = key(item)
                itemKey !in incomingKeys && seen.add(itemKey)
            }
            .asReversed()
        val keptTail = tail.filter { item ->
            val itemKey = key(item)
            itemKey !in incomingKeys && seen.add(itemKey)
        }

        // For example, items [a, b, c] and incoming [b, c, d] give an overlap at 1 of length 2.
        // The result is items [a, b, c, d] with a live range of [1, 4).
        liveStart = keptHistory.size
        liveEndExclusive = liveStart + incoming.size
        items = keptHistory + incoming + keptTail
    }
}
