package allen.town.focus_common.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * A screen that follows in-app language switches (see LanguageSwitchCallback).
 */
abstract class BaseActivity : AppCompatActivity(), LanguageSwitchCallback
