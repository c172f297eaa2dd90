/*
 * Binds a dialog, an index, two ScheduleActivity references and a view model at construction, and
 * forwards them with the clicked view to SchedulePopupHelper.onPopupItemClicked on each click.
 */
package com.lantatec.yzune.xingcheng.schedule;

import android.app.Dialog;
import android.view.View;

public final class SchedulePopupClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int index;
    public final ScheduleActivity activity;
    public final ScheduleActivity scheduleActivity;
    public final ScheduleViewModel viewModel;

    /**
     * activity and scheduleActivity share a type, so swapped arguments compile silently.
     */
    public SchedulePopupClickListener(Dialog dialog, int index, ScheduleActivity activity, ScheduleActivity scheduleActivity, ScheduleViewModel viewModel) {
        this.dialog = dialog;
        this.index = index;
        this.activity = activity;
        this.scheduleActivity = scheduleActivity;
        this.viewModel = viewModel;
    }

    @Override
    public final void onClick(View view) {
        SchedulePopupHelper.onPopupItemClicked(this.dialog, this.index, this.activity, this.scheduleActivity, this.viewModel, view);
    }
}
