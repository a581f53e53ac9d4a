/*
 * Caches one Retrofit service for a base URL and rebuilds it whenever a different URL is
 * requested. Reads check the volatile fields without locking, writes happen under the object's
 * lock, and resetClient clears both fields so the next getApi builds a fresh service.
 */
package ai.syverex.screenzav2.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @Volatile private var api: ScreenzaApi? = null
    @Volatile private var currentBaseUrl: String? = null

    private fun buildClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
    }

    fun getApi(baseUrl: String = "https://app.player-service.example"): ScreenzaApi {
        // Retrofit rejects a base URL that lacks a trailing slash, and normalizing also lets both
        // spellings share one cached instance.
        val normalizedUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

        // This is a lock-free fast path; the two fields are read separately, so the locked block
        // below rechecks both.
        val existing = api
        if (existing != null && currentBaseUrl == normalizedUrl) {
            return existing
        }

        return synchronized(this) {
            if (api == null || currentBaseUrl != normalizedUrl) {
                api = Retrofit.Builder()
                    .baseUrl(normalizedUrl)
                    .client(buildClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ScreenzaApi::class.java)
                currentBaseUrl = normalizedUrl
            }
            // Non-null here because the branch above assigns it whenever it was null.
            api!!
        }
    }

    fun resetClient() {
        synchronized(this) {
            api = null
            currentBaseUrl = null
        }
    }
}
