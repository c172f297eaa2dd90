package com.lantatec.yzune.xingcheng.schedule

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.lantatec.yzune.xingcheng.intro.PersonalInfoActivity
import com.lantatec.yzune.xingcheng.schedule_settings.ScheduleSettingsActivity
import com.lantatec.yzune.xingcheng.sync.ScheduleSyncManager

object SchedulePopupHelper {
    /** Runs the menu row at index, in ScheduleActivity's row order. */
    @JvmStatic
    fun onPopupItemClicked(
        dialog: Dialog,
        index: Int,
        firstActivity: ScheduleActivity,
        secondActivity: ScheduleActivity,
        viewModel: ScheduleViewModel,
        view: View
    ) {
        dialog.dismiss()
        when (index) {
            0 -> firstActivity.startActivityForResult(
                Intent(firstActivity, ScheduleEventActivity::class.java),
                ScheduleActivity.REQUEST_EVENT
            )
            1 -> ScheduleSyncManager.syncUp(firstActivity, viewModel.tableId)
            2 -> ScheduleSyncManager.syncDown(firstActivity, viewModel.tableId)
            3 -> secondActivity.showSyncLogs()
            4 -> firstActivity.startActivity(Intent(firstActivity, ScheduleSettingsActivity::class.java))
            5 -> firstActivity.startActivity(Intent(firstActivity, PersonalInfoActivity::class.java))
        }
    }
}
