package app.api

import app.chat2.SessionPreferences
import retrofit2.converter.gson.GsonConverterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit

object ApiClient {
    val gson: Gson = GsonBuilder().create()

    /** Callers reach the object as `ApiClient.instance`. */
    val instance: ApiClient get() = this

    /** Same as [gson]; a separate JVM name keeps it apart from the property's getter. */
    @JvmName("gsonInstance")
    fun getGson(): Gson = gson

    /** Same as [gson]. */
    fun json(): Gson = gson

    fun createService(tokenManager: SessionPreferences): ApiService {
        val client = HttpClientFactory.create(tokenManager, false)

        val retrofit = Retrofit.Builder()
            .baseUrl(ApiUrls.baseUrl)
            .callFactory(UploadCallFactory(client))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
