package com.lantatec.yzune.xingcheng.settings.items

/**
 * A numeric setting row: value is kept under keys[0], from 1 to max, shown in unit.
 */
data class HorizontalItem(
    val name: String,
    val groupPosition: Int,
    var value: Int = 0,
    val max: Int = 1,
    val unit: String = "",
    val keys: List<String>? = null
) : BaseSettingItem(name, keys) {
    /** The row's text, e.g. "每天节数  12 节". */
    val title: String
        get() = "$name  $value $unit"

    override fun getType(): Int = 1
}
