/*
 * Bottom-sheet panel for one subscription's AI settings: whether to fetch AI text automatically,
 * the model name and the summarization prompt. The host must call setBottomSheet and
 * bindSubscription after the view exists. bindSubscription fills in defaults from resources and
 * preferences, then watches the stored feed config and overwrites the fields with each matching
 * emission. Save builds a FeedAIConfig, serialises it to JSON along with the switch state, upserts
 * it for the subscription and closes the sheet.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedAIConfig;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.util.JsonHelper;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BottomSheetLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SubAISettingsFragment extends ThemedFragment {
    /**
     * Set by bindSubscription; save and applyFeedConfig both read it, so they need that call to
     * have happened first.
     */
    private SubscriptionGroup subscriptionGroup;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.bottom_sheet_action_get_ai_text)
    SwitchCompat autoCallAICb;
    Account account;
    @BindView(R.id.bottom_sheet_action_get_ai_text_l)
    LinearLayout autoCallAILL;
    @BindView(R.id.bottom_sheet_action_gpt_model_name)
    EditText gptModelNameTv;
    @BindView(R.id.save)
    Button saveB;
    @BindView(R.id.prompt_text)
    EditText promptText;
    /**
     * Must be set through setBottomSheet before a save, because saving dismisses it.
     */
    private BottomSheetLayout bottomSheet;
    /**
     * Replaced on each bindSubscription and dropped in onDestroyView, so no emission updates views
     * after they are unbound.
     */
    private Subscription feedConfigSubscription;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_ai_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // bindSubscription reads the account again, so an account switch made later is picked up
        // there.
        account = MyApp.getDatabase(getContext()).getAccountStore().getAccountById(MyApp.getPrefs(getContext()).currentAccount.getValue());
        autoCallAILL.setOnClickListener(this::onAutoCallClick);
        saveB.setOnClickListener(this::onSaveClick);
    }

    @Override
    public void onDestroyView() {
        if (feedConfigSubscription != null) {
            feedConfigSubscription.unsubscribe();
            feedConfigSubscription = null;
        }
        super.onDestroyView();
    }

    private void onAutoCallClick(View v) {
        // Tapping the row toggles the switch just as a tap on the switch itself would.
        autoCallAICb.performClick();
    }

    private void onSaveClick(View v) {
        FeedAIConfig config = new FeedAIConfig();
        config.modelName = gptModelNameTv.getText().toString();
        // The default prompt is not stored, only a customised one
        if (!getString(R.string.summarization_prompt).equals(promptText.getText().toString().trim())) {
            // For example, a prompt equal to the default after trimming leaves promptStr unset,
            // and applyFeedConfig then keeps showing the resource default.
            config.promptStr = promptText.getText().toString();
        }
        ContentValues values = new ContentValues();
        // updateFeedConfig adds the subscription id and account id to these values before the
        // upsert.
        values.put("get_aitext", autoCallAICb.isChecked());
        values.put("ai_config", JsonHelper.toJson(config));
        updateFeedConfig(values);
        bottomSheet.dismissSheet();
    }


    public void setBottomSheet(BottomSheetLayout bottomSheet) {
        this.bottomSheet = bottomSheet;
    }

    public void bindSubscription(SubscriptionGroup subscriptionGroup) {
        this.subscriptionGroup = subscriptionGroup;
        account = MyApp.getDatabase(getContext()).getAccountStore().getAccountById(MyApp.getPrefs(getContext()).currentAccount.getValue());

        // Writes to the bound views directly, so this must run after onViewCreated has bound them.
        title.setText(this.subscriptionGroup.subscription.title());
        if (autoCallAICb != null) {
            autoCallAICb.setChecked(false);
        }
        // Defaults are set first, so a config that lacks a field, or no config at all, leaves them
        // in place.
        promptText.setText(getText(R.string.summarization_prompt));
        gptModelNameTv.setText(MyApp.getPrefs(getContext()).chatGptModelName.getValue());
        // Dropping the previous observation stops an earlier subscription's config from landing in
        // these fields.
        if (feedConfigSubscription != null) {
            feedConfigSubscription.unsubscribe();
        }
        feedConfigSubscription = MyApp.getDatabase(getContext()).getEntryStore().observeFeedConfig(account, this.subscriptionGroup.subscription.id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyFeedConfig);
    }

    private void applyFeedConfig(FeedConfig feedConfig) {
        if (feedConfig != null) {
            // Emissions for another feed or account are ignored; for example, a config with a
            // different account id changes nothing.
            if (feedConfig.getId().equals(subscriptionGroup.subscription.id())) {
                if (feedConfig.getAccountId().equals(account.id())) {
                    if (autoCallAICb != null) {
                        autoCallAICb.setChecked(feedConfig.getAutoGetAIText());
                    }
                    // Model name and prompt are overwritten only when non-empty, so blank stored
                    // values keep the defaults.
                    if (feedConfig.getAiConfig() != null) {
                        if (!TextUtils.isEmpty(feedConfig.getAiConfig().modelName)) {
                            gptModelNameTv.setText(feedConfig.getAiConfig().modelName);
                        }
                    }
                    if (feedConfig.getAiConfig() != null) {
                        if (!TextUtils.isEmpty(feedConfig.getAiConfig().promptStr)) {
                            promptText.setText(feedConfig.getAiConfig().promptStr);
                        }
                    }
                }
            }
        }
    }

    private void updateFeedConfig(ContentValues values) {
        // The id and account id come from the subscription, while the upsert is also given the
        // fragment's current account; it runs on the calling thread.
        values.put("id", subscriptionGroup.subscription.id());
        values.put("account_id", subscriptionGroup.subscription.accountId());
        MyApp.getDatabase(getContext()).getEntryStore().upsertFeedConfig(account, subscriptionGroup.subscription.id(), values);
    }
}
