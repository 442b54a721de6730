/*
 * Loads emoji categories once from a bundled JSON asset with Gson and caches the list for the rest
 * of the process, using double-checked locking on a volatile field. A missing or unparsable asset
 * yields an empty list, and that empty list is cached too.
 */
package com.cysara.changliao.ui

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.chat.ui.EmojiCategory

object TelegramEmojis {

    @Volatile
    private var cachedEmojis: List<EmojiCategory>? = null

    fun loadEmojis(context: Context): List<EmojiCategory> {
        cachedEmojis?.let { return it }
        synchronized(this) {
            cachedEmojis?.let { return it }
            // A null parse result or a read failure is stored as an empty list, so a later call
            // does not retry the read.
            val loaded = readEmojis(context) ?: emptyList()
            cachedEmojis = loaded
            return loaded
        }
    }

    private fun readEmojis(context: Context): List<EmojiCategory>? {
        return runCatching {
            context.assets.open("telegram_emojis.json").bufferedReader().use { reader ->
                Gson().fromJson<List<EmojiCategory>?>(reader, object : TypeToken<List<EmojiCategory>>() {}.type)
            }
        }.getOrNull()
    }
}
