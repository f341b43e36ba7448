/*
 * Welcome screen that offers one entry per feed service for adding an account. When the view is
 * created, the fields are bound, the second Inoreader entry is shown if that option is enabled,
 * and the logo and provider icons are tinted. Clicks arrive through the generated binding, which
 * calls the public handlers. Each handler calls AuthLauncher.launch with this fragment's context,
 * a fixed Account.Type and its fragment manager. Which service is added therefore depends only on
 * which row was tapped.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.util.AuthLauncher;
import allen.town.focus.reader.util.ThemeUtils;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Action;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import java.util.List;

public class WelcomeFragment extends ThemedFragment {

    @BindView(R.id.logo)
    ImageView logo;

    /**
     * Entry for the second Inoreader type. Its visibility is changed only by
     * updateInoreaderVisibility.
     */
    @BindView(R.id.add_inoreader_account2)
    View inoreader2;

    /**
     * Ten provider icons that are tinted together. The binding builds the list in this same id
     * order.
     */
    @BindViews({R.id.add_inoreader_account_icon, R.id.add_feedly_account_icon, R.id.add_freshrss_account_icon, R.id.add_ttrss_account_icon, R.id.add_local_account_icon, R.id.add_fever_account_icon, R.id.add_theold_account_icon, R.id.add_feedbin_account_icon, R.id.add_inoreader_account_icon2, R.id.add_bazqux_account_icon})
    List<ImageView> icons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the steps below, because they read logo, inoreader2 and icons.
        ButterKnife.bind(this, view);
        updateInoreaderVisibility();
        // The logo is tinted with the fixed dark accent color, while the icons use the theme's
        // primary color.
        logo.setColorFilter(ThemeUtils.getColor(getContext(), R.color.dark_colorAccent), PorterDuff.Mode.SRC_IN);
        // Applies the same primary-color tint to every icon in the list. The cast is needed
        // because the action receives a plain View.
        ViewCollections.run(icons, (Action<View>) (view1, index) -> ((ImageView) view1).setColorFilter(ThemeUtils.getPrimaryColor(getActivity()), PorterDuff.Mode.SRC_IN));
    }

    /**
     * Only ever sets VISIBLE. When the option is off, the row keeps the visibility it was given in
     * the layout.
     */
    private void updateInoreaderVisibility() {
        if (MyApp.getInstance().isInoreader2Enabled()) {
            inoreader2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handlers are public because the generated binding calls them directly from its click
     * listeners.
     */
    @OnClick(R.id.add_feedbin_account)
    public void addFeedBinAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.FEEDBIN, this.getFragmentManager());
    }

    @OnClick(R.id.add_theold_account)
    public void addTheOldAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.THEOLDREADER, this.getFragmentManager());
    }

    @OnClick(R.id.add_fever_account)
    public void addFeverAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.FEVER, this.getFragmentManager());
    }

    @OnClick(R.id.add_bazqux_account)
    public void addBazquxAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.BAZQUX, this.getFragmentManager());
    }

    @OnClick(R.id.add_local_account)
    public void addLocalAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.LOCALRSS, this.getFragmentManager());
    }

    /**
     * Despite its generic name, this handler starts the FEEDLY sign-in.
     */
    @OnClick(R.id.add_feedly_account)
    public void addAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.FEEDLY, this.getFragmentManager());
    }

    @OnClick(R.id.add_inoreader_account)
    public void addInoreaderAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.INOREADER, this.getFragmentManager());
    }

    /**
     * Reached only through the inoreader2 row, which is visible only when the option is enabled or
     * when the layout shows it by default.
     */
    @OnClick(R.id.add_inoreader_account2)
    public void addInoreaderAccount2(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.INOREADER2, this.getFragmentManager());
    }

    @OnClick(R.id.add_freshrss_account)
    public void addFreshRssAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.FRESHRSS, this.getFragmentManager());
    }

    /**
     * Starts the TTRSS sign-in for a new account.
     */
    @OnClick(R.id.add_ttrss_account)
    public void addTTrssAccount(View v) {
        AuthLauncher.launch(this.getContext(), Account.Type.TTRSS, this.getFragmentManager());
    }

}
