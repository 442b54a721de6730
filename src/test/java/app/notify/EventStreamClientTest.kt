/*
 * Checks the server-sent event client against the stub server. A new account registers through the
 * API service, and its session is stored where the client reads its token. The client must report
 * a connection within 10 s, and creating a group room must then bring a conversation_updated event
 * within 10 s. Closing the client sets its closed flag.
 */
package app.notify

import app.api.ApiClient
import app.api.ServerRule
import app.chat2.SessionPreferences
import app.model.CreateGroupRequest
import app.model.RegisterRequest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SSE stream against the server stand-in: it connects with the session's token and delivers events. */
@RunWith(RobolectricTestRunner::class)
class EventStreamClientTest {
    @Test
    fun eventsArrive() = runBlocking {
        ServerRule.ensure()
        val prefs = SessionPreferences(RuntimeEnvironment.getApplication())
        val api = ApiClient.createService(prefs)
        val name = ServerRule.newUsername()
        val login = api.register(RegisterRequest(name, "password1", "8888", "INVITE_REQUIRED"))
        prefs.saveSession(login.token, login.user.username, login.user.matrixUserId, login.user.id)
        val connected = CountDownLatch(1)
        val got = CountDownLatch(1)
        val names = CopyOnWriteArrayList<String>()
        // Latches let the test block until the callbacks fire, and a thread-safe list keeps every
        // event name for the failure message.
        val client = EventStreamClient(prefs, onEvent = { n, _ -> names.add(n); if (n == "conversation_updated") got.countDown() }, onConnected = { connected.countDown() })
        client.connect()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
        api.createGroupRoom(CreateGroupRequest("g", emptyList()))
        assertTrue("events: $names", got.await(10, TimeUnit.SECONDS))
        client.close()
        assertTrue(client.closed)
    }
}
