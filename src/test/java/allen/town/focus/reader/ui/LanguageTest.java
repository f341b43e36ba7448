/*
 * Checks a language switch for each of three language codes in turn. Every round clears all
 * accounts, picks the language through the settings list preference, and then checks a known text
 * on the login page. It then imports an account, waits for the smart-view title on the home list
 * and looks for the general-settings title. The language is chosen before any screen of the round
 * launches, and each check launches its activity anew, so the chosen locale must reach newly
 * created screens.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.fragment.SettingsFragment;

import android.app.Activity;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → General → Language switches the welcome page, home and settings. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void aSwitchShowsTheChosenLanguageOnTheWelcomePageHomeAndSettings() throws Exception {
        startWorkManager();
        // code, and the texts of the welcome page, home and settings in that language
        String[][] languages = {
                {"zh-CN", "选择阅读订阅源的方式", "智能视图", "常规"},
                {"zh-TW", "選擇閱讀訂閱源的方式", "智慧檢視", "一般"},
                {"en", "Choose how to read your feeds", "Smart views", "General"}};
        // Accounts are removed in every round, so the login page shows its welcome choices instead
        // of forwarding to the home list.
        for (String[] language : languages) {
            HomeTest.removeAllAccounts();
            choose(language[0]);
            assertTrue(language[1], shows(launch(LoginActivity.class), language[1]));
            // The home list needs an account before it shows its groups.
            HomeTest.importedAccount(LocalSignInTest.OPML);
            HomeActivity home = launch(HomeActivity.class);
            assertTrue(language[2], runUntil(3000, () -> HomeTest.titles(home).contains(language[2])));
            assertTrue(language[3], shows(launch(SettingsActivity.class), language[3]));
        }
    }

    /**
     * Checks on the main thread that the text is in a visible TextView of the activity's window.
     */
    private static boolean shows(Activity activity, String text) {
        return onMain(() -> HomeTest.shownTexts(activity).contains(text));
    }

    /** Picks the language in Settings → General, as the list's dialog does. */
    private static void choose(String code) {
        // Clicking General first matters: after 200 ms the content fragment is the General
        // preference screen, and the list preference under the key language_name lives there.
        SettingsActivity settings = launch(SettingsActivity.class);
        onMain(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(settings.getString(R.string.general)).performClick());
        run(200);
        onMain(() -> {
            ListPreference language = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                    .findFragmentById(R.id.content)).findPreference("language_name");
            // The value is set only when the change listener accepts it, the same order a
            // ListPreference dialog uses, so the listener's handling runs as it would for a user.
            if (language.callChangeListener(code)) {
                language.setValue(code);
            }
        });
        run(200);
    }
}
