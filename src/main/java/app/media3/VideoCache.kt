/*
 * Downloads, stores and previews video messages, each keyed by the SHA-256 hex of its address.
 * Saved copies live under filesDir or cacheDir in "video_messages", and thumbnails as JPEGs under
 * cacheDir. Requests for the same address are merged: thumbnail waiters in readyCallbacks and
 * download listeners in pendingDownloads share a result, guarded by lock. One background thread
 * renders thumbnails, and OkHttp runs downloads. Both hand results back through mainHandler, with
 * VideoDownloadCallback reporting download progress and completion into the shared state.
 */
package app.media3

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.api.HttpClientFactory
import app.chat2.PriorityThreadFactory
import app.chat2.SessionPreferences
import app.ui.VideoFrameExtractor
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Global state shared by the UI and background threads; the maps are only touched inside
 * synchronized(lock).
 */
object VideoCache {
    val mainHandler = Handler(Looper.getMainLooper())
    val lock = Any()
    val downloadLock = ReentrantLock()
    /** Players open right now; thumbnails are not made while one plays. */
    val activePlayers = AtomicInteger(0)
    /**
     * A single worker thread, so only one thumbnail is rendered at a time.
     */
    val executor = Executors.newSingleThreadExecutor(PriorityThreadFactory(2))
    val pendingDownloads = mutableMapOf<String, DownloadState>()
    val readyCallbacks = mutableMapOf<String, MutableList<(File?) -> Unit>>()
    /**
     * Read without a lock first and set inside synchronized(lock), so only one client is built.
     */
    @Volatile
    var httpClient: OkHttpClient? = null

    /**
     * A cached thumbnail is passed to onReady at once on the caller's thread; every other result
     * is posted to the main thread. A web address only gets a thumbnail once its video is already
     * saved locally, and unknown schemes get null.
     */
    fun loadVideoAsync(context: Context, url: String, onReady: (File?) -> Unit) {
        findCachedThumbnail(context, url)?.let {
            onReady(it)
            return
        }
        val source: Pair<File?, Uri?>? = when {
            url.startsWith("http://") || url.startsWith("https://") -> findVideoFile(context, url)?.let { it to null }
            url.startsWith("content://") -> null to Uri.parse(url)
            url.startsWith("file://") -> Uri.parse(url).path?.let { File(it).takeIf(File::isFile) }?.let { it to null }
            url.startsWith("/") -> File(url).takeIf(File::isFile)?.let { it to null }
            else -> null
        }
        if (source == null) {
            onReady(null)
            return
        }
        val appContext = context.applicationContext
        // Only the first waiter for an address schedules work; later callers join its list and get
        // the same file.
        val shouldSchedule = synchronized(lock) {
            val waiters = readyCallbacks.getOrPut(url) { mutableListOf() }
            val first = waiters.isEmpty()
            waiters += onReady
            first
        }
        if (shouldSchedule) executor.execute {
            val result = generateThumbnail(appContext, url, source.first, source.second)
            // The waiter list is removed under the lock, so a call arriving after this starts a
            // new round.
            mainHandler.post { synchronized(lock) { readyCallbacks.remove(url).orEmpty() }.forEach { it(result) } }
        }
    }

    /** A player for a video message: the saved copy when there is one, else the address itself. */
    fun createPlayer(context: Context, url: String): ExoPlayer {
        val source = findVideoFile(context, url)?.let { Uri.fromFile(it) } ?: Uri.parse(url)
        return ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(source))
            prepare()
        }
    }

    /**
     * The copy in filesDir wins over one in cacheDir. Empty files count as missing in both.
     */
    fun findVideoFile(context: Context, url: String): File? {
        videoFile(context, url).takeIf { it.isFile && it.length() > 0L }?.let { return it }
        return File(File(context.cacheDir, "video_messages"), "${hashUrl(url)}.mp4").takeIf { it.isFile && it.length() > 0L }
    }

    fun findCachedThumbnail(context: Context, url: String): File? = thumbnailFile(context, url).takeIf { it.isFile && it.length() > 0L }

    /**
     * A second call for an address already downloading only adds its listeners. If some progress
     * is known (including -1 for an unknown length), that value is replayed to the new listener
     * right away.
     */
    fun downloadVideo(context: Context, url: String, onProgress: (Int) -> Unit, onResult: (File?) -> Unit) {
        findVideoFile(context, url)?.let { onResult(it); return }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            onResult(null)
            return
        }
        synchronized(lock) {
            pendingDownloads[url]?.let { state ->
                state.listeners += ProgressListener(onProgress, onResult)
                val progress = state.progress
                if (progress != 0) mainHandler.post { onProgress(progress) }
                return
            }
            pendingDownloads[url] = DownloadState(mutableListOf(ProgressListener(onProgress, onResult)))
        }
        val appContext = context.applicationContext
        val client = httpClient ?: synchronized(lock) {
            httpClient ?: HttpClientFactory.create(SessionPreferences(appContext), false).also { httpClient = it }
        }
        client.newCall(Request.Builder().url(url).build()).enqueue(VideoDownloadCallback(appContext, url))
    }

    /**
     * Throws IllegalArgumentException for an empty or missing source. A target of equal length is
     * treated as already saved.
     */
    @Throws(IOException::class)
    fun saveSentVideo(context: Context, url: String, source: File) {
        require(source.isFile && source.length() > 0L)
        val target = videoFile(context, url)
        if (target.isFile && target.length() == source.length()) return
        if (!target.parentFile!!.isDirectory) check(target.parentFile!!.mkdirs())
        // The temporary file sits in the target's own directory, so the final step is a rename
        // within one folder.
        val temp = File.createTempFile("sent_", ".part", target.parentFile)
        try {
            source.inputStream().use { input -> temp.outputStream().buffered().use { input.copyTo(it) } }
            check(temp.length() == source.length())
            if (!temp.renameTo(target)) error("\u65e0\u6cd5\u4fdd\u5b58\u5df2\u53d1\u9001\u89c6\u9891")
        } finally {
            // After a successful rename the temp file is gone, so this only clears a partial copy.
            temp.delete()
        }
    }

    /**
     * For example, any address maps to video_messages/<64 hex chars>.mp4 under filesDir.
     */
    fun videoFile(context: Context, url: String): File {
        val hash = hashUrl(url)
        return File(File(context.filesDir, "video_messages"), "$hash.mp4")
    }

    fun thumbnailFile(context: Context, url: String): File = File(File(context.cacheDir, "video_messages"), "${hashUrl(url)}.jpg")

    /**
     * Ends a download round: later downloadVideo calls for this address start a new request.
     */
    fun notifyCallbacks(file: File?, url: String) {
        val listeners = synchronized(lock) {
            pendingDownloads.remove(url)?.listeners.orEmpty()
        }
        mainHandler.post { listeners.forEach { it.onResult(file) } }
    }

    /**
     * Runs on the executor thread. A local file takes precedence over contentUri. Every path
     * releases the retriever, and any throwable deletes a partly written JPEG and returns null.
     */
    fun generateThumbnail(context: Context, url: String, file: File?, contentUri: Uri?): File? {
        val output = thumbnailFile(context, url)
        if (output.isFile && output.length() > 0L) return output
        val retriever = MediaMetadataRetriever()
        var frame: Bitmap? = null
        try {
            if (file != null) {
                retriever.setDataSource(file.absolutePath)
            } else {
                if (contentUri == null) {
                    runCatching { retriever.release() }
                    return null
                }
                retriever.setDataSource(context, contentUri)
            }
            // Older releases take the sync frame nearest 100,000 µs, which is 0.1 s into the
            // video.
            frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) VideoFrameExtractor.extractFrame(retriever) else retriever.getFrameAtTime(100_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            if (frame == null) {
                runCatching { retriever.release() }
                return null
            }
            output.parentFile?.mkdirs()
            output.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            val result = output.takeIf { it.length() > 0L }
            runCatching { frame.recycle() }
            runCatching { retriever.release() }
            return result
        } catch (e: Throwable) {
            try {
                output.delete()
            } finally {
                runCatching { frame?.recycle() }
                runCatching { retriever.release() }
            }
            return null
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so the name is always 64 characters.
     */
    fun hashUrl(url: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
