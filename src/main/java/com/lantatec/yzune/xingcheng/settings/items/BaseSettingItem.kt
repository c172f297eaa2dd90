package com.lantatec.yzune.xingcheng.settings.items

/**
 * A row of a settings list; getType picks the provider that renders it.
 */
abstract class BaseSettingItem(name: String, keys: List<String>?) {
    abstract fun getType(): Int
}
