package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.fragment.SettingsFragment;

import android.os.Bundle;

/**
 * Settings screen: hosts SettingsFragment in R.id.content, where SettingsFragment also stacks its
 * sub screens (back pops them).
 */
public class SettingsActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        StatusBarHelper.apply(this);

        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
