/*
 * Shows and edits the per-feed settings of one subscription for the account that is currently
 * selected. Once the views are bound, the caller passes a subscription to setSubscriptionGroup.
 * That method resets every switch to unchecked and shows or hides rows by account type. It then
 * subscribes to the stored feed config, and each emission goes through applyFeedConfig to set the
 * switches and spinner. The click handlers never call setChecked themselves. Each one writes the
 * inverse of the current switch state through saveFeedSettings, and the visible state follows only
 * when the observed config is delivered again. The single live subscription is replaced on each
 * call and released in onDestroyView.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus_common.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SubSettingsFragment extends ThemedFragment {
    private SubscriptionGroup subscriptionGroup;

    Account account;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.bottom_sheet_action_get_fulltext)
    SwitchCompat getFulltextCb;

    @BindView(R.id.bottom_sheet_action_open_direct_browser)
    SwitchCompat openDirectBrowserCb;

    @BindView(R.id.bottom_sheet_action_show_new_notify)
    SwitchCompat showNewNotifyCb;

    @BindView(R.id.bottom_sheet_action_fulltext_way)
    Spinner getFullTextUseSp;

    @BindView(R.id.bottom_sheet_action_auto_get_full_text)
    SwitchCompat autoGetFullTextCb;

    @BindView(R.id.bottom_sheet_action_suspend_sync)
    SwitchCompat suspendSyncCb;

    @BindView(R.id.bottom_sheet_action_use_inoreader)
    SwitchCompat useInoreaderIconCb;

    @BindView(R.id.bottom_sheet_action_get_fulltext_l)
    LinearLayout getFullLL;

    @BindView(R.id.bottom_sheet_action_open_direct_browser_l)
    LinearLayout openDirectBrowserLL;

    @BindView(R.id.bottom_sheet_action_show_new_notify_l)
    LinearLayout showNewNotifyLL;

    @BindView(R.id.bottom_sheet_action_fulltext_way_l)
    LinearLayout getFullTextUseFeedbinLL;

    @BindView(R.id.bottom_sheet_action_auto_get_full_text_l)
    LinearLayout autoGetFullTextLL;

    @BindView(R.id.bottom_sheet_action_suspend_sync_l)
    LinearLayout suspendSyncLL;

    @BindView(R.id.bottom_sheet_action_use_inoreader_icon_l)
    LinearLayout useInoreaderIconSyncLL;

    /**
     * Spinner position last applied by a reset or by applyFeedConfig. onItemSelected compares
     * against it so that a selection made by code is not saved back.
     */
    private int fullTextWayIndex = 0;

    /**
     * The only config observation in flight. It is replaced by each setSubscriptionGroup call and
     * cleared in onDestroyView.
     */
    private Subscription feedConfigSubscription;

    /**
     * Must run after onViewCreated has bound the views, because title and the row layouts are used
     * without null checks.
     */
    public void setSubscriptionGroup(SubscriptionGroup subscriptionGroup) {
        this.subscriptionGroup = subscriptionGroup;

        // The current account is reread on every call, so the config that is observed and saved
        // belongs to the account selected now.
        account = MyApp.getDatabase(getContext()).getAccountStore().getAccountById(MyApp.getPrefs(getContext()).currentAccount.getValue());

        title.setText(this.subscriptionGroup.subscription.title());
        // Clearing the switches stops the previous subscription's values from showing until the
        // new config arrives.
        if (null != getFulltextCb)
            getFulltextCb.setChecked(false);
        if (null != openDirectBrowserCb)
            openDirectBrowserCb.setChecked(false);
        if (null != showNewNotifyCb)
            showNewNotifyCb.setChecked(false);

        if (null != getFullTextUseSp) {
            // The adapter is rebuilt from the string array on every call, and the tracked index
            // returns to 0 to match the reset selection.
            getFullTextUseSp.setAdapter(new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.pref_get_full_text_way)));
            fullTextWayIndex = 0;
            getFullTextUseSp.setSelection(0);
        }
        if (null != suspendSyncCb)
            suspendSyncCb.setChecked(false);
        if (null != autoGetFullTextCb)
            autoGetFullTextCb.setChecked(false);
        // The new-item notification and suspend-sync rows are offered only for LOCALRSS accounts.
        if (account.type() == Account.Type.LOCALRSS) {
            showNewNotifyLL.setVisibility(View.VISIBLE);
            suspendSyncLL.setVisibility(View.VISIBLE);
        } else {
            showNewNotifyLL.setVisibility(View.GONE);
            suspendSyncLL.setVisibility(View.GONE);
        }
        if (account.isInoreaderAccount()) {
            useInoreaderIconSyncLL.setVisibility(View.VISIBLE);
            useInoreaderIconCb.setChecked(false);
        } else {
            useInoreaderIconSyncLL.setVisibility(View.GONE);
        }

        // Dropping the old observation keeps a previous subscription's config from reaching the
        // views.
        if (feedConfigSubscription != null) {
            feedConfigSubscription.unsubscribe();
        }
        // The query runs on the io scheduler and results come back on the main thread, because
        // applyFeedConfig touches views.
        feedConfigSubscription = MyApp.getDatabase(getContext()).getEntryStore()
                .observeFeedConfig(account, subscriptionGroup.subscription.id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyFeedConfig);
    }

    @Override
    public void onDestroyView() {
        // Stops config deliveries to views that are being torn down.
        if (feedConfigSubscription != null) {
            feedConfigSubscription.unsubscribe();
            feedConfigSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        // The account is loaded here as well, so it is set before any subscription is given.
        account = MyApp.getDatabase(getContext()).getAccountStore().getAccountById(MyApp.getPrefs(getContext()).currentAccount.getValue());

        getFullLL.setOnClickListener(this::toggleGetFullText);
        getFullTextUseFeedbinLL.setOnClickListener(this::openFullTextWayPicker);
        // This fires both for a user's choice and for setSelection calls made by code.
        getFullTextUseSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, if a config arrives with index 2, applyFeedConfig stores 2 before
                // calling setSelection(2), so this callback returns without saving. If the user
                // then picks 1, the value 1 is saved, and the index here changes only when that
                // config comes back.
                if (fullTextWayIndex == position) {
                    Logger.debug("position not changed");
                    return;
                }
                ContentValues values = new ContentValues();
                // The stored value is the spinner position, not the item text.
                values.put("get_fulltext_use_feedbin", position);
                saveFeedSettings(values);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        openDirectBrowserLL.setOnClickListener(this::toggleOpenInBrowser);
        showNewNotifyLL.setOnClickListener(this::toggleShowNewNotify);
        suspendSyncLL.setOnClickListener(this::toggleSuspendSync);
        autoGetFullTextLL.setOnClickListener(this::toggleAutoGetFullText);
        useInoreaderIconSyncLL.setOnClickListener(this::toggleUseInoreaderIcon);
    }

    /**
     * Writes the inverse of the switch's current state; the switch itself changes when the saved
     * config is observed.
     */
    private void toggleUseInoreaderIcon(View view) {
        ContentValues values = new ContentValues();
        values.put("use_inoreader_icon", !useInoreaderIconCb.isChecked());
        saveFeedSettings(values);
    }

    /**
     * Ignores a null config and any config whose feed id or account id differs from the shown
     * subscription and account, such as a late emission.
     */
    private void applyFeedConfig(FeedConfig config) {
        if ((null == config) || (!config.getId().equals(subscriptionGroup.subscription.id()))
                || (!config.getAccountId().equals(this.account.id()))) {
            return;
        }
        if (null != getFulltextCb)
            getFulltextCb.setChecked(config.getGetFullText());
        if (null != openDirectBrowserCb)
            openDirectBrowserCb.setChecked(config.getOpenInBrowser());
        if (null != showNewNotifyCb)
            showNewNotifyCb.setChecked(config.getShowNewNotify());
        if (null != suspendSyncCb)
            suspendSyncCb.setChecked(config.getSuspendSync());
        if (null != useInoreaderIconCb)
            useInoreaderIconCb.setChecked(config.getUseInoreaderIcon());
        if (null != autoGetFullTextCb)
            autoGetFullTextCb.setChecked(config.getAutoGetFullText());
        if (null != getFullTextUseSp)
            getFullTextUseSp.setSelection(fullTextWayIndex = config.getFullTextWayUseIndex());
    }

    /**
     * Adds the id and account_id keys to the caller's values, then upserts the row for this
     * account and feed. Note that account_id is taken from the subscription, not from
     * this.account.
     */
    private void saveFeedSettings(ContentValues values) {
        values.put("id", this.subscriptionGroup.subscription.id());
        values.put("account_id", this.subscriptionGroup.subscription.accountId());
        MyApp.getDatabase(getContext()).getEntryStore().upsertFeedConfig(this.account, subscriptionGroup.subscription.id(), values);
    }

    private void toggleGetFullText(View view) {
        // turning it on requires the premium check to pass
        if (getFulltextCb.isChecked() || (MyApp.getInstance().isPurchase(getContext(), true))) {
            ContentValues values = new ContentValues();
            values.put("get_fulltext", !getFulltextCb.isChecked());
            saveFeedSettings(values);
        }
    }

    /**
     * Tapping the row opens the spinner's dropdown, as if the spinner itself had been tapped.
     */
    private void openFullTextWayPicker(View view) {
        getFullTextUseSp.performClick();
    }

    /**
     * Writes the inverse of the current switch state for the open-in-browser setting.
     */
    private void toggleOpenInBrowser(View view) {
        ContentValues values = new ContentValues();
        values.put("open_in_browser", !openDirectBrowserCb.isChecked());
        saveFeedSettings(values);
    }

    /**
     * Writes the inverse of the current switch state for the new-item notification setting.
     */
    private void toggleShowNewNotify(View view) {
        ContentValues values = new ContentValues();
        values.put("show_new_notify", !showNewNotifyCb.isChecked());
        saveFeedSettings(values);
    }

    /**
     * Writes the inverse of the current switch state for the suspend-sync setting.
     */
    private void toggleSuspendSync(View view) {
        ContentValues values = new ContentValues();
        values.put("suspend_sync", !suspendSyncCb.isChecked());
        saveFeedSettings(values);
    }

    private void toggleAutoGetFullText(View view) {
        // turning it on requires the premium check to pass
        if (autoGetFullTextCb.isChecked() || (MyApp.getInstance().isPurchase(getContext(), true))) {
            ContentValues values = new ContentValues();
            values.put("get_fulltext_auto", !autoGetFullTextCb.isChecked());
            saveFeedSettings(values);
        }
    }
}
