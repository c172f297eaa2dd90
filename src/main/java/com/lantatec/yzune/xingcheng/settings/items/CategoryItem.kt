/*
 * Marks a heading row of the settings list, type 0.
 */
package com.lantatec.yzune.xingcheng.settings.items

data class CategoryItem(
    val name: String,
    val hasMarginTop: Boolean
) : BaseSettingItem(name, null) {
    override fun getType(): Int = 0
}
