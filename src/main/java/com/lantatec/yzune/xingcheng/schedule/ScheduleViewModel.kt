package com.lantatec.yzune.xingcheng.schedule

import androidx.lifecycle.ViewModel

class ScheduleViewModel : ViewModel() {
    // The app makes no tables of its own: there is one, id 1.
    var tableId = 1
}
