package com.lantatec.yzune.xingcheng.schedule

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// Supplies the activity's store that holds its view models.
class ScheduleActivityViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Read at call time, after the activity is attached to its application.
        return activity.viewModelStore
    }
}
