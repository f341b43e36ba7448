/*
 * Finishes an OAuth sign-in that arrives as a VIEW intent carrying a redirect URI. The URI's code
 * parameter goes to the matching provider, chosen by substrings in the URI. The provider's
 * Observable runs on the io scheduler and delivers on the main thread. Success stores the account,
 * marks it as current and opens HomeActivity in a cleared task. Any missing data, unknown URI or
 * error opens LoginActivity instead.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.feedly.FeedlyProvider;
import allen.town.focus.reader.api.inoreader.InoreaderApi;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus_common.util.Logger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AuthActivity extends ThemedActivity {
    /**
     * Holds the pending authentication request so that onDestroy can unsubscribe it and no result
     * reaches a destroyed activity.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_auth);

        Logger.debug("action: " + getIntent().getAction());

        // Any action other than these two VIEW actions leaves the screen showing only its layout,
        // with no sign-in attempt.
        if (!((Intent.ACTION_VIEW.equals(getIntent().getAction()) ||
                "org.chromium.arc.intent.action.VIEW".equals(getIntent().getAction())))) {
            return;
        }

        handleAuthIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    private void handleAuthIntent() {
        Uri authData = getIntent().getData();

        if (authData == null) {
            returnToLogin();
            return;
        }

        Logger.debug("authenticate data" + authData);

        // Every branch below needs a non-empty code, including the branch that takes its account
        // from the intent extras.
        String code = authData.getQueryParameter("code");

        // error
        if (TextUtils.isEmpty(code)) {
            returnToLogin();
            return;
        }

        Logger.debug("code = " + code);

        Observable<Account> sub = null;

        // The checks run in order and the first substring that matches wins, so a URI that
        // contains more than one marker takes the earliest branch.
        if (authData.toString().contains("palabre://feedlyauth")) {
            sub = new FeedlyProvider(this).authenticate(code);
        }else if (authData.toString().contains("allentown://inoreaderoauth")) {
            // Both branches use the same callback marker; a further substring in the URI picks
            // between the two Inoreader account types.
            if (authData.toString().contains("FocusReader_innoreader")) {
                sub = new InoreaderApi(Account.Type.INOREADER2).login(code);
            }else {
                sub = new InoreaderApi(Account.Type.INOREADER).login(code);
            }
        } else if (authData.toString().contains("urn:ietf:wg:oauth:2.0:oob")) {
            sub = new FeedlyProvider(this).authenticate(code);
        } else if (authData.toString().contains("allentown://baseoauth")) {
            // The account comes ready-made in the intent extras, so the sign-in completes at once
            // without a network call.
            completeSignIn((Account) getIntent().getExtras().getParcelable("account_key"));
            return;
        }

        // When no branch matched, sub is still null and the user is sent back to login.
        if (sub != null) {
            subscriptions.add(
                    sub.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::completeSignIn,
                                    this::onAuthError)
            );
        } else {
            returnToLogin();
        }

    }

    public void onAuthError(Throwable error) {
        Logger.error(error, "Cannot authenticate");
        FirebaseCrashlytics.getInstance().recordException(error);

        returnToLogin();
    }

    private void returnToLogin() {
        Toast.makeText(this, R.string.add_account_failed, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the task's current activities, this one
        // included, so Back cannot return to the failed auth screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    public void completeSignIn(Account account) {
        // mark active account
        Preference2<String> currentAccount = MyApp.getPrefs(this).currentAccount;

        // The account is stored before its id is saved as current, so the saved id always names a
        // stored account.
        MyApp.getDatabase(this).getAccountStore().insertAccount(account);
        currentAccount.setValue(account.id());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tells HomeActivity that this launch follows a fresh sign-in.
        intent.putExtra("arg_first_launch", true);

        startActivity(intent);
    }
}
