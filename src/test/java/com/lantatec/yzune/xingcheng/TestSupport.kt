package com.lantatec.yzune.xingcheng

import com.lantatec.yzune.xingcheng.stub.ApiStandIn
import org.robolectric.shadows.ShadowLooper

/** The API stand-in of every test; a test class calls it in @BeforeClass, before the app starts. */
val api: ApiStandIn get() = ApiStandIn.shared()

/** Runs the main looper until [done] holds, while the app's threads and network calls finish. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
