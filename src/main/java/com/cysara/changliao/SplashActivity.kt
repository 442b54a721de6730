/*
 * Splash screen that draws edge to edge behind transparent system bars, sets the bars' icon
 * appearance, and then starts SplashRouter with a new ChatRepository. The appearance is applied
 * through an InsetsController picked by API level; a second controller is built the same way from
 * the same window and only its navigation bar setting is applied. Routing runs in lifecycleScope,
 * so it stops if the activity is destroyed.
 */
package com.cysara.changliao

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.WindowCompat
import app.chat2.ChatRepository
import androidx.appcompat.app.AppCompatActivity
import app.ui.SplashRouter
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerLegacy
import kotlinx.coroutines.launch
import systembars.SystemBarsApi29
import insets.InsetsController

/**
 * Silences the lint warning about a custom splash activity.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    // Lets content draw behind the status and navigation bars, which is why both are made
    // transparent next.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = getColor(android.R.color.transparent)
    window.navigationBarColor = getColor(android.R.color.transparent)
    // 按系统版本选择系统栏外观控制器
    val keyboardController = SoftwareKeyboardControllerCompat(window.decorView)
    val sdkInt = Build.VERSION.SDK_INT
    // Branches are checked newest first and the first match wins: e.g. API 33 is below
    // VANILLA_ICE_CREAM but at least R, so it gets InsetsControllerApi30; anything below O uses
    // the legacy controller.
    val insetsController: InsetsController =
      when {
        sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsControllerApi35(window, keyboardController)
        sdkInt >= Build.VERSION_CODES.R -> InsetsControllerApi30(window, keyboardController)
        sdkInt >= Build.VERSION_CODES.O -> InsetsControllerApi26(window, keyboardController)
        else -> InsetsControllerLegacy(window, keyboardController)
      }
    insetsController.setLightStatusBars(false)
    insetsController.setLightNavigationBars(true)
    // The contrast-disabling helpers are called only from API 29 (Q) upward, hence this guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      SystemBarsApi29.disableStatusBarContrast(window)
      SystemBarsApi29.disableNavigationBarContrast(window)
    }
    val secondKeyboardController = SoftwareKeyboardControllerCompat(window.decorView)
    val secondSdkInt = Build.VERSION.SDK_INT
    val secondController: InsetsController =
      when {
        secondSdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsControllerApi35(window, secondKeyboardController)
        secondSdkInt >= Build.VERSION_CODES.R -> InsetsControllerApi30(window, secondKeyboardController)
        secondSdkInt >= Build.VERSION_CODES.O -> InsetsControllerApi26(window, secondKeyboardController)
        else -> InsetsControllerLegacy(window, secondKeyboardController)
      }
    secondController.setLightNavigationBars(false)

    val repository = ChatRepository(this)
    lifecycleScope.launch(block = SplashRouter(this, repository))
  }
}
