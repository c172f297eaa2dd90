/*
 * Keeps the login session as entries in the config preferences and tells the server when a token
 * is given up. saveLogin writes the token and profile strings in one edit. The numeric user id is
 * written separately by saveUserId, so it reads 0 until that call. isLoggedIn is true exactly when
 * the stored token is non-empty. clearUserData drops every key, the id included. logoutServerAsync
 * reads the token when it is called, so it has to run before the clear.
 */
package com.lantatec.yzune.xingcheng.utils

import android.content.Context
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 登录会话，保存在应用的 SharedPreferences 中 */
object UserManager {
    private const val KEY_TOKEN = "user_token"
    private const val KEY_USERNAME = "user_username"
    private const val KEY_REAL_NAME = "user_real_name"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_AVATAR = "user_avatar"
    private const val KEY_USER_ID = "user_id"

    /**
     * All five strings go in one asynchronous apply; the user id is left as it was.
     */
    fun saveLogin(context: Context, token: String, username: String, realName: String, email: String, avatar: String) {
        context.getPrefer().edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putString(KEY_REAL_NAME, realName)
            .putString(KEY_EMAIL, email)
            .putString(KEY_AVATAR, avatar)
            .apply()
    }

    fun getToken(context: Context): String {
        // A missing key yields the default, and the elvis keeps the result non-null.
        return context.getPrefer().getString(KEY_TOKEN, "") ?: ""
    }

    fun isLoggedIn(context: Context): Boolean {
        return getToken(context).isNotEmpty()
    }

    fun getUserId(context: Context): Int {
        // 0 when no id has been saved or after clearUserData.
        return context.getPrefer().getInt(KEY_USER_ID, 0)
    }

    fun saveUserId(context: Context, id: Int) {
        context.getPrefer().edit().putInt(KEY_USER_ID, id).apply()
    }

    fun clearUserData(context: Context) {
        context.getPrefer().edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_REAL_NAME)
            .remove(KEY_EMAIL)
            .remove(KEY_AVATAR)
            .remove(KEY_USER_ID)
            .apply()
    }

    /** 通知服务器注销当前 token，不关心结果 */
    fun logoutServerAsync(context: Context) {
        // The token is read now, before the caller clears the session.
        val json = Gson().toJson(mapOf("token" to getToken(context)))
        // The body is a JSON object holding just the token field.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        // enqueue returns at once; the request runs in the background.
        MyRetrofitUtils.instance.newService.logoutServer(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }
}
