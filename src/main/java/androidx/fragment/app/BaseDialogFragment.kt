/*
 * Hosts a subclass-supplied layout inside a shared card frame and shows it as an untitled,
 * fixed-width dialog with a transparent window background. onCreateView inflates the frame and
 * then inflates getLayoutId() into its card. show adds the fragment through its own transaction.
 * launch runs coroutines bound to the fragment's lifecycle.
 */
package androidx.fragment.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import cn.covps.star.R
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// dialog 的基类
abstract class BaseDialogFragment:DialogFragment() {
    fun launch(block:suspend CoroutineScope.() -> Unit):Job{
        return lifecycleScope.launch {
            // The block runs only while the lifecycle is at least STARTED and suspends below that;
            // lifecycleScope cancels the job on destroy.
            lifecycle.whenStarted(block)
        }
    }

    // 创建 dialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 设置没有 title
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Transparent, so only the card's own shape and corners show, not the window's default
        // background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 设置 dialog 的宽度
        dialog?.window?.setLayout((280 * context!!.resources.displayMetrics.density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        // 加载 dialog 背景
        val view = inflater.inflate(R.layout.fragment_base_dialog, container, false)
        // 找到 dialog 展示布局
        val cardView = view.findViewById<MaterialCardView>(R.id.base_card_view)
        // 填充展示内容
        LayoutInflater.from(context).inflate(getLayoutId(), cardView, true)
        // Returns the outer frame, so the framework receives the whole card wrapper and not just
        // the inner content.
        return view
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Allowing state loss lets show run after state is saved, but then the add may not survive
        // a restore.
        ft.commitAllowingStateLoss()
    }

    /**
     * Must name a valid layout; it is inflated straight into base_card_view with attachToRoot
     * true.
     */
    @LayoutRes
    protected abstract fun getLayoutId():Int
}
