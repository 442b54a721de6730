package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat2.ChatRepository
import com.cysara.changliao.MyQrActivity
import kotlin.jvm.internal.Ref

/**
 * Bundles what MyQrActivity.retryGroupQr needs. toggleFlag is a shared Ref.BooleanRef, so the
 * loading flag survives between clicks and blocks a second load while one runs.
 */
class QrActionClickListener(
    val toggleFlag: Ref.BooleanRef,
    val panelView: View,
    val actionView: View,
    val avatarView: ImageView,
    val titleText: TextView,
    val activity: MyQrActivity,
    val roomId: String,
    val repository: ChatRepository,
    val qrContent: String,
    val subtitleText: TextView,
    val iconView: ImageView,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        MyQrActivity.retryGroupQr(
            toggleFlag,
            panelView,
            actionView,
            avatarView,
            titleText,
            activity,
            roomId,
            repository,
            qrContent,
            subtitleText,
            iconView,
        )
    }
}
