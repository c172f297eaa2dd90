/*
 * Shows the user's profile. Creating the screen requests the profile from the server, and
 * ProfileCallback parses the JSON reply. When code is 0 and data is an object, the string fields
 * and id go to PersonalInfoLoadProfileRunnable on the UI thread; any other reply or a network
 * failure shows an error toast.
 */
package com.lantatec.yzune.xingcheng.intro

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import es.dmoral.toasty.Toasty
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PersonalInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        loadProfile()
    }

    fun loadProfile() {
        MyRetrofitUtils.instance.newService.getProfile().enqueue(ProfileCallback())
    }

    private inner class ProfileCallback : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                // An error status gives no body, so parsing ends in the catch and its toast.
                val respStr = response.body()?.string() ?: ""
                val respJson = Gson().fromJson(respStr, Map::class.java)
                // JSON numbers come out of Gson's Map as Double, so the code is read through
                // Number, and a missing one gives -1.
                val code = (respJson["code"] as? Number)?.toInt() ?: -1
                @Suppress("UNCHECKED_CAST")
                val data = respJson["data"] as? Map<String, Any?>
                if (code == 0 && data != null) {
                    // A field that is missing or not a string becomes empty text rather than null.
                    // A missing id becomes 0, which the applier does not save.
                    val username = data["username"] as? String ?: ""
                    val realName = data["realName"] as? String ?: ""
                    val email = data["email"] as? String ?: ""
                    val avatar = data["avatar"] as? String ?: ""
                    val createdAt = data["createdAt"] as? String ?: ""
                    val id = (data["id"] as? Number)?.toInt() ?: 0
                    runOnUiThread(PersonalInfoLoadProfileRunnable(username, realName, email, this@PersonalInfoActivity, avatar, createdAt, id))
                } else {
                    val msg = respJson["message"] as? String ?: "获取个人信息失败"
                    Toasty.error(this@PersonalInfoActivity, msg).show()
                }
            } catch (e: Exception) {
                Toasty.error(this@PersonalInfoActivity, "解析响应失败").show()
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Toasty.error(this@PersonalInfoActivity, "网络错误: ${t.message}").show()
        }
    }
}
