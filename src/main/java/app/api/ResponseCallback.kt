package app.api

import B4.N_2
import B4.f_2
import retrofit2.O_2
import retrofit2.d_2
import retrofit2.o_2
import retrofit2.s_2
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Bridges a raw-call callback and a retrofit callback into one coroutine continuation; kind
 * selects how a retrofit response is delivered.
 */
class ResponseCallback(
    val continuation: s4.g_2<Any?>,
    val kind: Int,
) : B4.g_2, retrofit2.g_2<Any?> {

    override fun g(call: f_2, e: IOException) {
        if (continuation.w()) continuation.resumeWithException(e)
    }

    override fun p(call: d_2<Any?>, t: Throwable) {
        continuation.resumeWithException(t)
    }

    override fun v(call: f_2, response: N_2) {
        // use closes the response on every path, including the early return when the result is no
        // longer wanted.
        response.use { res ->
            if (!continuation.w()) return@use
            if (res.s()) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(UnsuccessfulResponseException(res.x))
            }
        }
    }

    override fun i(call: d_2<Any?>, response: O_2<Any?>) {
        // kind 1 requires a non-null body, kind 2 allows null, and any other value resumes with
        // the whole response.
        when (kind) {
            // Body declared non-null: a null body fails with the service method's name.
            1 -> if (response.a.s()) {
                val result: Any? = response.b
                if (result != null) {
                    continuation.resume(result)
                } else {
                    // The method name in the message comes from the request's invocation tag; the
                    // !! throws if that tag is absent.
                    val tags = call.s().f as Map<Class<*>, Any>
                    val invocation = s_2::class.java.cast(tags[s_2::class.java])!!
                    continuation.resumeWithException(
                        KotlinNullPointerException(
                            "Response from ${invocation.a.name}.${invocation.c.name} was null but response body type was declared as non-null",
                        ),
                    )
                }
            } else {
                continuation.resumeWithException(o_2(response))
            }
            // Body may be null.
            2 -> if (response.a.s()) {
                continuation.resume(response.b)
            } else {
                continuation.resumeWithException(o_2(response))
            }
            else -> continuation.resume(response)
        }
    }
}
