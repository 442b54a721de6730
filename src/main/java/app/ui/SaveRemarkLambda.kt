/*
 * Saves a contact remark. On success it shows a non-blank remark as the profile name, otherwise
 * refreshes, then toasts; on failure it toasts the error.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity

internal suspend fun ProfileActivity.saveRemark(contactId: Long, remark: String) {
    repository.updateContactRemark(contactId, remark).onSuccess {
        if (remark.isNotBlank()) setProfileName(remark) else refreshData()
        Toast.makeText(
            this,
            "联系人备注已同步",
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { Toast.makeText(this, it.message.orEmpty(), Toast.LENGTH_SHORT).show() }
}
