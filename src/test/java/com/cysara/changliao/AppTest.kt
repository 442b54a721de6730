package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.api.ServerRule
import app.chat2.ChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the start-path tests share: the server stand-in, a registered account, waiting for the app's work. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = ServerRule.ensure()

    /** Registers a new account (session stored, as the register screen leaves it) and returns its name. */
    fun registeredUser(): String = ServerRule.newUsername().also { name ->
        runBlocking { ChatRepository(app).register(name, "password1", "8888", "INVITE_REQUIRED").getOrThrow() }
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Runs the main looper (and its clock) until [done] holds, for about 10 s at most. */
    fun waitUntil(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** The activity the app started next, once it has started one. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
}
