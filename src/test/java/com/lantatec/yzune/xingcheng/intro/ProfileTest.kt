/*
 * Checks the personal-info screen against the shared api. The screen shows the profile the api
 * returns and stores the user id from it. A 401 ends the session, logs the token out at the api,
 * and restarts the app at login in a new task. session() seeds a user, gets a token from the api
 * and saves it as the app's login, so the screen's requests carry a token the api accepts.
 * profileAtApi asks the api directly through OkHttp, giving values to compare with what is shown.
 */
package com.lantatec.yzune.xingcheng.intro

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.gson.Gson
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.api
import com.lantatec.yzune.xingcheng.utils.UserManager
import com.lantatec.yzune.xingcheng.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Seeds a user at the stand-in and signs the app in with a token it issued. */
    private fun session(): Pair<String, String> {
        val email = "p" + UUID.randomUUID().toString().take(8) + "@test.com"
        api.addUser(email, "secret1", "eve", "Eve Li")
        val token = api.issueToken(email)
        // No user id is saved here; the screen is expected to store it.
        UserManager.saveLogin(app, token, "eve", "Eve Li", email, "")
        return email to token
    }

    /** v1/user/profile asked of the stand-in directly: (HTTP status, body). */
    private fun profileAtApi(token: String) = OkHttpClient().newCall(
        Request.Builder().url(api.baseUrl() + "v1/user/profile").header("Authorization", "Bearer $token").build()
    ).execute().use { it.code() to it.body()!!.string() }

    @Test fun profileShowsUser() {
        val (email, token) = session()
        @Suppress("UNCHECKED_CAST")
        val user = Gson().fromJson(profileAtApi(token).second, Map::class.java)["data"] as Map<String, Any>
        val a = Robolectric.buildActivity(PersonalInfoActivity::class.java).setup().get()
        fun shown(id: Int) = a.findViewById<TextView>(id).text.toString()
        // The profile loads asynchronously; a filled email field marks its arrival.
        waitUntil { shown(R.id.tv_email).isNotEmpty() }
        assertEquals(listOf("eve", "Eve Li", email, "", user["createdAt"]),
            listOf(R.id.tv_username, R.id.tv_real_name, R.id.tv_email, R.id.tv_avatar, R.id.tv_created_at).map(::shown))
        assertEquals((user["id"] as Number).toInt(), UserManager.getUserId(a))
    }

    @Test fun expiredSessionEndsAtLogin() {
        val (_, token) = session()
        api.failNext("v1/user/profile", 401) // the server refuses this token once: the session has expired
        Robolectric.buildActivity(PersonalInfoActivity::class.java).setup()
        // The 401 first clears the local session.
        waitUntil { !UserManager.isLoggedIn(app) }
        waitUntil { profileAtApi(token).first == 401 } // the app logged the token out at the stand-in
        // Advances the main looper clock by 200 ms so a delayed move to login can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The mask requires both NEW_TASK and CLEAR_TASK, so the old back stack is dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            login.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
