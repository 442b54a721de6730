/*
 * Runs a suspend API call on the IO dispatcher and wraps its outcome in a Result, turning HTTP,
 * network and other exceptions into user-facing messages. For HTTP errors the body is tried as a
 * nested envelope, then as a flat object. A 401 or an account-closed message can clear the session
 * and restart at the login screen.
 */
package app.chat2

import android.content.Intent
import app.api.ApiClient
import app.model.ApiError
import app.model.ApiErrorEnvelope
import com.cysara.changliao.LoginActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 在 IO 上执行接口：成功返回 [Result.success]；异常返回 [Result.failure]，可选择在 **401/已销号 时清会话并跳转登录**。
 *
 * @param block 拿到数据即 return。
 * @param handleAuthFailure 为 true 时，401 或已销号会清除会话并打开登录页。
 */
suspend fun <T> ChatRepository.executeWithAuthCheck(
    handleAuthFailure: Boolean = true,
    block: suspend () -> T,
): Result<T> = withContext(Dispatchers.IO) {
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels; the final generic Exception
        // catch would otherwise swallow it.
        throw e
    } catch (e: HttpException) {
        val errorBody = e.response()?.errorBody()?.string()
        val code = e.code()
        // 先按 {"error": {...}} 解析，失败再按扁平错误对象解析
        val parsed = if (errorBody != null && !errorBody.isBlank()) {
            try {
                val envelope = ApiClient.gson.fromJson(errorBody, ApiErrorEnvelope::class.java)
                // A flat body parses too, with no "error" object: it is read in the flat form below.
                val nested = envelope.error ?: throw IllegalArgumentException("flat error body")
                ChatRepository.formatErrorMessage(nested.code, nested.message)
            } catch (e1: Exception) {
                try {
                    val error = ApiClient.gson.fromJson(errorBody, ApiError::class.java)
                    // Flat bodies may use either code/message or errcode/error names, and the
                    // first non-null of each pair is used.
                    ChatRepository.formatErrorMessage(error.code ?: error.errcode, error.message ?: error.error)
                } catch (e2: Exception) {
                    null
                }
            }
        } else {
            null
        }
        // With no parsable body, a 500 reply gives the message 请求失败（500）.
        val message = parsed ?: "请求失败（$code）"
        val unauthorized = code == 401
        // Closure is detected from the message text, so it applies even when the status is not
        // 401.
        val accountClosed = message.contains("已销号")
        if (handleAuthFailure && (unauthorized || accountClosed)) {
            clearSession()
            // NEW_TASK with CLEAR_TASK opens login as a fresh task, which a non-Activity context
            // requires.
            val intent = Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(
                intent.putExtra(
                    "account_message",
                    if (accountClosed) "该账号已销号，无法继续使用" else "登录状态已失效，请重新登录",
                ),
            )
        }
        Result.failure(Exception(message))
    } catch (e: IOException) {
        Result.failure(Exception("网络错误，请检查后台地址与网络连接"))
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: "请求失败"))
    }
}
