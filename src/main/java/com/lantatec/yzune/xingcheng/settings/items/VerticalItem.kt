/*
 * Holds a settings entry with a name, an optional description, a span flag and optional keys, and
 * reports type code 4.
 */
package com.lantatec.yzune.xingcheng.settings.items

data class VerticalItem(
    val name: String,
    val description: String = "",
    val isSpanned : Boolean = false,
    val keys: List<String>? = null
) : BaseSettingItem(name, keys) {
    override fun getType(): Int = 4
}
