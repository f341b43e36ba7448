package allen.town.focus_common.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * The rewarded-ad state: whether the one-time tip was shown and when the last reward was earned.
 */
object AppPreferences {
    private lateinit var app: Application

    private val prefs: SharedPreferences
        get() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun init(application: Application) {
        app = application
    }

    /** Rewards are offered only when the config backend has sent a rewarded ad unit. */
    @JvmStatic
    fun isRewardEnabled(): Boolean = AdUnitConfig.getRewardAdUnitId() != null

    @JvmStatic
    fun isShowRewardTip(): Boolean = prefs.getBoolean("show_reward_tip", true)

    @JvmStatic
    fun setShowRewardTip(show: Boolean) {
        prefs.edit().putBoolean("show_reward_tip", show).apply()
    }

    /** The time the last reward was earned, in ms (0 if never). */
    @JvmStatic
    fun getRewardTime(): Long = prefs.getLong("reward_time", 0)

    @JvmStatic
    fun setRewardTime(time: Long) {
        prefs.edit().putLong("reward_time", time).apply()
    }
}
