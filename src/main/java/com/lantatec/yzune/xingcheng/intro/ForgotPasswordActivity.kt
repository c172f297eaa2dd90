/*
 * Resets a forgotten password in two server calls. The first asks for a code to be emailed, and
 * the second sends the email, that code and a new password. Each button validates input locally,
 * builds a small JSON body with Gson and goes through send, which keeps the pressed button
 * disabled until a reply or failure arrives. After a successful reset the screen opens
 * LoginActivity with the email filled in and closes itself.
 */
package com.lantatec.yzune.xingcheng.intro

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.base_view.BaseActivity
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import es.dmoral.toasty.Toasty
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val etEmail = findViewById<TextInputEditText>(R.id.et_forgot_email)
        val etCode = findViewById<TextInputEditText>(R.id.et_reset_code)
        val etNewPassword = findViewById<TextInputEditText>(R.id.et_new_password)
        val tilEmail = findViewById<TextInputLayout>(R.id.til_forgot_email)
        val tilCode = findViewById<TextInputLayout>(R.id.til_reset_code)
        val tilNewPassword = findViewById<TextInputLayout>(R.id.til_new_password)
        val btnSendCode = findViewById<MaterialButton>(R.id.btn_send_reset_code)
        val btnReset = findViewById<MaterialButton>(R.id.btn_reset_password)
        val activity = this

        // 预填传入的邮箱
        val prefillEmail = intent.getStringExtra("prefill_email")
        // isNullOrEmpty covers both a missing extra and an empty one; in either case the field
        // keeps the text from the layout.
        if (!prefillEmail.isNullOrEmpty()) {
            etEmail.setText(prefillEmail)
        }

        // Sets the email field's error, as LoginActivity does, and tells whether the email may be sent.
        fun checkEmail(email: String): Boolean {
            // An empty or malformed address sets the matching error and falls through to return
            // false. A valid address returns true before any assignment, so an old error stays
            // until the caller clears it.
            tilEmail.error = if (email.isEmpty()) "请输入邮箱"
            else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) "邮箱格式不正确"
            else return true
            return false
        }

        // 发送验证码
        btnSendCode.setOnClickListener {
            val email = etEmail.text.toString().trim()
            if (!checkEmail(email)) return@setOnClickListener
            // Clears an error that an earlier failed check left behind.
            tilEmail.error = null
            // send re-enables the button and restores its label when the call ends, so a second
            // tap cannot start another request meanwhile.
            btnSendCode.isEnabled = false
            btnSendCode.text = "发送中..."

            // Gson turns the map into a JSON object with the single key email.
            val json = Gson().toJson(mapOf("email" to email))
            // label is the text restored on the button afterwards, and failText is shown when the
            // server's reply has no message.
            send(MyRetrofitUtils.instance.newService.sendResetCode(jsonBody(json)), btnSendCode, "发送验证码", "发送失败") {
                Toasty.success(activity, "验证码已发送").show()
            }
        }

        // 重置密码
        btnReset.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val inputCode = etCode.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            if (!checkEmail(email)) return@setOnClickListener
            // Checks run in order and stop at the first failure, so one tap marks at most one
            // field. For example, a valid email with an empty code marks only the code, even if
            // the password is too short.
            if (inputCode.isEmpty()) {
                tilCode.error = "请输入验证码"
                return@setOnClickListener
            }
            if (newPassword.isEmpty()) {
                tilNewPassword.error = "请输入新密码"
                return@setOnClickListener
            }
            // The length counts the trimmed text, so spaces at either end do not count toward the
            // six.
            if (newPassword.length < 6) {
                tilNewPassword.error = "密码至少6位"
                return@setOnClickListener
            }

            // Every field passed, so errors left by earlier taps are cleared together.
            tilEmail.error = null
            tilCode.error = null
            tilNewPassword.error = null
            btnReset.isEnabled = false
            btnReset.text = "重置中..."

            // The reset body carries the keys email, code and newPassword.
            val json = Gson().toJson(mapOf("email" to email, "code" to inputCode, "newPassword" to newPassword))
            send(MyRetrofitUtils.instance.newService.resetPassword(jsonBody(json)), btnReset, "重置密码", "重置失败") {
                Toasty.success(activity, "密码重置成功").show()
                // The email goes under the same prefill_email extra this screen reads. finish then
                // removes this screen from the back stack.
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra("prefill_email", email)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Wraps a JSON string as a request body with the JSON content type in UTF-8.
     */
    private fun jsonBody(json: String) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

    /** Sends [call] with [button] disabled; on code 0 runs [onOk], else shows the server's message as LoginActivity does. */
    private fun send(call: Call<ResponseBody>, button: MaterialButton, label: String, failText: String, onOk: () -> Unit) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Both callbacks restore the button first, whatever the outcome.
                runOnUiThread {
                    button.isEnabled = true
                    button.text = label
                }
                try {
                    // An error status has no body. The empty string then parses to null, the
                    // lookup below throws, and the catch shows its toast.
                    val respStr = response.body()?.string() ?: ""
                    val respJson = Gson().fromJson(respStr, Map::class.java)
                    // Gson reads JSON numbers in a Map as Double, hence Number and toInt. A
                    // missing or non-numeric code becomes -1 and counts as failure.
                    val code = (respJson["code"] as? Number)?.toInt() ?: -1
                    if (code == 0) {
                        onOk()
                    } else {
                        // A message that is absent or not a string falls back to failText.
                        val msg = respJson["message"] as? String ?: failText
                        Toasty.error(this@ForgotPasswordActivity, msg).show()
                    }
                } catch (e: Exception) {
                    Toasty.error(this@ForgotPasswordActivity, "解析响应失败").show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                runOnUiThread {
                    button.isEnabled = true
                    button.text = label
                }
                // When the throwable has no message, the template prints the text null.
                Toasty.error(this@ForgotPasswordActivity, "网络错误: ${t.message}").show()
            }
        })
    }
}
