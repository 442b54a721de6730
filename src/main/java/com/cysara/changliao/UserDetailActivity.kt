/*
 * Profile screen for one user, built from the extras that the companion's intent() writes.
 * onCreate fills the header, avatar and buttons from those extras, keeps them as userProfile for
 * sharing, and starts UserDetailLoader. onResume and onPause start and cancel a poll that runs
 * only while the screen is in the foreground and is not a limited profile. loadBalance and
 * updateAddButton also have static wrappers so they can be called with the activity as an
 * argument.
 */
package com.cysara.changliao

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.api.ApiUrls
import app.chat2.ChatRepository
import app.model.UserSummary
import androidx.appcompat.app.AppCompatActivity
import app.ui.UserDetailClickListener
import app.ui.UserDetailLoader
import app.ui.runUserDetailPoll
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import insets.ToolbarInsets

class UserDetailActivity : AppCompatActivity() {
  lateinit var repository: ChatRepository
  lateinit var username: String
  /**
   * 0 when the extra is missing; loadBalance treats any id of 0 or below as no user.
   */
  var userId: Long = 0
  lateinit var progressBar: ProgressBar
  lateinit var addButton: MaterialButton
  lateinit var userProfile: UserSummary
  /** The user shown, as shared by "send business card". */
  val currentUser: UserSummary get() = userProfile
  /**
   * Handle to the foreground poll, kept so onResume can cancel the previous one and onPause can
   * stop it.
   */
  var profileJob: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_detail)
    repository = ChatRepository(this)

    username = intent.getStringExtra("username").orEmpty()
    userId = intent.getLongExtra("user_id", 0)
    // Username is the only required extra; without it the screen closes before any view is bound.
    if (username.isBlank()) {
      finish()
      return
    }

    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    val scrollView = findViewById<View>(R.id.scroll_root)
    ToolbarInsets.applyInsets(this, toolbar, scrollView)
    toolbar.setNavigationOnClickListener { finish() }

    val displayName = intent.getStringExtra("display_name").orEmpty().ifBlank { username }
    val privileged = intent.getBooleanExtra("privileged", false)
    // matrixUserId is left empty because no extra carries it.
    userProfile =
      UserSummary(
        id = userId,
        publicUserId = intent.getStringExtra("public_id"),
        username = username,
        matrixUserId = "",
        displayName = displayName,
        avatarUrl = intent.getStringExtra("avatar_url"),
        privileged = privileged,
      )

    val avatarView = findViewById<ImageView>(R.id.image_avatar)
    // Same rule as RoomMediaActivity.resolveUrl: blank gives null, and null data makes Coil show
    // the fallback drawable without a request.
    val avatarUrl =
      intent.getStringExtra("avatar_url").orEmpty().let { raw ->
        when {
          raw.isBlank() -> null
          raw.startsWith(
            "http",
          ) -> raw
          else ->
            ApiUrls.baseUrl + raw.trimStart('/')
        }
      }
    val imageLoader = Coil.imageLoader(avatarView.context)
    val request = ImageRequest.Builder(avatarView.context)
    request.data(avatarUrl)
    request.target(avatarView)
    request.crossfade(true)
    request.placeholder(android.R.drawable.ic_menu_myplaces)
    request.error(android.R.drawable.ic_menu_myplaces)
    request.fallback(android.R.drawable.ic_menu_myplaces)
    imageLoader.enqueue(request.build())

    val limitedProfile = intent.getBooleanExtra("limited_profile", false)
    val nameView = findViewById<TextView>(R.id.text_display_name)
    // On a limited profile a display name containing the username is blanked; e.g. with no
    // display_name extra it defaults to the username, so nothing is shown.
    nameView.text = if (limitedProfile && displayName.contains(username)) "" else displayName

    findViewById<TextView>(R.id.text_username).apply {
      text = username
      // 隐藏用户名信息
      visibility = View.GONE
    }
    findViewById<TextView>(R.id.text_public_id).apply {
      text = intent.getStringExtra("public_id").orEmpty()
      // 隐藏靓号信息
      visibility = View.GONE
    }

    if (limitedProfile) {
      // 受限资料页隐藏该按钮
      findViewById<View>(R.id.button_send_gift).visibility = View.GONE
    }

    // The add button starts hidden; it and the two buttons below share one listener class told
    // apart by the codes 1, 2 and 3.
    addButton = findViewById(R.id.button_add_friend)
    addButton.visibility = View.GONE

    progressBar = findViewById(R.id.progress_add_friend)
    addButton.setOnClickListener(UserDetailClickListener(this, 1))
    findViewById<MaterialButton>(
      R.id.button_recharge,
    ).setOnClickListener(UserDetailClickListener(this, 2))
    findViewById<MaterialButton>(
      R.id.button_send_gift,
    ).setOnClickListener(UserDetailClickListener(this, 3))
    lifecycleScope.launch { UserDetailLoader(this@UserDetailActivity).load() }
  }

  override fun onResume() {
    super.onResume()
    // Limited profiles never poll, so profileJob stays null for them and the cancel in onPause
    // does nothing.
    if (intent.getBooleanExtra("limited_profile", false)) return
    // 取消旧任务后重新启动前台刷新
    profileJob?.cancel(null)
    profileJob = lifecycleScope.launch { runUserDetailPoll(this@UserDetailActivity) }
  }

  override fun onPause() {
    profileJob?.cancel(null)
    super.onPause()
  }

  suspend fun loadBalance() {
    if (userId <= 0) return
    val result = repository.fetchBalance(userId)
    // On failure the balance view keeps its layout state; on success the balance is shown and the
    // bonus line hidden.
    if (result.isSuccess) {
      val balance = result.getOrThrow()
      findViewById<TextView>(R.id.text_coin_balance).apply {
        text = balance.balance.toString()
        visibility = View.VISIBLE
      }
      findViewById<TextView>(R.id.text_bonus).visibility = View.GONE
    }
  }

  fun updateAddButton(text: String) {
    // Disabled, so the new text stays and no further tap reaches the listener.
    addButton.text = text
    addButton.isEnabled = false
  }

  companion object {
    /**
     * intent() compares flags only against FROM_CONTACT_CARD, so DEFAULT_FLAGS and FROM_SEARCH
     * both give from_contact_card false; from_search comes from addTarget being non-null, not from
     * flags. E.g. FROM_SEARCH with a null addTarget yields from_search false.
     */
    const val DEFAULT_FLAGS = 0
    /** flags of a launch from a user search result (the result's code is the add target). */
    const val FROM_SEARCH = 100
    /** flags of a launch from a contact card in a chat. */
    const val FROM_CONTACT_CARD = 120

    /**
     * The detail screen of user. addTarget is the 10-digit user code to add as a friend (a search
     * result); limitedProfile hides the gift button and the balance.
     */
    @JvmStatic
    fun intent(context: Context, user: UserSummary, addTarget: String?, limitedProfile: Boolean, flags: Int): Intent =
      Intent(context, UserDetailActivity::class.java)
        .putExtra("username", user.username)
        .putExtra("user_id", user.id)
        .putExtra("display_name", user.displayName)
        .putExtra("privileged", user.privileged)
        .putExtra("public_id", user.publicUserId)
        .putExtra("avatar_url", user.avatarUrl)
        .putExtra("limited_profile", limitedProfile)
        .putExtra("from_search", addTarget != null)
        .putExtra("add_target", addTarget)
        .putExtra("from_contact_card", flags == FROM_CONTACT_CARD)

    @JvmStatic
    suspend fun loadBalance(activity: UserDetailActivity) = activity.loadBalance()

    @JvmStatic
    fun updateAddButton(activity: UserDetailActivity, text: String) = activity.updateAddButton(text)
  }
}
