/*
 * Covers how the app picks its first screen, and the register, nickname and login forms, all
 * against the test server. Routing depends on two stores: the session held by ChatRepository and
 * the needs_nickname flag in the auth_flow preferences. Registering sets both, the nickname screen
 * removes the flag, and a rejected token clears the session and sends the user to login with a
 * reason. Each test reads started intents in the order the screens launched them.
 */
package com.cysara.changliao

import android.content.Intent
import app.api.ServerRule
import app.chat2.ChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartPathTest : AppTest() {
    /**
     * A getter, so each use reads the preferences again after the app may have changed them.
     */
    private val authFlow get() = app.getSharedPreferences("auth_flow", 0)

    @Test
    fun splashRoutesByTheStoredSession() {
        open(SplashActivity::class.java)
        // With no session, the splash sends the user to registration.
        assertEquals(RegisterActivity::class.java.name, nextStarted().component!!.className)
        val name = registeredUser()
        open(SplashActivity::class.java)
        val nickname = nextStarted()
        // A registered user still flagged needs_nickname goes to the nickname screen with the
        // username passed along; once the flag is removed, the splash opens main.
        assertEquals(RegisterNicknameActivity::class.java.name, nickname.component!!.className)
        assertEquals(name, nickname.getStringExtra("username"))
        authFlow.edit().remove("needs_nickname").commit()
        open(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun registerOpensTheNicknameScreen() {
        val screen = open(RegisterActivity::class.java)
        val name = ServerRule.newUsername()
        screen.type(R.id.usernameInput, name)
        screen.type(R.id.passwordInput, "password1")
        // The invite code 8888 is accepted here, while 0000 in the next test is refused.
        screen.type(R.id.inviteCodeInput, "8888")
        screen.tap(R.id.registerBtn)
        val next = nextStarted()
        assertEquals(RegisterNicknameActivity::class.java.name, next.component!!.className)
        assertEquals(name, next.getStringExtra("username"))
        assertTrue(ChatRepository(app).hasActiveSession() && authFlow.getBoolean("needs_nickname", false))
    }

    @Test
    fun registerChecksItsFieldsAndShowsTheServersRefusal() {
        val screen = open(RegisterActivity::class.java)
        screen.type(R.id.usernameInput, ServerRule.newUsername())
        screen.type(R.id.passwordInput, "short")
        screen.tap(R.id.registerBtn)
        // The five-character password is stopped locally with the eight-character minimum toast.
        waitForToast("密码至少 8 个字符")
        screen.type(R.id.passwordInput, "password1")
        screen.type(R.id.inviteCodeInput, "0000")
        screen.tap(R.id.registerBtn)
        // With a valid password the request reaches the server, whose invalid-invite refusal is
        // shown, and no session is created.
        waitForToast("邀请码无效")
        assertTrue(!ChatRepository(app).hasActiveSession())
    }

    @Test
    fun registerLinksToLogin() {
        open(RegisterActivity::class.java).tap(R.id.loginBtn)
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun nicknameIsSavedThenMainOpens() {
        registeredUser()
        val screen = open(RegisterNicknameActivity::class.java)
        // An empty nickname is refused with a toast before the form goes further.
        screen.type(R.id.nicknameInput, "")
        screen.tap(R.id.doneBtn)
        waitForToast("请输入昵称")
        screen.type(R.id.nicknameInput, "小明")
        screen.tap(R.id.doneBtn)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        // The nickname becomes the profile's displayName, and the needs_nickname key is removed
        // entirely, not set to false.
        assertEquals("小明", runBlocking { ChatRepository(app).fetchProfile().getOrThrow().displayName })
        assertTrue(!authFlow.contains("needs_nickname"))
    }

    @Test
    fun loginOpensMainAndAWrongPasswordShowsTheServersMessage() {
        val name = registeredUser()
        // Clearing the session first makes the login screen the only way back in.
        ChatRepository(app).clearSession()
        val screen = open(LoginActivity::class.java)
        screen.tap(R.id.loginBtn)
        waitForToast("请输入用户ID和密码")
        screen.type(R.id.usernameInput, name)
        screen.type(R.id.passwordInput, "wrong-password")
        screen.tap(R.id.loginBtn)
        waitForToast("用户名或密码错误")
        // A failed login starts no screen.
        assertNull(shadowOfNext())
        screen.type(R.id.passwordInput, "password1")
        screen.tap(R.id.loginBtn)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(ChatRepository(app).hasActiveSession())
    }

    @Test
    fun loginLinksBackToRegister() {
        open(LoginActivity::class.java).tap(R.id.registerBtn)
        assertEquals(RegisterActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun mainOpensWithItsTabs() {
        registeredUser()
        authFlow.edit().clear().commit()
        val main = open(MainActivity::class.java)
        assertTrue(main.findViewById<android.view.View>(R.id.bottomNavigation).isShown)
    }

    @Test
    fun anExpiredSessionOpensLoginWithTheReason() {
        registeredUser()
        val repository = ChatRepository(app)
        // The server rejects this saved token, so the profile request fails; that failure itself
        // starts login with the expired-session message and clears the session.
        repository.prefs.saveSession("expired-token", "someone", "@someone:x", 1L)
        assertTrue(runBlocking { repository.fetchProfile() }.isFailure)
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("登录状态已失效，请重新登录", login.getStringExtra("account_message"))
        assertTrue(!repository.hasActiveSession())
    }

    /**
     * Robolectric's next started activity is removed from its queue when read, and it is null when
     * nothing was started.
     */
    private fun shadowOfNext(): Intent? = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
}
