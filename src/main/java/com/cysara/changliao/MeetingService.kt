/*
 * A foreground service that keeps the process alive while a meeting runs in the background, with
 * an ongoing notification that leads back to it. Each onStartCommand reads MeetingWindow.instance,
 * builds the notification and starts in the foreground. It declares media playback, plus camera
 * and microphone only when those permissions are granted. If the system refuses, the session is
 * released unless an activity still hosts it, and the service stops. Removing the task also
 * releases the session.
 */
package com.cysara.changliao

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.PermissionChecker
import app.notify.NotificationChannels
import app.ui.MeetingWindow

class MeetingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = MeetingWindow.instance
        val notificationManager = getSystemService(NotificationManager::class.java)
        // From Android O a notification needs its channel to exist before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            notificationManager.createNotificationChannel(NotificationChannels.createMeetingChannel())
        }
        // With a session, the tap target carries its roomId and FLAG_ACTIVITY_SINGLE_TOP.
        // Otherwise MainActivity opens.
        val meetingIntent = session?.let {
            MeetingActivity.createIntent(this, it.roomId, null, false).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        } ?: Intent(this, MainActivity::class.java)
        val builder = NotificationCompat.Builder(this, "active_meeting")
        builder.setSmallIcon(R.drawable.ch_logo)
        builder.setContentTitle(session?.title ?: "畅聊会议")
        builder.setContentText("正在参会 · 点击返回会议")
        // UPDATE_CURRENT replaces the extras of any earlier pending intent with request code 602,
        // so a later start points at the current room.
        builder.setContentIntent(PendingIntent.getActivity(this, 602, meetingIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        builder.setOngoing(true)
        builder.setCategory(Notification.CATEGORY_CALL)
        val notification = builder.build()
        // Camera and microphone types are added only when granted, because on Android 14 declaring
        // a type without its permission makes startForeground throw. With both granted, all three
        // types are declared.
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            (if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
            (if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        // Below R, only the media playback type is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ServiceCompat.startForeground(this, 602, notification, type)
                else -> startForeground(602, notification)
            }
        } catch (e: RuntimeException) {
            session?.let {
                Toast.makeText(it.appContext, "系统未允许会议后台运行，请重新进入会议并检查麦克风权限", Toast.LENGTH_LONG).show()
                if (it.floatingView != null || it.hostRef.get() == null) it.release()
            }
            stopSelf(); return START_NOT_STICKY
        }
        // With no session there is nothing to keep alive, so the service stops right after
        // starting in the foreground.
        if (session == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app out of recents ends the meeting and the service.
        MeetingWindow.instance?.release()
        stopSelf()
    }
}
