package app.api

import java.io.IOException

/** A raw OkHttp call that ended with a non-2xx status (see [ResponseCallback]). */
class UnsuccessfulResponseException(val code: Int) : IOException("HTTP $code")
