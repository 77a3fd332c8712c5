/*
 * Declares a Retrofit interface with one call per HTTP verb. Each call takes a full target URL and
 * a caller-built header map, so one service can reach any path, and returns the raw ResponseBody
 * for the caller to check and parse.
 */
package cn.soltalin.mike.android.data.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface ApiService {
    @GET
    fun get(@Url url: String, @HeaderMap headers: Map<String, String>): Call<ResponseBody>
    @POST
    fun post(@Url url: String, @HeaderMap headers: Map<String, String>, @Body data: RequestBody): Call<ResponseBody>
    @PATCH
    fun patch(@Url url: String, @HeaderMap headers: Map<String, String>, @Body data: RequestBody): Call<ResponseBody>
    @PUT
    fun put(@Url url: String, @HeaderMap headers: Map<String, String>, @Body data: RequestBody): Call<ResponseBody>
    @HTTP(method = "DELETE", hasBody = true)
    fun delete(@Url url: String, @HeaderMap headers: Map<String, String>, @Body data: RequestBody): Call<ResponseBody>
}
