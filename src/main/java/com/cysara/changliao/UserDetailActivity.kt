package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.callbacks.UrlUtils
import app.chat2.ChatRepository
import app.model.UserSummary
import app.restore.ActivityContext
import app.ui.UserDetailClickListener
import app.ui.UserDetailLoader
import app.ui.UserDetailPollLoop
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import imageloading.ImageLoaders
import imagerequest.ChooserDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import layout.ToolbarInsets

class UserDetailActivity : ActivityContext() {
  lateinit var repository: ChatRepository
  lateinit var username: String
  var userId: Long = 0
  lateinit var progressBar: ProgressBar
  lateinit var addButton: MaterialButton
  lateinit var userProfile: UserSummary
  var profileJob: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_detail)
    repository = ChatRepository(this)

    username = intent.getStringExtra("username").orEmpty()
    userId = intent.getLongExtra("user_id", 0)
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
    userProfile =
      UserSummary(
        userId = userId,
        publicId = intent.getStringExtra("public_id"),
        username = username,
        email = "",
        displayName = displayName,
        avatarUrl = intent.getStringExtra("avatar_url"),
        isPrivileged = privileged,
      )

    val avatarView = findViewById<ImageView>(R.id.image_avatar)
    val avatarUrl =
      intent.getStringExtra("avatar_url").orEmpty().let { raw ->
        when {
          raw.isBlank() -> null
          raw.startsWith(
            "http",
          ) -> raw
          else ->
            UrlUtils.concat(
              "http://203.0.113.1:19086/",
              raw.trimStart(*charArrayOf()),
            )
        }
      }
    val imageLoader = ImageLoaders.get(avatarView.context)
    val request = ChooserDialog(avatarView.context)
    request.data = avatarUrl
    request.target(avatarView)
    request.crossfade()
    request.placeholder(android.R.drawable.ic_menu_myplaces)
    request.error(android.R.drawable.ic_menu_myplaces)
    request.fallback = android.R.drawable.ic_menu_myplaces
    imageLoader.enqueue(request.build())

    val limitedProfile = intent.getBooleanExtra("limited_profile", false)
    val nameView = findViewById<TextView>(R.id.text_display_name)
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
    lifecycleScope.launch(block = UserDetailLoader(this, null))
  }

  override fun onResume() {
    super.onResume()
    if (intent.getBooleanExtra("limited_profile", false)) return
    // 取消旧任务后重新启动前台刷新
    profileJob?.cancel(null)
    profileJob = lifecycleScope.launch(block = UserDetailPollLoop(this, null))
  }

  override fun onPause() {
    profileJob?.cancel(null)
    super.onPause()
  }

  suspend fun loadBalance() {
    if (userId <= 0) return
    val result = repository.fetchBalance(userId)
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
    addButton.text = text
    addButton.isEnabled = false
  }
}
