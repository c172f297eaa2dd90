/*
 * Captures one setting's title, bounds, current value, key, unit, callback and text view, and on
 * each click passes them with the clicked view to ScheduleSettingsActivity.onSettingClicked.
 */
package com.lantatec.yzune.xingcheng.schedule_settings;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function3;

public final class ScheduleSettingsClickListener implements View.OnClickListener {
    public final ScheduleSettingsActivity activity;
    public final String title;
    public final int min;
    public final int max;
    public final int current;
    public final String key;
    public final String unit;
    public final Function3 callback;
    public final TextView textView;

    /**
     * min, max and current are ints, and title, key and unit are Strings, so a swapped argument
     * compiles silently. current is fixed here, so every click forwards this same value.
     */
    public ScheduleSettingsClickListener(ScheduleSettingsActivity activity, String title, int min, int max, int current, String key, String unit, Function3 callback, TextView textView) {
        this.activity = activity;
        this.title = title;
        this.min = min;
        this.max = max;
        this.current = current;
        this.key = key;
        this.unit = unit;
        this.callback = callback;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        ScheduleSettingsActivity.onSettingClicked(this.activity, this.title, this.min, this.max, this.current, this.key, this.unit, this.callback, this.textView, view);
    }
}
