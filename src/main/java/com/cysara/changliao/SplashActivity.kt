package com.cysara.changliao

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.core.view.SoftwareKeyboardControllerCompat as DecorViewHelper
import androidx.core.view.WindowCompat as WindowHelper
import app.chat2.ChatRepository
import androidx.appcompat.app.AppCompatActivity as ActivityContext
import app.ui.SplashRouter
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerLegacy
import kotlinx.coroutines.launch
import systembars.SystemBarsApi29
import insets.InsetsController

@SuppressLint("CustomSplashScreen")
class SplashActivity : ActivityContext() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    WindowHelper.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = getColor(android.R.color.transparent)
    window.navigationBarColor = getColor(android.R.color.transparent)
    // 按系统版本选择系统栏外观控制器
    val decorViewHelper = DecorViewHelper(window.decorView)
    val sdkInt = Build.VERSION.SDK_INT
    val insetsController: InsetsController =
      when {
        sdkInt >= 35 -> InsetsControllerApi35(window, decorViewHelper)
        sdkInt >= 30 -> InsetsControllerApi30(window, decorViewHelper)
        sdkInt >= 26 -> InsetsControllerApi26(window, decorViewHelper)
        else -> InsetsControllerLegacy(window, decorViewHelper)
      }
    insetsController.setLightStatusBars(false)
    insetsController.setLightNavigationBars(true)
    if (Build.VERSION.SDK_INT >= 29) {
      SystemBarsApi29.disableStatusBarContrast(window)
      SystemBarsApi29.disableNavigationBarContrast(window)
    }
    val secondDecorViewHelper = DecorViewHelper(window.decorView)
    val secondSdkInt = Build.VERSION.SDK_INT
    val secondController: InsetsController =
      when {
        secondSdkInt >= 35 -> InsetsControllerApi35(window, secondDecorViewHelper)
        secondSdkInt >= 30 -> InsetsControllerApi30(window, secondDecorViewHelper)
        secondSdkInt >= 26 -> InsetsControllerApi26(window, secondDecorViewHelper)
        else -> InsetsControllerLegacy(window, secondDecorViewHelper)
      }
    secondController.setLightNavigationBars(false)

    val repository = ChatRepository(this)
    lifecycleScope.launch(block = SplashRouter(this, repository))
  }
}
