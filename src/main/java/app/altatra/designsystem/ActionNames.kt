/*
 * Shows a short-lived, non-touchable caption popup at the top of the current activity, and stores
 * two switches in the "action-help" shared preferences. load reads both flags, and the setters
 * write them back. Turning names off also removes any visible caption. show, clear and the delayed
 * dismiss runnable share the popup and dismissAction fields, which hold at most one caption at a
 * time.
 */
package app.altatra.designsystem

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Transient captions naming an action; the on/off preferences are kept in shared preferences. */
object ActionNames {
    /**
     * Backed by Compose state, so composables that read these flags recompose when they change.
     * Only load and the setters in this object can assign them.
     */
    var enabled by mutableStateOf(true)
        private set
    var learningCaptions by mutableStateOf(true)
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var popup: PopupWindow? = null
    /**
     * The pending auto-dismiss for the current popup, kept so that clear can cancel it before it
     * fires.
     */
    private var dismissAction: Runnable? = null

    fun setLearningCaptions(context: Context, value: Boolean) {
        learningCaptions = value
        context.getSharedPreferences("action-help", Context.MODE_PRIVATE)
            .edit().putBoolean("captions", value).apply()
    }

    /**
     * Both keys default to true when nothing has been stored yet.
     */
    fun load(context: Context) {
        context.getSharedPreferences("action-help", Context.MODE_PRIVATE).also { preferences ->
            enabled = preferences.getBoolean("names", true)
            learningCaptions = preferences.getBoolean("captions", true)
        }
    }

    fun setEnabled(context: Context, value: Boolean) {
        enabled = value
        context.getSharedPreferences("action-help", Context.MODE_PRIVATE)
            .edit().putBoolean("names", value).apply()
        if (!value) clear()
    }

    fun dismiss() = clear()

    /**
     * Cancels the pending timer before dismissing, so a stale timer cannot later close a newer
     * popup.
     */
    private fun clear() {
        dismissAction?.let(handler::removeCallbacks)
        popup?.dismiss()
        popup = null
        dismissAction = null
    }

    fun show(context: Context, label: String) {
        if (!enabled) return
        // No caption while touch exploration (e.g. TalkBack) is on.
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (manager?.isTouchExplorationEnabled == true) return
        var base = context
        // Unwraps ContextWrapper layers until an Activity is found. A context with no Activity
        // underneath ends the loop, and no caption is shown.
        while (base is ContextWrapper && base !is Activity) base = base.baseContext
        val activity = base as? Activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // Removes any earlier caption first, so only one is on screen.
        clear()
        val dp = { value: Int -> (value * context.resources.displayMetrics.density).toInt() }
        val text = TextView(context).apply {
            // The label is translated when the caption is shown.
            text = tr(label); textSize = 14f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            // Caps the width at the screen width minus 40dp, but never below 80dp. For example, a
            // 360px screen at density 2 gives 360 − 80 = 280px.
            maxWidth = (context.resources.displayMetrics.widthPixels - dp(40)).coerceAtLeast(dp(80))
            setPadding(dp(16), dp(9), dp(16), dp(9))
            background = GradientDrawable().apply {
                setColor(0xF02D2545.toInt())
                cornerRadius = dp(22).toFloat()
            }
            // Keeps screen readers from announcing the caption text.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val window = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, false)
        window.isTouchable = false
        window.isOutsideTouchable = false
        window.elevation = dp(8).toFloat()
        // If reading the insets or showing the popup throws, the new window is dismissed. popup
        // and dismissAction then stay null from the earlier clear.
        runCatching {
            // Places the caption 8dp below the top system inset, or 32dp down when the insets are
            // not available.
            val offsetTop = activity.window.decorView.rootWindowInsets?.let { it.systemWindowInsetTop + dp(8) } ?: dp(32)
            window.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                0, offsetTop)
            popup = window
            val action = Runnable { if (popup === window) clear() }
            dismissAction = action
            // Auto-dismiss unless a newer caption has replaced this one.
            handler.postDelayed(action, 1_400)
        }.onFailure { window.dismiss() }
    }
}
