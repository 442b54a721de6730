package app.api

import okhttp3.Response as N_2
import okhttp3.Call as f_2
import retrofit2.Response as O_2
import retrofit2.Call as d_2
import retrofit2.HttpException as o_2
import retrofit2.Invocation as s_2
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Bridges a raw-call callback and a retrofit callback into one coroutine continuation; kind
 * selects how a retrofit response is delivered.
 */
class ResponseCallback(
    val continuation: kotlinx.coroutines.CancellableContinuation<Any?>,
    val kind: Int,
) : okhttp3.Callback, retrofit2.Callback<Any?> {

    override fun onFailure(call: f_2, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onFailure(call: d_2<Any?>, t: Throwable) {
        continuation.resumeWithException(t)
    }

    override fun onResponse(call: f_2, response: N_2) {
        // use closes the response on every path, including the early return when the result is no
        // longer wanted.
        response.use { res ->
            if (!continuation.isActive) return@use
            if (res.isSuccessful) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(UnsuccessfulResponseException(res.code))
            }
        }
    }

    override fun onResponse(call: d_2<Any?>, response: O_2<Any?>) {
        // kind 1 requires a non-null body, kind 2 allows null, and any other value resumes with
        // the whole response.
        when (kind) {
            // Body declared non-null: a null body fails with the service method's name.
            1 -> if (response.isSuccessful) {
                val result: Any? = response.body()
                if (result != null) {
                    continuation.resume(result)
                } else {
                    // The method name in the message comes from the request's invocation tag; the
                    // !! throws if that tag is absent.
                    val request = call.request()
                    val invocation = request.tag(s_2::class.java)!!
                    continuation.resumeWithException(
                        KotlinNullPointerException(
                            "Response from ${invocation.service().name}.${invocation.method().name} was null but response body type was declared as non-null",
                        ),
                    )
                }
            } else {
                continuation.resumeWithException(o_2(response))
            }
            // Body may be null.
            2 -> if (response.isSuccessful) {
                continuation.resume(response.body())
            } else {
                continuation.resumeWithException(o_2(response))
            }
            else -> continuation.resume(response)
        }
    }
}
