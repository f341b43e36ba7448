/*
 * Gathers small UI helpers: clipboard copy and reset, dp-to-pixel conversion, a short vibration
 * gated by a preference, system-bar visibility, and transient messages. A message goes through a
 * public showSnack, which takes a resource id or text and acts only for an AppCompatActivity. It
 * then passes to postSnack, which queues the display on the activity's decor view. The private
 * showSnack builds a top snackbar on the window's root view; if that throws, it tries a CookieBar
 * and then a Toast. All three share one duration rule, in which -1 means short and any other value
 * means long.
 */
package allen.town.focus.reader.util

import allen.town.focus.reader.R
import allen.town.focus.reader.settings.Prefs
import allen.town.focus_common.util.Logger
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.androidadvance.topsnackbar.TSnackbar
import org.aviran.cookiebar2.CookieBar

object UiHelper {

    /**
     * The copy happens for any context, but feedback is shown only when the context is an
     * AppCompatActivity; other contexts get just a log line. The clip label is null, and str may
     * be null.
     */
    @JvmStatic
    fun copyToClipboard(context: Context, str: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, str)
        clipboard.setPrimaryClip(clip)
        if (context is AppCompatActivity) {
            showSnack(context, R.string.copied_to_clipboard)
        } else {
            Logger.warn("copyToClipboard not notify")
        }
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Reached only through postSnack, where context, parentContext and activity are all the same
     * activity. The snackbar gets the theme's primary color as background and white text (-1 as a
     * color int) at 16sp. It gets an 18dp top margin when the text view's layout params are
     * LinearLayout ones; otherwise as? yields null and the margin is skipped.
     */
    private fun showSnack(
        context: AppCompatActivity,
        s: String?,
        duration: Int,
        parentContext: Context?,
        activity: AppCompatActivity
    ) {
        try {
            val rootView =
                activity.findViewById<ViewGroup>(android.R.id.content).rootView
            val config = TSnackbar.make(
                rootView, s as CharSequence,
                if (duration == -1) -1 else 0
            )
            config.setActionTextColor(-1)
            val view = config.view
            view.setBackgroundColor(ThemeUtils.getPrimaryColor(parentContext))
            val textView: TextView = view.findViewById(com.google.android.material.R.id.snackbar_text)
            val params =
                textView.layoutParams as? LinearLayout.LayoutParams
            params?.topMargin = dpToPx(context, 18.0f)
            textView.setTextSize(16.0f)
            textView.setTextColor(-1)
            config.show()
        } catch (e: Exception) {
            Logger.error(e, "show snackbar")
            try {
                // Second fallback, using the accent color resource: -1 maps to 3 seconds and
                // anything else to 6.
                CookieBar.build(context)
                    .setBackgroundColor(ThemeUtils.getAttrResId(parentContext, R.attr.colorAccent))
                    .setMessageColor(android.R.color.white).setMessage(s)
                    .setDuration(if (duration == -1) 3000L else 6000L)
                    .show()
            } catch (e: Exception) {
                Logger.warn("show toast instead")
                // Last resort, with the same duration split: -1 is short and everything else long.
                Toast.makeText(
                    context, s,
                    if (duration != -1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The default duration of 0 selects the long display. A null context or anything other than an
     * AppCompatActivity is only logged.
     */
    @JvmStatic
    fun showSnack(
        context: Context?,
        stringResId: Int,
        duration: Int = 0
    ): Unit = if (context is AppCompatActivity) {
        postSnack(context, context.getString(stringResId), duration)
    } else {
        Logger.warn("showSnack failed")
    }

    @JvmStatic
    fun showSnack(context: Context?, s: String?, duration: Int): Unit =
        if (context is AppCompatActivity) {
            postSnack(context, s, duration)
        } else {
            Logger.warn("showSnack failed")
        }

    @JvmStatic
    fun vibrate(context: Context?) {
        // Does nothing unless the internal vibration preference is on. When it is, the device
        // gives a 30 ms one-shot pulse at amplitude 1, the lowest non-zero amplitude.
        if (!Prefs.isInternalVibration(context)) {
            return
        }
        val vibe = (if (context != null) {
            context
                .getSystemService(Context.VIBRATOR_SERVICE)
        } else null) as Vibrator
        vibe.vibrate(VibrationEffect.createOneShot(30, 1))
    }

    /**
     * Posting with zero delay runs the display on the UI thread after the current work there
     * finishes. A context that is not an AppCompatActivity is ignored without a log here.
     */
    fun postSnack(context: Context?, s: String?, duration: Int) {
        val activity = context as? AppCompatActivity
        if (activity != null) {
            activity.window.decorView.postDelayed({
                showSnack(activity, s, duration, context, activity)
            }, 0L)
        }
    }

    /**
     * Empties the clipboard.
     */
    @JvmStatic
    fun resetClipboard(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // clearPrimaryClip exists only from API 28; older versions overwrite the clip with empty
        // text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, ""))
        }
    }

    /**
     * Hides the status bar (and the navigation bar when hideNavigation is set) in sticky
     * immersive mode, or shows the bars again.
     */
    @JvmStatic
    fun setImmersiveMode(activity: Activity, enabled: Boolean, hideNavigation: Boolean) {
        val decorView = activity.window.decorView
        if (enabled) {
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    // With sticky immersive mode, a swipe shows the bars for a moment before they
                    // hide again. The LAYOUT flags keep content laid out as if the bars were
                    // hidden, so it does not shift when they appear.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            if (hideNavigation) {
                flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
            decorView.systemUiVisibility = flags
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is zero, so this also clears the layout and navigation flags
            // set above.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Hides or shows the status bar through the window's fullscreen flag.
     */
    @JvmStatic
    fun setFullScreen(activity: Activity, enabled: Boolean) {
        // This window flag is separate from the systemUiVisibility flags that setImmersiveMode
        // sets, so each must be undone through its own method.
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
