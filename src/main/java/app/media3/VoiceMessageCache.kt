/*
 * Names cache files by the SHA-256 of their URL, so a lookup needs no index. fetchToCache answers
 * cache hits at once; otherwise it groups callbacks per URL under a lock so that concurrent
 * requests share one OkHttp call. deliverPending then removes that group and runs it on the main
 * thread with the file or with null.
 */
package app.media3

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.api.HttpClientFactory
import app.chat2.SessionPreferences
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads voice message media once to the app cache and hands the cached file to every caller
 * waiting for the same URL.
 */
object VoiceMessageCache {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards both pendingCallbacks and the one-time creation of downloader.
     */
    private val lock = Any()
    /**
     * A key is present exactly while a download for that URL is in flight, and an empty list still
     * marks it as in flight.
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<(File?) -> Unit>>()

    /**
     * Volatile, so the unlocked first read in fetchToCache sees a client built by another thread.
     */
    @Volatile
    private var downloader: OkHttpClient? = null

    fun cacheFileFor(context: Context, url: String): File {
        // Each of the 32 digest bytes becomes two hex digits (byte 0x0a gives "0a"), so every name
        // is 64 characters plus .m4a.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return File(File(context.cacheDir, "voice_messages"), "$digest.m4a")
    }

    /** Downloads once (or answers from the cache) and calls [callback] on the main thread. */
    fun download(context: Context, url: String, callback: (File?) -> Unit) = fetchToCache(context, url, callback)

    fun getCachedFile(context: Context, url: String): File? {
        val file = cacheFileFor(context, url)
        // A zero-length file counts as not cached.
        return file.takeIf { it.isFile && it.length() > 0 }
    }

    fun fetchToCache(context: Context, url: String, callback: ((File?) -> Unit)?) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            callback?.invoke(null)
            return
        }
        // A cache hit, like a rejected scheme above, invokes the callback synchronously on the
        // caller's thread rather than on the main thread.
        getCachedFile(context, url)?.let {
            callback?.invoke(it)
            return
        }
        synchronized(lock) {
            val callbacks = pendingCallbacks[url]
            if (callbacks != null) {
                callback?.let(callbacks::add)
                return
            }
            // The first requester creates the entry and starts the download; with a null callback,
            // the download still runs but no one is notified.
            pendingCallbacks[url] = mutableListOf<(File?) -> Unit>().apply { callback?.let(::add) }
        }

        val appContext = context.applicationContext
        // A URL OkHttp cannot parse (e.g. no host) fails like a download, so the entry is released.
        val request = try { Request.Builder().url(url).build() } catch (e: IllegalArgumentException) { deliverPending(null, url); return }
        // Checked twice, so concurrent first calls build only one client.
        val activeDownloader = downloader ?: synchronized(lock) {
            downloader ?: HttpClientFactory.create(SessionPreferences(appContext.applicationContext), false)
                .also { downloader = it }
        }
        activeDownloader
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    deliverPending(null, url)
                }

                // Runs on an OkHttp worker thread; a non-success status, a missing body, an IO
                // error or a failed rename all become a null result.
                override fun onResponse(call: Call, response: Response) {
                    val target = cacheFileFor(appContext, url)
                    val result = try {
                        response.use {
                            if (!it.isSuccessful) return@use null
                            val body = it.body ?: return@use null
                            target.parentFile?.mkdirs()
                            // Write to a side file first so a half-written download never looks cached
                            val partial = File(target.path + ".part")
                            partial.outputStream().use { out -> body.byteStream().copyTo(out) }
                            if (partial.renameTo(target)) target else null
                        }
                    } catch (e: IOException) {
                        null
                    }
                    deliverPending(result, url)
                }
            })
    }

    fun deliverPending(file: File?, url: String) {
        val callbacks = synchronized(lock) { pendingCallbacks.remove(url).orEmpty() }
        if (callbacks.isNotEmpty()) mainHandler.post { callbacks.forEach { it(file) } }
    }
}
