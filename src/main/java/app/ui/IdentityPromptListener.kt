package app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.cysara.changliao.IdentityActivity

/**
 * The positive button of a "complete real-name verification" prompt. Kind 6 (the points product
 * screen) opens identity verification and leaves the screen open, so the user returns to it.
 */
class IdentityPromptListener(private val kind: Int, private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 6) {
            activity.startActivity(Intent(activity, IdentityActivity::class.java))
        }
    }
}
