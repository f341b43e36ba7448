package allen.town.focus_common.util

import allen.town.focus_common.http.bean.LeanAdmobContentBean
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Ad unit ids as the config backend last sent them (null until then), the launch counter, the language
 * choice and the util unlock flag, kept in the app's "ad_unit_config" preferences.
 */
object AdUnitConfig {
    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(app: Application) {
        prefs = app.getSharedPreferences("ad_unit_config", Context.MODE_PRIVATE)
    }

    /** content is the backend's JSON list of {type, id}; each id is stored under its type. */
    @JvmStatic
    fun saveAdUnits(content: String?) {
        if (content.isNullOrEmpty()) return
        val units: List<LeanAdmobContentBean> =
            Gson().fromJson(content, object : TypeToken<List<LeanAdmobContentBean>>() {}.type)
        val editor = prefs.edit()
        for (unit in units) {
            editor.putString("ad_unit_" + unit.type, unit.id)
        }
        editor.apply()
    }

    @JvmStatic
    fun getNativeAdUnitId(): String? = prefs.getString("ad_unit_native", null)

    @JvmStatic
    fun getBannerAdUnitId(): String? = prefs.getString("ad_unit_banner", null)

    @JvmStatic
    fun getRewardAdUnitId(): String? = prefs.getString("ad_unit_reward", null)

    @JvmStatic
    fun getInterstitialAdUnitId(): String? = prefs.getString("ad_unit_interstitial", null)

    @JvmStatic
    fun getAppOpenAdUnitId(): String? = prefs.getString("ad_unit_open", null)

    @JvmStatic
    fun getLaunchCount(): Int = prefs.getInt("launch_count", 0)

    @JvmStatic
    fun setLaunchCount(count: Int) {
        prefs.edit().putInt("launch_count", count).apply()
    }

    /** "auto" follows the system language; otherwise a language tag. */
    @JvmStatic
    fun getLanguage(): String = prefs.getString("language", "auto") ?: "auto"

    @JvmStatic
    fun setLanguage(code: String) {
        prefs.edit().putString("language", code).apply()
    }

    @JvmStatic
    fun isUtilEnabled(): Boolean = prefs.getBoolean("util_enabled", false)
}
