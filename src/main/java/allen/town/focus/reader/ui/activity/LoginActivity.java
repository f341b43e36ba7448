/*
 * Acts as the launch screen. When a current account is already saved and the launching intent did
 * not set the stay flag, it starts HomeActivity, runs the app startup task if the app asks for it,
 * and finishes without inflating any layout. Otherwise it shows the login layout with a
 * WelcomeFragment and applies the status bar and shared activity setup.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.fragment.WelcomeFragment;
import allen.town.focus_common.extensions.ActivityExtensions;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class LoginActivity extends ThemedActivity {

    /**
     * Intent extra key; passing true keeps the user on the login page even when an account is
     * already set.
     */
    public static String stayLoginPageExtra = "stay_login_page";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean stayLoginPage = getIntent().getBooleanExtra(stayLoginPageExtra, false);
        if (MyApp.getPrefs(this).currentAccount.isSet() && !stayLoginPage) {
            // User is logged in. Go to Main activity
            Intent homeActivityIntent = new Intent(this, HomeActivity.class);

            startActivity(homeActivityIntent);

            if (MyApp.getInstance().shouldRunStartupTask()) {
                MyApp.getInstance().runStartupTask(LoginActivity.this, true);
            }
            // Finishing removes the login screen from the back stack, so back from HomeActivity
            // does not return to an empty page.
            finish();
        } else {
            setContentView(R.layout.activity_login);

            StatusBarHelper.apply(this);

            // On recreation the fragment manager restores the existing WelcomeFragment, so adding
            // it again would stack a second copy.
            if (savedInstanceState == null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager
                        .beginTransaction()
                        .add(R.id.content, new WelcomeFragment())
                        .commit();
            }

            ActivityExtensions.setup(this);
        }
    }
}
