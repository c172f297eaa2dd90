package com.lantatec.yzune.xingcheng.schedule

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Supplies the activity's default factory for its view models.
class ScheduleActivityDefaultFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Read at call time, so the activity must already be attached to its application.
        return activity.defaultViewModelProviderFactory
    }
}
