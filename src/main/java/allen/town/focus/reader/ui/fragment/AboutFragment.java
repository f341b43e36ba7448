/*
 * Builds the about dialog and handles taps on its rows. onCreateDialog inflates the layout, binds
 * the views with ButterKnife and fills in the version label. It then hides the upgrade row outside
 * one distribution channel, tints the row icons and wraps the view in an AlertDialog. Each
 * @OnClick method opens an external page through an ACTION_VIEW intent, a custom tab or a share
 * sheet. The bound fields are usable only after onCreateDialog has called ButterKnife.bind.
 * followMe and helpTranslateApp fall back to a custom tab when the intent cannot be started, while
 * the other link methods rely on Intents.startActivitySafely alone.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.PackageUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import java.util.List;

public class AboutFragment extends AppCompatDialogFragment {

    public AboutFragment() {

    }

    /**
     * Eight icons are tinted as a group in onCreateDialog. The app icon is one of them, but its
     * tint is replaced right after that loop.
     */
    @BindViews({R.id.twitter_image, R.id.rate_image, R.id.privacy_policy_image, R.id.icon
            , R.id.more_apps_of_us_image, R.id.check_upgrade_image, R.id.share_app_image,R.id.help_me_translate_image})
    List<ImageView> styleButtons;

    @BindView(R.id.credits)
    TextView credits;
    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.privacy_policy)
    RelativeLayout policy;
    @BindView(R.id.version_text)
    TextView version;
    /**
     * This row is hidden unless the app runs on the channel that onCreateDialog checks.
     */
    @BindView(R.id.check_upgrade)
    View checkUpradeView;


    /**
     * ViewCollections.run passes each view together with its position, which is why this method
     * takes an index. Every icon gets the same theme icon color with SRC_IN, so only the
     * drawable's opaque pixels are recolored.
     */
    private void tintImageView(ImageView imageView, int index) {
        int iconBackgroundColor = ThemeUtils.getIconColor(getActivity());
        imageView.setColorFilter(iconBackgroundColor, PorterDuff.Mode.SRC_IN);
    }

    @OnClick(R.id.check_upgrade)
    public void checkUpgrade() {
        String url = "https://www.pgyer.com/focusreader";
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(webpage);
        // The return value is ignored, so unlike followMe this method has no custom-tab fallback.
        Intents.startActivitySafely(getContext(), intent);
    }

    @OnClick(R.id.twitter_follow_me)
    public void followMe() {
        String url = "https://twitter.com/example_dev";
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(webpage);
        // On a false result, the same URL is opened with CustomTabHelper instead.
        if (!Intents.startActivitySafely(getActivity(), intent)) {
            CustomTabHelper.openUrl(getActivity(), url);
        }
    }

    @OnClick(R.id.help_me_translate)
    public void helpTranslateApp() {
        String url = "https://explore.transifex.com/example-team/focusreader/";
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(webpage);
        if (!Intents.startActivitySafely(getActivity(), intent)) {
            CustomTabHelper.openUrl(getActivity(), url);
        }
    }

    @OnClick(R.id.more_apps_of_us)
    public void moreAppsOfUs() {
        String url = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(webpage);
        Intents.startActivitySafely(getContext(), intent);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(getActivity());
        // The layout is inflated with a null root because the dialog that will host it does not
        // exist yet. The lint warning about this is suppressed.
        @SuppressLint("InflateParams") View v = i.inflate(R.layout.fragment_about, null);
        // This must run before any bound field below is touched, because until then those fields
        // are null.
        ButterKnife.bind(this, v);

        version.setText(getString(R.string.version, "2.70.56.20251207"));

        // Outside that channel the upgrade row is set to GONE, so it takes up no space.
        if(!MyApp.getInstance().isPgyerChannel()){
            checkUpradeView.setVisibility(View.GONE);
        }

        ViewCollections.run(styleButtons, this::tintImageView);
        // Order matters here. The loop gives the icon the theme icon color, and this line then
        // overrides it with the accent color. Swapping the two lines would leave the icon in the
        // plain icon color.
        icon.setColorFilter(ThemeUtils.getColor(getContext(), R.color.dark_colorAccent), PorterDuff.Mode.SRC_IN);
        return new AlertDialog.Builder(getActivity()).setView(v).create();


    }

    @OnClick(R.id.rate_me)
    public void rateMe() {
        // This is a market: scheme link, handled by whichever store app accepts it. The result is
        // not checked.
        String url = "market://details?id=com.example.focusreader";
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(webpage);

        Intents.startActivitySafely(getContext(), intent);
    }

    @OnClick(R.id.share_app)
    public void shareMyApp() {
        // The message is the shared share-tip string formatted with the app name, then a space and
        // a newline, then a store link chosen by the same channel check used in onCreateDialog.
        // The last argument is an empty string.
        Intents.shareText(getContext(),
                getString(allen.town.focus_common.R.string.share_to_friends_tip, PackageUtils.getAppName(getContext())) + " \n" +
                        (MyApp.getInstance().isPgyerChannel()?"https://www.pgyer.com/focusreader":"https://play.google.com/store/apps/details?id=com.example.focusreader"), "");
    }


    @OnClick(R.id.privacy_policy)
    public void showPrivacyPolicy() {
        // This always opens in a custom tab, without trying an ACTION_VIEW intent first.
        CustomTabHelper.openUrl(getActivity(), "https://sites.google.com/view/focus-reader-privacy-policy/");
    }
}
