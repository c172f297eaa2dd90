package com.lantatec.yzune.xingcheng.schedule;

import android.app.Dialog;
import android.view.View;

/**
 * The index is fixed at construction, so a click always reports the value captured when this
 * listener was made.
 */
public final class SchedulePopupClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int index;
    public final ScheduleActivity firstActivity;
    public final ScheduleActivity secondActivity;
    public final ScheduleViewModel viewModel;

    public SchedulePopupClickListener(Dialog dialog, int index, ScheduleActivity firstActivity, ScheduleActivity secondActivity, ScheduleViewModel viewModel) {
        this.dialog = dialog;
        this.index = index;
        this.firstActivity = firstActivity;
        this.secondActivity = secondActivity;
        this.viewModel = viewModel;
    }

    @Override
    public final void onClick(View view) {
        // Both activity fields are passed separately and in this order; keep it matching
        // onPopupItemClicked.
        SchedulePopupHelper.onPopupItemClicked(this.dialog, this.index, this.firstActivity, this.secondActivity, this.viewModel, view);
    }
}
