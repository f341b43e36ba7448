/*
 * Opens Settings, goes into General and clicks the custom launcher icon preference. It then finds
 * the CustomLauncherIconMakerDialog among the activity's fragments and reads its name field. The
 * same check runs on the activity that restore returns, so the dialog must come back on the
 * rebuilt screen still showing the app's name.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.restore;
import static allen.town.focus.reader.AppTest.run;
import static org.junit.Assert.assertEquals;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.SettingsActivity;
import allen.town.focus.reader.ui.fragment.SettingsFragment;
import allen.town.focus_common.theme.CustomLauncherIconMakerDialog;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → General → Custom launcher icon opens the icon maker, which stays when the screen is rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class LauncherIconTest {

    @Test
    public void theIconMakerShowsTheAppsNameAlsoOnTheRebuiltScreen() {
        SettingsActivity settings = launch(SettingsActivity.class);
        onMain(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(settings.getString(R.string.general)).performClick());
        run(200);
        // By now the General screen has replaced the main settings fragment in R.id.content, hence
        // the cast to the base preference fragment type.
        onMain(() -> ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content))
                .findPreference(settings.getString(R.string.custom_launcher_key)).performClick());
        run(200);
        String appName = settings.getString(R.string.app_name);
        assertEquals(appName, nameShown(settings));
        // restore returns the rebuilt activity, whose fragment manager must hold the restored
        // dialog.
        assertEquals(appName, nameShown(restore(settings)));
    }

    /**
     * Returns null when no icon maker dialog is attached, which fails the equality checks.
     */
    private static String nameShown(FragmentActivity activity) {
        return onMain(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CustomLauncherIconMakerDialog) {
                    return ((TextView) ((CustomLauncherIconMakerDialog) fragment).requireDialog().findViewById(R.id.nameView))
                            .getText().toString();
                }
            }
            return null;
        });
    }
}
