/*
 * A reference-counted cache of items keyed by string. obtain creates an item through the creator
 * on first use and counts each caller, and release counts down, removing and deleting the item at
 * zero. Each access locks the map.
 */
package cz.obrirel.libmapy.util

import android.util.Log

class ReferenceCache<T> {

    private val cache = HashMap<String, CachedItem>()

    fun obtain(key: String, creator: CacheItemCreator<T>): T {
        synchronized(cache) {
            val cachedItem = cache[key] ?: CachedItem(creator.createItem(key)).apply {
                cache[key] = this
            }
            // Counts every obtain, including the one that created the item, so each needs a
            // matching release.
            cachedItem.useCount++
            return cachedItem.item
        }
    }

    fun release(key: String, creator: CacheItemCreator<T>) {
        synchronized(cache) {
            cache[key]?.let { item ->
                item.useCount--
                if (item.useCount == 0) {
                    // Removes the entry before deletion, so a later obtain creates a fresh item.
                    cache.remove(key)
                    creator.deleteItem(item.item)
                }
            }
        }
    }

    fun release(item: T, creator: CacheItemCreator<T>) {
        synchronized(cache) {
            // Matches by identity and reenters the same lock through release by key.
            cache.entries.find { it.value.item === item }?.let {
                release(it.key, creator)
            } ?: Log.w("TextureCache", "Texture not found!!")
        }
    }

    interface CacheItemCreator<T> {
        fun createItem(key: String): T
        fun deleteItem(item: T)
    }

    private inner class CachedItem(val item: T) {
        var useCount: Int = 0
    }
}
