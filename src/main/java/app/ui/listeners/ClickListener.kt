package app.ui.listeners

import actions.ActionItem
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.RoomMediaActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.WebViewActivity
import com.tougee.recorderview.SlidePanelView
import inputfield.ClearTextIconDelegate
import inputfield.PasswordToggleIconDelegate
import inputfield.SkeletonOwner
import recorder.RecordPanelCallback
import app.ui.BaseScreenActivity

/**
 * kind picks both the cast and the action. A target of the wrong type throws ClassCastException,
 * and any kind above 21 is handled as a password toggle.
 */
class ClickListener(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val self = target as PlayerControlsView
                self.applyToggled(!self.toggled)
            }
            1 -> {
                val self = target as TrackSelectionPanel
                val playerView = self.controls
                val player = playerView.player
                // Without a player, or when O(29) is false, nothing changes and the popup stays
                // open.
                if (player != null && player.O(29)) {
                    val params = playerView.player.f0()
                    playerView.player.R(params.a().b(1).j(1, false).a())

                    val subText = playerView.resources.getString(2131886188)
                    // Slot 1 of the menu subtexts is updated to match the new choice.
                    playerView.menuAdapter.subTexts[1] = subText
                    playerView.popupWindow.dismiss()
                }
            }
            2 -> {
                val self = target as MenuItemHolder
                val active = self.boundAdapter
                // Position of this holder in its bound adapter, or -1.
                var index = -1
                if (active != null) {
                    val recycler = self.ownerRecyclerView
                    if (recycler != null) {
                        val adapter = recycler.adapter
                        if (adapter != null) {
                            val position = self.ownerRecyclerView.K(self)
                            // The position counts only when the holder is bound to the recycler's
                            // current adapter; otherwise index stays -1.
                            if (position != -1 && self.boundAdapter === adapter) {
                                index = position
                            }
                        }
                    }
                }
                val controls = self.controls
                val anchor = controls.anchorView
                // Rows 0 and 1 open their lists on the same anchor. Any other row, or -1, just
                // closes the popup.
                if (index == 0) {
                    controls.showList(controls.primaryListAdapter, anchor)
                } else if (index == 1) {
                    controls.showList(controls.secondaryListAdapter, anchor)
                } else {
                    controls.popupWindow.dismiss()
                }
            }
            3 -> {
                val self = target as TrackSelectionPanel
                val playerView = self.controls
                val player = playerView.player
                if (player != null && player.O(29)) {
                    val params = playerView.player.f0()
                    playerView.player.R(params.a().b(3).e().g().i().a())
                    playerView.popupWindow.dismiss()
                }
            }
            4 -> {
                val self = target as AnimatorGroup
                // Everything is cancelled first, so only the animator for the tapped corner runs;
                // other view ids stop all animators without starting one.
                self.cancelAll()
                if (view.id == R.id.right_top) {
                    self.primaryAnimator.start()
                } else if (view.id == R.id.left_top) {
                    self.secondaryAnimator.start()
                }
            }
            5 -> (target as FriendRequestsActivity).finish()
            6 -> (target as MeetingListActivity).finish()
            7 -> (target as MentionPickerActivity).finish()
            8 -> (target as MyGroupsActivity).finish()
            9 -> (target as MyQrActivity).finish()
            10 -> {
                val s = target as PointsCheckoutActivity
                // The address screen opens only while not ready; otherwise the tap does nothing.
                if (!s.ready) {
                    s.startActivity(Intent(s, PointsAddressActivity::class.java))
                }
            }
            11 -> (target as BaseScreenActivity<*>).finish()
            12 -> (target as Function0<*>).invoke()
            13 -> {
                val self = target as QrScanActivity
                self.pickingFromGallery = true
                self.imagePickerLauncher.launch("image/*")
            }
            14 -> {
                val self = target as RegisterActivity
                val intent = Intent(self, LoginActivity::class.java)
                    .apply {
                        // NEW_TASK with CLEAR_TASK makes login the root of a fresh task, and
                        // finishAffinity closes this screen and those below it in its task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                self.startActivity(intent)
                self.finishAffinity()
            }
            15 -> (target as RoomMediaActivity).finish()
            16 -> (target as UserSearchActivity).finish()
            17 -> (target as WebViewActivity).finish()
            18 -> {
                val self = target as ActionItem
                self.onClick.invoke()
            }
            19 -> {
                val self = target as SlidePanelView

                val cb = self.callback
                if (cb != null) {
                    // A callback of any other type throws here.
                    val d = cb as RecordPanelCallback
                    val recordView = d.recordView
                    recordView.e(true)
                }
            }
            20 -> {
                val self = target as ClearTextIconDelegate
                val editText = self.editText
                if (editText != null) {
                    val text = editText.text
                    // Focus goes to the field only when the clicked view holds it.
                    if (view.hasFocus()) {
                        self.editText.requestFocus()
                    }
                    // Text may be null, so the clear is skipped then, but the icon is still
                    // refreshed.
                    text?.clear()
                    self.refreshIconState()
                }
            }
            21 -> (target as SkeletonOwner).handleClick()
            else -> {
                val self = target as PasswordToggleIconDelegate
                val field = self.editText
                if (field != null) {
                    // The cursor is saved first because swapping the transformation method can
                    // move it. It is restored only if non-negative, since -1 means no selection.
                    val sel = field.selectionEnd
                    val current = self.editText

                    // Masked text becomes plain and anything else becomes masked, so each click
                    // flips the state.
                    if (current != null && current.transformationMethod is PasswordTransformationMethod) {
                        self.editText.transformationMethod = null
                    } else {
                        self.editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    if (sel >= 0) {
                        self.editText.setSelection(sel)
                    }

                    // The icon is refreshed after the swap so it shows the new masking state.
                    self.refreshIconState()
                }
            }
        }
    }
}
