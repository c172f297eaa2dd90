/*
 * Singleton that owns two Retrofit clients over the same service interface. oldService uses
 * Retrofit's default client. newService exists only after init(context) builds an OkHttp client
 * whose interceptors attach the stored token and react to 401/403 replies by logging out and
 * opening the login screen. init must run before newService or reportActivity is used, or they
 * throw IllegalStateException. It also derives a device ID and sends a once-per-day activity
 * report that remembers its last success in preferences.
 */
package com.lantatec.yzune.xingcheng.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.lantatec.yzune.xingcheng.intro.LoginActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class MyRetrofitUtils private constructor() {
    // 旧API基础地址
    private val oldBaseUrl = System.getProperty("xingcheng.api.url", "https://auth.service.example/api/")
    // 新API基础地址
    private val newBaseUrl = System.getProperty("xingcheng.api.url", "https://auth.service.example/api/")

    /**
     * No client is set, so requests through oldService and service go out without the
     * Authorization header that init adds.
     */
    private val oldRetrofit = Retrofit.Builder()
        .baseUrl(oldBaseUrl)
        .build()

    val oldService = oldRetrofit.create(MyRetrofitService::class.java)
    /**
     * This alias returns oldService, not newService.
     */
    val service: MyRetrofitService get() = oldService

    /**
     * Stays null until init runs, and newService throws while it is null.
     */
    private var newServiceInstance: MyRetrofitService? = null
    private var appContext: Context? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by every response that fails authorization, so concurrent 401/403 replies schedule at
     * most one pending redirect.
     */
    private val isRedirectingToLogin = AtomicBoolean(false)

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so the singleton outlives any
        // activity that called init.
        appContext = context.applicationContext

        // 认证拦截器，自动为所有请求添加 Authorization: Bearer <token> 头
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // The token is read on every request, so logging in or out takes effect without
            // rebuilding the client.
            val token = UserManager.getToken(appContext!!)
            // With an empty token the request goes out unchanged, with no header.
            val requestWithAuth = if (token.isNotEmpty()) {
                original.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
            } else {
                original
            }
            chain.proceed(requestWithAuth)
        }

        // 401/403 响应拦截器，检测到未授权时自动跳转登录页
        val authResponseInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.code() == 401 || response.code() == 403) {
                val ctx = appContext
                // Only acts while UserManager still reports a logged-in user.
                if (ctx != null && UserManager.isLoggedIn(ctx)) {
                    UserManager.logoutServerAsync(ctx)
                    UserManager.clearUserData(ctx)
                    // 防抖：只允许一次跳转到登录页
                    if (isRedirectingToLogin.compareAndSet(false, true)) {
                        // Runs on the main looper after 100 ms, and the flag is cleared before the
                        // activity starts so that a later failure can redirect again.
                        handler.postDelayed({
                            isRedirectingToLogin.set(false)
                            try {
                                val intent = Intent(ctx, LoginActivity::class.java)
                                // NEW_TASK is required to start an activity from a non-activity
                                // context, and CLEAR_TASK drops the existing back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }, 100)
                    }
                }
            }
            // The original response is still returned, so the caller's callback also sees the
            // 401/403.
            response
        }

        // Interceptors run in the order added: the token is attached first, and the response check
        // then sees the server's reply.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(authResponseInterceptor)
            .build()

        newServiceInstance = Retrofit.Builder()
            .baseUrl(newBaseUrl)
            .client(okHttpClient)
            .build()
            .create(MyRetrofitService::class.java)
    }

    /** 获取新API服务（v1/）*/
    val newService: MyRetrofitService
        get() = newServiceInstance ?: throw IllegalStateException("MyRetrofitUtils not initialized. Call init(context) first.")

    /** deviceId = ANDROID_ID + 制造商 + 型号 */
    fun getDeviceId(context: Context): String {
        // A null ANDROID_ID becomes "unknown", giving IDs shaped like
        // unknown_<manufacturer>_<model>.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return "${androidId}_${Build.MANUFACTURER}_${Build.MODEL}"
    }

    // 向旧API上报使用统计
    fun addCount(context: Context) {
        // Fire-and-forget: both outcomes are ignored, and the context parameter is not used.
        oldService.addCount().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // 旧API统计，无需特殊处理
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // 静默忽略网络错误
            }

        })
    }

    /** 新API激活上报（每天只上报一次）*/
    fun reportActivity(context: Context) {
        // The date uses the device's default time zone, so a report from 23:59 and one at 00:01
        // count as different days.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastReportDate = context.getPrefer().getString("last_activity_report_date", "") ?: ""
        if (lastReportDate == today) return

        val deviceId = getDeviceId(context)
        val userId = UserManager.getUserId(context)
        val json = JSONObject().apply {
            put("deviceId", deviceId)
            // userId is sent only when positive, so the server gets just deviceId for a user who
            // is not logged in.
            if (userId > 0) put("userId", userId)
        }
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json.toString()
        )
        // Throws IllegalStateException here if init has not run yet.
        newService.reportActivity(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The date is stored only on a successful reply, so a failed report is retried on
                // the next call the same day.
                if (response.isSuccessful) context.getPrefer().edit().putString("last_activity_report_date", today).apply()
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access creates just one
         * instance.
         */
        val instance: MyRetrofitUtils by lazy {
            MyRetrofitUtils()
        }
    }
}
