/*
 * Routes every click in many screens through one listener: the integer action chooses a branch,
 * `self` is cast to the object that branch acts on, and `arg` carries the item bound to the
 * clicked view. Branches either call straight back into that owner (view holders, adapters,
 * callbacks), start another activity with extras, or show a confirmation dialog whose buttons are
 * further listeners. Some branches launch coroutines in the owner's lifecycle scope, so their work
 * is cancelled with that activity. A mismatched action, `self` and `arg` triple fails with a
 * ClassCastException at click time, not at construction.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.chat.DispatchingFunction
import app.chat.ui.AcceptRequestViewHolder
import app.chat.ui.ChatViewHolder
import app.chat.ui.ImageItemViewHolder
import app.chat.ui.MessageActionCallback
import app.chat.ui.MessageViewHolder
import app.chat.ui.TextItemViewHolder
import app.store.AddressStore
import app.media.AppState
import app.model.ConversationItem
import app.model.DiscoverableGroup
import app.model.DiscoveryPageItem
import app.model.FriendSummary
import app.model.GifFavorite
import app.model.ListItem
import app.model.PointsProduct
import app.model.RedPacketDetail
import app.model.RoomMediaItem
import app.model.RoomProfileMember
import app.model.UserSummary
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsAddressEditActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.PointsProductDetailActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.VideoPlayerActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each instance is bound to one view with a fixed action code; the code alone decides how `self`
 * and `arg` are cast, so callers must pass the types that branch expects.
 */
class ActionClickListener(private val action: Int, private val self: Any, private val arg: Any?) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            // The GIF quotes the reply target current at click time, not at bind time.
            0 -> {
                val chatActivity = self as ChatActivity
                // The reply target is read before the coroutine starts, so a reply target changed
                // while the task runs does not affect this GIF.
                val replyTo = chatActivity.currentReplyTarget
                chatActivity.lifecycleScope.launch {
                    GifFavoriteTask(chatActivity, arg as GifFavorite, replyTo).run()
                }
            }
            1 -> (self as DispatchingFunction).invoke(arg as RoomMediaItem)
            2 -> {
                val selfViewHolder = self as SelectableViewHolder
                // The checkbox is flipped by hand and the new state reported with the room id, so
                // a click anywhere on the row toggles it the same way as the box itself.
                val checked = !selfViewHolder.checkBox.isChecked
                selfViewHolder.checkBox.isChecked = checked
                selfViewHolder.onToggle(
                    (arg as ForwardTarget).roomId,
                    checked
                )
            }
            3 -> {
                self as GroupManagePanel
                if (self.ownerMode) {
                    // In owner mode the transfer dialog opens only while `refreshing` is true and
                    // `muteAllPending` is false; otherwise the click is ignored.
                    if (!(self.refreshing && !self.muteAllPending)) return
                    arg as RoomProfileMember
                    // A blank or null display name falls back to the username, so the dialog
                    // always names someone.
                    val label = arg.displayName?.takeIf { !it.isBlank() } ?: arg.username
                    AlertDialog.Builder(self.activity)
                        .setTitle("确认转让群主")
                        .setMessage("将群主转让给 $label？转让后你将成为管理员。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认转让", ActionClickListener3(3, self, arg))
                        .show()
                } else {
                    arg as RoomProfileMember
                    // The dialog and its confirm listener toggle the role: a member whose role is
                    // not exactly "ADMIN" is offered promotion, and an admin is offered demotion.
                    val shouldSet = arg.role != "ADMIN"
                    val label2 = arg.displayName?.takeIf { !it.isBlank() } ?: arg.username
                    AlertDialog.Builder(self.activity)
                        .setTitle(if (shouldSet) "设为群管理员" else "取消群管理员")
                        .setMessage("确定${if (shouldSet) "将" else "取消"} $label2 的管理员身份吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(
                            "确定",
                            SaveRequestDialogListener(
                                self,
                                arg,
                                shouldSet
                            )
                        )
                        .show()
                }
            }
            4 -> {
                val intent = Intent()
                // A null member stands for mentioning everyone: the result then carries the fixed
                // name for all members and the token "all". A member without a display name is
                // returned under its username.
                val member = arg as RoomProfileMember?
                intent.putExtra("name", member?.displayName ?: (if (member != null) member.username else "所有人"))
                    .putExtra("token", member?.mentionToken ?: "all")
                (self as MentionPickerActivity).setResult(Activity.RESULT_OK, intent)
                // The picker finishes right after setting RESULT_OK, so each click returns exactly
                // one mention to the caller.
                self.finish()
            }
            5 -> (self as MyQrActivity).share(arg as String)
            6 -> {
                val context = self as PointsAddressActivity
                val intent = Intent(context, PointsAddressEditActivity::class.java)
                    .putExtra("addressId", (arg as JSONObject).getString("id"))
                context.startActivity(intent)
            }
            7 -> {
                val activitySelf = self as PointsAddressEditActivity
                val callback = AddressPickerCallback(0, activitySelf, arg as TextView)
                // Region data loaded earlier is reused at once; only the first pick shows the
                // loading message and fetches the data, passing the same callback so the picker
                // opens when loading ends.
                val loadedRegion = activitySelf.regionData
                if (loadedRegion != null) {
                    callback.invoke(loadedRegion)
                } else {
                    activitySelf.showMessage("正在加载省市区…")
                    activitySelf.lifecycleScope.launch {
                        AddressDataLoader(activitySelf, callback).run()
                    }
                }
            }
            8 -> {
                self as PointsCheckoutActivity
                // `ready` guards against double submission: it is set before the coroutine starts
                // and the submit button is disabled, so further taps return here.
                if (self.ready) return
                val savedAddress = AddressStore(self).loadSelectedAddress()
                // With no saved address the order is not sent; the user is sent to the address
                // list instead and must tap submit again afterwards.
                if (savedAddress == null) {
                    self.showMessage("请先选择收货地址")
                    self.startActivity(
                        Intent(self, PointsAddressActivity::class.java)
                    )
                } else {
                    self.ready = true
                    self.submit.isEnabled = false
                    self.submit.text = "提交中…"
                    self.lifecycleScope.launch(
                        block = PointsExchangeSubmitter(
                            self,
                            arg as PointsProduct,
                            savedAddress
                        )
                    )
                }
            }
            9 -> {
                val context = self as PointsMallActivity
                val intent = Intent(context, PointsProductDetailActivity::class.java).putExtra(
                    "productId",
                    (arg as PointsProduct).id
                )
                context.startActivity(intent)
            }
            10 -> {
                val packetId = (arg as RedPacketDetail).id
                (self as RedPacketActivity).setLoading(true)
                self.lifecycleScope.launch {
                        // A failed claim keeps the screen as it was and shows the error message.
                        // In both outcomes the loading state is cleared after the claim returns.
                        val claimResult = self.repository.claimRedPacket(packetId)
                        if (claimResult.isSuccess) {
                            val packet = claimResult.getOrThrow()
                            self.showToast("红包已领取")
                            RedPacketActivity.bindPacket(self, packet)
                        }
                        claimResult.exceptionOrNull()?.let { self.showToast(it.message) }
                        self.setLoading(false)
                }
            }
            11 -> (self as SearchResultAdapter).onClick.invoke(
                arg as UserSummary,
                (v.context as UserSearchActivity).query
            )
            12 -> (self as SearchResultAdapter).callback.invoke(arg as DiscoverableGroup)
            13 -> {
                val downloadScope = VideoDownloader.scope
                // Above SDK 28 the save proceeds without checking the legacy storage permission;
                // on older versions the permission must already be granted.
                if (Build.VERSION.SDK_INT > 28 || ContextCompat.checkSelfPermission(
                        self as VideoPlayerActivity,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(self as VideoPlayerActivity, "正在保存视频…", Toast.LENGTH_SHORT).show()
                    // The download runs in the downloader's own scope rather than the activity's,
                    // so it is not tied to this screen's lifecycle.
                    downloadScope.launch(block = SaveVideoLambda(self as VideoPlayerActivity, arg as String))
                } else {
                    // Without permission the save is not retried automatically: the user is asked
                    // for the permission and told to tap save again.
                    ActivityCompat.requestPermissions(
                        self as VideoPlayerActivity,
                        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                        0x802
                    )
                    Toast.makeText(self as VideoPlayerActivity, "请允许存储权限后再次保存", Toast.LENGTH_SHORT).show()
                }
            }
            14 -> (self as MessageViewHolder).itemView.context.startActivity(
                AppState.createIntent(
                    self.itemView.context,
                    (arg as List<String>).map { MessageViewHolder.toAbsoluteUrl(it) },
                    8
                )
            )
            // The pair carries the room id first and the meeting id second. `creationEntry` is
            // false, so the meeting screen joins an existing meeting rather than creating one.
            15 -> (self as MessageViewHolder).itemView.context.startActivity(
                    Intent(self.itemView.context, MeetingActivity::class.java)
                        .putExtra("roomId", (arg as Pair<String, String>).first)
                        .putExtra("meetingId", arg.second)
                        .putExtra("creationEntry", false)
                )
            16 -> (self as TextItemViewHolder).onItemClick((arg as ListItem.ContactItem))
            17 -> (self as ChatViewHolder).onItemClick((arg as ConversationItem))
            18 -> (self as ImageItemViewHolder).onItemClick((arg as DiscoveryPageItem))
            19 -> (self as AcceptRequestViewHolder).onAcceptClick((arg as FriendSummary))
            20 -> {
                arg as PopupWindow
                self as MessageActionCallback
                // The popup is dismissed before the action runs, so the menu is already gone when
                // the callback opens any dialog or screen of its own; codes 20 to 23 and every
                // other unmatched code behave alike.
                arg.dismiss()
                self.invoke()
            }
            21 -> {
                arg as PopupWindow
                self as MessageActionCallback
                arg.dismiss()
                self.invoke()
            }
            22 -> {
                arg as PopupWindow
                self as MessageActionCallback
                arg.dismiss()
                self.invoke()
            }
            23 -> {
                arg as PopupWindow
                self as MessageActionCallback
                arg.dismiss()
                self.invoke()
            }
            else -> {
                arg as PopupWindow
                self as MessageActionCallback
                arg.dismiss()
                self.invoke()
            }
        }
    }
}
