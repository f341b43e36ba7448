package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.settings.ReaderTheme;
import allen.town.focus.reader.util.SdkVersion;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.activity.RecreatableActivity;
import allen.town.focus_common.util.AdUnitConfig;
import allen.town.focus_common.util.LocaleHelper;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.os.ConfigurationCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class ThemedActivity extends AppCompatActivity implements RecreatableActivity {
    /**
     * Live themed activities, keyed by hashCode and held weakly so finished ones are not kept
     * alive. Entries are added in onCreate and removed in onDestroy.
     */
    private static HashMap<Integer, WeakReference<AppCompatActivity>> activities = new HashMap<>();
    /**
     * Each counter is set to the number of open activities when the theme is forced to change.
     * Each later resume without a further change uses up one count. For example, 3 open activities
     * leaving a pro theme give defaultThemeCount = 3, so three resumes show the snackbar. A
     * pending light count is consumed first.
     */
    private static int lightThemeCount = 0;
    private static int defaultThemeCount = 0;

    @BindView(R.id.toolbar)
    @Nullable
    Toolbar toolbar;

    private ReaderTheme theme;
    private HashSet<String> recreateOnFinishNames = new HashSet<>();

    private void applyTheme() {
        theme = MyApp.getPrefs(this).currentTheme.getValue();
        setTheme(theme.getStyleRes(this));
        LiveColorPicker.setContext(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale;
        String languagePref = AdUnitConfig.getLanguage();
        if (languagePref.equals("auto")) {
            locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        } else {
            locale = Locale.forLanguageTag(languagePref);
        }
        if (SdkVersion.isSdkAtLeast(23)) {
            float scale = Prefs.getFontSizeScale(newBase);
            if (scale != 1.0f) {
                Configuration configuration = newBase.getResources().getConfiguration();
                configuration.fontScale = scale;
                Context context = newBase.createConfigurationContext(configuration);
                super.attachBaseContext(LocaleHelper.wrap(context, locale));
            } else {
                super.attachBaseContext(LocaleHelper.wrap(newBase, locale));
            }
        } else {
            super.attachBaseContext(LocaleHelper.wrap(newBase, locale));
        }
    }

    @Override
    public void recreateOrFinishAll(boolean recreate) {
        // The loop works on a copy and the static map is cleared first. A finish() that re-enters
        // this method then sees an empty map, and the loop is unaffected.
        HashMap<Integer, WeakReference<AppCompatActivity>> activities = new HashMap<>(ThemedActivity.activities);
        ThemedActivity.activities.clear();
        activities.size();
        for (WeakReference<AppCompatActivity> reference : activities.values()) {
            AppCompatActivity activity = null;
            if (reference != null) {
                activity = reference.get();
            }
            if (activity != null && !activity.isFinishing()) {
                if (recreate) {
                    ActivityCompat.recreate(activity);
                } else {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing an activity whose simple class name is listed also finishes every tracked
        // activity.
        if (recreateOnFinishNames.contains(this.getClass().getSimpleName())) {
            recreateOrFinishAll(false);
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Below API 23 the font scale is reapplied to the resources on every call.
        if (!SdkVersion.isSdkAtLeast(23)) {
            float scale = Prefs.getFontSizeScale(this);
            if (scale != 1.0f) {
                Configuration configuration = resources.getConfiguration();
                configuration.fontScale = scale;
                DisplayMetrics metrics = resources.getDisplayMetrics();
                resources.updateConfiguration(configuration, metrics);
            }
        }
        return resources;
    }

    /**
     * Checks whether the theme has to change and recreates all open activities if it has.
     */
    public void checkThemeChange() {
        if (ThemeUtils.shouldChangeTheme(theme, this)) {
            if (ThemeUtils.isProTheme(theme)) {
                defaultThemeCount = activities.size();
            } else {
                lightThemeCount = activities.size();
            }
            MyApp.getPrefs(this).currentTheme.setValue(ThemeUtils.resolveTheme(theme, this));
            recreateAll();
        } else if (lightThemeCount > 0) {
            lightThemeCount--;
            Logger.debug("theme changed");
        } else if (defaultThemeCount > 0) {
            defaultThemeCount--;
            Logger.debug("theme switched to default");
            UiHelper.showSnack(this, R.string.theme_auto_switched_cause_free, 0);
        }
    }

    public void recreateAll() {
        for (WeakReference<AppCompatActivity> reference : activities.values()) {
            AppCompatActivity activity = reference.get();
            if (activity != null) {
                activity.recreate();
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Binding happens here so @BindView fields resolve once the content view exists.
        ButterKnife.bind(this);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is hidden in the action bar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the style is in place before any view
        // inflates.
        applyTheme();
        activities.put(hashCode(), new WeakReference<>(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        checkThemeChange();
    }
}
