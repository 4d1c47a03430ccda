/*
 * Binds cover art for queue items within bindRadius of a center index into the matching row child
 * views, then prefetches artwork for items farther out, up to prefetchRadius and nearest first.
 * Artwork is looked up in ArtworkLoader under two kinds of key: "media:" plus the media id, and
 * the icon URI string. bind resolves a bitmap from the description's embedded bitmap, then the
 * media-id key, then the URI key, and only starts a load when allowed. bindNearby runs bind over
 * the near window and then calls prefetch for the rest.
 */
package com.example.musicdeckdemo

import android.graphics.drawable.BitmapDrawable
import android.media.MediaDescription
import android.media.session.MediaSession
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.abs

class QueueArtworkController(
    private val artworkLoader: ArtworkLoader,
    private val bindRadius: Int = 4,
    private val prefetchRadius: Int = 12
) {
    /**
     * For example, center 1 with queueSize 10 and bindRadius 4 gives the range -3..5, which is
     * clipped to 0..5; a center outside the queue gives an empty set.
     */
    fun immediateIndices(center: Int, queueSize: Int): Set<Int> {
        if (center !in 0 until queueSize) return emptySet()
        return ((center - bindRadius)..(center + bindRadius))
            .filter { it in 0 until queueSize }
            .toSet()
    }

    fun bindNearby(
        queue: List<MediaSession.QueueItem>,
        queueRow: LinearLayout,
        center: Int
    ) {
        if (center !in queue.indices) return

        for (index in (center - bindRadius)..(center + bindRadius)) {
            val item = queue.getOrNull(index) ?: continue
            // The row child at the same index as the queue item must be a LinearLayout whose first
            // child is the cover; any item whose view does not match is skipped.
            val cover = (queueRow.getChildAt(index) as? LinearLayout)
                ?.getChildAt(0) as? ImageView
                ?: continue

            bind(cover, item.description, allowLoad = true)
        }

        prefetch(queue, center)
    }

    fun prefetch(
        queue: List<MediaSession.QueueItem>,
        center: Int
    ) {
        if (center !in queue.indices) return

        // For example, center 3 in a 30-item queue gives 0..15; dropping distances of 4 or less
        // leaves 8..15, fetched in that order.
        val start = (center - prefetchRadius).coerceAtLeast(0)
        val end = (center + prefetchRadius).coerceAtMost(queue.lastIndex)
        // Items already covered by bindNearby are skipped; the rest are fetched nearest first.
        (start..end)
            .filter { abs(it - center) > bindRadius }
            .sortedBy { abs(it - center) }
            .forEach { index ->
                val description = queue[index].description
                val mediaId = description.mediaId?.takeIf { it.isNotBlank() }

                // An embedded bitmap is cached only when there is a media id, and it never
                // triggers a URL fetch.
                description.iconBitmap?.let { bitmap ->
                    if (mediaId != null) {
                        artworkLoader.put("media:$mediaId", bitmap)
                    }
                    return@forEach
                }

                if (mediaId != null && artworkLoader.get("media:$mediaId") != null) {
                    return@forEach
                }

                val url = description.iconUri?.toString()
                // The URL is fetched only when it is non-blank and not already cached under
                // itself.
                if (!url.isNullOrBlank() && artworkLoader.get(url) == null) {
                    artworkLoader.prefetch(url, mediaId)
                }
            }
    }

    fun bind(
        cover: ImageView,
        description: MediaDescription,
        allowLoad: Boolean
    ) {
        // Blank media ids count as absent, so they never form a "media:" key.
        val mediaId = description.mediaId?.takeIf { it.isNotBlank() }
        val bitmap = description.iconBitmap
            ?: mediaId?.let { artworkLoader.get("media:$it") }
            ?: description.iconUri?.toString()?.let { artworkLoader.get(it) }

        if (bitmap != null) {
            cover.tag = mediaId
            val current = cover.drawable
            // Comparing by identity avoids resetting a bitmap the view already shows.
            if (current !is BitmapDrawable || current.bitmap !== bitmap) {
                cover.setImageBitmap(bitmap)
            }
            // Only embedded bitmaps are written back, because bitmaps found in the cache are
            // already stored there.
            if (description.iconBitmap != null && mediaId != null) {
                artworkLoader.put("media:$mediaId", bitmap)
            }
            return
        }

        // When loading is not allowed, a cache miss leaves the cover as it was.
        if (!allowLoad) return

        description.iconUri?.toString()
            ?.takeIf { it.isNotBlank() }
            ?.let { artworkLoader.load(it, cover, mediaId) }
    }
}
