/*
 * Runs a two-step email sign-up. The send-code button validates the form and posts email, password
 * and a derived username to registerSendCode; the register button then posts the saved email and
 * the typed code to registerVerify. The two steps share the activity's emailSent and saved fields.
 * onSendCodeClicked writes them on the activity it is given, and the register handler reads them,
 * so verification is refused until a send-code reply returns code 0. A successful verify stores
 * the returned login through UserManager.saveLogin and opens ScheduleActivity.
 */
package com.lantatec.yzune.xingcheng.intro

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import android.view.View
import android.widget.TextView
import android.widget.Toast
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

class RegisterActivity : BaseActivity() {

    /**
     * Becomes true only when a send-code reply has code 0 and is never reset, so a later failed
     * resend leaves it true.
     */
    var emailSent = false
    /**
     * These are filled by onSendCodeClicked once validation passes, before the request is sent, so
     * they hold the last validated input even if that request then fails.
     */
    var savedEmail = ""
    private var savedPassword = ""
    var savedUsername = ""

    /**
     * Views are looked up once here and captured by the click lambdas and network callbacks, which
     * then act on these same widgets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val etEmail = findViewById<TextInputEditText>(R.id.et_reg_email)
        val etPassword = findViewById<TextInputEditText>(R.id.et_reg_password)
        val etConfirm = findViewById<TextInputEditText>(R.id.et_reg_confirm)
        val etVerifyCode = findViewById<TextInputEditText>(R.id.et_verify_code)
        val tilEmail = findViewById<TextInputLayout>(R.id.til_reg_email)
        val tilPassword = findViewById<TextInputLayout>(R.id.til_reg_password)
        val tilConfirm = findViewById<TextInputLayout>(R.id.til_reg_confirm)
        val tilVerifyCode = findViewById<TextInputLayout>(R.id.til_verify_code)
        val btnRegister = findViewById<MaterialButton>(R.id.btn_register)
        val tvLogin = findViewById<TextView>(R.id.tv_login)
        val btnSendCode = findViewById<MaterialButton>(R.id.btn_send_code)

        // 发送验证码
        btnSendCode.setOnClickListener(RegisterClickListener(etEmail, etPassword, etConfirm, tilEmail, tilPassword, tilConfirm, this, btnSendCode))

        // 注册
        btnRegister.setOnClickListener {
            val inputCode = etVerifyCode.text.toString().trim()

            // The sent check runs before the empty-code check, so with neither done the user gets
            // the toast, not the field error.
            if (!emailSent) {
                Toasty.warning(this, "请先发送验证码").show()
                return@setOnClickListener
            }
            if (inputCode.isEmpty()) {
                tilVerifyCode.error = "请输入验证码"
                return@setOnClickListener
            }
            tilVerifyCode.error = null

            // Disabling the button stops repeated taps from sending duplicate verify requests;
            // both callbacks re-enable it.
            btnRegister.isEnabled = false
            btnRegister.text = "注册中..."

            // This sends savedEmail rather than the current field text, so editing the email after
            // sending the code still verifies the address the code went to.
            val json = Gson().toJson(mapOf("email" to savedEmail, "code" to inputCode))
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

            MyRetrofitUtils.instance.newService.registerVerify(body)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        runOnUiThread {
                            btnRegister.isEnabled = true
                            btnRegister.text = "注册"
                        }
                        try {
                            val respStr = response.body()?.string() ?: ""
                            // Gson reads numbers in an untyped map as Double, so code 0 arrives as
                            // 0.0 and Number.toInt() turns it back into 0. A missing or
                            // non-numeric code becomes -1. An empty body makes fromJson return
                            // null, the cast then throws, and control goes to the catch branch.
                            val respJson = Gson().fromJson(respStr, Map::class.java) as Map<String, Any?>
                            val code = (respJson["code"] as? Number)?.toInt() ?: -1
                            val data = respJson["data"] as? Map<String, Any?>

                            // Success needs both code 0 and a data object; code 0 without data
                            // falls through to the error toast.
                            if (code == 0 && data != null) {
                                val token = data["accessToken"] as? String ?: ""
                                // Missing fields fall back in turn: username to the part saved at
                                // send time, realName to username, email to savedEmail, and token
                                // and avatar to empty strings.
                                val username = data["username"] as? String ?: savedUsername
                                val realName = data["realName"] as? String ?: username
                                val email = data["email"] as? String ?: savedEmail
                                val avatarUrl = data["avatar"] as? String ?: ""
                                UserManager.saveLogin(this@RegisterActivity, token, username, realName, email, avatarUrl)
                                Toasty.success(this@RegisterActivity, "注册成功").show()
                                // finish() removes this screen, so Back from the schedule does not
                                // return here.
                                startActivity(Intent(this@RegisterActivity, ScheduleActivity::class.java))
                                finish()
                            } else {
                                val errMsg = respJson["message"] as? String ?: "注册失败"
                                Toasty.error(this@RegisterActivity, errMsg).show()
                            }
                        } catch (e: Exception) {
                            Toasty.error(this@RegisterActivity, "解析响应失败").show()
                        }
                    }
                    // On a request failure only the button is restored; emailSent stays true, so
                    // the user can retry with the same code.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        runOnUiThread {
                            btnRegister.isEnabled = true
                            btnRegister.text = "注册"
                        }
                        Toasty.error(this@RegisterActivity, "网络错误: ${t.message}").show()
                    }
                })
        }

        // Switches to login and finishes this activity, discarding the saved input.
        tvLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    companion object {
        /**
         * Checks run in a fixed order: email present, email format, password present, password
         * length, confirm present, confirm match. The first failure sets an error on its own
         * layout and returns without any request. Passing input is written into the given activity
         * before the send-code call, and the reply decides whether emailSent is set and a resend
         * countdown starts.
         */
        @JvmStatic
        fun onSendCodeClicked(etEmail: TextInputEditText, etPassword: TextInputEditText, etConfirm: TextInputEditText, tilEmail: TextInputLayout, tilPassword: TextInputLayout, tilConfirm: TextInputLayout, activity: RegisterActivity, btnSendCode: MaterialButton, view: View) {
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val confirm = etConfirm.text.toString().trim()

            val username = email.substringBefore("@")

            if (email.isEmpty()) {
                tilEmail.error = "请先输入邮箱"
                return
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tilEmail.error = "邮箱格式不正确"
                return
            }
            if (password.isEmpty()) {
                tilPassword.error = "请输入密码"
                return
            }
            // Length is counted after trim, so "  abc12 " counts as 5 characters and is rejected;
            // the trimmed password is also what gets sent.
            if (password.length < 6) {
                tilPassword.error = "密码至少6位"
                return
            }
            if (confirm.isEmpty()) {
                tilConfirm.error = "请确认密码"
                return
            }
            if (password != confirm) {
                tilConfirm.error = "两次密码不一致"
                return
            }

            activity.savedEmail = email
            activity.savedPassword = password
            activity.savedUsername = username
            tilEmail.error = null

            // The button stays disabled until the reply. On success the countdown keeps it
            // disabled, and every failure path re-enables it with its original label.
            btnSendCode.isEnabled = false
            btnSendCode.text = "发送中..."

            val json = Gson().toJson(mapOf("email" to email, "password" to password, "username" to username))
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

            MyRetrofitUtils.instance.newService.registerSendCode(body)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        try {
                            val respStr = response.body()?.string() ?: ""
                            val respJson = Gson().fromJson(respStr, Map::class.java) as Map<String, Any?>
                            val code = (respJson["code"] as? Number)?.toInt() ?: -1
                            val data = respJson["data"] as? Map<String, Any?>

                            // Unlike verify, only code 0 is needed here; data is optional and only
                            // supplies the message text.
                            if (code == 0) {
                                activity.emailSent = true
                                val msg = data?.get("message") as? String ?: "验证码已发送"
                                tilEmail.setHelperText(msg)
                                tilEmail.isHelperTextEnabled = true
                                Toasty.info(activity, msg, Toast.LENGTH_LONG).show()

                                // 启动倒计时
                                btnSendCode.isEnabled = false
                                // The timer counts down 60 seconds in 1-second ticks before a
                                // resend is allowed. Each tick shows the whole seconds left by
                                // integer division, e.g. 42,700 ms left shows 42s, and onFinish
                                // restores the label.
                                object : CountDownTimer(60_000, 1_000) {
                                    override fun onTick(millisUntilFinished: Long) {
                                        btnSendCode.text = "${millisUntilFinished / 1000}s"
                                    }

                                    override fun onFinish() {
                                        btnSendCode.isEnabled = true
                                        btnSendCode.text = "发送验证码"
                                    }
                                }.start()
                            } else {
                                // The server's failure message is shown as the email field's error
                                // rather than a toast, and the button is enabled for another try.
                                val msg = respJson["message"] as? String ?: "发送失败"
                                tilEmail.error = msg
                                btnSendCode.isEnabled = true
                                btnSendCode.text = "发送验证码"
                            }
                        } catch (e: Exception) {
                            // This also catches an empty or non-JSON body, as in the verify
                            // handler.
                            Toasty.error(activity, "发送失败").show()
                            btnSendCode.isEnabled = true
                            btnSendCode.text = "发送验证码"
                        }
                    }
                    // The failure toast includes the throwable's message, and the button returns
                    // to its idle state.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Toasty.error(activity, "网络错误: ${t.message}").show()
                        btnSendCode.isEnabled = true
                        btnSendCode.text = "发送验证码"
                    }
                })
        }
    }
}
