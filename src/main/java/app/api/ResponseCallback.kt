/*
 * Bridges OkHttp and Retrofit callbacks to a suspended coroutine, resuming its continuation with a
 * value or an exception. For raw OkHttp calls only the status matters: a successful response
 * resumes with Unit, any other resumes with UnsuccessfulResponseException carrying the code. For
 * Retrofit calls, kind picks the delivery: 1 requires a non-null body, 2 allows a null body, any
 * other value resumes with the whole Response. A continuation can be resumed only once, so each
 * instance serves a single call.
 */
package app.api

import okhttp3.Response
import okhttp3.Call
import retrofit2.Response as RetrofitResponse
import retrofit2.Call as RetrofitCall
import retrofit2.HttpException
import retrofit2.Invocation
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ResponseCallback(
    val continuation: kotlinx.coroutines.CancellableContinuation<Any?>,
    val kind: Int,
) : okhttp3.Callback, retrofit2.Callback<Any?> {

    override fun onFailure(call: Call, e: IOException) {
        // A continuation that is no longer active, for example after cancellation, is not resumed,
        // so this failure is dropped.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onFailure(call: RetrofitCall<Any?>, t: Throwable) {
        continuation.resumeWithException(t)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return when the continuation
        // is no longer active.
        response.use { res ->
            if (!continuation.isActive) return@use
            if (res.isSuccessful) {
                continuation.resume(Unit)
            } else {
                // Example: a 404 response resumes the caller with
                // UnsuccessfulResponseException(404).
                continuation.resumeWithException(UnsuccessfulResponseException(res.code))
            }
        }
    }

    /**
     * For a kind other than 1 or 2, the Response is passed on whether or not it succeeded, and the
     * caller checks the status.
     */
    override fun onResponse(call: RetrofitCall<Any?>, response: RetrofitResponse<Any?>) {
        when (kind) {
            // Body declared non-null: a null body fails with the service method's name.
            1 -> if (response.isSuccessful) {
                val result: Any? = response.body()
                if (result != null) {
                    continuation.resume(result)
                } else {
                    val request = call.request()
                    // Retrofit tags its requests with an Invocation, which supplies the service
                    // and method names for the message; the !! requires that the call came from a
                    // Retrofit service method.
                    val invocation = request.tag(Invocation::class.java)!!
                    continuation.resumeWithException(
                        KotlinNullPointerException(
                            "Response from ${invocation.service().name}.${invocation.method().name} was null but response body type was declared as non-null",
                        ),
                    )
                }
            } else {
                // HttpException keeps the Retrofit response, so callers can read its code and
                // error body.
                continuation.resumeWithException(HttpException(response))
            }
            // Body may be null.
            2 -> if (response.isSuccessful) {
                // This may resume with null, for example on a 204 response.
                continuation.resume(response.body())
            } else {
                continuation.resumeWithException(HttpException(response))
            }
            else -> continuation.resume(response)
        }
    }
}
