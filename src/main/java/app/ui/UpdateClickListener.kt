/*
 * Handles a click in one of two ways: it either installs or starts an app update download, or it
 * forwards to the address region picker. The update path keeps its bookkeeping in the
 * "app_updates" preferences: the DownloadManager id, the APK file name, and a "version|url" target
 * key. A completed download is verified and handed to the package installer. Otherwise a new
 * request is enqueued, unless the tracked download for the same target is still active or already
 * done. Apart from a successful installer launch, each outcome writes a message or null into the
 * shared downloadState holder and asks MainActivity.updateDownloadState to redraw the dialog
 * views.
 */
package app.ui

import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import app.api.AppVersionResponse
import com.cysara.changliao.MainActivity
import com.cysara.changliao.PointsAddressEditActivity
import download.UpdateDownloads
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Shared click listener whose captured values are untyped and cast per branch. `action` 0 handles
 * the update dialog's confirm button; any other value forwards to the address region picker, so
 * the same fields hold unrelated types there.
 */
class UpdateClickListener(
    @JvmField val activity: Any?,
    @JvmField val update: Any?,
    @JvmField val downloadState: Any?,
    @JvmField val closeOnInstall: Any?,
    @JvmField val confirmButton: Any?,
    @JvmField val progress: Any?,
    @JvmField val title: KeyEvent.Callback?,
    @JvmField val message: Any?,
    @JvmField val action: Int
) : View.OnClickListener {
    /**
     * A wrong type for the chosen action throws ClassCastException; the suppression covers the
     * generic casts (Ref.ObjectRef<String?>, List<String>, the function type), which cannot be
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val activity = this.activity as MainActivity
                val update = this.update as AppVersionResponse

                // Looks up this update's download; a null result or any status other than
                // successful falls through to the enqueue path below.
                val download = UpdateDownloads.queryStatus(
                    activity,
                    update
                )

                // Shared mutable holder: whatever is written to element here is the message
                // updateDownloadState shows.
                val downloadState = this.downloadState as Ref.ObjectRef<String?>
                val closeOnInstall = this.closeOnInstall as CheckBox
                val confirmButton = this.confirmButton as Button
                val progress = this.progress as ProgressBar
                val title = this.title as TextView
                val message = this.message as TextView

                // A finished download goes straight to the install flow, and the return at its end
                // keeps it from also enqueuing.
                if (download?.status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Each require, check or error below throws, and runCatching turns that into a
                    // failure so the cleanup branch runs; the block yields true only after
                    // startActivity returns.
                    runCatching {
                        val preferences = activity.getSharedPreferences(
                            "app_updates",
                            Context.MODE_PRIVATE
                        )

                        val downloadId = preferences.getLong(
                            "active_download_id",
                            -1L
                        )

                        // -1 is the "no tracked download" value used for this key throughout the
                        // listener.
                        require(downloadId >= 0) {
                            "No completed update download"
                        }

                        // Queried again inside the guarded block, so a missing or unfinished
                        // download here becomes a logged failure instead of an exception escaping
                        // the click.
                        val completedDownload = UpdateDownloads.queryStatus(
                            activity,
                            update
                        )

                        require(
                            completedDownload?.status == DownloadManager.STATUS_SUCCESSFUL
                        ) {
                            "Download has not completed"
                        }

                        // Only the bare file name written by the enqueue branch is stored; if it
                        // is missing, the install attempt is aborted.
                        val fileName = preferences.getString(
                            "active_download_file",
                            null
                        ) ?: error("Download destination is missing")

                        // Rejects a stored name that carries a path, which keeps the file inside
                        // updates/; File("../x.apk").name is "x.apk", which differs, so it fails.
                        require(
                            fileName == File(fileName).name
                        ) {
                            "Invalid download destination"
                        }

                        // Rebuilds the same location that the enqueue branch passed to
                        // setDestinationInExternalFilesDir.
                        val file = File(
                            checkNotNull(
                                activity
                                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            ) {
                                "Download directory is unavailable"
                            },
                            "updates/$fileName"
                        )

                        // A missing or zero-length file fails here before the package manager
                        // parses it.
                        require(file.isFile && file.length() > 0) {
                            "Downloaded APK is missing or empty"
                        }

                        // Parsing the archive yields null for a corrupt file, and the package-name
                        // comparison refuses an APK built for another app.
                        val apkInfo = activity.packageManager.getPackageArchiveInfo(
                            file.absolutePath,
                            0
                        )

                        require(
                            apkInfo != null && apkInfo.packageName ==
                                activity.packageName
                        ) {
                            "Downloaded APK is invalid or mismatched"
                        }

                        // getUriForFile throws if no FileProvider with this authority covers the
                        // file, which sends control to the failure branch.
                        val apkUri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            file
                        )

                        Log.i(
                            "AppVersion",
                            "Installing download ${downloadId}: " +
                                "file=${file.name}, bytes=${file.length()}, " +
                                "package=${apkInfo.packageName}, " +
                                "version=${apkInfo.versionName}"
                        )

                        val installIntent = Intent(
                            Intent.ACTION_VIEW
                        ).apply {
                            setDataAndType(
                                apkUri,
                                "application/vnd.android.package-archive"
                            )

                            // Putting the URI in clipData as well lets the read grant travel with
                            // the intent's ClipData.
                            clipData = ClipData.newRawUri(
                                "App update",
                                apkUri
                            )

                            // READ_URI_PERMISSION gives the installer temporary access to the
                            // content URI, and NEW_TASK starts it as its own task.
                            addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        }

                        activity.startActivity(
                            installIntent
                        )
                        // Reached only if nothing above threw; getOrDefault below maps any failure
                        // to false.
                        true
                    }.onFailure { error ->
                        Log.w("AppVersion", "Could not open update installer", error)
                    }.getOrDefault(false).let { installerLaunched ->
                        if (!installerLaunched) {
                            // Failure cleanup cancels the tracked download and clears all three
                            // keys, so the enqueue path no longer treats it as current.
                            val preferences = activity.getSharedPreferences(
                                "app_updates",
                                Context.MODE_PRIVATE
                            )

                            val downloadId = preferences.getLong(
                                "active_download_id",
                                -1L
                            )

                            if (downloadId >= 0) {
                                // DownloadManager.remove also deletes the downloaded file for that
                                // id.
                                activity.getSystemService(
                                    DownloadManager::class.java
                                ).remove(downloadId)
                            }

                            preferences.edit()
                                .remove("active_download_id")
                                .remove("active_download_file")
                                .remove("download_target")
                                .apply()

                            // Sets the failure text in the holder so that the redraw below shows
                            // it.
                            downloadState.element = "无法读取安装包或打开安装器，请允许安装未知应用后重试"
                            activity.updateDownloadState(
                                closeOnInstall,
                                confirmButton,
                                progress,
                                title,
                                message,
                                downloadState,
                                update
                            )
                        }
                    }
                    // The click ends after a completed download, whether or not the installer
                    // opened; no new download is queued.
                    return
                }

                // Clears any earlier message so an enqueued or active download shows no stale
                // error.
                downloadState.element = null
                // Any exception while parsing becomes null, which is treated as Invalid.
                val downloadLinkUri = runCatching {
                    Uri.parse(update.downloadUrl)
                }.getOrNull()

                val result = when {
                    downloadLinkUri == null -> {
                        DownloadResult.Invalid
                    }

                    downloadLinkUri.scheme !in listOf(
                        "http",
                        "https"
                    ) || downloadLinkUri.host.isNullOrBlank() -> {
                        DownloadResult.Invalid
                    }

                    else -> {
                        // Everything after this point needs the system DownloadManager and the
                        // tracking preferences.
                        val downloadManager = activity.getSystemService(
                            DownloadManager::class.java
                        )

                        val preferences = activity.getSharedPreferences(
                            "app_updates",
                            Context.MODE_PRIVATE
                        )

                        // This is a var because a successful enqueue replaces it with the
                        // manager's new id.
                        var downloadId = preferences.getLong(
                            "active_download_id",
                            -1L
                        )

                        val currentTarget =
                            "${update.version}|${update.downloadUrl}"

                        // The tracked download is current only if its stored target equals this
                        // one and a real id is stored.
                        val trackedDownloadIsCurrent =
                            preferences.getString(
                                "download_target",
                                ""
                            ) == currentTarget && downloadId >= 0

                        // A current download that is pending, running or paused, or that already
                        // succeeded, counts as Active; anything else starts a new download.
                        when {
                            trackedDownloadIsCurrent &&
                                isDownloadActive(
                                    downloadManager,
                                    downloadId
                                ) -> DownloadResult.Active

                            // A finished download for the same target also counts as Active, so
                            // the dialog redraws instead of downloading again; an empty cursor
                            // makes moveToFirst false.
                            trackedDownloadIsCurrent &&
                                downloadManager.query(
                                    DownloadManager.Query().setFilterById(downloadId)
                                ).use { cursor ->
                                    cursor.moveToFirst() &&
                                        cursor.getInt(
                                            cursor.getColumnIndexOrThrow(
                                                DownloadManager.COLUMN_STATUS
                                            )
                                        ) == DownloadManager.STATUS_SUCCESSFUL
                                } -> DownloadResult.Active

                            else -> {
                                // Cancels a tracked download that is still in progress but no
                                // longer current before a new one starts; a finished one is left
                                // in place.
                                if (downloadId >= 0 &&
                                    isDownloadActive(
                                        downloadManager,
                                        downloadId
                                    )
                                ) {
                                    downloadManager.remove(downloadId)
                                }

                                // Any failure here, such as an unavailable directory or enqueue
                                // throwing, is logged and reported as Failed.
                                runCatching {
                                    val downloads = checkNotNull(
                                        activity
                                            .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                    ) {
                                        "Download directory is unavailable"
                                    }

                                    val updateDirectory = File(
                                        downloads,
                                        "updates"
                                    )

                                    // mkdirs also returns false when it cannot create the folder,
                                    // so the check runs only when the directory is absent.
                                    if (!updateDirectory.isDirectory) {
                                        check(updateDirectory.mkdirs()) {
                                            "Could not create update directory"
                                        }
                                    }

                                    // Each attempt gets a new random name, so it never writes over
                                    // a file from an earlier download.
                                    val destinationFile =
                                        "changliao-${UUID.randomUUID()}.apk"

                                    // The manager returns the new id, which replaces the stale one
                                    // in the local var and in the preferences.
                                    downloadId = downloadManager.enqueue(
                                        DownloadManager.Request(downloadLinkUri).apply {
                                            setTitle("畅聊 ${update.version}")
                                            setDescription("正在下载更新")
                                            setMimeType(
                                                "application/vnd.android.package-archive"
                                            )
                                            setNotificationVisibility(
                                                DownloadManager.Request
                                                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                                            )
                                            // This relative path is the one the install branch
                                            // rebuilds from active_download_file.
                                            setDestinationInExternalFilesDir(
                                                activity,
                                                Environment.DIRECTORY_DOWNLOADS,
                                                "updates/$destinationFile"
                                            )
                                        }
                                    )

                                    // commit() writes synchronously, so the id, file name and
                                    // target are stored before the click returns.
                                    preferences.edit()
                                        .putLong(
                                            "active_download_id",
                                            downloadId
                                        )
                                        .putString(
                                            "active_download_file",
                                            destinationFile
                                        )
                                        .putString(
                                            "download_target",
                                            currentTarget
                                        )
                                        .commit()

                                    // Carries the new id; the dispatch below treats it the same as
                                    // an Active result.
                                    DownloadResult.Enqueued(downloadId)
                                }.getOrElse { throwable ->
                                    Log.e(
                                        "AppVersion",
                                        "Could not enqueue update download",
                                        throwable
                                    )

                                    DownloadResult.Failed
                                }
                            }
                        }
                    }
                }

                // Enqueued and Active both mean a download is being tracked, so the dialog redraws
                // with downloadState left null.
                when (result) {
                    is DownloadResult.Enqueued,
                    DownloadResult.Active,
                        -> {
                        activity.updateDownloadState(
                            closeOnInstall,
                            confirmButton,
                            progress,
                            title,
                            message,
                            downloadState,
                            update
                        )
                    }

                    // Bad or unsupported URLs never reach DownloadManager; only the message is
                    // shown.
                    DownloadResult.Invalid -> {
                        downloadState.element = "下载链接无效，请联系管理员更新下载链接"
                        activity.updateDownloadState(
                            closeOnInstall,
                            confirmButton,
                            progress,
                            title,
                            message,
                            downloadState,
                            update
                        )
                    }

                    // Reached when the directory could not be prepared or the enqueue threw.
                    DownloadResult.Failed -> {
                        downloadState.element = "无法开始下载，请检查网络后重试"
                        activity.updateDownloadState(
                            closeOnInstall,
                            confirmButton,
                            progress,
                            title,
                            message,
                            downloadState,
                            update
                        )
                    }
                }
            }

            else -> PointsAddressEditActivity.onRegionOptionClick(
                activity as Ref.IntRef,
                update as LinearLayout,
                downloadState as PointsAddressEditActivity,
                closeOnInstall as String,
                confirmButton as List<String>,
                progress as List<String>,
                title as Dialog,
                message as (String) -> Unit,
                0
            )
        }
    }
}

/** A download the manager still runs, waits on or has paused counts as active. */
private fun isDownloadActive(downloadManager: DownloadManager, downloadId: Long): Boolean =
    downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
        cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) in
            listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
    }
