/*
 * Main schedule screen. A user who is not logged in is sent to LoginActivity. Otherwise the screen
 * lists the current table's course slots followed by the schedule events, then starts an automatic
 * sync and an update check. Rows are read from Room on a background thread and handed to the UI
 * thread together with a parallel list of event ids, so tapping an event row opens it in
 * ScheduleEventActivity. The menu dialog routes its rows through SchedulePopupClickListener, and a
 * RESULT_OK from the event screen reloads the list.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantatec.yzune.xingcheng.AppDatabase
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.UpdateFragment
import com.lantatec.yzune.xingcheng.intro.LoginActivity
import com.lantatec.yzune.xingcheng.sync.ScheduleSyncManager
import com.lantatec.yzune.xingcheng.sync.SyncLogAdapter
import com.lantatec.yzune.xingcheng.sync.SyncLogEntry
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import com.lantatec.yzune.xingcheng.utils.UpdateUtils
import com.lantatec.yzune.xingcheng.utils.UserManager
import es.dmoral.toasty.Toasty
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScheduleActivity : AppCompatActivity() {

    companion object {
        /** Request code of ScheduleEventActivity, for adding and for editing. */
        const val REQUEST_EVENT = 1
    }

    /**
     * The store and factory are built from this activity, and the ViewModel is created on the
     * first use of viewModel.
     */
    private val viewModel by ViewModelLazy(
        ScheduleViewModel::class,
        ScheduleActivityViewModelStore(this),
        ScheduleActivityDefaultFactory(this)
    )

    private val gson = Gson()
    private lateinit var listView: ListView
    // Event id of each list row; course rows hold 0.
    private var rowEventIds = listOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before setContentView, so nothing else in onCreate runs for a logged-out
        // user.
        if (!UserManager.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_schedule)

        listView = findViewById(R.id.lv_schedule)
        listView.setOnItemClickListener { _, _, position, _ ->
            val eventId = rowEventIds[position]
            // Stored event ids are generated from 1 upward, so only event rows open the editor,
            // and a tap on a course row does nothing.
            if (eventId > 0L) {
                startActivityForResult(
                    Intent(this, ScheduleEventActivity::class.java).putExtra("eventId", eventId),
                    REQUEST_EVENT
                )
            }
        }
        findViewById<TextView>(R.id.btn_menu).setOnClickListener { showMenu() }

        // loadList only starts a thread and returns, so the sync and the update check begin while
        // the list is still loading.
        loadList()
        ScheduleSyncManager.autoSync(this, viewModel.tableId)
        checkUpdate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK from the event screen reloads the whole list, and other results leave it
        // as it is.
        if (requestCode == REQUEST_EVENT && resultCode == RESULT_OK) {
            loadList()
        }
    }

    /** The current table's courses, then the events on this device that are not deleted. */
    private fun loadList() {
        val tableId = viewModel.tableId
        // Room refuses queries on the main thread unless the builder allows them, so the reads run
        // on a plain thread.
        Thread {
            val db = AppDatabase.getDatabase(this)
            val texts = mutableListOf<String>()
            // texts and ids grow together, so list position n maps to ids[n].
            val ids = mutableListOf<Long>()

            val details = db.courseDao().getDetailOfTable(tableId)
            for (base in db.courseDao().getCourseBaseBeanOfTable(tableId)) {
                // All details come from this table, so matching on id alone links each slot to its
                // course. A base without slots adds no row.
                for (detail in details.filter { it.id == base.id }) {
                    // The end node is startNode + step - 1, so startNode 3 with step 2 prints 3-4.
                    // A null room prints nothing.
                    texts.add("${base.courseName} 周${detail.day} 第${detail.startNode}-${detail.startNode + detail.step - 1}节 ${detail.room ?: ""}")
                    ids.add(0L)
                }
            }

            // Epoch milliseconds are formatted in the device's default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // getEvents already leaves out soft-deleted events and orders the rest by start time.
            for (event in db.scheduleEventDao().getEvents()) {
                texts.add("${event.title} ${format.format(Date(event.startTime))} - ${format.format(Date(event.endTime))}")
                ids.add(event.id)
            }

            // The ids and the adapter are swapped in the same UI-thread step, so a tap always
            // indexes the ids of the list it sees.
            runOnUiThread {
                rowEventIds = ids
                listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, texts)
            }
        }.start()
    }

    private fun showMenu() {
        // Density converts the dp sizes below to pixels, e.g. 16 dp is 32 px at density 2.
        val d = resources.displayMetrics.density
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (4 * d).toInt(), 0, (4 * d).toInt())
            setBackgroundResource(R.drawable.bg_popup_card)
        }
        // Each row's position is passed to SchedulePopupClickListener as its index, which ties the
        // actions to this order.
        val rows = arrayOf("添加日程", "上传课表", "拉取课表", "同步记录", "课表设置", "个人信息")
        rows.forEachIndexed { index, text ->
            card.addView(TextView(this).apply {
                setText(text)
                textSize = 15f
                setTextColor(0xFF141414.toInt())
                setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
                setBackgroundResource(R.drawable.bg_radio_item)
                setOnClickListener(SchedulePopupClickListener(dialog, index, this@ScheduleActivity, this@ScheduleActivity, viewModel))
            })
        }

        dialog.setContentView(card)
        // A transparent window background lets the card's own drawable give the dialog its shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /** Lists v1/sync/log/my in a dialog. */
    fun showSyncLogs() {
        MyRetrofitUtils.instance.newService.getMySyncLogs(1, 20).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The body can be read only once, so it is read here. An error status has no body
                // and is reported with its HTTP code.
                val responseStr = response.body()?.string()
                if (!response.isSuccessful || responseStr == null) {
                    Toasty.error(this@ScheduleActivity, "获取同步记录失败: ${response.code()}").show()
                    return
                }
                try {
                    val map = gson.fromJson(responseStr, Map::class.java)
                    val code = (map["code"] as? Number)?.toInt() ?: -1
                    if (code != 0) {
                        Toasty.error(this@ScheduleActivity, (map["message"] as? String) ?: "获取同步记录失败").show()
                        return
                    }
                    val data = map["data"]
                    // data may hold the entries under list or be the list itself. Anything else
                    // gives an empty list and an empty dialog.
                    val listRaw = (data as? Map<*, *>)?.get("list") ?: data
                    val type = object : TypeToken<List<SyncLogEntry>>() {}.type
                    val logs: List<SyncLogEntry> =
                        if (listRaw is List<*>) gson.fromJson(gson.toJson(listRaw), type) else emptyList()
                    // The reply can arrive after the user has left, and a finishing activity gets
                    // no dialog.
                    if (!isFinishing) {
                        showSyncLogDialog(logs)
                    }
                } catch (e: Exception) {
                    Toasty.error(this@ScheduleActivity, "解析失败: ${e.message}").show()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toasty.error(this@ScheduleActivity, "网络错误: ${t.message}").show()
            }
        })
    }

    private fun showSyncLogDialog(logs: List<SyncLogEntry>) {
        val d = resources.displayMetrics.density
        val recyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity)
            // SyncLogAdapter binds one row per entry, so an empty list shows only the titled
            // dialog.
            adapter = SyncLogAdapter(logs)
            setBackgroundColor(0xFFF5F5F5.toInt())
            setPadding(0, (8 * d).toInt(), 0, 0)
        }
        val dialog = Dialog(this)
        dialog.setTitle("同步记录")
        dialog.setContentView(recyclerView)
        dialog.show()
    }

    private fun checkUpdate() {
        // The installed version code is sent to the server and used again below to judge the
        // reply.
        val current = UpdateUtils.getVersionCode(this)
        MyRetrofitUtils.instance.newService.checkUpdate(
            current,
            "android",
            MyRetrofitUtils.instance.getDeviceId(this),
            UpdateUtils.getChannel(this)
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A missing body or a reply UpdateUtils cannot parse ends the check without any
                // message.
                val responseStr = response.body()?.string() ?: return
                val info = UpdateUtils.parseUpdateResponse(responseStr) ?: return
                // The dialog appears only while the activity is open, and only when
                // UpdateUtils.isNewerVersion accepts the latest code over the installed one.
                if (!isFinishing && UpdateUtils.isNewerVersion(current, info.latestVersionCode)) {
                    // force is true when the server sets forceUpdate or when
                    // UpdateUtils.isBelowMinSupport holds for the installed code against
                    // minSupportVersion.
                    val force = info.forceUpdate || UpdateUtils.isBelowMinSupport(current, info.minSupportVersion)
                    UpdateFragment.newInstance(info, force).show(supportFragmentManager, "update")
                }
            }

            // Failures are ignored; the check runs again the next time this screen is created.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
        })
    }
}
