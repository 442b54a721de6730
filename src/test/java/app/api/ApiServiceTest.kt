package app.api

import app.chat2.SessionPreferences
import app.model.LoginRequest
import app.model.RegisterRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private lateinit var prefs: SessionPreferences

    @Before
    fun setUp() {
        ServerRule.ensure()
        prefs = SessionPreferences(RuntimeEnvironment.getApplication())
    }

    @Test
    fun registerThenLoginAndTheStoredTokenIsSent() = runBlocking {
        val api = ApiClient.createService(prefs)
        val name = ServerRule.newUsername()
        val registered = api.register(RegisterRequest(name, "password1", "8888", "INVITE_REQUIRED"))
        assertEquals(name, registered.user.username)
        val login = api.login(LoginRequest(name, "password1"))
        prefs.saveSession(login.token, login.user.username, login.user.matrixUserId, login.user.id)
        assertEquals(registered.user.id, api.getCurrentUser().id)
    }

    @Test
    fun withoutASessionTheServerAnswers401() = runBlocking {
        val error = runCatching { ApiClient.createService(prefs).getCurrentUser() }.exceptionOrNull()
        assertTrue(error is HttpException && error.code() == 401)
    }
}
