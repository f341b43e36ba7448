/*
 * Serves as the launch screen. It tints the logo and hands its container to the app's open-ad
 * manager. When that manager calls back, it opens LoginActivity. A repeated launcher start on an
 * existing task ends at once, back and home key presses are swallowed, and the splash closes after
 * login opens only when no trial is active.
 */
package allen.town.focus.reader.ui.activity

import allen.town.core.service.PayService
import allen.town.focus.reader.MyApp
import allen.town.focus.reader.R
import allen.town.focus.reader.ui.activity.util.StatusBarHelper
import allen.town.focus.reader.util.ThemeUtils
import allen.town.focus_common.util.Logger
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import butterknife.ButterKnife
import com.wyjson.router.GoRouter

class SplashActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the launcher starts this activity on top of a task that already holds other
        // activities, it finishes at once, so the existing task shows instead of a second splash.
        if (!isTaskRoot && intent != null) {
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
        }
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.FocusReaderSplashTheme)
        setContentView(R.layout.splash_layout)
        StatusBarHelper.apply(this)
        ButterKnife.bind(this)
        val splash = findViewById<ImageView>(R.id.logo)
        splash.setColorFilter(ThemeUtils.getColor(this, R.color.dark_colorAccent), PorterDuff.Mode.SRC_IN)
        // Posting with no delay runs the ad after onCreate returns, once the layout is set.
        Handler().postDelayed({ showSplashAd(this) }, 0)
        MyApp.setSplashShown(false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes back and home presses, so the splash cannot be left with those
        // keys.
        return if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) true else super.onKeyDown(keyCode, event)
    }


    companion object {
        private const val splashDelay: Long = 500

        private fun showSplashAd(activity: SplashActivity) {
            MyApp.getInstance().openAdManager.showSplash(activity.findViewById<ViewGroup>(R.id.container)) {
                goToLogin(
                    activity
                )
            }
        }

        private fun goToLogin(activity: SplashActivity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            // Throws if no PayService is registered. While a trial is active the splash is left
            // open behind the login screen.
            if (!GoRouter.getInstance().getService(PayService::class.java)!!.isTrialActive()) {
                Handler().postDelayed({ finishQuietly(activity) }, 200)
            }
        }

        private fun finishQuietly(activity: SplashActivity) {
            try {
                activity.finish()
            } catch (e: Exception) {
                Logger.error("splash error $e")
            }
        }
    }
}
