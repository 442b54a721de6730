package app.api

import app.chat2.SessionPreferences
import app.network.gson.JsonConverterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit

object ApiClient {
    val gson: Gson = GsonBuilder().create()

    fun createService(tokenManager: SessionPreferences): ApiService {
        val client = HttpClientFactory.create(tokenManager, false)

        val retrofit = Retrofit.Builder()
            .baseUrl("http://203.0.113.10:19086/")
            .callFactory(UploadInterceptor(client))
            .addConverterFactory(JsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
