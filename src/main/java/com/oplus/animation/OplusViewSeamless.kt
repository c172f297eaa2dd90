/*
 * Supplies a do-nothing version of a seamless view-transition API. Every method ignores its
 * arguments, and each method with a return value returns 0 or false, so callers always get the
 * not-supported result. The constants are string keys for the Bundle passed to setSeamlessView and
 * its related options, but nothing in the class reads them. AnimationCallback gives empty hooks
 * for open and close start, end and progress.
 */
package com.oplus.animation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

class OplusViewSeamless {
    companion object {
        const val OS_16_0_BASE = 37000
        const val VIEW_SEAMLESS_OPEN = "oplus_view_seamless_open"
        const val VIEW_SEAMLESS_CLOSE = "oplus_view_seamless_close"
        /**
         * Keys for entries in the Bundle given to setSeamlessView; this class never reads them.
         */
        const val BUNDLE_RECT = "oplus_bundle_rect"
        const val BUNDLE_RADIUS = "oplus_bundle_radius"
        const val BUNDLE_BITMAP = "oplus_bundle_bitmap"
        const val BUNDLE_COLOR = "oplus_bundle_color"
        const val BUNDLE_LIST_COVER = "oplus_bundle_list_cover"
        const val BUNDLE_VIEW_VISIBLE = "oplus_bundle_view_visible"
        const val BUNDLE_VIEW_WITH_ALPHA = "oplus_bundle_view_with_alpha"
        const val BUNDLE_ALPHA_OUT_ON_POSITION_CHANGE = "oplus_bundle_alpha_out_on_position_change"
        const val BUNDLE_FORCE_LEASH_ALPHA_OUT = "oplus_bundle_force_leash_alpha_out"

        @JvmStatic
        fun getVersion(): Int {
            // Returns 0, so a caller comparing the result with OS_16_0_BASE (37000) always finds
            // it lower.
            return 0
        }

        @JvmStatic
        fun setForceLeashAlphaOut(activity: Activity, force: Boolean) {
        }

        @JvmStatic
        fun setSkipViewSeamless(activity: Activity) {
        }

        @JvmStatic
        fun setSeamlessView(view: View, context: Context, bundle: Bundle, callback: AnimationCallback?): Boolean {
            // Returns false without touching the view, bundle or callback, so no AnimationCallback
            // hook is ever called from here.
            return false
        }

        @JvmStatic
        fun finishCurrentAnimation(): Boolean {
            // Always false, since no animation is ever started here.
            return false
        }

        @JvmStatic
        fun skipBackAnim(activity: Activity) {
        }
    }

    /**
     * Subclasses override only the hooks they need; each default does nothing.
     */
    open class AnimationCallback {
        open fun onAnimationStart(isOpen: Boolean) {
        }

        open fun onAnimationEnd(isOpen: Boolean) {
        }

        open fun animationProgress(progress: Float) {
        }
    }
}
