package com.synera.javascript

import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Downloads for setOffline and addCache.
 */
interface IRetrofit2 {

    /** Fetches an absolute URL. */
    @GET
    suspend fun download(@Url url: String): ResponseBody

    companion object {
        // Every call names an absolute URL, so the base URL is never used.
        val api: IRetrofit2 by lazy {
            Retrofit.Builder().baseUrl("http://localhost/").build().create(IRetrofit2::class.java)
        }
    }
}
