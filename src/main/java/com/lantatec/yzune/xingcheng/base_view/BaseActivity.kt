/*
 * Common base for activities; it adds no behaviour to AppCompatActivity.
 */
package com.lantatec.yzune.xingcheng.base_view

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
