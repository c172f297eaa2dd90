/*
 * Performs the action for a tapped row of ScheduleActivity's menu dialog. It closes the dialog,
 * then opens a screen, starts an upload or download sync of the current table, or shows the sync
 * logs.
 */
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
        activity: ScheduleActivity,
        scheduleActivity: ScheduleActivity,
        viewModel: ScheduleViewModel,
        view: View
    ) {
        dialog.dismiss()
        // An index outside 0 to 5 only closes the dialog.
        when (index) {
            // The screen is started for a result so that ScheduleActivity reloads its list when
            // the event screen returns RESULT_OK.
            0 -> activity.startActivityForResult(
                Intent(activity, ScheduleEventActivity::class.java),
                ScheduleActivity.REQUEST_EVENT
            )
            // Both sync directions use the ViewModel's tableId, the same table the list shows.
            1 -> ScheduleSyncManager.syncUp(activity, viewModel.tableId)
            2 -> ScheduleSyncManager.syncDown(activity, viewModel.tableId)
            3 -> scheduleActivity.showSyncLogs()
            4 -> activity.startActivity(Intent(activity, ScheduleSettingsActivity::class.java))
            5 -> activity.startActivity(Intent(activity, PersonalInfoActivity::class.java))
        }
    }
}
