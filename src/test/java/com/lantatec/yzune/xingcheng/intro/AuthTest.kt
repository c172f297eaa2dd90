/*
 * Drives the login, registration and password-reset screens under Robolectric against the shared
 * api. Each test checks the field errors and toasts shown, the token saved and the activity
 * started next. Each test makes a fresh random email, so accounts never collide across tests on
 * the shared server data. Small extensions look views up by id. login() and the waitUntil calls
 * pump the main looper until a button is enabled again, which the tests take as the sign that a
 * request was answered.
 */
package com.lantatec.yzune.xingcheng.intro

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.api
import com.lantatec.yzune.xingcheng.schedule.ScheduleActivity
import com.lantatec.yzune.xingcheng.utils.UserManager
import com.lantatec.yzune.xingcheng.waitUntil
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    companion object {
        /**
         * Only touches api, so the shared API exists before the first activity is built.
         */
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    private fun newEmail() = "u" + UUID.randomUUID().toString().take(8) + "@test.com"
    /**
     * setup() creates, starts and resumes the activity before it is returned.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null while the TextInputLayout shows no error.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun Activity.enabled(id: Int) = findViewById<TextView>(id).isEnabled
    /**
     * Pops the next started intent, so each call consumes one.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    /**
     * Null when no toast was shown in this test.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Types into the login screen and clicks login; waits for the answer when one is sent. */
    private fun LoginActivity.login(email: String, password: String) {
        type(R.id.et_email, email); type(R.id.et_password, password); click(R.id.btn_login)
        // Relies on the screen disabling the button while its request is in flight; after a local
        // validation failure this returns at once.
        waitUntil { enabled(R.id.btn_login) }
    }

    private fun assertOpensSchedule(a: Activity) {
        // A saved token, a started ScheduleActivity and a finishing screen together mark a
        // completed sign-in.
        assertTrue(UserManager.getToken(a).isNotEmpty())
        assertEquals(ScheduleActivity::class.java.name, a.next().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun signIn() {
        val email = newEmail()
        api.addUser(email, "secret1", "amy", "Amy")
        val a = open<LoginActivity>()
        a.login(email, "secret1")
        assertOpensSchedule(a)
    }

    @Test fun signInChecks() {
        val email = newEmail()
        api.addUser(email, "secret1", "amy", "Amy")
        val a = open<LoginActivity>()
        // Each bad input is refused locally with a field error, in this order: empty email,
        // malformed email, empty password, then " 12345 ", which is 7 characters but only 5
        // without the spaces.
        a.login("", "secret1")
        assertEquals("请输入邮箱", a.error(R.id.til_email))
        a.login("not-an-email", "secret1")
        assertEquals("邮箱格式不正确", a.error(R.id.til_email))
        a.login(email, "")
        assertEquals("请输入密码", a.error(R.id.til_password))
        a.login(email, " 12345 ")
        assertEquals("密码至少6位", a.error(R.id.til_password))
        assertNull(toast()) // nothing was sent
        // A wrong password does reach the api; its reply shows as a toast, no token is stored and
        // the screen stays open.
        a.login(email, "wrong-pw")
        assertEquals("邮箱或密码错误", toast())
        assertEquals("", UserManager.getToken(a))
        assertFalse(a.isFinishing)
    }

    @Test fun register() {
        val login = open<LoginActivity>()
        // The register link starts RegisterActivity; that intent is replayed to build it.
        login.click(R.id.tv_register)
        val a = open<RegisterActivity>(login.next())
        val email = newEmail()
        a.type(R.id.et_reg_email, email); a.type(R.id.et_reg_password, "secret1"); a.type(R.id.et_reg_confirm, "secret1")
        a.click(R.id.btn_send_code)
        // Waits until the api has issued a code and the button shows a countdown such as "59s".
        waitUntil { api.lastCode(email) != null && a.text(R.id.btn_send_code).matches(Regex("\\d+s")) }
        assertFalse(a.enabled(R.id.btn_send_code))
        // The code the api issued is typed as a user would.
        a.type(R.id.et_verify_code, api.lastCode(email))
        a.click(R.id.btn_register)
        waitUntil { a.isFinishing }
        assertOpensSchedule(a)
    }

    @Test fun registerChecks() {
        val a = open<RegisterActivity>()
        // Registering before any code was sent is refused with a toast.
        a.click(R.id.btn_register)
        assertEquals("请先发送验证码", toast())
        val email = newEmail()
        a.type(R.id.et_reg_email, email); a.type(R.id.et_reg_password, "secret1"); a.type(R.id.et_reg_confirm, "secret2")
        // Mismatched passwords stop the send locally, before any request.
        a.click(R.id.btn_send_code)
        assertEquals("两次密码不一致", a.error(R.id.til_reg_confirm))
        val taken = newEmail()
        api.addUser(taken, "secret1", "bob", "Bob")
        a.type(R.id.et_reg_email, taken); a.type(R.id.et_reg_confirm, "secret1")
        a.click(R.id.btn_send_code)
        // An email that is already registered comes back as an error on the email field, and the
        // button becomes usable again.
        waitUntil { a.enabled(R.id.btn_send_code) }
        assertEquals("该邮箱已注册", a.error(R.id.til_reg_email))
        // The fresh email still has no code, since neither earlier send went through for it.
        assertNull(api.lastCode(email))
        a.type(R.id.et_reg_email, email)
        a.click(R.id.btn_send_code)
        waitUntil { api.lastCode(email) != null && !a.enabled(R.id.btn_send_code) }
        // A six-digit code that is sure to differ from the issued one.
        a.type(R.id.et_verify_code, if (api.lastCode(email) == "000000") "000001" else "000000")
        a.click(R.id.btn_register)
        waitUntil { a.enabled(R.id.btn_register) }
        assertEquals("验证码错误", toast())
    }

    @Test fun resetPassword() {
        val email = newEmail()
        api.addUser(email, "oldpass", "cat", "Cat")
        val login = open<LoginActivity>()
        login.type(R.id.et_email, email)
        login.click(R.id.tv_forgot_password)
        val toForgot = login.next()
        // The typed email is passed to the reset screen in the prefill_email extra, which fills
        // its email field.
        assertEquals(email, toForgot.getStringExtra("prefill_email"))
        val a = open<ForgotPasswordActivity>(toForgot)
        assertEquals(email, a.text(R.id.et_forgot_email))
        a.click(R.id.btn_send_reset_code)
        waitUntil { api.lastCode(email) != null && a.enabled(R.id.btn_send_reset_code) }
        a.type(R.id.et_reset_code, api.lastCode(email)); a.type(R.id.et_new_password, "newpass")
        a.click(R.id.btn_reset_password)
        waitUntil { a.isFinishing }
        // A successful reset starts LoginActivity, and the email carries over into it.
        val back = a.next()
        assertEquals(LoginActivity::class.java.name, back.component!!.className)
        val again = open<LoginActivity>(back)
        assertEquals(email, again.text(R.id.et_email))
        // Signing in with the new password shows that the reset reached the api.
        again.login(email, "newpass")
        assertOpensSchedule(again)
    }

    @Test fun resetChecks() {
        val email = newEmail()
        api.addUser(email, "oldpass", "dan", "Dan")
        // Opens the reset screen directly with the extra a login screen would pass.
        val a = open<ForgotPasswordActivity>(Intent().putExtra("prefill_email", email))
        a.click(R.id.btn_send_reset_code)
        waitUntil { api.lastCode(email) != null && a.enabled(R.id.btn_send_reset_code) }
        val code = api.lastCode(email)
        a.type(R.id.et_reset_code, code); a.type(R.id.et_new_password, "12345")
        a.click(R.id.btn_reset_password)
        // The too-short password is refused locally, so no wait is needed.
        assertEquals("密码至少6位", a.error(R.id.til_new_password))
        a.type(R.id.et_reset_code, if (code == "000000") "000001" else "000000"); a.type(R.id.et_new_password, "newpass")
        a.click(R.id.btn_reset_password)
        waitUntil { a.enabled(R.id.btn_reset_password) }
        assertEquals("验证码错误", toast())
        // A wrong code leaves the screen open for another try.
        assertFalse(a.isFinishing)
    }
}
