// Stands in for the es.dmoral.toasty library (not served): each call shows a plain android.widget.Toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

/**
 * All four give identical unstyled toasts, unlike Toasty's per-level colour and icon.
 */
object Toasty {
    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)

    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)

    @JvmStatic
    fun info(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)

    @JvmStatic
    fun warning(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)
}
