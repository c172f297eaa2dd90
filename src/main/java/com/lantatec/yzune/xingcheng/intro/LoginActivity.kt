/*
 * Runs the login screen: the button checks the email and password, posts them as JSON through the
 * shared Retrofit service, and on a success reply saves the user through UserManager and opens
 * ScheduleActivity. The other links open password recovery or registration. An email passed in
 * under "prefill_email" is placed in the email field, and the same key carries the current email
 * to ForgotPasswordActivity.
 */
package com.lantatec.yzune.xingcheng.intro

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.base_view.BaseActivity
import com.lantatec.yzune.xingcheng.schedule.ScheduleActivity
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import com.lantatec.yzune.xingcheng.utils.UserManager
import es.dmoral.toasty.Toasty
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etEmail = findViewById<TextInputEditText>(R.id.et_email)
        val etPassword = findViewById<TextInputEditText>(R.id.et_password)
        val tilEmail = findViewById<TextInputLayout>(R.id.til_email)
        val tilPassword = findViewById<TextInputLayout>(R.id.til_password)
        val btnLogin = findViewById<MaterialButton>(R.id.btn_login)
        val tvRegister = findViewById<TextView>(R.id.tv_register)
        // Inside the anonymous Callback, this means the callback object, so the Activity is kept
        // here for Toasty, Intents and UserManager.
        val activity = this

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            // Checks run in order and stop at the first failure, so only one message appears per
            // tap. For example, "a@b" with a 3-character password shows only the email format
            // error.
            if (email.isEmpty()) {
                tilEmail.error = "请输入邮箱"
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tilEmail.error = "邮箱格式不正确"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                tilPassword.error = "请输入密码"
                return@setOnClickListener
            }
            // Length is counted after trimming, so "  12345 " has 5 characters and is rejected.
            if (password.length < 6) {
                tilPassword.error = "密码至少6位"
                return@setOnClickListener
            }

            // Errors from an earlier failed tap stay on the layouts until they are cleared here.
            tilEmail.error = null
            tilPassword.error = null
            // The button stays disabled until one of the two callbacks re-enables it, which blocks
            // repeat submits while the request is pending.
            btnLogin.isEnabled = false
            btnLogin.text = "登录中..."

            val json = Gson().toJson(mapOf("email" to email, "password" to password))
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json
            )
            MyRetrofitUtils.instance.newService.userLogin(body).enqueue(
                object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        runOnUiThread {
                            btnLogin.isEnabled = true
                            btnLogin.text = "登录"
                        }
                        try {
                            // A missing body becomes "", which Gson turns into null, so the
                            // lookups below throw and the catch shows the parse error.
                            val respStr = response.body()?.string() ?: ""
                            val respJson = Gson().fromJson(respStr, Map::class.java)
                            // Gson reads JSON numbers as Double, so 0.0 becomes 0. A missing or
                            // non-numeric code becomes -1 and counts as failure.
                            val code = (respJson["code"] as? Number)?.toInt() ?: -1
                            @Suppress("UNCHECKED_CAST")
                            val data = respJson["data"] as? Map<String, Any?>
                            if (code == 0 && data != null) {
                                // Missing or non-string fields are saved as empty strings, not
                                // null.
                                val token = data["accessToken"] as? String ?: ""
                                val username = data["username"] as? String ?: ""
                                val realName = data["realName"] as? String ?: ""
                                val emailVal = data["email"] as? String ?: ""
                                val avatar = data["avatar"] as? String ?: ""
                                UserManager.saveLogin(activity, token, username, realName, emailVal, avatar)
                                Toasty.success(activity, "登录成功").show()
                                startActivity(Intent(activity, ScheduleActivity::class.java))
                                // Finishing removes the login screen, so Back from the schedule
                                // does not return here.
                                finish()
                            } else {
                                // Uses the server's message when there is one, or a generic text
                                // otherwise.
                                val msg = respJson["message"] as? String ?: "登录失败"
                                Toasty.error(activity, msg).show()
                            }
                        } catch (e: Exception) {
                            Toasty.error(activity, "解析响应失败").show()
                        }
                    }
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        runOnUiThread {
                            btnLogin.isEnabled = true
                            btnLogin.text = "登录"
                        }
                        // t.message may be null, and the toast then shows the text "null".
                        Toasty.error(activity, "网络错误: ${t.message}").show()
                    }
                }
            )
        }

        findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener {
            // 跳转到忘记密码页面，把当前邮箱传过去方便用户
            val intent = Intent(activity, ForgotPasswordActivity::class.java)
            intent.putExtra("prefill_email", etEmail.text.toString().trim())
            activity.startActivity(intent)
        }

        // Login is closed when the user goes to registration, unlike the forgot-password link,
        // which keeps it open.
        tvRegister.setOnClickListener {
            startActivity(Intent(activity, RegisterActivity::class.java))
            finish()
        }

        // 预填传入的邮箱
        val prefillEmail = intent.getStringExtra("prefill_email")
        // With an email already filled in, focus moves on to the password field.
        if (!prefillEmail.isNullOrEmpty()) {
            etEmail.setText(prefillEmail)
            etPassword.requestFocus()
        }
    }
}
