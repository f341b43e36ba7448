package allen.town.focus.reader.util

import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus_common.util.Logger
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

object FooterAnimator {
    /**
     * Animates the footer actions container visibility based on the given visibility flag.
     *
     * @param visible whether the footer should be visible (true) or hidden (false)
     * @param actionsContainer the [View] container holding the footer actions
     * @param context the [Context] used for animations and the first-use preference
     */
    @JvmStatic
    fun animateFooter(visible: Boolean, actionsContainer: View, context: Context) {
        // While the article view is used for the first time, nothing changes, not even visibility.
        if (MyApp.getPrefs(context).firstUseArticleView.value) {
            Logger.info("not trigger when first open article view")
            return
        }
        // Visibility is applied before the animation starts; onAnimationEnd sets the same value
        // again.
        actionsContainer.setVisibility(if (visible) View.VISIBLE else View.GONE)
        if (visible) {
            val animation: Animation =
                AnimationUtils.loadAnimation(context, R.anim.footer_menu_slide_in)
            // Cancels a slide still running from a previous toggle before starting the new one.
            actionsContainer.clearAnimation()
            actionsContainer.startAnimation(animation)
            // The listener is attached after startAnimation; this works because the animation only
            // begins on the next frame.
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(arg0: Animation) {
                }

                override fun onAnimationRepeat(arg0: Animation) {
                }

                override fun onAnimationEnd(arg0: Animation) {
                    actionsContainer.setVisibility(View.VISIBLE)
                }
            })
        } else {
            val animation: Animation =
                AnimationUtils.loadAnimation(context, R.anim.footer_menu_slide_out)
            actionsContainer.clearAnimation()
            actionsContainer.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(arg0: Animation) {
                }

                override fun onAnimationRepeat(arg0: Animation) {
                }

                override fun onAnimationEnd(arg0: Animation) {
                    actionsContainer.setVisibility(View.GONE)
                }
            })
        }
    }
}
