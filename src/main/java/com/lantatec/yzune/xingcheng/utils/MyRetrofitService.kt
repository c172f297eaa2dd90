/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and every method returns an
 * unexecuted Call whose raw ResponseBody the caller parses itself. Paths are relative, so the base
 * URL and any headers come from whichever Retrofit instance creates the interface; MyRetrofitUtils
 * builds one plain instance and one that attaches a Bearer token. Methods taking a RequestBody
 * expect JSON the caller has already built. Some add a fixed Content-Type header; the rest send
 * whatever media type the caller gave the body.
 */
package com.lantatec.yzune.xingcheng.utils

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MyRetrofitService {
    @GET("count")
    fun addCount(): Call<ResponseBody>

    @GET("count_html")
    fun getHtmlCount(): Call<ResponseBody>

    @FormUrlEncoded
    @HTTP(method = "POST", path = "apply_html", hasBody = true)
    fun postHtml(@Field("school") school: String, @Field("type") type: String,
                 @Field("html") html: String, @Field("qq") qq: String): Call<ResponseBody>

    /**
     * All four values go into the query string, and none may be null because the parameters are
     * non-null Kotlin types.
     */
    @GET("app/update/check")
    fun checkUpdate(
        @Query("version_code") versionCode: Int,
        @Query("platform") platform: String,
        @Query("device_id") deviceId: String,
        @Query("channel") channel: String
    ): Call<ResponseBody>

    /**
     * The form field names here are camelCase, unlike the snake_case query names that checkUpdate
     * uses.
     */
    @FormUrlEncoded
    @POST("app/update/report")
    fun reportDevice(
        @Field("deviceId") deviceId: String,
        @Field("platform") platform: String,
        @Field("versionCode") versionCode: Int,
        @Field("channel") channel: String,
        @Field("deviceModel") deviceModel: String
    ): Call<ResponseBody>

    // ==================== 鉴权API ====================
    @POST("v1/auth/validate")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun validateToken(@Body body: RequestBody): Call<ResponseBody>

    @POST("v1/auth/logout")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun logoutServer(@Body body: RequestBody): Call<ResponseBody>

    // ==================== 用户API ====================
    @GET("v1/user/profile")
    fun getProfile(): Call<ResponseBody>

    @PUT("v1/user/profile")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun updateProfile(@Body body: RequestBody): Call<ResponseBody>

    @GET("v1/schedule/version")
    fun getScheduleVersion(): Call<ResponseBody>

    @GET("user/info")
    fun getUserInfo(): Call<ResponseBody>

    @POST("fluentos/users/login")
    fun userLogin(@Body body: RequestBody): Call<ResponseBody>

    @POST("fluentos/change-password")
    fun changePassword(@Body body: RequestBody): Call<ResponseBody>

    @POST("v1/auth/send-reset-code")
    fun sendResetCode(@Body body: RequestBody): Call<ResponseBody>

    @POST("v1/auth/reset-password")
    fun resetPassword(@Body body: RequestBody): Call<ResponseBody>

    @POST("fluentos/users/register-send-code")
    fun registerSendCode(@Body body: RequestBody): Call<ResponseBody>

    @POST("fluentos/users/register-verify")
    fun registerVerify(@Body body: RequestBody): Call<ResponseBody>

    @GET("v1/schedule/pull")
    fun pullSchedule(): Call<ResponseBody>

    @POST("v1/schedule/upload")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun uploadSchedule(@Body body: RequestBody): Call<ResponseBody>

    @GET("v1/faq/list")
    fun getFaqList(): Call<ResponseBody>

    /**
     * Retrofit puts the id into the {id} path segment, so getFaqDetail(5) requests v1/faq/5.
     */
    @GET("v1/faq/{id}")
    fun getFaqDetail(@Path("id") id: Int): Call<ResponseBody>

    /**
     * The keyword is URL-encoded into the query string, so spaces and non-ASCII text are safe to
     * pass.
     */
    @GET("v1/faq/search")
    fun searchFaq(@Query("keyword") keyword: String): Call<ResponseBody>

    @POST("v1/feedback/submit")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun submitFeedback(@Body body: RequestBody): Call<ResponseBody>

    @POST("v1/apply/submit")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun submitApply(@Body body: RequestBody): Call<ResponseBody>

    @POST("v1/activity/report")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun reportActivity(@Body body: RequestBody): Call<ResponseBody>

    /**
     * This takes the same page/pageSize pair as getMyApplies and getMySyncLogs.
     */
    @GET("v1/feedback/my")
    fun getMyFeedbacks(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Call<ResponseBody>

    // ==================== 申请记录 & 同步日志 ====================
    @GET("v1/apply/my")
    fun getMyApplies(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Call<ResponseBody>

    @GET("v1/sync/log/my")
    fun getMySyncLogs(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Call<ResponseBody>

    // ==================== 头像上传 ====================
    @Multipart
    @POST("upload")
    fun uploadAvatar(@Part file: MultipartBody.Part): Call<ResponseBody>
}
