/*
 * Handles clicks on the identity verification screen, with one listener instance per action code.
 * Code 0 closes the activity. Codes 1 to 4 open the image picker. Any other code validates the
 * entered name, the ID number and both uploaded images before launching submission.
 */
package app.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.IdentityActivity
import com.cysara.changliao.R
import java.util.Locale
import kotlinx.coroutines.launch

class IdentityClickListener(val activity: IdentityActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // Codes 1 and 3 set isLoading true and codes 2 and 4 set it false before the same
                // picker launch, so the flag is the only thing that tells these launches apart.
                activity.isLoading = true
                activity.pickImageLauncher.launch("image/*")
            }
            2 -> {
                activity.isLoading = false
                activity.pickImageLauncher.launch("image/*")
            }
            3 -> {
                activity.isLoading = true
                activity.pickImageLauncher.launch("image/*")
            }
            4 -> {
                activity.isLoading = false
                activity.pickImageLauncher.launch("image/*")
            }
            else -> {
                // While identitySubmitted is true, submit does nothing.
                if (!activity.identitySubmitted) {
                    val realName = activity.findViewById<EditText>(R.id.realNameInput).text.toString().trim()
                    // Uppercasing with Locale.ROOT keeps the result independent of the device
                    // locale.
                    val idCard = activity.findViewById<EditText>(R.id.idCardInput).text.toString().trim().uppercase(Locale.ROOT)
                    // Checks run in order and stop at the first failure: a one-character name
                    // shows the name toast even if the ID number is also wrong.
                    if (realName.length < 2) {
                        Toast.makeText(activity, "请填写真实姓名", Toast.LENGTH_SHORT).show()
                    } else if (idCard.length != 18) {
                        Toast.makeText(activity, "请填写正确的身份证号", Toast.LENGTH_SHORT).show()
                    } else {
                        // Copying to locals lets the null check carry into the launched coroutine.
                        val frontUri = activity.frontImageUri
                        val backUri = activity.backImageUri
                        if (frontUri != null && backUri != null) {
                            activity.lifecycleScope.launch {
                                SubmitIdentityTask(activity, frontUri, backUri, realName, idCard).run()
                            }
                        } else {
                            Toast.makeText(activity, "请上传身份证正反面", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
