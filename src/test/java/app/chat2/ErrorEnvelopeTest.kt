/*
 * Checks that a failed call through the repository's executeWithAuthCheck comes back as a failure
 * whose message is the server's own text. It covers three JSON error-body shapes, and each case
 * throws a Retrofit HttpException built from a status code and a body.
 */
package app.chat2

import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ErrorEnvelopeTest {
    private fun messageFor(status: Int, body: String): String? = runBlocking {
        ChatRepository(RuntimeEnvironment.getApplication()).executeWithAuthCheck<Unit>(handleAuthFailure = false) {
            throw HttpException(Response.error<Unit>(status, body.toResponseBody()))
        }.exceptionOrNull()?.message
    }

    @Test
    fun errorBodiesInEachFormGiveTheServersMessage() {
        assertEquals("邀请码无效", messageFor(400, """{"error":{"code":"INVALID_INVITE_CODE","message":"邀请码无效"}}"""))
        assertEquals("名称已存在", messageFor(409, """{"code":"TAKEN","message":"名称已存在"}"""))
        assertEquals("无权限", messageFor(403, """{"errcode":"M_FORBIDDEN","error":"无权限"}"""))
        // An empty body carries no message, so the expected text is built from the status code
        // alone, 500 here.
        assertEquals("请求失败（500）", messageFor(500, ""))
    }
}
