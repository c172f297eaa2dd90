package com.lantatec.yzune.xingcheng.schedule_settings;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function3;

/**
 * Fixes one setting's texts, three numbers and callback at construction. The three ints and three
 * strings are positional and same-typed, so a swapped argument compiles silently.
 */
public final class ScheduleSettingsClickListener implements View.OnClickListener {
    public final ScheduleSettingsActivity activity;
    public final String firstText;
    public final int firstNumber;
    public final int secondNumber;
    public final int thirdNumber;
    public final String secondText;
    public final String thirdText;
    public final Function3 callback;
    public final TextView textView;

    public ScheduleSettingsClickListener(ScheduleSettingsActivity activity, String firstText, int firstNumber, int secondNumber, int thirdNumber, String secondText, String thirdText, Function3 callback, TextView textView) {
        this.activity = activity;
        this.firstText = firstText;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.thirdNumber = thirdNumber;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.callback = callback;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last and is separate from the captured textView.
        ScheduleSettingsActivity.onSettingClicked(this.activity, this.firstText, this.firstNumber, this.secondNumber, this.thirdNumber, this.secondText, this.thirdText, this.callback, this.textView, view);
    }
}
