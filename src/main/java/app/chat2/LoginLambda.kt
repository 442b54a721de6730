/*
 * Logs in, stores the returned session, then opens the realtime connection before returning the
 * response.
 */
package app.chat2

import app.model.LoginRequest
import app.model.LoginResponse

class LoginLambda(private val repository: ChatRepository, private val username: String, private val password: String, private val googleCode: String?) {
    suspend operator fun invoke(): LoginResponse {
        val response = repository.api.login(LoginRequest(username, password, googleCode = googleCode))
        // If login throws, no session is saved and no connection is opened.
        repository.saveSession(response)
        repository.connectRealtime()
        return response
    }
}
